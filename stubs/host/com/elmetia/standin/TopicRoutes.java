package com.elmetia.standin;

import org.json.JSONObject;

/**
 * The stand-in server's the topic paths (lists, detail, replies, likes, favourites, votes, reports, search, publishing).
 */
class TopicRoutes {
    private final CommunityServer server;
    private final Store store;

    TopicRoutes(CommunityServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
    }
}
