package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The stand-in community server's memory: what the SDK and the tests stored, in the SDK's wire
 * format (snake_case JSON objects). Lists are synchronized; the newest entry comes first where a
 * list is shown newest first.
 */
public class Store {
    private final CommunityServer server;
    private final AtomicLong ids = new AtomicLong(1000);

    /** Every request the server received, oldest first. */
    public final List<CommunityServer.Request> requests = Collections.synchronizedList(new ArrayList<>());
    /** The base info's kill switch: "on", or "off" to turn the SDK off. */
    public volatile String enabled = "on";
    /** The base info's topic categories ({id, name}) and report types ({rtype, name}). */
    public final List<JSONObject> categories = Collections.synchronizedList(new ArrayList<>(Arrays.asList(
            new JSONObject(Map.of("id", 1, "name", "General")), new JSONObject(Map.of("id", 2, "name", "Guides")),
            new JSONObject(Map.of("id", 3, "name", "Screenshots")))));
    public final List<JSONObject> reportTypes = Collections.synchronizedList(new ArrayList<>(Arrays.asList(
            new JSONObject(Map.of("rtype", "spam", "name", "Spam")), new JSONObject(Map.of("rtype", "abuse", "name", "Abuse")),
            new JSONObject(Map.of("rtype", "other", "name", "Other")))));
    public final List<JSONObject> topics = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, JSONObject> users = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<JSONObject> collections = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> games = Collections.synchronizedList(new ArrayList<>());
    /** Login tokens: user_token to user_id. */
    public final Map<String, String> tokens = Collections.synchronizedMap(new LinkedHashMap<>());
    /** What the server sent outside the SDK, the last to each address: SMS verification codes by
     * "+regioncode number", mails (password reset, email verification) by address. */
    public final Map<String, String> outbox = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Inbox messages of every player, newest first, in the wire format plus "to" (the player's
     * user_id) and, for rewards, "contents" (the reward items); see InboxRoutes. */
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());
    /** Redeem codes: each code's reward items under "contents" and, once redeemed, "used_by" (the
     * player's user_id); see InboxRoutes. */
    public final Map<String, JSONObject> redeemCodes = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Interstitial notifications by the game's point; see InboxRoutes. */
    public final Map<String, JSONObject> interstitials = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The app secret of each app key, which reward answers are signed with. */
    public final Map<String, String> appSecrets = Collections.synchronizedMap(new LinkedHashMap<>(
            Collections.singletonMap(com.elmetia.example.ExampleGame.APP_KEY, com.elmetia.example.ExampleGame.APP_SECRET)));
    /** Analytics records the SDK uploaded. */
    public final List<JSONObject> records = Collections.synchronizedList(new ArrayList<>());
    /** Tagging events the SDK submitted ({params, action, timestamp, device_id, account_id}). */
    public final List<JSONObject> taggingEvents = Collections.synchronizedList(new ArrayList<>());

    Store(CommunityServer server) {
        this.server = server;
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    /** The base info the SDK fetches at start: every key KTBaseInfo.parseBaseInfo reads. */
    public JSONObject baseInfo() throws Exception {
        JSONObject info = new JSONObject();
        info.put("enabled", enabled);
        info.put("s_s", "standin-session");
        info.put("chat_app_key", "");
        info.put("https_mode", 1);
        info.put("test_mode", 0);
        info.put("business_mode", 0);
        String root = server.root();
        info.put("data_stats", new JSONObject().put("url", root.substring(0, root.length() - 1)).put("app_id", "standin"));
        info.put("app_info", new JSONObject().put("app_type", 1).put("game_id", 1).put("game_groupid", 1)
                .put("app_name", "Example Game").put("app_icon_url", "").put("app_download_url", root + "download"));
        info.put("switches", new JSONObject().put("cp_icon", "on").put("cp_moregame", "on")
                .put("cp_usergame", "on").put("video", "on"));
        info.put("function_switches", new JSONObject().put("reward", 1).put("video_signature", 1));
        info.put("topic_config", new JSONObject().put("category_list", CommunityServer.array(categories)));
        info.put("report_types", CommunityServer.array(reportTypes));
        info.put("video_config", new JSONObject().put("duration", 60).put("length", 50 * 1024 * 1024)
                .put("host", new JSONArray().put(root).put(root)).put("buff_time", 5)
                .put("signature", new JSONObject().put("start", 0).put("to_left", 10).put("to_bottom", 10).put("duration_min", 3)));
        info.put("thirdparty_keys", new JSONObject().put("analytics_elmetia", "standin").put("analytics_game", "standin"));
        return info;
    }

    /** Stores a user (by user_id) and returns it. */
    public JSONObject addUser(String nickname) throws Exception {
        String id = String.valueOf(nextId());
        JSONObject user = new JSONObject().put("user_id", id).put("nickname", nickname).put("head_url", "");
        users.put(id, user);
        return user;
    }

    /** Gives the user a new login token and returns the user with it, as the login paths answer. */
    public JSONObject login(JSONObject user) throws Exception {
        String token = "token-" + nextId();
        tokens.put(token, user.getString("user_id"));
        return new JSONObject(user.toString()).put("user_token", token);
    }

    /** The user whose user_token the request carries, or a failure (code 401) when none. */
    public JSONObject currentUser(CommunityServer.Request request) throws Exception {
        String userId = tokens.get(request.param("user_token", ""));
        if (userId == null || !users.containsKey(userId)) {
            throw new CommunityServer.Failure(401, "not logged in");
        }
        return users.get(userId);
    }

    /** Stores a topic, newest first, and returns it; style 2 is a video topic. */
    public JSONObject addTopic(JSONObject creator, String title, String content, int category) throws Exception {
        JSONObject topic = new JSONObject().put("topic_id", nextId()).put("title", title).put("content", content)
                .put("category", category).put("creator", creator).put("create_time", System.currentTimeMillis() / 1000)
                .put("like_count", 0).put("reply_count", 0).put("favorite_count", 0).put("images", new JSONArray());
        topics.add(0, topic);
        return topic;
    }
}
