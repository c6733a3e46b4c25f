package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in server's start-up and home paths: the base info, sync, the analytics records (the
 * game-open report among them), the home feed and the active players.
 */
class CoreRoutes {
    private final CommunityServer server;
    private final Store store;

    CoreRoutes(CommunityServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.route("app/info", request -> store.baseInfo());
        server.route("app/sync", request -> new JSONObject().put("game_id", request.intParam("game_id", 0)));
        server.route("1/app/record", request -> {
            JSONArray datas = new JSONArray(request.param("datas", "[]"));
            for (int i = 0; i < datas.length(); i++) {
                store.records.add(datas.getJSONObject(i));
            }
            return new JSONObject();
        });
        server.route("topic/hot", request -> {
            List<JSONObject> plain = new ArrayList<>(), images = new ArrayList<>(), videos = new ArrayList<>();
            synchronized (store.topics) {
                for (JSONObject topic : store.topics) {
                    plain.add(topic);
                    if (topic.optInt("style") == 2) {
                        videos.add(topic);
                    } else if (topic.optJSONArray("images") != null && topic.optJSONArray("images").length() > 0) {
                        // An image topic's tile (HotImageItem) shows the topic's "url": its first image.
                        images.add(new JSONObject(topic.toString())
                                .put("url", topic.getJSONArray("images").getJSONObject(0).getString("url")));
                    }
                }
            }
            return new JSONObject().put("topics", CommunityServer.array(plain))
                    .put("topic_images", CommunityServer.array(images)).put("topic_videos", CommunityServer.array(videos))
                    .put("collections", CommunityServer.array(store.collections)).put("collection_more", store.collections.size() > 2 ? 1 : 0)
                    .put("games", CommunityServer.array(store.games));
        });
        server.route("user/active", request -> {
            List<JSONObject> users;
            synchronized (store.users) {
                users = new ArrayList<>(store.users.values());
            }
            int count = request.intParam("count", users.size());
            return new JSONObject().put("users", CommunityServer.array(users.subList(0, Math.min(count, users.size()))))
                    .put("total", users.size());
        });
    }
}
