/*
 * Serves an in-memory community forum through the named routes that register() hands to the
 * server: topic lists and detail, replies and their sub-replies, likes, favourites, votes,
 * reports, search and uploaded images. Topics come from the shared Store.topics list, read through
 * a snapshot copy. Replies, answers, likes, favourites, votes, reports, searches, images and
 * topics awaiting review are kept in synchronized collections held by this class. Most handlers
 * that take a topic_id resolve it through existing(), which throws the TOPIC_GONE failure when the
 * id is not found, and handlers that act for a player look the player up with store.currentUser.
 * Paged lists go through page(), which slices the list by offset and count and reports total and
 * ended. The viewer's own fields, such as is_liked, are added by withState, state and
 * replyForViewer to new JSON objects rather than to the stored ones.
 */
package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's topic paths (lists, detail, replies, likes, favourites, votes, reports, search, publishing).
 * Topics live in Store.topics (shared with the home feed); replies, sub-replies (answers), likes,
 * favourites, votes, reports, searches, uploaded images and the topics awaiting review are kept
 * here. A topic deleted on the server answers code 150103.
 */
public class TopicRoutes {
    /** The code the SDK reads as "this topic is gone". */
    static final int TOPIC_GONE = 150103;

    private final CommunityServer server;
    private final Store store;

    /** Replies by topic id, oldest first. */
    public final Map<Long, List<JSONObject>> replies = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Sub-replies (answers) by reply id, oldest first. */
    public final Map<Long, List<JSONObject>> answers = Collections.synchronizedMap(new LinkedHashMap<>());
    /** "userId:topicId" of liked topics, "userId:r:replyId" of liked replies, newest last. */
    public final Set<String> likes = Collections.synchronizedSet(new LinkedHashSet<>());
    /** "userId:topicId" of favourited topics, newest last. */
    public final Set<String> favourites = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Votes: "userId:topicId" to the comma list of option numbers (from 1). */
    public final Map<String, String> votes = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Reports the SDK sent: {topic_id|reply_id, report_type, user_id}. */
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    /** Search words as sent, oldest first. */
    public final List<String> searches = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded images by id. */
    final Map<Long, byte[]> images = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Topics awaiting review, newest first: not in Store.topics, listed only to their creator. */
    public final List<JSONObject> inReview = Collections.synchronizedList(new ArrayList<>());

    TopicRoutes(CommunityServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        // ---- lists
        server.route("topic/list", request -> {
            int category = request.intParam("category", 0);
            // The Recommended tab asks for type "recommended" (highlighted topics), the Video tab
            // for type "video" (style 2); the All tab sends no type.
            String type = request.param("type", "");
            List<JSONObject> wrapped = new ArrayList<>();
            for (JSONObject topic : topics()) {
                if ((category == 0 || topic.optInt("category") == category)
                        && (!type.equals("recommended") || topic.optInt("highlighted") > 0)
                        && (!type.equals("video") || topic.optInt("style") == 2)) {
                    wrapped.add(new JSONObject().put("type", "topic").put("topic", topic));
                }
            }
            return page(request, "topics", wrapped);
        });
        server.route("topic/topped", request -> {
            List<JSONObject> topped = new ArrayList<>();
            for (JSONObject topic : topics()) {
                if (topic.optInt("topped") > 0) {
                    topped.add(topic);
                }
            }
            return page(request, "topics", topped);
        });
        server.route("topic/states", request -> {
            String user = userIdOrNull(request);
            List<JSONObject> states = new ArrayList<>();
            for (String id : request.param("topic_ids", "").split(",")) {
                JSONObject topic = id.trim().isEmpty() ? null : find(Long.parseLong(id.trim()));
                if (topic != null) {
                    states.add(state(topic, user));
                }
            }
            return new JSONObject().put("states", CommunityServer.array(states)).put("total", states.size()).put("ended", 1);
        });
        server.route("topic/get", request -> {
            JSONObject topic = existing(request.longParam("topic_id", 0));
            return withState(topic, userIdOrNull(request));
        });
        server.route("topic/view", request -> {
            JSONObject topic = find(request.longParam("topic_id", 0));
            if (topic != null) {
                topic.put("view_count", topic.optInt("view_count") + 1);
            }
            return new JSONObject();
        });
        server.route("topic/collections", request ->
                new JSONObject().put("collections", CommunityServer.array(store.collections))
                        .put("total", store.collections.size()).put("ended", 1));

        // ---- a topic's actions
        server.route("topic/create", request -> {
            JSONObject user = store.currentUser(request);
            String title = request.param("title", "").trim();
            String content = request.param("content", "").trim();
            if (title.isEmpty() && content.isEmpty() && request.files.isEmpty()) {
                throw new CommunityServer.Failure(1, "empty topic");
            }
            JSONObject topic = store.addTopic(user, title, content, request.intParam("category", 0));
            topic.put("images", uploaded(request));
            user.put("topic_count", user.optInt("topic_count") + 1);
            return new JSONObject(topic.toString());
        });
        server.route("topic/delete", request -> {
            JSONObject user = store.currentUser(request);
            JSONObject topic = existing(request.longParam("topic_id", 0));
            if (!isCreator(topic, user) && user.optInt("role") == 0) {
                throw new CommunityServer.Failure(403, "not your topic");
            }
            store.topics.remove(topic);
            return new JSONObject();
        });
        server.route("topic/like", request -> toggle(request, likes, "like_count", true));
        server.route("topic/unlike", request -> toggle(request, likes, "like_count", false));
        server.route("topic/favorite", request -> toggle(request, favourites, "favorite_count", true));
        server.route("topic/unfavorite", request -> toggle(request, favourites, "favorite_count", false));
        server.route("topic/manage", request -> {
            JSONObject user = store.currentUser(request);
            if (user.optInt("role") == 0) {
                throw new CommunityServer.Failure(403, "not a manager");
            }
            JSONObject topic = existing(request.longParam("topic_id", 0));
            String action = request.param("action", "");
            boolean undo = action.startsWith("un");
            String key = undo ? action.substring(2) : action;
            String field = "top".equals(key) ? "topped" : "lock".equals(key) ? "locked" : "highlight".equals(key) ? "highlighted" : null;
            if (field == null) {
                throw new CommunityServer.Failure(1, "unknown action " + action);
            }
            topic.put(field, undo ? 0 : 1);
            return new JSONObject();
        });
        server.route("topic/vote", request -> {
            JSONObject user = store.currentUser(request);
            JSONObject topic = existing(request.longParam("topic_id", 0));
            JSONObject vote = topic.optJSONObject("vote_data");
            if (vote == null) {
                throw new CommunityServer.Failure(1, "not a vote");
            }
            String key = user.getString("user_id") + ":" + topic.getLong("topic_id");
            if (votes.containsKey(key)) {
                throw new CommunityServer.Failure(1, "already voted");
            }
            votes.put(key, request.param("options", ""));
            return voteOf(topic, user.getString("user_id"));
        });
        server.route("topic/report", request -> report(request, "topic_id"));
        server.route("topic/permissions", request -> {
            JSONObject user = store.currentUser(request);
            JSONArray permission = new JSONArray();
            if (user.optInt("role") > 0) {
                for (String p : new String[] {"delete", "lock", "top", "highlight"}) {
                    permission.put(p);
                }
            }
            return new JSONObject().put("role", user.optInt("role")).put("permission", permission);
        });

        // ---- replies
        server.route("topic/reply/list", request -> {
            JSONObject topic = existing(request.longParam("topic_id", 0));
            String user = userIdOrNull(request);
            List<JSONObject> shown = new ArrayList<>();
            for (JSONObject reply : repliesOf(topic.getLong("topic_id"))) {
                shown.add(replyForViewer(reply, user));
            }
            return page(request, "replies", shown);
        });
        server.route("topic/reply/create", request -> {
            JSONObject user = store.currentUser(request);
            JSONObject topic = existing(request.longParam("topic_id", 0));
            long topicId = topic.getLong("topic_id");
            String content = request.param("content", "").trim();
            if (content.isEmpty() && request.files.isEmpty()) {
                throw new CommunityServer.Failure(1, "empty reply");
            }
            JSONObject reply = addReply(topic, user, content).put("images", uploaded(request));
            return new JSONObject().put("topic_id", String.valueOf(topicId))
                    .put("replies", new JSONArray().put(replyForViewer(reply, user.getString("user_id"))));
        });
        server.route("topic/reply/delete", request -> {
            JSONObject user = store.currentUser(request);
            JSONObject topic = existing(request.longParam("topic_id", 0));
            List<JSONObject> list = repliesOf(topic.getLong("topic_id"));
            JSONObject reply = findReply(request.longParam("reply_id", 0));
            if (reply == null) {
                throw new CommunityServer.Failure(404, "no such reply");
            }
            if (!isCreator(reply, user) && user.optInt("role") == 0) {
                throw new CommunityServer.Failure(403, "not your reply");
            }
            list.remove(reply);
            topic.put("reply_count", list.size());
            return new JSONObject();
        });
        server.route("topic/reply/like", request -> likeReply(request, true));
        server.route("topic/reply/unlike", request -> likeReply(request, false));
        server.route("topic/reply/report", request -> report(request, "reply_id"));
        server.route("topic/reply/detail", request -> {
            long answerId = request.longParam("reply_answer_id", 0);
            synchronized (answers) {
                for (Map.Entry<Long, List<JSONObject>> entry : answers.entrySet()) {
                    for (JSONObject answer : entry.getValue()) {
                        if (answer.getLong("reply_answer_id") == answerId) {
                            JSONObject reply = findReply(entry.getKey());
                            if (reply == null) {
                                break;
                            }
                            return replyForViewer(reply, userIdOrNull(request))
                                    .put("answers", CommunityServer.array(entry.getValue())).put("answer_more", 0);
                        }
                    }
                }
            }
            throw new CommunityServer.Failure(404, "no such reply");
        });

        // ---- sub-replies
        server.route("topic/reply/answer/list", request -> page(request, "answers", answersOf(request.longParam("reply_id", 0))));
        server.route("topic/reply/answer/create", request -> {
            JSONObject user = store.currentUser(request);
            JSONObject reply = findReply(request.longParam("reply_id", 0));
            if (reply == null) {
                throw new CommunityServer.Failure(404, "no such reply");
            }
            String content = request.param("content", "").trim();
            if (content.isEmpty()) {
                throw new CommunityServer.Failure(1, "empty reply");
            }
            long id = store.nextId();
            JSONObject answer = new JSONObject().put("reply_answer_id", id).put("reply_id", reply.getLong("reply_id"))
                    .put("topic_id", reply.getLong("topic_id")).put("content", content).put("creator", user)
                    .put("create_time", System.currentTimeMillis() / 1000);
            long target = request.longParam("target_answer_id", 0);
            for (JSONObject other : answersOf(reply.getLong("reply_id"))) {
                if (other.getLong("reply_answer_id") == target) {
                    answer.put("target_user", other.getJSONObject("creator"));
                }
            }
            answersOf(reply.getLong("reply_id")).add(answer);
            return new JSONObject().put("reply_answer_id", id);
        });
        server.route("topic/reply/answer/delete", request -> {
            JSONObject user = store.currentUser(request);
            long id = request.longParam("reply_answer_id", 0);
            synchronized (answers) {
                for (List<JSONObject> list : answers.values()) {
                    for (JSONObject answer : list) {
                        if (answer.getLong("reply_answer_id") == id) {
                            if (!isCreator(answer, user) && user.optInt("role") == 0) {
                                throw new CommunityServer.Failure(403, "not your reply");
                            }
                            list.remove(answer);
                            return new JSONObject();
                        }
                    }
                }
            }
            throw new CommunityServer.Failure(404, "no such reply");
        });

        // ---- search
        server.route("topic/search", request -> {
            String word = request.param("keyword", "").trim();
            searches.add(word);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject topic : topics()) {
                if (!word.isEmpty() && (contains(topic.optString("title"), word) || contains(topic.optString("content"), word))) {
                    found.add(new JSONObject().put("type", "topic").put("topic", topic));
                }
            }
            // TopicSearchResultController (pageType 0) sends the page index as offset.
            return page(request, "topics", found, true);
        });
        server.route("topic/search/suggest", request -> {
            String word = request.param("keyword", "").trim();
            Set<String> titles = new LinkedHashSet<>();
            for (JSONObject topic : topics()) {
                if (!word.isEmpty() && contains(topic.optString("title"), word)) {
                    titles.add(topic.optString("title"));
                }
            }
            JSONArray records = new JSONArray();
            for (String title : titles) {
                if (records.length() < request.intParam("count", 5)) {
                    records.put(new JSONObject().put("keyword", title));
                }
            }
            return new JSONObject().put("records", records);
        });
        server.route("topic/search/hot", request -> {
            // The words searched most, most first.
            Map<String, Integer> counts = new LinkedHashMap<>();
            synchronized (searches) {
                for (String word : searches) {
                    if (!word.isEmpty()) {
                        counts.merge(word, 1, Integer::sum);
                    }
                }
            }
            List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
            sorted.sort((a, b) -> b.getValue() - a.getValue());
            JSONArray keywords = new JSONArray();
            for (Map.Entry<String, Integer> entry : sorted) {
                if (keywords.length() < request.intParam("count", 10)) {
                    keywords.put(new JSONObject().put("keyword", entry.getKey()));
                }
            }
            return new JSONObject().put("keywords", keywords).put("total", keywords.length()).put("ended", 1);
        });

        // ---- a player's posts
        server.route("topic/user/topics", request -> {
            String userId = request.param("user_id", "");
            List<JSONObject> own = new ArrayList<>();
            for (JSONObject topic : topics()) {
                if (userId.equals(topic.getJSONObject("creator").optString("user_id"))) {
                    own.add(topic);
                }
            }
            return page(request, "topics", own);
        });
        server.route("topic/user/inreview", request -> {
            String userId = store.currentUser(request).getString("user_id");
            List<JSONObject> own = new ArrayList<>();
            synchronized (inReview) {
                for (JSONObject topic : inReview) {
                    if (userId.equals(topic.getJSONObject("creator").optString("user_id"))) {
                        own.add(topic);
                    }
                }
            }
            return page(request, "topics", own);
        });
        server.route("topic/user/replies", request -> {
            String userId = request.param("user_id", "");
            List<JSONObject> feeds = new ArrayList<>();
            for (JSONObject topic : topics()) {
                for (JSONObject reply : repliesOf(topic.getLong("topic_id"))) {
                    if (userId.equals(reply.getJSONObject("creator").optString("user_id"))) {
                        feeds.add(0, new JSONObject().put("type", 0).put("topic", topic).put("reply", reply));
                    }
                }
            }
            return page(request, "feeds", feeds);
        });
        server.route("topic/user/notifications", request -> {
            String userId = request.param("user_id", "");
            List<JSONObject> feeds = new ArrayList<>();
            for (JSONObject topic : topics()) {
                boolean mine = userId.equals(topic.getJSONObject("creator").optString("user_id"));
                for (JSONObject reply : repliesOf(topic.getLong("topic_id"))) {
                    boolean byOther = !userId.equals(reply.getJSONObject("creator").optString("user_id"));
                    if (mine && byOther) {
                        feeds.add(0, new JSONObject().put("type", 0).put("topic", topic).put("reply", reply));
                    }
                }
            }
            return page(request, "feeds", feeds);
        });

        // (video tickets are VideoRoutes'; player lists are FriendsRoutes')

        // ---- uploaded images (their URLs point here)
        server.route("topic/image", request -> {
            byte[] bytes = images.get(request.longParam("id", 0));
            if (bytes == null) {
                throw new CommunityServer.Failure(404, "no such image");
            }
            return new CommunityServer.Bytes(bytes);
        });
    }

    /** Stores an image as if uploaded with a topic and gives its URL. */
    public String addImage(byte[] bytes) {
        long id = store.nextId();
        images.put(id, bytes);
        return server.root() + "topic/image?id=" + id;
    }

    // ---------------------------------------------------------------------------------------

    private List<JSONObject> topics() {
        synchronized (store.topics) {
            return new ArrayList<>(store.topics);
        }
    }

    private JSONObject find(long topicId) {
        for (JSONObject topic : topics()) {
            if (topic.optLong("topic_id") == topicId) {
                return topic;
            }
        }
        return null;
    }

    /** The topic, or the "topic gone" failure. */
    private JSONObject existing(long topicId) throws CommunityServer.Failure {
        JSONObject topic = find(topicId);
        if (topic == null) {
            throw new CommunityServer.Failure(TOPIC_GONE, "This topic has been deleted");
        }
        return topic;
    }

    private String userIdOrNull(CommunityServer.Request request) {
        try {
            return store.currentUser(request).getString("user_id");
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isCreator(JSONObject post, JSONObject user) {
        JSONObject creator = post.optJSONObject("creator");
        return creator != null && creator.optString("user_id").equals(user.optString("user_id"));
    }

    private static boolean contains(String text, String word) {
        return text.toLowerCase().contains(word.toLowerCase());
    }

    /** One page of items, by the request's offset and count (an item offset). */
    private static JSONObject page(CommunityServer.Request request, String key, List<JSONObject> all) throws Exception {
        return page(request, key, all, false);
    }

    /** One page of items, by the request's offset (a page index when byPage, else an item offset) and count. */
    private static JSONObject page(CommunityServer.Request request, String key, List<JSONObject> all, boolean byPage) throws Exception {
        int count = request.intParam("count", 20);
        int offset = Math.max(0, request.intParam("offset", 0)) * (byPage ? Math.max(count, 0) : 1);
        int end = Math.min(all.size(), offset + Math.max(count, 0));
        List<JSONObject> items = offset < end ? all.subList(offset, end) : new ArrayList<>();
        return new JSONObject().put(key, CommunityServer.array(items)).put("total", all.size())
                .put("ended", end >= all.size() ? 1 : 0).put("time", System.currentTimeMillis() / 1000);
    }

    private JSONObject state(JSONObject topic, String userId) throws Exception {
        long id = topic.getLong("topic_id");
        JSONArray latest = new JSONArray();
        List<JSONObject> list = repliesOf(id);
        for (int i = Math.max(0, list.size() - 3); i < list.size(); i++) {
            latest.put(replyForViewer(list.get(i), userId));
        }
        JSONObject state = new JSONObject().put("topic_id", id)
                .put("is_liked", userId != null && likes.contains(userId + ":" + id) ? 1 : 0)
                .put("is_favorited", userId != null && favourites.contains(userId + ":" + id) ? 1 : 0)
                .put("replies", latest);
        if (topic.has("share_reward")) {
            state.put("share_reward", topic.get("share_reward"));
        }
        return state;
    }

    /** A copy of the topic with the viewer's like, favourite and vote. */
    private JSONObject withState(JSONObject topic, String userId) throws Exception {
        JSONObject copy = new JSONObject(topic.toString());
        long id = topic.getLong("topic_id");
        copy.put("is_liked", userId != null && likes.contains(userId + ":" + id) ? 1 : 0);
        copy.put("is_favorited", userId != null && favourites.contains(userId + ":" + id) ? 1 : 0);
        copy.put("reply_count", repliesOf(id).size());
        if (topic.has("vote_data")) {
            // a vote topic's style_value is its number of votes
            copy.put("vote_data", voteOf(topic, userId)).put("style_value", copy.getJSONObject("vote_data").getInt("total"));
        }
        return copy;
    }

    /** The topic's vote_data with counters from the votes cast; "voted" for the viewer. */
    private JSONObject voteOf(JSONObject topic, String userId) throws Exception {
        JSONObject vote = new JSONObject(topic.getJSONObject("vote_data").toString());
        long id = topic.getLong("topic_id");
        int options = vote.optJSONArray("options") == null ? 0 : vote.getJSONArray("options").length();
        int[] counts = new int[options];
        int total = 0;
        String mine = userId == null ? null : votes.get(userId + ":" + id);
        synchronized (votes) {
            for (Map.Entry<String, String> entry : votes.entrySet()) {
                if (!entry.getKey().endsWith(":" + id)) {
                    continue;
                }
                total++;
                for (String option : entry.getValue().split(",")) {
                    int n = option.trim().isEmpty() ? 0 : Integer.parseInt(option.trim());
                    if (n >= 1 && n <= options) {
                        counts[n - 1]++;
                    }
                }
            }
        }
        JSONArray counters = new JSONArray();
        for (int i = 0; i < options; i++) {
            boolean selected = mine != null && ("," + mine.replace(" ", "") + ",").contains("," + (i + 1) + ",");
            counters.put(new JSONObject().put("count", counts[i]).put("select", selected ? 1 : 0));
        }
        return vote.put("topic_id", id).put("total", total).put("counters", counters).put("voted", mine != null ? 1 : 0);
    }

    private JSONObject toggle(CommunityServer.Request request, Set<String> set, String counter, boolean on) throws Exception {
        JSONObject user = store.currentUser(request);
        JSONObject topic = existing(request.longParam("topic_id", 0));
        String key = user.getString("user_id") + ":" + topic.getLong("topic_id");
        boolean changed;
        synchronized (set) {
            changed = on ? set.add(key) : set.remove(key);
        }
        if (changed) {
            topic.put(counter, Math.max(0, topic.optInt(counter) + (on ? 1 : -1)));
            // The profile counts a player's favourites and the likes the player's topics got.
            boolean like = counter.equals("like_count");
            JSONObject owner = like ? store.users.get(topic.optJSONObject("creator") == null ? "" : topic.getJSONObject("creator").optString("user_id")) : user;
            String total = like ? "be_liked_count" : counter;
            if (owner != null) {
                owner.put(total, Math.max(0, owner.optInt(total) + (on ? 1 : -1)));
            }
        }
        return new JSONObject().put(counter, topic.optInt(counter));
    }

    private JSONObject likeReply(CommunityServer.Request request, boolean on) throws Exception {
        JSONObject user = store.currentUser(request);
        existing(request.longParam("topic_id", 0));
        long replyId = request.longParam("reply_id", 0);
        JSONObject target = findReply(replyId);
        if (target == null) {
            throw new CommunityServer.Failure(404, "no such reply");
        }
        String key = user.getString("user_id") + ":r:" + replyId;
        boolean changed = on ? likes.add(key) : likes.remove(key);
        if (changed) {
            target.put("like_count", Math.max(0, target.optInt("like_count") + (on ? 1 : -1)));
        }
        return new JSONObject().put("like_count", target.optInt("like_count"));
    }

    private JSONObject report(CommunityServer.Request request, String idKey) throws Exception {
        JSONObject user = store.currentUser(request);
        long id = request.longParam(idKey, 0);
        if ("topic_id".equals(idKey)) {
            existing(id);
        } else if (findReply(id) == null) {
            throw new CommunityServer.Failure(404, "no such reply");
        }
        reports.add(new JSONObject().put(idKey, id).put("report_type", request.param("report_type", ""))
                .put("user_id", user.getString("user_id")));
        return new JSONObject();
    }

    /** Stores a reply by the user to the topic, oldest first, and returns it. */
    public JSONObject addReply(JSONObject topic, JSONObject user, String content) throws Exception {
        long topicId = topic.getLong("topic_id");
        List<JSONObject> list = repliesOf(topicId);
        long id = store.nextId();
        JSONObject reply = new JSONObject().put("reply_id", id).put("topic_id", topicId).put("sort_key", id)
                .put("content", content).put("creator", user).put("create_time", System.currentTimeMillis() / 1000)
                .put("like_count", 0).put("images", new JSONArray());
        list.add(reply);
        topic.put("reply_count", list.size());
        user.put("reply_count", user.optInt("reply_count") + 1);
        return reply;
    }

    public List<JSONObject> repliesOf(long topicId) {
        synchronized (replies) {
            return replies.computeIfAbsent(topicId, id -> Collections.synchronizedList(new ArrayList<>()));
        }
    }

    public List<JSONObject> answersOf(long replyId) {
        synchronized (answers) {
            return answers.computeIfAbsent(replyId, id -> Collections.synchronizedList(new ArrayList<>()));
        }
    }

    JSONObject findReply(long replyId) {
        synchronized (replies) {
            for (List<JSONObject> list : replies.values()) {
                synchronized (list) {
                    for (JSONObject reply : list) {
                        if (reply.optLong("reply_id") == replyId) {
                            return reply;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** A copy of the reply with the viewer's like and its first sub-replies. */
    private JSONObject replyForViewer(JSONObject reply, String userId) throws Exception {
        JSONObject copy = new JSONObject(reply.toString());
        long id = reply.getLong("reply_id");
        copy.put("is_liked", userId != null && likes.contains(userId + ":r:" + id) ? 1 : 0);
        List<JSONObject> list = answersOf(id);
        JSONArray first = new JSONArray();
        for (int i = 0; i < Math.min(3, list.size()); i++) {
            first.put(list.get(i));
        }
        return copy.put("answers", first).put("answer_more", Math.max(0, list.size() - 3));
    }

    /** Stores the request's uploaded image files and gives their {"url"} entries. */
    private JSONArray uploaded(CommunityServer.Request request) throws Exception {
        JSONArray urls = new JSONArray();
        for (byte[] bytes : request.files.values()) {
            urls.put(new JSONObject().put("url", addImage(bytes)));
        }
        return urls;
    }
}
