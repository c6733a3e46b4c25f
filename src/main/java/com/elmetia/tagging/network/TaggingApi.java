/*
 * Builds, signs and sends tagging requests for device init, account init and behaviour submission
 * against the static baseUrl. Each public method calls createRequest, adds its own parameters and
 * then calls dispatchRequest, which signs the request and hands it to the network dispatcher,
 * returning the request tag. If baseUrl is empty, the listener is told of failure with code 3 and
 * the method returns 3 without sending anything. All requests share one lazily created
 * single-thread executor, and a response counts as success only when its JSON "code" is "0".
 */
package com.elmetia.tagging.network;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.util.StringHasher;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network APIs for tagging statistics.
 */
public class TaggingApi {
    /**
     * Must be set before any request; null or empty makes every public method fail with code 3.
     */
    public static String baseUrl;
    private static ThreadPoolExecutor executor;

    private static String deviceInitPath = "/1/device/init";
    private static String accountInitPath = "/1/account/init";
    private static String accountSubmitPath = "/1/account/submit";

    /**
     * Init the device;
     */
    public static int initDevice(String appId, String deviceUnique,
                                 String deviceType, String channel,
                                 String version, KTNetRequestListener listener) {
        // A null request means the listener has already received the failure callback, so the
        // method only needs to return 3.
        KTNetRequest request = createRequest(baseUrl + deviceInitPath, listener);
        if (request == null) {
            return 3;
        }

        request.addParameter("app_id", appId);
        request.addParameter("device_key", deviceUnique);
        request.addParameter("device_type", deviceType);
        request.addParameter("channel_id", channel);
        request.addParameter("app_version", version);
        request.setHttpMethod(1);
        return dispatchRequest(request);
    }

    /**
     * Init the account;
     */
    public static int initAccount(String deviceId, int type,
                                  String userUnique, String version,
                                  KTNetRequestListener listener) {
        KTNetRequest request = createRequest(baseUrl + accountInitPath, listener);
        if (request == null) {
            return 3;
        }

        request.addParameter("device_id", deviceId);
        request.addParameter("type", type);
        request.addParameter("account_key", userUnique);
        request.addParameter("app_version", version);
        request.setHttpMethod(1);
        return dispatchRequest(request);
    }

    /**
     * Submit user behaviour data.
     */
    public static int submitAccount(String deviceId, String accountId,
                                    String version, JSONArray data,
                                    KTNetRequestListener listener) {
        KTNetRequest request = createRequest(baseUrl + accountSubmitPath, listener);
        if (request == null) {
            return 3;
        }

        request.addParameter("device_id", deviceId);
        request.addParameter("account_id", accountId);
        request.addParameter("app_version", version);
        // The array is sent as its JSON text under "datas", so data must not be null or toString
        // throws a NullPointerException.
        request.addParameter("datas", data.toString());
        request.setHttpMethod(1);
        return dispatchRequest(request);
    }

    /**
     * Either reports failure to the listener and returns null, or returns a request with the
     * parameters shared by every endpoint. Responses are delivered on the executor thread, not the
     * main thread.
     */
    private static KTNetRequest createRequest(String url, KTNetRequestListener listener) {
        if (TextUtils.isEmpty(baseUrl)) {
            JSONObject o = new JSONObject();
            try {
                o.put("code", 3);
            } catch (JSONException e) {
                // Ignore it.
            }
            // The failure payload uses the same "code" field as server replies, so listeners can
            // read both the same way. The listener must not be null here.
            listener.onNetRequestComplete(null, false, null, o);
            return null;
        }
        KTNetRequest request = new KTNetRequest();
        request.setDispatchResponseInMainThread(false);
        request.setURL(url);
        request.addListener(listener);
        request.setExecuteService(getExecutor());
        request.setContentType("multipart/form-data");

        request.addParameter("os", "android");
        request.addParameter("os_version", Build.VERSION.RELEASE);
        request.addParameter("country", Locale.getDefault().getCountry());
        // This is in seconds, and it is covered by the signature because signing runs after all
        // parameters are added.
        request.addParameter("timestamp", System.currentTimeMillis() / 1000);

        request.setMIMEDataParser(KTNetJSONParser.getInstance());
        request.setModelParser(new KTNetModelParser() {
            @Override
            public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeData) {
                boolean ret = false;
                // optString turns a numeric 0 into "0", so both 0 and "0" pass. A missing code
                // yields "" and counts as failure, as does any non-JSON-object body.
                if (mimeData != null && mimeData instanceof JSONObject) {
                    JSONObject data = (JSONObject) mimeData;

                    String code = data.optString("code");
                    ret = "0".equalsIgnoreCase(code);
                }
                return ret;
            }

            @Override
            public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeData) {
                return mimeData;
            }

            @Override
            public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeData) {
                return mimeData;
            }
        });

        return request;
    }

    /**
     * Signing must come after every addParameter call, since the signature covers all non-file
     * parameters present at this point.
     */
    private static int dispatchRequest(KTNetRequest request) {
        signRequest(request);
        KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
        dispatcher.dispatchRequest(request);
        return request.getTag();
    }

    /**
     * Add signature for tagging requests.
     *
     * @param request The request need to be signed.
     */
    private static final void signRequest(KTNetRequest request) {
        // The TreeSet sorts the names, so the signature does not depend on insertion order. An
        // existing "sign" is dropped so that re-signing does not hash the old signature, and file
        // parameters are left out.
        Set<String> set = new TreeSet<String>(request.getParameterNames());
        if (set.contains("sign")) {
            set.remove("sign");
        }
        Set<String> files = request.getFileNames();
        if (files != null) {
            for (String file : files) {
                set.remove(file);
            }
        }

        String extend = "";
        boolean flag = true;
        for (String key : set) {
            // Joins sorted pairs with URL-encoded "=" and "&" while leaving values raw. For
            // example, a=1 and b=2 give "a%3D1%26b%3D2".
            extend = extend + (flag ? "" : "%26") + key + "%3D" + request.getParameter(key);
            flag = false;
        }

        // The hash of the constant "Tagging" is prefixed before the joined pairs, and the hash of
        // that whole string becomes the "sign" parameter.
        extend = StringHasher.hash("Tagging") + extend;
        String sign = StringHasher.hash(extend);
        request.addParameter("sign", sign);
    }

    /**
     * Get the shared executor.
     *
     * @return The executor for dispatching request.
     */
    @SuppressLint("NewApi")
    private static ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            // Uses one thread and a bounded queue of 100. Further submissions while the queue is
            // full are rejected by the default ThreadPoolExecutor policy.
            executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(100));
            // allowCoreThreadTimeOut exists from API 9. On those versions the single thread ends
            // after 15 idle seconds, and on older ones it stays alive.
            if (Build.VERSION.SDK_INT > 8) {
                executor.allowCoreThreadTimeOut(true);
            }
            executor.setThreadFactory(new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "Acme-Tagging-Networking");
                }

            });
        }
        return executor;
    }
}
