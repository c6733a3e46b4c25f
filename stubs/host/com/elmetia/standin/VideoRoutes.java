package com.elmetia.standin;

import org.json.JSONObject;

/**
 * The stand-in server's the video upload and analytics (Tagging) paths.
 */
class VideoRoutes {
    private final CommunityServer server;
    private final Store store;

    VideoRoutes(CommunityServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
    }
}
