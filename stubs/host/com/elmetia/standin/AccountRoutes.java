package com.elmetia.standin;

import org.json.JSONObject;

/**
 * The stand-in server's the account paths (logins, registration, profiles).
 */
class AccountRoutes {
    private final CommunityServer server;
    private final Store store;

    AccountRoutes(CommunityServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.route("account/login/game", request -> {
            String gameUserId = request.param("login_user_id", "");
            if (gameUserId.isEmpty()) {
                throw new CommunityServer.Failure(1, "login_user_id missing");
            }
            JSONObject user = null;
            synchronized (store.users) {
                for (JSONObject candidate : store.users.values()) {
                    if (gameUserId.equals(candidate.optString("login_user_id"))) {
                        user = candidate;
                    }
                }
            }
            if (user == null) {
                user = store.addUser("Player " + gameUserId).put("login_user_id", gameUserId);
            }
            return store.login(user);
        });
    }
}
