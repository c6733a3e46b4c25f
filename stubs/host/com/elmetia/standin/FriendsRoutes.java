package com.elmetia.standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's friends and leaderboard paths (friends/api/FriendsApi,
 * leaderboard/request/LeaderboardRequests) and the player lists of the friends tab (user/list,
 * user/hot). It keeps friendships, pending friend requests and scores in memory; friend updates
 * are the stored topics of the player's friends; leaderboard ranks are computed from the stored
 * scores. A board's scores belong to its current period until closePeriod moves them to the last
 * period, which the "last" boards show.
 */
public class FriendsRoutes {
    private final CommunityServer server;
    private final Store store;

    /** user_id to the user_ids of their friends (both ways). */
    private final Map<String, Set<String>> friends = new LinkedHashMap<>();
    /** Pending friend requests, newest first: {from, to, time}. */
    private final List<JSONObject> requests = new ArrayList<>();
    /** leaderboard_id to user_id to {score, score_tag, time}, this period and the last one. */
    private final Map<String, Map<String, JSONObject>> scores = new LinkedHashMap<>();
    private final Map<String, Map<String, JSONObject>> lastScores = new LinkedHashMap<>();

    FriendsRoutes(CommunityServer server) {
        this.server = server;
        this.store = server.store;
    }

    /** Makes the two users friends. */
    public synchronized void befriend(String userId, String otherId) {
        friends.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(otherId);
        friends.computeIfAbsent(otherId, k -> new LinkedHashSet<>()).add(userId);
    }

    /** Stores a friend request from one user to another, as friends/requests/send does. */
    public synchronized void request(String fromId, String toId) {
        if (fromId.equals(toId) || areFriends(fromId, toId) || hasRequest(fromId, toId)) {
            return;
        }
        try {
            requests.add(0, new JSONObject().put("from", fromId).put("to", toId).put("time", System.currentTimeMillis() / 1000));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The other player accepts a request, as friends/requests/accept does; false when none was sent. */
    public synchronized boolean accept(String fromId, String toId) {
        if (!removeRequest(fromId, toId)) {
            return false;
        }
        removeRequest(toId, fromId);
        befriend(fromId, toId);
        return true;
    }

    /** The pending requests, newest first, as {from, to, time}. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    /** The friends' user_ids of the user. */
    public synchronized List<String> friendsOf(String userId) {
        return new ArrayList<>(friends.getOrDefault(userId, Collections.emptySet()));
    }

    /** Stores a score as leaderboard/score/submit does: a player's best score counts. */
    public synchronized void submitScore(String leaderboardId, String userId, long score, String tag) {
        Map<String, JSONObject> board = scores.computeIfAbsent(leaderboardId, k -> new LinkedHashMap<>());
        JSONObject old = board.get(userId);
        if (old == null || score > old.optLong("score")) {
            try {
                board.put(userId, new JSONObject().put("score", score).put("score_tag", tag == null ? "" : tag)
                        .put("time", System.nanoTime()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Ends the board's period: its scores become the last period's, and a new period starts empty. */
    public synchronized void closePeriod(String leaderboardId) {
        Map<String, JSONObject> board = scores.remove(leaderboardId);
        lastScores.put(leaderboardId, board == null ? new LinkedHashMap<>() : board);
    }

    private boolean areFriends(String a, String b) {
        return friends.getOrDefault(a, Collections.emptySet()).contains(b);
    }

    private boolean hasRequest(String fromId, String toId) {
        for (JSONObject r : requests) {
            if (r.optString("from").equals(fromId) && r.optString("to").equals(toId)) {
                return true;
            }
        }
        return false;
    }

    private boolean removeRequest(String fromId, String toId) {
        return requests.removeIf(r -> r.optString("from").equals(fromId) && r.optString("to").equals(toId));
    }

    private JSONObject user(String userId) throws Exception {
        JSONObject user = store.users.get(userId);
        if (user == null) {
            throw new CommunityServer.Failure(404, "no such user: " + userId);
        }
        return user;
    }

    /** A page of a list: items from offset, count of them, with the Paginator keys. */
    private static JSONObject page(String key, List<JSONObject> all, int offset, int count) throws Exception {
        offset = Math.max(0, Math.min(offset, all.size()));
        int end = count <= 0 ? all.size() : Math.min(all.size(), offset + count);
        int next = end < all.size() ? end : 0;
        return new JSONObject().put(key, CommunityServer.array(all.subList(offset, end))).put("total", all.size())
                .put("previous_cursor", offset).put("next_cursor", next)
                .put("previous_cursor_str", String.valueOf(offset)).put("next_cursor_str", String.valueOf(next))
                .put("time", System.currentTimeMillis() / 1000).put("ended", next == 0 ? 1 : 0);
    }

    /** The page of a pageType 0 list page, whose offset is a page index of "count" items (fallback when none is sent). */
    private static JSONObject pageAt(CommunityServer.Request request, String key, List<JSONObject> all, int fallback) throws Exception {
        int count = request.intParam("count", fallback);
        return page(key, all, request.intParam("offset", 0) * count, count);
    }

    private List<JSONObject> users(Iterable<String> ids) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (String id : ids) {
            JSONObject user = store.users.get(id);
            if (user != null) {
                list.add(user);
            }
        }
        return list;
    }

    private List<JSONObject> allUsers() {
        synchronized (store.users) {
            return new ArrayList<>(store.users.values());
        }
    }

    /** The player the request is about: user_id when given, else the logged-in player. */
    private String subject(CommunityServer.Request request) throws Exception {
        String userId = request.param("user_id", "");
        return userId.isEmpty() ? store.currentUser(request).getString("user_id") : userId;
    }

    void register() {
        registerFriends();
        registerPlayers();
        registerLeaderboards();
    }

    private void registerFriends() {
        server.route("friends/list", request -> {
            String userId = subject(request);
            synchronized (this) {
                return page("users", users(friendsOf(userId)), request.intParam("offset", 0), request.intParam("count", 0));
            }
        });
        server.route("friends/delete", request -> {
            String me = store.currentUser(request).getString("user_id");
            String other = request.param("user_id", "");
            synchronized (this) {
                friends.getOrDefault(me, new LinkedHashSet<>()).remove(other);
                friends.getOrDefault(other, new LinkedHashSet<>()).remove(me);
            }
            return new JSONObject();
        });
        server.route("friends/status", request -> {
            String userId = request.param("user_id", "");
            String target = request.param("target_user_id", "");
            int status;
            synchronized (this) {
                status = userId.equals(target) ? 3 : areFriends(userId, target) ? 1 : hasRequest(userId, target) ? 2 : 0;
            }
            return new JSONObject().put("status", status).put("user_id", target).put("user", user(target));
        });
        server.route("friends/games", request -> {
            // The players who logged in from this game (account/login/game) play it.
            JSONObject user = user(request.param("user_id", ""));
            List<JSONObject> games = new ArrayList<>();
            if (!user.optString("login_user_id").isEmpty()) {
                JSONObject app = store.baseInfo().getJSONObject("app_info");
                games.add(new JSONObject().put("game_id", String.valueOf(app.opt("game_id"))).put("name", app.optString("app_name"))
                        .put("icon_url", app.optString("app_icon_url")).put("download_url", app.optString("app_download_url")));
            }
            return page("games", games, 0, 0);
        });
        server.route("friends/updates", request -> {
            // The friends' actions: the topics they posted, newest first.
            String me = store.currentUser(request).getString("user_id");
            Set<String> mine;
            synchronized (this) {
                mine = new LinkedHashSet<>(friendsOf(me));
            }
            List<JSONObject> actions = new ArrayList<>();
            synchronized (store.topics) {
                for (JSONObject topic : store.topics) {
                    JSONObject creator = topic.optJSONObject("creator");
                    if (creator != null && mine.contains(creator.optString("user_id"))) {
                        actions.add(new JSONObject().put("type", "topic").put("create_time", topic.opt("create_time"))
                                .put("actor", creator).put("topic", topic));
                    }
                }
            }
            int start = request.intParam("start", 0);
            int count = Math.max(1, request.intParam("count", 30));
            JSONObject page = page("actions", actions, start, count);
            // FriendsActionPagination reads next_cursor as the index after the last action sent
            // and divides it by require_count (the count asked for).
            int end = Math.min(actions.size(), Math.max(0, start) + count);
            return page.put("next_cursor", end).put("require_count", count).put("request_id", String.valueOf(store.nextId()))
                    .put("target_user_id", me);
        });
        server.route("friends/recommended", request -> {
            // Players who are not the player, not friends yet and not asked yet.
            String me = store.currentUser(request).getString("user_id");
            List<JSONObject> list = new ArrayList<>();
            synchronized (this) {
                for (JSONObject user : allUsers()) {
                    String id = user.optString("user_id");
                    if (!id.equals(me) && !areFriends(me, id) && !hasRequest(me, id)) {
                        list.add(user);
                    }
                }
            }
            return page("users", list, 0, request.intParam("count", 20));
        });
        server.route("friends/search", request -> {
            String me = store.currentUser(request).getString("user_id");
            String keyword = request.param("keyword", "").toLowerCase(Locale.ROOT);
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject user : allUsers()) {
                String names = (user.optString("nickname") + "\n" + user.optString("username")).toLowerCase(Locale.ROOT);
                if (!user.optString("user_id").equals(me) && !keyword.isEmpty() && names.contains(keyword)) {
                    list.add(user);
                }
            }
            return pageAt(request, "users", list, 20); // AddFriendsPage
        });
        server.route("friends/contacts/match", request -> {
            String me = store.currentUser(request).getString("user_id");
            List<JSONObject> contacts = new ArrayList<>();
            for (String phone : request.param("phone_numbers", "").split(",")) {
                for (JSONObject user : allUsers()) {
                    if (!phone.trim().isEmpty() && phone.trim().equals(user.optString("phone_number"))) {
                        int status;
                        synchronized (this) {
                            status = areFriends(me, user.optString("user_id")) ? 1 : hasRequest(me, user.optString("user_id")) ? 2 : 0;
                        }
                        contacts.add(new JSONObject().put("phone_number", phone.trim()).put("name", user.optString("nickname"))
                                .put("friend_status", status).put("user", user));
                    }
                }
            }
            return page("contacts", contacts, 0, 0);
        });
        server.route("friends/requests/list", request -> {
            String me = store.currentUser(request).getString("user_id");
            List<JSONObject> list = new ArrayList<>();
            synchronized (this) {
                for (JSONObject r : requests) {
                    if (r.optString("to").equals(me) && store.users.containsKey(r.optString("from"))) {
                        list.add(new JSONObject().put("status", 2).put("user_id", r.optString("from"))
                                .put("user", user(r.optString("from"))).put("time", r.opt("time")));
                    }
                }
            }
            return pageAt(request, "requests", list, 20); // FriendRequestsPage, MyFriendsPage (page 0)
        });
        server.route("friends/requests/send", request -> {
            String me = store.currentUser(request).getString("user_id");
            for (String id : request.param("user_ids", "").split(",")) {
                if (!id.trim().isEmpty()) {
                    user(id.trim());
                    request(me, id.trim());
                }
            }
            return new JSONObject();
        });
        server.route("friends/requests/accept", request -> {
            String me = store.currentUser(request).getString("user_id");
            String from = request.param("user_id", "");
            if (!accept(from, me)) {
                throw new CommunityServer.Failure(404, "no friend request from " + from);
            }
            return new JSONObject().put("user_id", me).put("friend_id", from).put("nickname", user(from).optString("nickname"));
        });
        server.route("friends/requests/delete", request -> {
            String me = store.currentUser(request).getString("user_id");
            synchronized (this) {
                removeRequest(request.param("user_id", ""), me);
            }
            return new JSONObject();
        });
        server.route("friends/requests/clear", request -> {
            String me = store.currentUser(request).getString("user_id");
            synchronized (this) {
                requests.removeIf(r -> r.optString("to").equals(me));
            }
            return new JSONObject();
        });
    }

    private void registerPlayers() {
        server.route("user/list", request ->
                pageAt(request, "users", allUsers(), 50)); // AllPlayersPage
        server.route("user/hot", request -> {
            // The five players whose posts were liked most.
            List<JSONObject> list = allUsers();
            list.sort((a, b) -> Integer.compare(b.optInt("be_liked_count"), a.optInt("be_liked_count")));
            return page("users", list.subList(0, Math.min(5, list.size())), 0, 0);
        });
    }

    private void registerLeaderboards() {
        server.route("leaderboard/score/submit", request -> {
            String me = store.currentUser(request).getString("user_id");
            String board = request.param("leaderboard_id", "");
            long score;
            try {
                score = Long.parseLong(request.param("scores", "").trim());
            } catch (NumberFormatException e) {
                throw new CommunityServer.Failure(1, "scores is not a number");
            }
            submitScore(board, me, score, request.param("score_tag", ""));
            return board(request, board, false, false, me);
        });
        server.route("leaderboard/users/list", request ->
                board(request, request.param("leaderboard_id", ""), false, false, viewer(request)));
        server.route("leaderboard/users/list/last", request ->
                board(request, request.param("leaderboard_id", ""), true, false, viewer(request)));
        server.route("leaderboard/friends/list", request ->
                board(request, request.param("leaderboard_id", ""), false, true, store.currentUser(request).getString("user_id")));
        server.route("leaderboard/friends/list/last", request ->
                board(request, request.param("leaderboard_id", ""), true, true, store.currentUser(request).getString("user_id")));
    }

    /** The player whose rank a board shows: user_id when sent, else none. */
    private static String viewer(CommunityServer.Request request) {
        return request.param("user_id", "");
    }

    /**
     * A page of the board: players ranked by score (ties: the earlier score first), from the
     * start index (cursor, or pageindex in the older calls) on, count of them (count or pagesize),
     * with the viewer's rank and score. A friends board ranks the viewer and their friends only.
     */
    private synchronized JSONObject board(CommunityServer.Request request, String boardId, boolean last, boolean friendsOnly,
            String viewer) throws Exception {
        Map<String, JSONObject> board = (last ? lastScores : scores).getOrDefault(boardId, Collections.emptyMap());
        List<Map.Entry<String, JSONObject>> ranked = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : board.entrySet()) {
            String id = entry.getKey();
            if (store.users.containsKey(id) && (!friendsOnly || id.equals(viewer) || areFriends(viewer, id))) {
                ranked.add(entry);
            }
        }
        ranked.sort((a, b) -> {
            int byScore = Long.compare(b.getValue().optLong("score"), a.getValue().optLong("score"));
            return byScore != 0 ? byScore : Long.compare(a.getValue().optLong("time"), b.getValue().optLong("time"));
        });
        List<JSONObject> entries = new ArrayList<>();
        JSONObject answer = new JSONObject();
        for (int i = 0; i < ranked.size(); i++) {
            JSONObject score = ranked.get(i).getValue();
            JSONObject entry = new JSONObject(user(ranked.get(i).getKey()).toString()).put("rank", i + 1)
                    .put("score", String.valueOf(score.optLong("score"))).put("score_tag", score.optString("score_tag"))
                    .put("origin_score", score.optLong("score"));
            entries.add(entry);
            if (ranked.get(i).getKey().equals(viewer)) {
                answer.put("my_rank", i + 1).put("my_score", String.valueOf(score.optLong("score")))
                        .put("my_score_tag", score.optString("score_tag")).put("my_origin_score", score.optLong("score"));
            }
        }
        int start = request.intParam("cursor", request.intParam("pageindex", 0));
        int count = request.intParam("count", request.intParam("pagesize", 20));
        JSONObject page = page("leaderboards", entries, start, count);
        for (java.util.Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
            String key = keys.next();
            page.put(key, answer.get(key));
        }
        return page.put("leaderboard_id", boardId).put("leaderboard_name", boardId).put("leaderboard_icon", "")
                .put("periodical_summary_id", boardId + (last ? "-last" : "-current"));
    }
}
