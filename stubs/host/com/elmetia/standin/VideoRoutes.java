package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * The stand-in server's video upload and analytics (Tagging) paths.
 * <ul>
 * <li>topic/video/upload (TopicRequests.requestVideoUpload): a logged-in player asks to post a
 * video with its topic's title, content and category; within the base info's video_config
 * limits, the answer is a ticket: video_id, source_data{token, key}.</li>
 * <li>video/upload: what the stand-in video plugin (StandInVideoPlugin) sends to the base info's
 * upload host (this server's root): multipart token, key and the file. The file is kept.</li>
 * <li>topic/video/report (TopicRequests.reportVideoUpload): the upload's result; result 1 for a
 * ticket whose file arrived makes the video topic (style 2) in Store.topics. The stand-in does not
 * transcode: the topic's two qualities both name the file as it was uploaded.</li>
 * <li>video/file: the topic's video URLs; the kept file's bytes.</li>
 * <li>1/device/init, 1/account/init, 1/account/submit (TaggingApi, under data_stats.url, this
 * server's root): each request is signed as TaggingApi signs it, and a wrong sign is refused;
 * submitted events go to Store.taggingEvents.</li>
 * </ul>
 */
class VideoRoutes {
    /** Failure codes: a refused ticket, an unknown ticket or file, a bad Tagging sign or id. */
    static final int VIDEO_REFUSED = 160101, NO_TICKET = 160102, BAD_SIGN = 800002, UNKNOWN_ID = 800003;

    private final CommunityServer server;
    private final Store store;
    /** video_id to the ticket: the request's fields, the user, token and key. */
    private final Map<Long, JSONObject> tickets = Collections.synchronizedMap(new HashMap<>());
    /** Upload key to the file the plugin sent. */
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());
    /** Tagging: device_key to device_id, and "device_id/type/account_key" to account_id. */
    private final Map<String, String> devices = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> accounts = Collections.synchronizedMap(new HashMap<>());

    VideoRoutes(CommunityServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.route("topic/video/upload", request -> {
            JSONObject user = store.currentUser(request);
            JSONObject limits = store.baseInfo().getJSONObject("video_config");
            long duration = request.longParam("duration", 0), size = request.longParam("size", 0);
            if (duration <= 0 || duration > limits.getLong("duration") * 1000 || size <= 0 || size > limits.getLong("length")) {
                throw new CommunityServer.Failure(VIDEO_REFUSED, "video too long or too large");
            }
            long videoId = store.nextId();
            String token = "upload-" + store.nextId(), key = "video-" + videoId;
            JSONObject ticket = new JSONObject(request.params).put("user", user).put("token", token).put("key", key);
            tickets.put(videoId, ticket);
            return new JSONObject().put("video_id", videoId)
                    .put("source_data", new JSONObject().put("token", token).put("key", key));
        });
        server.route("video/upload", request -> {
            String key = request.param("key", "");
            JSONObject ticket = ticketByKey(key);
            if (ticket == null || !ticket.getString("token").equals(request.param("token"))) {
                throw new CommunityServer.Failure(NO_TICKET, "no upload ticket for this key and token");
            }
            byte[] file = request.files.get("file");
            if (file == null || file.length == 0) {
                throw new CommunityServer.Failure(NO_TICKET, "no file");
            }
            files.put(key, file);
            return new JSONObject().put("key", key).put("size", file.length).put("hash", md5(file));
        });
        server.route("video/file", request -> {
            byte[] file = files.get(request.param("key", ""));
            if (file == null) {
                throw new CommunityServer.Failure(404, "no such video");
            }
            return new CommunityServer.Bytes(file);
        });
        server.route("topic/video/report", request -> {
            JSONObject user = store.currentUser(request);
            long videoId = request.longParam("video_id", 0);
            JSONObject ticket = tickets.get(videoId);
            if (ticket == null || !ticket.getJSONObject("user").getString("user_id").equals(user.getString("user_id"))) {
                throw new CommunityServer.Failure(NO_TICKET, "no such video");
            }
            int result = request.intParam("result", 0);
            ticket.put("result", result).put("context", request.param("context", ""));
            if (result != 1) {
                return new JSONObject();
            }
            String key = ticket.getString("key");
            if (!files.containsKey(key)) {
                throw new CommunityServer.Failure(NO_TICKET, "the video file was not uploaded");
            }
            tickets.remove(videoId);
            JSONObject topic = store.addTopic(user, ticket.optString("title"), ticket.optString("content"),
                    ticket.optInt("category"));
            String file = server.root() + "video/file?key=" + key;
            JSONArray urls = new JSONArray()
                    .put(new JSONObject().put("q_name", "SD").put("url", file + "&q=sd"))
                    .put(new JSONObject().put("q_name", "HD").put("url", file + "&q=hd"));
            topic.put("style", 2).put("style_value", 0).put("style_opts", new JSONObject()
                    .put("duration", ticket.optLong("duration") / 1000).put("signdata", ticket.optString("signdata"))
                    .put("video_urls", urls));
            return new JSONObject();
        });

        server.route("1/device/init", request -> {
            verifySign(request);
            String deviceKey = request.param("device_key", "");
            if (deviceKey.isEmpty() || request.param("app_id", "").isEmpty()) {
                throw new CommunityServer.Failure(UNKNOWN_ID, "app_id and device_key needed");
            }
            String deviceId = devices.computeIfAbsent(deviceKey, k -> "device-" + store.nextId());
            return new JSONObject().put("data", new JSONObject().put("device_id", deviceId));
        });
        server.route("1/account/init", request -> {
            verifySign(request);
            String deviceId = knownDevice(request);
            String accountKey = request.param("account_key", "");
            if (accountKey.isEmpty()) {
                throw new CommunityServer.Failure(UNKNOWN_ID, "account_key needed");
            }
            String accountId = accounts.computeIfAbsent(deviceId + "/" + request.param("type", "") + "/" + accountKey,
                    k -> "account-" + store.nextId());
            return new JSONObject().put("data", new JSONObject().put("account_id", accountId));
        });
        server.route("1/account/submit", request -> {
            verifySign(request);
            String deviceId = knownDevice(request);
            String accountId = request.param("account_id", "");
            if (!accounts.containsValue(accountId)) {
                throw new CommunityServer.Failure(UNKNOWN_ID, "unknown account_id");
            }
            JSONArray datas = new JSONArray(request.param("datas", "[]"));
            for (int i = 0; i < datas.length(); i++) {
                store.taggingEvents.add(datas.getJSONObject(i).put("device_id", deviceId).put("account_id", accountId));
            }
            return new JSONObject();
        });
    }

    private JSONObject ticketByKey(String key) {
        synchronized (tickets) {
            for (JSONObject ticket : tickets.values()) {
                if (key.equals(ticket.optString("key"))) {
                    return ticket;
                }
            }
        }
        return null;
    }

    private String knownDevice(CommunityServer.Request request) throws CommunityServer.Failure {
        String deviceId = request.param("device_id", "");
        if (!devices.containsValue(deviceId)) {
            throw new CommunityServer.Failure(UNKNOWN_ID, "unknown device_id");
        }
        return deviceId;
    }

    /**
     * The sign TaggingApi adds: the hash of the hash of "Tagging" followed by every other
     * parameter, sorted by name, as "name%3Dvalue" joined with "%26" (values as sent).
     */
    private static void verifySign(CommunityServer.Request request) throws Exception {
        StringBuilder signed = new StringBuilder();
        for (String name : new TreeSet<>(request.params.keySet())) {
            if (!name.equals("sign")) {
                signed.append(signed.length() == 0 ? "" : "%26").append(name).append("%3D").append(request.params.get(name));
            }
        }
        String expected = CommunityServer.md5(CommunityServer.md5("Tagging") + signed);
        if (!expected.equals(request.param("sign"))) {
            throw new CommunityServer.Failure(BAD_SIGN, "bad sign");
        }
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
