package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The stand-in server's inbox, reward, interstitial and more-games paths (core/api/MessageApi,
 * ApiClient's message marks, ServerApi, GameApi, UserApi (the player's friends beside an
 * interstitial, from FriendsRoutes), interstial/api/InterstitialApi).
 * Messages live in Store.messages (newest first, each with the user_id it was sent "to"; a reward
 * message also holds its reward items under "contents"), interstitials in Store.interstitials by
 * the game's point, the games in Store.games (a page of "count" at page index "cursor"). A
 * claimed reward is signed as the SDK checks it (GameRewardsPagination.verifySignature): the MD5
 * of the app's secret, the message id and the items as "type%3Dvalue" joined by "%26". A redeem
 * code (Store.redeemCodes) gives its items once; the answer is signed as
 * GameRewardsPagination.verifyRedeemSignature checks it: the MD5 of the app's secret, the
 * request's timestamp, the code and the items as above. Sharing a topic that offers a share reward
 * ("share_reward" with its "contents") puts that reward in the player's inbox, once.
 */
public class InboxRoutes {
    private final CommunityServer server;
    private final Store store;
    /** The shares that earned their reward: user_id and topic_id. */
    private final Set<String> sharesRewarded = Collections.synchronizedSet(new HashSet<>());

    InboxRoutes(CommunityServer server) {
        this.server = server;
        this.store = server.store;
    }

    /** Sends a message to the player and returns it; a reward's items go in with addReward. */
    public static JSONObject addMessage(Store store, JSONObject to, String type, String title, String content,
                                        String clickValue, int alertLevel) throws Exception {
        JSONObject message = new JSONObject().put("msg_id", String.valueOf(store.nextId())).put("type", type)
                .put("title", title).put("content", content).put("click_value", clickValue == null ? "" : clickValue)
                .put("create_time", System.currentTimeMillis() / 1000).put("alert_level", alertLevel)
                .put("status", "0").put("clicked", 0).put("download_url", "").put("icon_url", "")
                .put("button_title", "").put("to", to.getString("user_id"));
        store.messages.add(0, message);
        return message;
    }

    /** Sends the player a reward message holding the given {type, value, name} items. */
    public static JSONObject addReward(Store store, JSONObject to, String title, JSONObject... items) throws Exception {
        return addMessage(store, to, "reward", title, "", "", 1).put("contents", new JSONArray(Arrays.asList(items)));
    }

    /** Sets the interstitial notification of a game's point; it ends an hour from now. */
    public static JSONObject putInterstitial(Store store, String point, int action, String actionValue, String title,
                                             String content, int showLimit) throws Exception {
        JSONObject ad = new JSONObject().put("intersitial_id", String.valueOf(store.nextId())).put("action", action)
                .put("action_value", actionValue).put("title", title).put("content", content).put("icon_url", "")
                .put("button_title", "").put("start_time", System.currentTimeMillis() / 1000)
                .put("end_time", System.currentTimeMillis() / 1000 + 3600).put("show_delay", 0)
                .put("show_limit", showLimit).put("show_options", new JSONObject().put("stop_on_click", 0))
                .put("shows", 0).put("clicks", 0);
        store.interstitials.put(point, ad);
        return ad;
    }

    void register() {
        server.route("message/new", request -> {
            long after = request.longParam("last_msg_id", 0);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject message : inbox(request)) {
                if (Long.parseLong(message.getString("msg_id")) > after) {
                    found.add(wire(message));
                }
            }
            return page("messages", found, 0, found.size());
        });
        server.route("message/list", request -> {
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject message : inbox(request)) {
                all.add(wire(message));
            }
            // MessageApi.getMessages sends a page index as cursor; MsgBoxListPage sends back next_cursor_str.
            int count = request.intParam("count", 20);
            int cursor = Math.max(0, request.intParam("cursor", 0));
            return page("messages", all, cursor * count, count).put("next_cursor", cursor + 1)
                    .put("next_cursor_str", String.valueOf(cursor + 1));
        });
        server.route("message/read", request -> {
            for (JSONObject message : find(request, request.param("msg_id", ""))) {
                if ("0".equals(message.getString("status"))) {
                    message.put("status", "1");
                }
            }
            return new JSONObject();
        });
        server.route("message/handled", request -> {
            for (JSONObject message : find(request, request.param("msg_id", ""))) {
                message.put("handled", 1);
            }
            return new JSONObject();
        });
        server.route("message/click", request -> {
            for (JSONObject message : find(request, request.param("msg_id", ""))) {
                message.put("clicked", 1);
            }
            return new JSONObject();
        });
        server.route("message/delete", request -> {
            List<JSONObject> found = find(request, request.param("msg_id", ""));
            if (found.isEmpty()) {
                throw new CommunityServer.Failure(404, "no such message");
            }
            store.messages.removeAll(found);
            return new JSONObject();
        });
        server.route("message/clear", request -> {
            store.messages.removeAll(inbox(request));
            return new JSONObject();
        });
        server.route("reward/claim", request -> {
            String msgId = request.param("msg_id", "");
            List<JSONObject> found = find(request, msgId);
            if (found.isEmpty() || !"reward".equals(found.get(0).getString("type"))) {
                throw new CommunityServer.Failure(404, "no such reward");
            }
            JSONObject message = found.get(0);
            if ("2".equals(message.getString("status"))) {
                throw new CommunityServer.Failure(409, "reward already claimed");
            }
            String secret = store.appSecrets.get(request.param("app_key", ""));
            if (secret == null) {
                throw new CommunityServer.Failure(403, "unknown app_key");
            }
            JSONArray items = message.optJSONArray("contents");
            StringBuilder signed = new StringBuilder(secret).append(msgId);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                signed.append(i == 0 ? "" : "%26").append(item.getString("type")).append("%3D").append(item.getLong("value"));
            }
            message.put("status", "2");
            return new JSONObject().put("msg_id", msgId).put("contents", items).put("total", items.length()).put("ended", 1)
                    .put("signature", CommunityServer.md5(signed.toString()));
        });
        server.route("reward/redeem", request -> {
            JSONObject player = store.currentUser(request);
            String code = request.param("redeem_code", "");
            JSONObject redeem = store.redeemCodes.get(code);
            if (redeem == null) {
                throw new CommunityServer.Failure(404, "This code is not valid.");
            }
            String secret = store.appSecrets.get(request.param("app_key", ""));
            if (secret == null) {
                throw new CommunityServer.Failure(403, "unknown app_key");
            }
            synchronized (redeem) {
                if (redeem.has("used_by")) {
                    throw new CommunityServer.Failure(409, "This code has already been used.");
                }
                redeem.put("used_by", player.getString("user_id"));
            }
            JSONArray items = redeem.getJSONArray("contents");
            StringBuilder signed = new StringBuilder(secret).append(request.param("timestamp", "")).append(code);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                signed.append(i == 0 ? "" : "%26").append(item.getString("type")).append("%3D").append(item.getLong("value"));
            }
            return new JSONObject().put("redeem_code", code).put("contents", items).put("total", items.length())
                    .put("ended", 1).put("signature", CommunityServer.md5(signed.toString()));
        });
        server.route("reward/share", request -> {
            JSONObject player = store.currentUser(request);
            String shareId = request.param("share_id", "");
            JSONObject topic = null;
            synchronized (store.topics) {
                for (JSONObject candidate : store.topics) {
                    if (shareId.equals(candidate.optString("topic_id"))) {
                        topic = candidate;
                    }
                }
            }
            JSONObject answer = new JSONObject().put("has_reward", 0);
            // a topic's share reward (its "share_reward" campaign), once per player
            if (request.intParam("share_type", -1) != 0 || topic == null || !topic.has("share_reward")
                    || !sharesRewarded.add(player.getString("user_id") + " " + shareId)) {
                return answer;
            }
            JSONArray contents = topic.getJSONObject("share_reward").optJSONArray("contents");
            JSONObject message = addMessage(store, player, "reward", "Reward for sharing " + topic.optString("title"), "", "", 1)
                    .put("contents", contents == null ? new JSONArray() : contents);
            return answer.put("has_reward", 1).put("reward", new JSONObject().put("msg_id", message.getString("msg_id"))
                    .put("contents", message.getJSONArray("contents")));
        });
        server.route("game/more", request -> {
            List<JSONObject> games;
            synchronized (store.games) {
                games = new ArrayList<>(store.games);
            }
            int count = request.intParam("count", 15);
            return page("games", games, request.intParam("cursor", 0) * count, count);
        });
        server.route("interstitial/fetch", request -> {
            JSONObject ad = store.interstitials.get(request.param("point", ""));
            JSONObject answer = new JSONObject();
            if (ad != null && ad.getLong("end_time") > System.currentTimeMillis() / 1000) {
                answer.put("intersitial", ad);
            }
            return answer;
        });
        server.route("user/friends", request -> {
            List<JSONObject> users = new ArrayList<>();
            for (String friendId : server.friends.friendsOf(store.currentUser(request).getString("user_id"))) {
                users.add(store.users.get(friendId));
            }
            return page("users", users, 0, request.intParam("count", 20));
        });
        server.route("interstitial/show", request -> count(request, "shows"));
        server.route("interstitial/click", request -> count(request, "clicks"));
    }

    /** Counts a show or click of the point's interstitial with the given id. */
    private JSONObject count(CommunityServer.Request request, String counter) throws Exception {
        JSONObject ad = store.interstitials.get(request.param("point", ""));
        if (ad == null || !ad.getString("intersitial_id").equals(request.param("intersitial_id"))) {
            throw new CommunityServer.Failure(404, "no such interstitial");
        }
        ad.put(counter, ad.getInt(counter) + 1);
        return new JSONObject();
    }

    /** The logged-in player's messages, newest first. */
    private List<JSONObject> inbox(CommunityServer.Request request) throws Exception {
        String userId = store.currentUser(request).getString("user_id");
        List<JSONObject> mine = new ArrayList<>();
        synchronized (store.messages) {
            for (JSONObject message : store.messages) {
                if (userId.equals(message.getString("to"))) {
                    mine.add(message);
                }
            }
        }
        return mine;
    }

    /** The player's messages among the ids: one id, or ids each after a comma (",7,9"). */
    private List<JSONObject> find(CommunityServer.Request request, String ids) throws Exception {
        Set<String> wanted = new HashSet<>(Arrays.asList(ids.split(",")));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : inbox(request)) {
            if (wanted.contains(message.getString("msg_id"))) {
                found.add(message);
            }
        }
        return found;
    }

    /** A message as the SDK reads it (PushMessage), without the server's own keys. */
    private static JSONObject wire(JSONObject message) throws Exception {
        JSONObject copy = new JSONObject(message.toString());
        copy.remove("to");
        copy.remove("contents");
        copy.remove("handled");
        return copy;
    }

    /** A page of the list under the key from the cursor (an offset), with the Paginator keys. */
    private static JSONObject page(String key, List<JSONObject> all, int cursor, int count) throws Exception {
        int from = Math.min(Math.max(cursor, 0), all.size());
        int to = Math.min(all.size(), from + Math.max(count, 1));
        return new JSONObject().put(key, CommunityServer.array(all.subList(from, to))).put("total", all.size())
                .put("previous_cursor", from).put("previous_cursor_str", String.valueOf(from))
                .put("next_cursor", to).put("next_cursor_str", String.valueOf(to)).put("ended", to >= all.size() ? 1 : 0)
                .put("time", System.currentTimeMillis() / 1000);
    }
}
