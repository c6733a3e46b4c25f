package com.elmetia.net;

import android.text.TextUtils;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetDownloadRequest;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.util.KTLog;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.AppConfig;
import com.elmetia.core.KTSharedProps;
import com.elmetia.core.SdkCore;
import com.elmetia.model.JsonModel;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Builds and sends the SDK's requests to its community server on one shared dispatcher.
 * <p>
 * Every request carries the app key ("app_key") and, once the server has given one, the session
 * key ("s_s"); a request that needs a login also carries the player's "user_token" while someone
 * is logged in. The server answers a JSON object whose "code" is 0 on success; the success object
 * is the request's success object filled by fromJSON when it is a JsonModel, else that JSON object.
 * A failure gives a KTError with the answer's "code" and "msg", or code -1 when no answer came.
 */
public class NetManager {
    private static final String TAG = "KTNetManager";

    private static KTNetDefaultDispatcher dispatcher;
    private static final AtomicInteger nextTag = new AtomicInteger(1);

    /**
     * How a request uses the response cache.
     */
    public static class RequestOptions {
        /**
         * Fetch from the server and replace the cached answer, instead of serving it.
         */
        public boolean refresh;
        /**
         * How long an answer stays in the cache, in ms; 0 leaves the request uncached.
         */
        public long timeout;
        private int flags;

        public static RequestOptions obtain() {
            RequestOptions options = new RequestOptions();
            options.timeout = AppConfig.cacheExpire;
            return options;
        }

        /**
         * Bit 1 stores only successful answers, bit 2 serves expired ones and refreshes them
         * behind.
         */
        public void addFlags(int flags) {
            this.flags |= flags;
        }

        void applyTo(KTNetDownloadRequest request) {
            if (timeout > 0) {
                request.setCacheTimeout(timeout);
            }
            request.setRefresh(refresh);
            request.addFlags(flags);
        }
    }

    private static final KTNetModelParser modelParser = new KTNetModelParser() {
        @Override
        public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeData) {
            return mimeData instanceof JSONObject && ((JSONObject) mimeData).optInt("code", -1) == 0;
        }

        @Override
        public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeData) {
            JSONObject json = (JSONObject) mimeData;
            Object holder = request.getSuccessObject();
            if (holder instanceof JsonModel) {
                ((JsonModel) holder).fromJSON(json, null);
                return holder;
            }
            return json;
        }

        @Override
        public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeData) {
            if (mimeData instanceof JSONObject) {
                JSONObject json = (JSONObject) mimeData;
                return new KTError(json.optInt("code", -1), json.optString("msg"));
            }
            String message = response != null && response.exception != null ? response.exception.toString() : "network error";
            return new KTError(-1, message);
        }
    };

    private static synchronized KTNetDefaultDispatcher getDispatcher() {
        if (dispatcher == null) {
            dispatcher = new KTNetDefaultDispatcher();
        }
        return dispatcher;
    }

    public static KTNetRequest createRequest(String url, boolean needsLogin, KTNetRequestAdapter adapter) {
        return createRequest(url, null, needsLogin, adapter);
    }

    /**
     * The same with cache options; null options leave the request uncached.
     */
    public static KTNetRequest createRequest(String url, RequestOptions options, boolean needsLogin, KTNetRequestAdapter adapter) {
        KTNetDownloadRequest request = new KTNetDownloadRequest();
        request.setURL(url);
        request.setMIMEDataParser(KTNetJSONParser.getInstance());
        request.setModelParser(modelParser);
        if (adapter != null) {
            request.addListener(adapter);
        }

        String appKey = SdkCore.getAppKey();
        if (!TextUtils.isEmpty(appKey)) {
            request.addParameter("app_key", appKey);
        }
        if (!TextUtils.isEmpty(KTSharedProps.sessionKey)) {
            request.addParameter("s_s", KTSharedProps.sessionKey);
        }
        if (needsLogin && LoginManager.isLoggedIn()) {
            UserModel user = LoginManager.getCurrentUser();
            request.addParameter("user_token", user.userToken);
        }

        if (options != null) {
            options.applyTo(request);
        }
        return request;
    }

    /**
     * Sends the request and returns its tag, which cancel takes.
     */
    public static int dispatch(KTNetRequest request) {
        if (request.getTag() == 0) {
            request.setTag(nextTag.getAndIncrement());
        }
        KTLog.v(TAG, "dispatch " + request.getURL());
        getDispatcher().dispatchRequest(request);
        return request.getTag();
    }

    public static void cancel(int tag) {
        getDispatcher().cancelTasksByTag(tag);
    }
}
