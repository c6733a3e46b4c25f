/*
 * Describes one HTTP request (method, URL, query parameters, headers, files or raw post data,
 * content type and parsers) and carries listener callbacks for its start, progress and completion.
 * setURL copies the URL's query values into the parameter map, and buildFullURL encodes that map
 * back onto the URL. Parameters added later therefore extend or replace the original query. Each
 * dispatch method either posts to the main looper or calls listeners on the current thread, as
 * dispatchInMainThread decides, and a cancelled request drops every callback. Completion empties
 * the listener list and sets finished, so each registered listener hears of completion at most
 * once.
 */
package com.lanvotec.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * general purpose http request with a few configurable options
 */

public class KTNetRequest {

    /**
     * setHttpMethod(int) accepts the range GET..POST, which works because these two codes are
     * adjacent.
     */
    public static final int HTTPMETHOD_GET = 0x0;
    public static final int HTTPMETHOD_POST = 0x1;

    /**
     * Starts at 0, which is GET, until a method is set.
     */
    private int httpMethod;

    /**
     * Created on the first add, so the getters return null until then; insertion order is kept for
     * output.
     */
    private LinkedHashMap<String, String> httpHeaders;

    private LinkedHashMap<String, Object> parameters;
    /**
     * Values are either a String file path or a byte[] of content, keyed by form field name.
     */
    private LinkedHashMap<String, Object> files;
    private byte[] postData;

    /**
     * Assigning this field directly skips setURL, so its query values are not copied into
     * parameters.
     */
    public String mURL;

    /**
     * When true, callbacks are posted to the main looper instead of running on the dispatching
     * thread.
     */
    private boolean dispatchInMainThread = true;

    private KTNetModelParser modelParser;
    private KTNetMIMEDataParser mimeDataParser;

    private ArrayList<KTNetRequestListener> listeners;
    private HashMap<String, Object> extras;

    private String contentType;

    /**
     * Nothing resets this, and every dispatch and notify step checks it.
     */
    private boolean cancelled;

    private int tag;

    private boolean finished;

    private Class failureClass;
    private Class successClass;
    private Object successObject;

    private ExecutorService executorService;

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public void cancel() {
        NetUtils.log(this, "cancelFromRequest");
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * @param method {@link KTNetRequest#HTTPMETHOD_GET} or {@link KTNetRequest#HTTPMETHOD_POST}
     */
    public void setHttpMethod(int method) {
        // Codes outside 0..1 fall back to GET; for example, 2 becomes GET.
        if (method >= HTTPMETHOD_GET && method <= HTTPMETHOD_POST) {
            this.httpMethod = method;
        } else {
            this.httpMethod = HTTPMETHOD_GET;
        }
    }

    /**
     * @param method <code>GET</code> or <code>POST</code>
     */
    public void setHttpMethod(String method) {
        // Matching is done after upper-casing, so "post" selects POST; an empty or unknown string
        // leaves the current method unchanged.
        if (!TextUtils.isEmpty(method)) {
            String checkedMethod = method.toUpperCase();
            if (checkedMethod.equals("POST")) {
                setHttpMethod(HTTPMETHOD_POST);
            } else if (checkedMethod.equals("GET")) {
                setHttpMethod(HTTPMETHOD_GET);
            }
        }
    }

    public int getHttpMethod() {
        return httpMethod;
    }

    public String getHttpMethodAsString() {
        switch (httpMethod) {
            case HTTPMETHOD_GET:
                return "GET";

            case HTTPMETHOD_POST:
                return "POST";

            default:
                return "GET";
        }
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;

        // Multipart bodies are sent by POST, so the method is forced here; a later setHttpMethod
        // call can still change it.
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
        }
    }

    public String getContentTpye() {
        return contentType;
    }

    /**
     * True for a multipart content type, or whenever at least one file is attached, even if no
     * content type was set.
     */
    public boolean needPostAsMultiPart() {
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            return true;
        }

        if (files != null && !files.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * @return Get a query String from parameters
     */
    public String getQueryString() {
        return getQueryString(null);
    }

    /**
     * @param skip key in parameters to skip
     * @return Get a query String from parameters
     */
    public String getQueryString(List<String> skip) {
        // Returns null when no parameter was ever added, but "" when the map exists and is empty
        // or every key is skipped.
        if (parameters != null) {
            Set<String> names = parameters.keySet();
            StringBuilder sb = new StringBuilder();

            for (String key : names) {
                if (skip != null && skip.contains(key)) {
                    continue;
                }

                // A separator goes before every pair except the first, giving for example a=1&b=2.
                if (sb.length() > 0) {
                    sb.append('&');
                }

                // Keys and toString() values are form-encoded as UTF-8, so a space becomes '+'.
                try {
                    sb.append(URLEncoder.encode(key, "utf-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(parameters.get(key).toString(), "utf-8"));
                } catch (Exception e) {
                    // nothing here - all UTF-8 supported
                }
            }

            return sb.toString();
        }

        return null;
    }

    /**
     * <code>setURL</code> call <code>addParameter</code> to add query values in
     * URL to <code>parameters</code>
     *
     * @param mURL with query string
     */
    public void setURL(String mURL) {
        // The URL is kept unchanged here; buildFullURL later replaces its query part.
        this.mURL = mURL;

        Uri uri = Uri.parse(mURL);
        Set<String> queryNames = getQueryNamesFromUri(uri);

        // A repeated name becomes one parameter with the first value Uri returns, so "?a=1&a=2"
        // adds only a=1.
        for (String name : queryNames) {
            addParameter(name, uri.getQueryParameter(name));
        }
    }

    /**
     * Returns a set of the unique names of all query parameters. Iterating over the set will return
     * the names in order of their first occurrence.
     */
    public static Set<String> getQueryNamesFromUri(Uri uri) {
        String query = uri.getQuery();
        if (query == null) {
            return Collections.emptySet();
        }

        // The LinkedHashSet drops repeats while keeping the order of first appearance.
        Set<String> names = new LinkedHashSet<String>();
        int start = 0;
        do {
            // Each pass scans one pair. For "a=1&b": the first pass has end 3 and '=' at 1, giving
            // name "a"; the next starts at 4, finds no '&' (end 5) and no '=', giving "b".
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;

            int separator = query.indexOf('=', start);
            // An '=' past the current '&' belongs to a later pair, so the name then runs to the
            // pair's end.
            if (separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            // An empty query still adds one empty name, because the do-while body runs once before
            // the check.
            names.add(name);

            // Move start to end of name.
            start = end + 1;
        } while (start < query.length());

        // The returned set is read-only.
        return Collections.unmodifiableSet(names);
    }

    public String getURL() {
        return mURL;
    }

    /**
     * append <code>getQueryString</code> to <code>mURL</code>, using "?" as separator
     *
     * @return full URL
     */
    public String buildFullURL() {
        return buildFullURL(null);
    }

    public String buildFullURL(List<String> skip) {
        if (mURL != null) {
            String query = getQueryString(skip);
            if (query != null) {
                // Everything after the first '?' is replaced by the encoded parameters, so the
                // URL's own query is not repeated: "h/p?a=1" with parameters a=1,b=2 gives
                // "h/p?a=1&b=2".
                int pos = mURL.indexOf("?");
                if (pos != -1) {
                    return mURL.substring(0, pos + 1) + query;
                } else {
                    // If every parameter was skipped, the query is "" and the result ends in a
                    // bare '?'.
                    return mURL + "?" + query;
                }
            }
        }

        // Reached when mURL is null or no parameter was ever added; the URL is then returned as
        // stored.
        return mURL;
    }

    public void addParameters(JSONObject parameters) {
        if (parameters != null) {
            // Every value is read with optString, so numbers and nested objects are added as their
            // string form.
            JSONArray names = parameters.names();
            // names() is null for an empty object
            if (names == null) {
                return;
            }
            int count = names.length();

            for (int i = 0; i < count; i++) {
                String name = names.optString(i);
                addParameter(name, parameters.optString(name));
            }
        }
    }

    public void addFile(String fieldName, String filePath) {
        // Empty names or paths are ignored without error; a repeated field name replaces the
        // earlier file.
        if (!TextUtils.isEmpty(fieldName) && !TextUtils.isEmpty(filePath)) {
            if (files == null) {
                files = new LinkedHashMap<String, Object>();
            }
            files.put(fieldName, filePath);
        }
    }

    public void addFile(String fieldName, byte[] data) {
        if (!TextUtils.isEmpty(fieldName) && data != null) {
            if (files == null) {
                files = new LinkedHashMap<String, Object>();
            }
            files.put(fieldName, data);
        }
    }

    public void addParameter(String key, Object value) {
        // A null key or value is ignored; putting an existing key replaces its value but keeps its
        // original position in the query.
        if (key != null && value != null) {
            if (parameters == null) {
                parameters = new LinkedHashMap<String, Object>();
            }

            parameters.put(key, value);
        }
    }

    public void removeParameter(String key) {
        if (key != null && parameters != null) {
            parameters.remove(key);
        }
    }

    public Object getParameter(String key) {
        if (parameters != null) {
            return parameters.get(key);
        }
        return null;
    }

    public Set<String> getParameterNames() {
        if (parameters != null) {
            // Returns the map's live key set, so removing from it also removes the parameter.
            return parameters.keySet();
        }

        return null;
    }

    public byte[] getPostData() {
        return postData;
    }

    public void setPostData(byte[] data) {
        this.postData = data;
    }

    public Object getFile(String key) {
        if (files != null) {
            return files.get(key);
        }
        return null;
    }

    public Set<String> getFileNames() {
        if (files != null) {
            return files.keySet();
        }

        return null;
    }

    public void addHttpHeader(String key, String value) {
        if (key != null && value != null) {
            if (httpHeaders == null) {
                httpHeaders = new LinkedHashMap<String, String>();
            }

            httpHeaders.put(key, value);
        }
    }

    public Set<String> getHttpHeaderNames() {
        if (httpHeaders != null) {
            return httpHeaders.keySet();
        }

        return null;
    }

    public String getHttpHeader(String key) {
        if (httpHeaders != null) {
            return httpHeaders.get(key);
        }

        return null;
    }

    public void addListener(KTNetRequestListener listener) {
        if (listener != null) {
            if (listeners == null) {
                listeners = new ArrayList<KTNetRequestListener>();
            }

            // A listener already present, by equals, is not added twice.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(KTNetRequestListener listener) {
        if (listener != null && listeners != null) {
            listeners.remove(listener);
        }
    }

    public void removeAllListeners() {
        if (listeners != null) {
            listeners.clear();
            // The list is dropped rather than kept empty; addListener creates a new one on demand.
            listeners = null;
        }
    }

    public void setModelParser(KTNetModelParser parser) {
        modelParser = parser;
    }

    public KTNetModelParser getModelParser() {
        return modelParser;
    }

    public void setMIMEDataParser(KTNetMIMEDataParser parser) {
        mimeDataParser = parser;
    }

    public KTNetMIMEDataParser getMIMEDataParser() {
        return mimeDataParser;
    }

    protected void dispatchComplete(final boolean success, final Object successObject, final Object failureObject) {
        // A cancelled request never reaches finished = true.
        if (cancelled) {
            return;
        }

        if (listeners != null && !listeners.isEmpty()) {
            if (dispatchInMainThread) {
                // Each dispatch builds a new main-looper Handler; the callback reads arg1 as the
                // success flag and obj as whichever result object applies.
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean success = msg.arg1 > 0;
                        Object successObject = null, failureObject = null;

                        if (success) {
                            successObject = msg.obj;
                        } else {
                            failureObject = msg.obj;
                        }

                        notifyListenersComplete(success, successObject, failureObject);
                        return false;
                    }
                }).obtainMessage(0, success ? 1 : 0, 0, success ? successObject : failureObject).sendToTarget();
            } else {
                notifyListenersComplete(success, successObject, failureObject);
            }

        } else {
            // With no listeners, the request is marked finished at once on the calling thread.
            finished = true;
        }
    }

    private void notifyListenersComplete(boolean success, Object successObject, Object failureObject) {
        // Checked again because cancel() may be called between posting the message and its
        // delivery on the main thread.
        if (cancelled) {
            return;
        }

        if (listeners != null) {
            for (KTNetRequestListener listener : listeners) {
                NetUtils.log(this, "dispatchResponseToListener");
                listener.onNetRequestComplete(this, success, successObject, failureObject);
            }

            // Emptying the list after notifying means a later dispatch finds no listeners and only
            // sets finished.
            listeners.clear();
            listeners = null;
        }

        finished = true;
    }

    /**
     * Progress does not change finished; in main-thread mode each call posts its own message, so
     * updates arrive in the order they were posted.
     */
    public void dispatchProgress(final int totalBytes2Upload, final int uploadedBytes, final int totalBytes2Download, final int downloadedBytes) {
        if (cancelled) {
            return;
        }

        if (listeners != null && !listeners.isEmpty()) {
            if (dispatchInMainThread) {
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        notifyListenersProgress(totalBytes2Upload, uploadedBytes, totalBytes2Download, downloadedBytes);
                        return false;
                    }
                }).obtainMessage().sendToTarget();
            } else {
                notifyListenersProgress(totalBytes2Upload, uploadedBytes, totalBytes2Download, downloadedBytes);
            }
        }
    }

    private void notifyListenersProgress(int totalBytes2Upload, int uploadedBytes, int totalBytes2Download, int downloadedBytes) {
        if (cancelled) {
            return;
        }

        if (listeners != null) {
            for (KTNetRequestListener listener : listeners) {
                listener.onNetRequestProgress(this, totalBytes2Upload, uploadedBytes, totalBytes2Download, downloadedBytes);
            }
        }
    }

    /**
     * Mirrors dispatchProgress for the start event.
     */
    public void dispatchStart() {
        if (cancelled) {
            return;
        }

        if (listeners != null && !listeners.isEmpty()) {
            if (dispatchInMainThread) {
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        notifyListenersStart();
                        return false;
                    }
                }).obtainMessage().sendToTarget();
            } else {
                notifyListenersStart();
            }
        }
    }

    private void notifyListenersStart() {
        if (cancelled) {
            return;
        }

        if (listeners != null) {
            for (KTNetRequestListener listener : listeners) {
                listener.onNetRequestStart(this);
            }
        }
    }

    /**
     * Synchronized so that extras can be written and read from different threads; a null key or
     * value is dropped.
     */
    public synchronized void putExtra(String key, Object value) {
        if (key != null && value != null) {
            if (extras == null) {
                extras = new HashMap<String, Object>();
            }

            extras.put(key, value);
        }
    }

    public synchronized int getIntExtra(String key, int defaultValue) {
        if (extras != null && !TextUtils.isEmpty(key)) {
            if (extras.containsKey(key)) {
                // The stored value must be an Integer; any other type throws ClassCastException on
                // the cast or unboxing.
                return (Integer) extras.get(key);
            }
        }

        return defaultValue;
    }

    public synchronized boolean getBooleanExtra(String key, boolean defaultValue) {
        if (extras != null && !TextUtils.isEmpty(key)) {
            if (extras.containsKey(key)) {
                // As with getIntExtra, the stored value must be a Boolean.
                return (Boolean) extras.get(key);
            }
        }

        return defaultValue;
    }

    public synchronized String getStringExtra(String key, String defaultValue) {
        if (extras != null && !TextUtils.isEmpty(key)) {
            if (extras.containsKey(key)) {
                return (String) extras.get(key);
            }
        }

        return defaultValue;
    }

    public synchronized Object getObjectExtra(String key, Object defaultValue) {
        if (extras != null && !TextUtils.isEmpty(key)) {
            // A key present with a stored value wins over defaultValue; a missing or empty key
            // returns the default.
            if (extras.containsKey(key)) {
                return extras.get(key);
            }
        }

        return defaultValue;
    }

    public void setSuccessClass(Class clazz) {
        successClass = clazz;
    }

    public Class getSuccessClass() {
        return successClass;
    }

    public void setFailureClass(Class clazz) {
        failureClass = clazz;
    }

    public Class getFailureClass() {
        return failureClass;
    }

    public void setSuccessObject(Object object) {
        successObject = object;
    }

    public Object getSuccessObject() {
        return successObject;
    }

    public void setDispatchResponseInMainThread(boolean dispatch) {
        dispatchInMainThread = dispatch;
    }

    public void setExecuteService(ExecutorService service) {
        // Only stored for callers; nothing in this class uses it.
        executorService = service;
    }

    public ExecutorService getmExecutorService() {
        return executorService;
    }
}
