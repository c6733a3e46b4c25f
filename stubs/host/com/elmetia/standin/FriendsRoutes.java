package com.elmetia.standin;

import org.json.JSONObject;

/**
 * The stand-in server's the friends and leaderboard paths.
 */
class FriendsRoutes {
    private final CommunityServer server;
    private final Store store;

    FriendsRoutes(CommunityServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
    }
}
