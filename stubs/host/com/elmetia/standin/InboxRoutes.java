package com.elmetia.standin;

import org.json.JSONObject;

/**
 * The stand-in server's the inbox, reward, interstitial and more-games paths.
 */
class InboxRoutes {
    private final CommunityServer server;
    private final Store store;

    InboxRoutes(CommunityServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
    }
}
