/*
 * register() installs one handler per path on CommunityServer. Each handler reads form parameters
 * with defaults, throws CommunityServer.Failure with a code and a message for missing or wrong
 * input, and otherwise returns a JSON answer, for most logins the one from store.login. Lookups
 * scan store.users under its lock: find compares case-insensitively, and findPhone needs both the
 * region code and the number to match. An SMS code is accepted only after account/phone/code has
 * stored one for the same "+region number" key. Answers that expose a user are built from copy,
 * which copies the user through its JSON text.
 */
package com.elmetia.standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's account paths (AccountApi): logins (game user, username, account, email,
 * phone with password or SMS code, SNS, saved account, this device), registration, passwords,
 * profiles and avatars, binding email and phone, a user's favourites and likers, the player's
 * accounts. Users live in Store.users (wire format); passwords, devices and sent codes are kept
 * here; what the server "sends" (SMS codes, mails) goes to Store.outbox.
 */
class AccountRoutes {
    /** Error codes the SDK reads. */
    static final int NOT_LOGGED_IN = 150101, NO_ACCOUNT = 150201, WRONG_PASSWORD = 150202, WRONG_CODE = 150203,
            TAKEN = 150211;

    private final CommunityServer server;
    private final Store store;
    /** user_id to password. */
    private final Map<String, String> passwords = new HashMap<>();
    /** device_id to user_id. */
    private final Map<String, String> devices = new HashMap<>();
    /** "+regioncode number" to the last SMS code sent. */
    private final Map<String, String> codes = new HashMap<>();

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
            JSONObject user = find("login_user_id", gameUserId);
            if (user == null) {
                user = newUser("Player " + gameUserId).put("login_user_id", gameUserId);
            }
            return store.login(user);
        });
        server.route("account/login/username", request ->
                passwordLogin(find("username", request.param("username", "")), request.param("password", "")));
        server.route("account/login/account", request -> {
            String account = request.param("account", "");
            JSONObject user = find("username", account);
            return passwordLogin(user != null ? user : find("email", account), request.param("password", ""));
        });
        server.route("account/login/email", request ->
                passwordLogin(find("email", request.param("email", "")), request.param("password", "")));
        server.route("account/login/phone", request ->
                passwordLogin(findPhone(request), request.param("password", "")));
        server.route("account/login/phone/code", request -> codeLogin(request));
        server.route("account/login/phone/token", request -> codeLogin(request));
        server.route("account/login/sns", request -> {
            String type = request.param("sns_type", ""), snsUserId = request.param("sns_user_id", "");
            if (type.isEmpty() || snsUserId.isEmpty()) {
                throw new CommunityServer.Failure(1, "sns_type and sns_user_id needed");
            }
            JSONObject user = null;
            synchronized (store.users) {
                for (JSONObject candidate : store.users.values()) {
                    JSONObject sns = candidate.optJSONObject("sns_list");
                    if (sns != null && snsUserId.equals(sns.optString(type))) {
                        user = candidate;
                    }
                }
            }
            if (user == null) {
                // The server learns only the SNS id: the player is asked for a nickname (the SDK
                // then saves the SNS profile's).
                user = newUser("").put("sns_list", new JSONObject().put(type, snsUserId)).put("require_nickname", 1);
                return store.login(user).put("new_registered", 1);
            }
            return store.login(user).put("sns_type", type);
        });
        server.route("account/login/sso", request -> {
            JSONObject user = store.users.get(request.param("user_id", ""));
            if (user == null || !request.param("platform_login_code", "").equals(user.optString("platform_login_code"))) {
                throw new CommunityServer.Failure(NOT_LOGGED_IN, "This saved login has expired, please log in again.");
            }
            return store.login(user);
        });
        server.route("account/login/quick", request -> {
            String device = request.param("device_id", "");
            JSONObject user = store.users.get(devices.get(device));
            if (user == null) {
                user = newUser("Player " + store.nextId());
                devices.put(device, user.getString("user_id"));
                return store.login(user).put("new_registered", 1);
            }
            return store.login(user);
        });
        server.route("account/register", request -> {
            String account = request.param("account", "");
            String password = request.param("password", "");
            if (account.isEmpty() || password.isEmpty()) {
                throw new CommunityServer.Failure(1, "account and password needed");
            }
            String key = account.contains("@") ? "email" : "username";
            if (find(key, account) != null) {
                throw new CommunityServer.Failure(TAKEN, "This " + key + " is already taken.");
            }
            String name = key.equals("email") ? account.substring(0, account.indexOf('@')) : account;
            JSONObject user = newUser(name).put(key, account);
            if (key.equals("email")) {
                user.put("email_active", 0);
                store.outbox.put(account, "Welcome, please verify " + account);
            }
            setPassword(user, password);
            return store.login(user).put("new_registered", 1);
        });
        server.route("account/register/phone", request -> {
            checkCode(request);
            if (findPhone(request) != null) {
                throw new CommunityServer.Failure(TAKEN, "This phone number is already registered.");
            }
            JSONObject user = newUser(request.param("phone_number")).put("phone_regioncode", request.param("phone_regioncode", ""))
                    .put("phone_number", request.param("phone_number", ""));
            setPassword(user, request.param("password", ""));
            return store.login(user).put("new_registered", 1);
        });
        server.route("account/password/reset", request -> {
            String account = request.param("account", "");
            JSONObject user = find("username", account);
            user = user != null ? user : find("email", account);
            if (user == null || user.optString("email").isEmpty()) {
                throw new CommunityServer.Failure(NO_ACCOUNT, "No account with an email matches " + account + ".");
            }
            store.outbox.put(user.getString("email"), "Reset the password of " + account);
            return new JSONObject();
        });
        server.route("account/password/reset/phone", request -> {
            checkCode(request);
            JSONObject user = findPhone(request);
            if (user == null) {
                throw new CommunityServer.Failure(NO_ACCOUNT, "No account has this phone number.");
            }
            setPassword(user, request.param("password", ""));
            return new JSONObject();
        });
        server.route("account/password/change", request -> {
            JSONObject user = store.currentUser(request);
            String old = passwords.get(user.getString("user_id"));
            if (old != null && !old.equals(request.param("old_password", ""))) {
                throw new CommunityServer.Failure(WRONG_PASSWORD, "The password is wrong.");
            }
            setPassword(user, request.param("new_password", ""));
            return new JSONObject();
        });
        server.route("account/profile/save", request -> {
            JSONObject user = store.currentUser(request);
            String newUsername = request.param("newusername", "");
            if (!newUsername.isEmpty()) {
                JSONObject holder = find("username", newUsername);
                if (holder != null && holder != user) {
                    throw new CommunityServer.Failure(TAKEN, "This username is already taken.");
                }
                user.put("username", newUsername).put("require_username", 0);
            }
            for (String key : new String[]{"nickname", "city", "birthday"}) {
                if (!request.param(key, "").isEmpty()) {
                    user.put(key, request.param(key));
                }
            }
            if (!request.param("nickname", "").isEmpty()) {
                user.put("require_nickname", 0);
            }
            if (request.intParam("gender", 0) > 0) {
                user.put("gender", request.intParam("gender", 0));
            }
            saveAvatar(user, request);
            // A changed username is named in the answer, as ChangeUserInfoFragment reads it.
            return newUsername.isEmpty() ? copy(user) : copy(user).put("newusername", user.getString("username"));
        });
        server.route("account/avatar/upload", request -> {
            JSONObject user = store.currentUser(request);
            if (request.files.get("head_image") == null) {
                throw new CommunityServer.Failure(1, "head_image missing");
            }
            saveAvatar(user, request);
            return copy(user);
        });
        server.route("account/user/info", request -> {
            JSONObject user = store.users.get(request.param("user_id", ""));
            if (user == null) {
                throw new CommunityServer.Failure(NO_ACCOUNT, "No such user.");
            }
            return copy(user);
        });
        server.route("account/email/check", request -> {
            JSONObject user = target(request);
            JSONObject holder = find("email", request.param("email", ""));
            int result = holder != null && holder != user ? -1 : passwords.containsKey(user.getString("user_id")) ? 1 : 2;
            return new JSONObject().put("result", result);
        });
        server.route("account/email/bind", request -> {
            JSONObject user = target(request);
            String email = request.param("email", "");
            JSONObject holder = find("email", email);
            if (email.isEmpty() || holder != null && holder != user) {
                throw new CommunityServer.Failure(TAKEN, "This email is already bound to another account.");
            }
            if (!request.param("username", "").isEmpty() && user.optString("username").isEmpty()) {
                user.put("username", request.param("username"));
            }
            if (!request.param("password", "").isEmpty()) {
                setPassword(user, request.param("password"));
            }
            user.put("email", email).put("email_active", 0);
            store.outbox.put(email, "Please verify " + email);
            return new JSONObject().put("result", 1);
        });
        server.route("account/email/send", request -> {
            store.currentUser(request);
            store.outbox.put(request.param("email", ""), "Please verify " + request.param("email", ""));
            return new JSONObject().put("result", 1);
        });
        server.route("account/phone/check", request -> {
            JSONObject user = store.currentUser(request);
            JSONObject holder = findPhone(request);
            int result = holder != null && holder != user ? -1 : passwords.containsKey(user.getString("user_id")) ? 1 : 2;
            return new JSONObject().put("result", result);
        });
        server.route("account/phone/code", request -> {
            String phone = request.param("phone_number", "");
            if (phone.isEmpty()) {
                throw new CommunityServer.Failure(1, "phone_number missing");
            }
            String code = String.valueOf(100000 + store.nextId() % 900000);
            String to = "+" + request.param("phone_regioncode", "") + " " + phone;
            synchronized (codes) {
                codes.put(to, code);
            }
            store.outbox.put(to, code);
            return new JSONObject();
        });
        server.route("account/phone/bind", request -> {
            JSONObject user = store.currentUser(request);
            checkCode(request);
            JSONObject holder = findPhone(request);
            if (holder != null && holder != user) {
                throw new CommunityServer.Failure(TAKEN, "This phone number is already registered.");
            }
            user.put("phone_regioncode", request.param("phone_regioncode", "")).put("phone_number", request.param("phone_number", ""));
            if (!request.param("password", "").isEmpty()) {
                setPassword(user, request.param("password"));
            }
            return new JSONObject().put("result", 1);
        });
        server.route("account/favorites", request -> {
            // The topics the user favourited (TopicRoutes.favourites, "userId:topicId"), newest first.
            String userId = request.param("user_id", "");
            List<JSONObject> topics = new ArrayList<>();
            List<String> marks;
            synchronized (server.topics.favourites) {
                marks = new ArrayList<>(server.topics.favourites);
            }
            for (int i = marks.size() - 1; i >= 0; i--) {
                if (marks.get(i).startsWith(userId + ":")) {
                    JSONObject topic = topic(marks.get(i).substring(userId.length() + 1));
                    if (topic != null) {
                        topics.add(topic);
                    }
                }
            }
            return page(request, "topics", topics);
        });
        server.route("account/likes", request -> {
            // The players who liked the user's topics (TopicRoutes.likes, "userId:topicId"), newest first.
            String userId = request.param("user_id", "");
            List<JSONObject> likers = new ArrayList<>();
            List<String> marks;
            synchronized (server.topics.likes) {
                marks = new ArrayList<>(server.topics.likes);
            }
            for (int i = marks.size() - 1; i >= 0; i--) {
                String[] mark = marks.get(i).split(":");
                JSONObject topic = mark.length == 2 ? topic(mark[1]) : null;
                JSONObject liker = store.users.get(mark[0]);
                if (topic != null && liker != null && !likers.contains(liker)
                        && userId.equals(topic.getJSONObject("creator").optString("user_id"))) {
                    likers.add(liker);
                }
            }
            return page(request, "users", likers).put("time", System.currentTimeMillis() / 1000);
        });
        server.route("account/accounts", request -> {
            List<JSONObject> accounts = new ArrayList<>();
            String userId = store.tokens.get(request.param("user_token", ""));
            if (userId != null && store.users.containsKey(userId)) {
                accounts.add(copy(store.users.get(userId)));
            }
            return new JSONObject().put("accounts", CommunityServer.array(accounts)).put("total", accounts.size());
        });
    }

    /** A new user with a saved-login code (platform_login_code, for login/sso). */
    private JSONObject newUser(String nickname) throws Exception {
        JSONObject user = store.addUser(nickname);
        return user.put("platform_login_code", "plc-" + store.nextId());
    }

    private JSONObject find(String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        synchronized (store.users) {
            for (JSONObject candidate : store.users.values()) {
                if (value.equalsIgnoreCase(candidate.optString(key))) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private JSONObject findPhone(CommunityServer.Request request) {
        String region = request.param("phone_regioncode", "");
        String phone = request.param("phone_number", "");
        synchronized (store.users) {
            for (JSONObject candidate : store.users.values()) {
                if (!phone.isEmpty() && phone.equals(candidate.optString("phone_number"))
                        && region.equals(candidate.optString("phone_regioncode"))) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private JSONObject passwordLogin(JSONObject user, String password) throws Exception {
        if (user == null) {
            throw new CommunityServer.Failure(NO_ACCOUNT, "This account does not exist.");
        }
        String stored = passwords.get(user.getString("user_id"));
        if (stored == null || !stored.equals(password)) {
            throw new CommunityServer.Failure(WRONG_PASSWORD, "The password is wrong.");
        }
        return store.login(user);
    }

    /** Logs in by phone and SMS code; a new number registers. */
    private JSONObject codeLogin(CommunityServer.Request request) throws Exception {
        checkCode(request);
        JSONObject user = findPhone(request);
        if (user == null) {
            user = newUser(request.param("phone_number")).put("phone_regioncode", request.param("phone_regioncode", ""))
                    .put("phone_number", request.param("phone_number", ""));
            return store.login(user).put("new_registered", 1);
        }
        return store.login(user);
    }

    private void checkCode(CommunityServer.Request request) throws Exception {
        String to = "+" + request.param("phone_regioncode", "") + " " + request.param("phone_number", "");
        String sent;
        synchronized (codes) {
            sent = codes.get(to);
        }
        if (sent == null || !sent.equals(request.param("verify_code", "").trim())) {
            throw new CommunityServer.Failure(WRONG_CODE, "The verification code is wrong.");
        }
    }

    private void setPassword(JSONObject user, String password) throws Exception {
        if (password.isEmpty()) {
            throw new CommunityServer.Failure(1, "password missing");
        }
        synchronized (passwords) {
            passwords.put(user.getString("user_id"), password);
        }
        user.put("password", 1);
    }

    /** The account a bind request names (user_id), or the logged-in player's. */
    private JSONObject target(CommunityServer.Request request) throws Exception {
        JSONObject user = store.users.get(request.param("user_id", ""));
        return user != null ? user : store.currentUser(request);
    }

    /** An uploaded avatar gives the user a new head_url, served as the topic images are. */
    private void saveAvatar(JSONObject user, CommunityServer.Request request) throws Exception {
        byte[] image = request.files.get("head_image");
        if (image != null && image.length > 0) {
            user.put("head_url", server.topics.addImage(image));
        }
    }

    private static JSONObject copy(JSONObject user) throws Exception {
        return new JSONObject(user.toString());
    }

    private JSONObject topic(String topicId) {
        synchronized (store.topics) {
            for (JSONObject topic : store.topics) {
                if (topicId.equals(topic.optString("topic_id"))) {
                    return topic;
                }
            }
        }
        return null;
    }

    /**
     * A Paginator answer: the count items of the page whose index is offset (FavoritedTopicsPage and
     * UserLikesPage are pageType 0 pages: they send the page index), under the key; "ended" after the last.
     */
    private static JSONObject page(CommunityServer.Request request, String key, List<JSONObject> items) throws Exception {
        int count = request.intParam("count", 20);
        int offset = Math.max(0, request.intParam("offset", 0)) * count;
        List<JSONObject> slice = items.subList(Math.min(offset, items.size()), Math.min(items.size(), offset + count));
        return new JSONObject().put(key, CommunityServer.array(slice)).put("total", items.size())
                .put("next_cursor", offset + slice.size() < items.size() ? offset + slice.size() : 0)
                .put("ended", offset + slice.size() < items.size() ? 0 : 1);
    }
}
