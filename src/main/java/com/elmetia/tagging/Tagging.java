/*
 * Collects app analytics events, holds them in memory and sends them in batches through
 * TaggingApi. Public track methods check their parameters against rules loaded in start, build a
 * JSON payload and pass it to submit. submit appends the event to pendingEvents and, when the
 * event is urgent, the send interval has passed or too many events are waiting, moves the pending
 * events into a batch for one worker thread. sendEvents joins that batch with events left in a
 * cache file by earlier failures and posts them all, writing them back to the file on failure.
 * Posting needs device and account ids in shared preferences, which configure and fetchAccountId
 * store; named Timer2 objects in one static map measure usage, stage and level durations.
 */
package com.elmetia.tagging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefStore;
import com.lanvotec.util.StringHasher;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.ValidationRules;
import com.elmetia.tagging.network.TaggingApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tagging
{
    /**
     * Shared settings; config.enabled gates every public track method that calls isEnabled, while
     * the usage, activate, calculate, keyusage and community events are submitted regardless.
     */
    static Config                         config                  = new Config();
    /**
     * Named timers shared by every method: "usage", "lastSendTime", "stage" and "levelUp". start
     * restarts all of them and stop saves all of them.
     */
    private static HashMap<String,Timer2> timers                  = new HashMap<String,Timer2>();
    /**
     * Starts from parseRules(null); start adds the rules read from the raw resource.
     */
    private static ValidationRules        paramValidator          = ValidationRules.parseRules(null);
    /**
     * Becomes true only after the rules parse, so a failed load is tried again on the next start.
     */
    private static boolean                tagCheckLoaded          = false;
    /**
     * A non-empty communityFrom marks an open community session; trackCommunityClose clears it.
     */
    private static String                 communityFrom;
    private static long                   communityOpenTime;
    private static long                   communityAccumulated;
    /**
     * Created on first use by addEvent and emptied by submit each time a batch is taken.
     */
    static Vector<TaggingEvent>           pendingEvents;
    static boolean                        debug                   = false;
    /**
     * Minimum gap in milliseconds between interval-triggered sends, checked by shouldSend; 40000
     * ms is 40 seconds.
     */
    static long                           sendIntervalMillis      = 40000;
    /**
     * True while a batch is in flight, including the wait for the network callback; every exit
     * path of sendEvents and its callback sets it back to false.
     */
    private static volatile boolean       sending;
    /**
     * Cached device id, taken from preferences or from the registration response.
     */
    private static String                 deviceId;
    /**
     * Name of the cache file in the app's files directory; setAppKey derives it from the app key
     * and fetchAccountId from the player id, and the later of the two calls wins.
     */
    private static String                 cacheFileName;

    private Tagging()
    {

    }

    public static void start(final Context context)
    {
        // Rules are parsed once per process; later calls skip straight to the timers.
        if (!tagCheckLoaded)
        {
            try
            {
                Resources res = context.getResources();
                // getIdentifier looks the raw resource up by name at run time and returns 0 when
                // it is absent, so openRawResource throws, the catch below logs it and
                // tagCheckLoaded stays false.
                int id = res.getIdentifier("lanvotec_tagging_check", "raw", context.getPackageName());

                InputStream is = res.openRawResource(id);
                // The buffer is sized by available() and filled with a single read.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                String json = new String(buffer, "utf-8");

                JSONArray jsonArray = new JSONArray(json);
                paramValidator.parseRules2(jsonArray);
                tagCheckLoaded = true;
            }
            catch (Exception e)
            {
                KTLog.d("", "", e);
            }
        }

        // Makes sure the usage timer exists so the restart loop below covers it on the first start
        // as well.
        Timer2 usage = null;
        if (timers.containsKey("usage"))
        {
            usage = timers.get("usage");
        }
        else
        {
            usage = new Timer2();
            timers.put("usage", usage);
        }

        // restart only moves each start time to now; accumulated values are kept.
        for (String key : timers.keySet())
        {
            Timer2 timer = timers.get(key);
            timer.restart();
        }

        // Every start sends an "activate" event at once, even when tagging is disabled.
        reportActivate(context);
    }

    public static void stop(final Context context)
    {
        // Creates the usage timer if stop is called before any start, so elapsed has a start time
        // to measure from.
        Timer2 usage = null;
        if (timers.containsKey("usage"))
        {
            usage = timers.get("usage");
        }
        else
        {
            usage = new Timer2();
            timers.put("usage", usage);
        }

        long elapsed = usage.elapsed();
        // Milliseconds become whole seconds, at least 1: 400 ms gives 0 and is raised to 1, and
        // 90,500 ms gives 90.
        long duration = elapsed / 1000L;
        duration = duration < 1 ? 1 : duration;
        // Durations over 86,399 seconds (one day less a second) are not reported; 90,000,000 ms
        // gives 90,000 s and is dropped.
        if (duration <= 24 * 60 * 60 - 1)
        {
            reportUsageDuration(context, duration);
        }

        // save only persists timers built with a Context, because only that constructor sets
        // running; usage and lastSendTime use the no-argument constructor and are skipped.
        for (String key : timers.keySet())
        {
            Timer2 timer = timers.get(key);
            timer.save();
        }
    }

    /**
     * 提交日志，依据时间间隔或立即发送
     * 
     * @param context
     * @param action
     *            日志行为
     * @param params
     *            参数
     * @param immediately
     *            是否立即提交
     */
    private synchronized static void submit(final Context context, String action, JSONObject params, boolean immediately)
    {
        if (Tagging.debug)
        {
            KTLog.v("KTTagging", "logSubmitData,action=" + action + ",params=" + params);
        }

        // 添加事件
        addEvent(context, new TaggingEvent(action, params));
        // 决定发送
        if (immediately || shouldSend())
        {
            // Runs under the class lock, since submit is synchronized, so pending events are
            // copied and cleared together and events added later go to the next batch.
            final Vector<TaggingEvent> batch = new Vector<TaggingEvent>();
            if (Tagging.pendingEvents != null && Tagging.pendingEvents.size() > 0)
            {
                batch.addAll(Tagging.pendingEvents);
                Tagging.pendingEvents.clear();
            }
            try
            {
                // The executor has one thread and a queue of 100; when the queue is full, execute
                // throws and the exception is only logged.
                getExecutor().execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Waits in 10 ms steps while an earlier batch is in flight; because
                        // sending is cleared only when the network callback ends, whole requests
                        // run one after another, not just the worker tasks.
                        while (sending)
                        {
                            SystemClock.sleep(10);
                        }
                        sending = true;
                        sendEvents(context, batch);
                    }
                });
            }
            catch (Exception e)
            {
                if (Tagging.debug)
                {
                    KTLog.e("KTTagging", "", e);
                }
            }
        }
    }

    private static boolean isEnabled()
    {
        // Also guards against a null config.
        return (config != null && config.enabled);
    }

    private static ThreadPoolExecutor executor;

    @SuppressLint("NewApi")
    private static ThreadPoolExecutor getExecutor()
    {
        if (executor == null)
        {
            // One core thread, at most one thread, 15 second keep-alive and room for 100 queued
            // tasks.
            BlockingQueue<Runnable> blockQueue = new ArrayBlockingQueue<Runnable>(100);
            executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, blockQueue);
            // allowCoreThreadTimeOut exists from API level 9, so on those versions the idle thread
            // ends after 15 seconds and a new one is created for the next task.
            if (Build.VERSION.SDK_INT > 8)
            {
                executor.allowCoreThreadTimeOut(true);
            }

            executor.setThreadFactory(new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable r)
                {
                    return new Thread(r, "Tagging");
                }
            });
        }
        return executor;
    }

    private static void addEvent(final Context context, TaggingEvent event)
    {
        // Null events are ignored.
        if (event != null)
        {
            if (pendingEvents == null)
            {
                pendingEvents = new Vector<TaggingEvent>();
            }

            // Guards the add itself; submit, the only caller, also holds the class lock.
            synchronized (pendingEvents)
            {
                pendingEvents.add(event);
            }
        }
    }

    private static boolean shouldSend()
    {
        // With no lastSendTime timer yet, the first call counts as time up and creates the timer.
        boolean timeup = true;
        Timer2 timer = null;
        if (timers.containsKey("lastSendTime"))
        {
            timer = timers.get("lastSendTime");
            // Time up when more than sendIntervalMillis has passed; a timer started 45,000 ms ago
            // against 40,000 gives true.
            timeup = timer.elapsed() > sendIntervalMillis;
        }
        else
        {
            timer = new Timer2();
            timers.put("lastSendTime", timer);
        }

        if (timeup)
        {
            // The window restarts only when it expires, so the next interval-triggered send is
            // measured from this one.
            timer.startTime = System.currentTimeMillis();
        }

        // 待发送事件超过上限
        boolean exceed = false;
        // With maxPendingEvents at 30, the 31st waiting event forces a send.
        if (pendingEvents != null && pendingEvents.size() > config.maxPendingEvents)
        {
            exceed = true;
        }
        return timeup || exceed;
    }

    private static final byte[] invert(byte[] bytes)
    {
        // Flips every bit of every byte; doing it twice restores the input, so saveEvents and
        // loadCachedEvents share this one function.
        final int len = bytes.length;
        final byte[] buf = new byte[len];
        for (int i = 0; i < len; i++)
            buf[i] = (byte) (~bytes[i]);
        return buf;
    }

    private static List<TaggingEvent> loadCachedEvents(Context context)
    {
        // Same path that openFileInput opens, used only to check whether the file exists and later
        // to delete it.
        File cache = new File(context.getFilesDir() + File.separator + cacheFileName);
        if (!cache.exists())
        {
            return null;
        }

        try
        {
            FileInputStream fis = context.openFileInput(cacheFileName);
            byte[] buffer;
            try
            {
                buffer = new byte[fis.available()];
                fis.read(buffer);
            }
            finally
            {
                fis.close();
            }
            byte[] tmp = invert(buffer);

            // The layout is the one written by saveEvents: an int count, then that many
            // modified-UTF strings, each one event's JSON.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(tmp));
            int size = dis.readInt();
            List<TaggingEvent> ret = new ArrayList<TaggingEvent>();
            for (int i = 0; i < size; i++)
            {
                String body = dis.readUTF();
                TaggingEvent event = new TaggingEvent();
                event.parseJson(body);
                ret.add(event);
            }
            fis.close();

            // The file is removed after a successful read, so these events live only in memory
            // until sendEvents saves them again or the server takes them.
            if (cache.exists())
            {
                cache.delete();
            }

            return ret;
        }
        catch (Exception e)
        {
            KTLog.d("KTTagging", "", e);
        }

        // A missing file or any read or parse error gives null, which sendEvents treats as no
        // cached events.
        return null;
    }

    private static boolean saveEvents(Context context, Vector<TaggingEvent> events)
    {
        // Returns true only when a non-empty list was written; null, empty input or an exception
        // gives false.
        if (events != null && !events.isEmpty())
        {
            // Drops the oldest events in place until the count is back under maxCachedEvents.
            trimEvents(context, events);

            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                int size = events.size();
                dos.writeInt(size);
                for (int i = 0; i < size; i++)
                {
                    TaggingEvent logEvent = events.get(i);
                    // writeUTF accepts at most 65,535 encoded bytes per string; a longer event
                    // throws, the catch logs it and nothing is written.
                    dos.writeUTF(logEvent.toJson().toString());
                }

                byte[] buffer = baos.toByteArray();
                byte[] tmp = invert(buffer);

                // MODE_PRIVATE replaces any existing file, so the file always holds exactly the
                // latest list.
                FileOutputStream fos = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
                fos.write(tmp);
                fos.flush();
                fos.close();
                return true;
            }
            catch (Exception e)
            {
                KTLog.d("KTTagging", "", e);
            }
        }
        return false;
    }

    private static void sendEvents(final Context context, final Vector<TaggingEvent> batch)
    {
        // Holds cached events followed by the new batch; every failure path saves this whole list,
        // and since it already contains the former cache contents, overwriting the file keeps
        // them.
        final Vector<TaggingEvent> pending = new Vector<TaggingEvent>();
        try
        {
            List<TaggingEvent> saved = null;
            // Same lock as submit and the saveEvents calls, so the cache file is not read while
            // another thread writes it.
            synchronized (Tagging.class)
            {
                saved = loadCachedEvents(context);
            }
            if (saved != null)
            {
                pending.addAll(saved);
            }

            // Cached events go first, keeping the oldest events at the front where trimEvents
            // removes them.
            if (batch.size() > 0)
            {
                pending.addAll(batch);
            }

            // Nothing to send: clear the flag so the next worker stops waiting.
            if (pending.isEmpty())
            {
                sending = false;
                return;
            }

            if (!SysUtils.isNetworkAvailable(context))
            {
                // No network: code 1 is not the discard code, so the events are saved for a later
                // send.
                Tagging.handleSendFailure(context, pending, 1);
                sending = false;
                return;
            }

            SharedPreferences pref = PrefStore.getPreferences(context);
            if (!pref.contains("tagging_device_id") || !pref.contains("tagging_account_id"))
            {
                // Sending needs both stored ids; without them, code 3 saves the events until
                // configure and fetchAccountId have run.
                Tagging.handleSendFailure(context, pending, 3);
                sending = false;
                return;
            }

            String deviceId = pref.getString("tagging_device_id", "");
            String accountId = pref.getString("tagging_account_id", "");
            JSONArray data = new JSONArray();
            JSONObject item = null;
            JSONObject params = null;
            // Each event becomes an object with params, action and timestamp in the posted array.
            for (TaggingEvent e : pending)
            {
                item = new JSONObject();
                params = e.params;
                item.put("params", params);
                item.put("action", e.action);
                item.put("timestamp", e.timestamp);
                data.put(item);
            }

            String body = data.toString();
            if (Tagging.debug)
            {
                KTLog.i("KTTagging", body);
            }
            // The request completes asynchronously, so sending is cleared in the callback rather
            // than after this call.
            TaggingApi.submitAccount(deviceId, accountId, SysUtils.getVersionName(context), data, new KTNetRequestAdapter()
            {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject, Object errorObject)
                {
                    if (successObject != null)
                    {
                        JSONObject jsonResult = (JSONObject) successObject;
                        try
                        {
                            // Code 0 means the server accepted the batch and the cache file is
                            // removed; any other code goes to handleSendFailure, which keeps or
                            // drops the events.
                            int code = jsonResult.getInt("code");
                            if (code == 0)
                            {
                                Tagging.deleteCache(context);
                            }
                            else
                            {
                                Tagging.handleSendFailure(context, pending, code);
                            }
                        }
                        catch (Exception e)
                        {
                            if (Tagging.debug)
                            {
                                KTLog.e("KTTagging", "", e);
                            }
                        }
                    }
                    else
                    {
                        // With no success object and no "code" in the error, the batch is saved
                        // back to the cache for a later send.
                        JSONObject jsonError = (JSONObject) errorObject;
                        try
                        {
                            // An error that carries a code follows the same keep-or-drop rule as a
                            // failed success reply.
                            if (jsonError != null && jsonError.has("code"))
                            {
                                int code = jsonError.getInt("code");
                                Tagging.handleSendFailure(context, pending, code);
                            }
                            else
                            {
                                synchronized (Tagging.class)
                                {
                                    saveEvents(context, pending);
                                }
                            }
                        }
                        catch (Exception cE)
                        {
                            if (Tagging.debug)
                            {
                                KTLog.e("KTTagging", "", cE);
                            }
                        }
                    }
                    // Reached on every callback branch, so the next batch is released whatever the
                    // outcome.
                    sending = false;
                }
            });
        }
        catch (Exception e)
        {
            if (Tagging.debug)
            {
                KTLog.e("KTTagging", "", e);
            }
            // Any exception while building or starting the request saves the events with code 2.
            Tagging.handleSendFailure(context, pending, 2);
            sending = false;
        }
    }

    private static void handleSendFailure(Context context, Vector<TaggingEvent> batch, int code)
    {
        // 800001 时丢弃，其余情况缓存待重发
        if (code != 800001)
        {
            // Codes 1, 2 and 3 from sendEvents all differ from 800001, so the no-network,
            // exception and missing-id cases keep the events.
            synchronized (Tagging.class)
            {
                saveEvents(context, batch);
            }
        }
    }

    private static void deleteCache(Context context)
    {
        // Used after a send the server accepted and when configure finds tagging disabled.
        File cache = new File(context.getFilesDir() + File.separator + cacheFileName);
        if (cache.exists())
        {
            cache.delete();
        }
    }

    private static Vector<TaggingEvent> trimEvents(Context context, Vector<TaggingEvent> events)
    {
        // Removes trimStep events from the front on each step while the count is above
        // maxCachedEvents; with a step of 1, 1,003 events lose their three oldest and end at
        // 1,000.
        if (events != null && events.size() > config.maxCachedEvents)
        {
            while (events.size() > config.maxCachedEvents)
            {
                for (int i = 0; i < config.trimStep; i++)
                {
                    events.remove(0);
                }
            }
        }

        // Returns the same vector it was given, now shortened.
        return events;
    }

    private static void registerDevice(Context context, String appid, String channel, KTNetRequestListener listener)
    {
        // Build.MODEL is sent as the brand and cut to its first 128 characters when longer.
        String brand = Build.MODEL;
        String deviceId = SysUtils.generateDeviceId(context);
        
        if (!TextUtils.isEmpty(brand) && brand.length() > 128)
        {
            brand = brand.substring(0, 128);
        }
        // The channel argument carries the backendAppId passed by configure; the device id stored
        // later comes from the server reply, not this local one.
        TaggingApi.initDevice(appid, deviceId, brand, channel, SysUtils.getVersionName(context), listener);
    }

    public static void fetchAccountId(final Context context, int gameId, String playerId)
    {
        // Needs a non-empty playerId and a device id from memory or preferences; otherwise it
        // returns without a request.
        if (TextUtils.isEmpty(playerId))
        {
            return;
        }

        final SharedPreferences pref = PrefStore.getPreferences(context);
        if (TextUtils.isEmpty(deviceId))
        {
            deviceId = pref.getString("tagging_device_id", "");
        }

        if (TextUtils.isEmpty(deviceId))
        {
            return;
        }

        // Changes the cache file name before the request, so later loads and saves use the
        // player-based file even if the request fails.
        cacheFileName = StringHasher.hash("elmetia_tagging_" + playerId);
        TaggingApi.initAccount(deviceId, gameId, playerId, SysUtils.getVersionName(context), new KTNetRequestAdapter()
        {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject, Object errorObject)
            {
                if (success)
                {
                    JSONObject jsonResult = (JSONObject) successObject;
                    try
                    {
                        JSONObject dataObj = jsonResult.getJSONObject("data");
                        String accountId = dataObj.getString("account_id");
                        String savedAccountId = pref.getString("tagging_account_id", "");
                        // A different account from the stored one clears every timer, so durations
                        // from the previous account are not carried over; start creates the usage
                        // timer again.
                        if (!TextUtils.isEmpty(savedAccountId) && !TextUtils.equals(savedAccountId, accountId))
                        {
                            timers.clear();
                        }

                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("tagging_account_id", accountId);
                        // Stores the account id that sendEvents requires before it posts anything.
                        PrefStore.commit(editor);
                    }
                    catch (Exception e)
                    {
                        if (Tagging.debug)
                        {
                            KTLog.e("KTTagging", "", e);
                        }
                    }
                }
            }
        });

    }

    /** 初始化配置项 */
    public static void configure(final Context context, JSONObject config, String backendAppId, String packageVersion)
    {
        // The base URL, app id and enabled flag come from the given JSON; an empty app_id forces
        // tagging off.
        TaggingApi.baseUrl = config.optString("url");
        Tagging.config.appId = config.optString("app_id");
        Tagging.config.enabled = config.optBoolean("enabled");
        if (TextUtils.isEmpty(Tagging.config.appId))
        {
            Tagging.config.enabled =  false;
        }

        String appid = null;
        final SharedPreferences pref = PrefStore.getPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();

        // When disabled, an empty app id is stored as a marker that setAppKey reads to keep
        // tagging off, and both cached and pending events are dropped.
        if (!isEnabled())
        {
            editor.putString("tagging_appid", "");
            deleteCache(context);
            if (pendingEvents != null && !pendingEvents.isEmpty())
            {
                pendingEvents.clear();
            }
            PrefStore.commit(editor);
            return;
        }

        // An empty stored app id means tagging was off before; on re-enabling, the level-up timer
        // is finished so its count starts again from now.
        if (pref.contains("tagging_appid"))
        {
            appid = pref.getString("tagging_appid", "");
            if (TextUtils.isEmpty(appid))
            {
                Timer2 levelUp = null;
                if (timers.containsKey("levelUp"))
                {
                    levelUp = timers.get("levelUp");
                }
                else
                {
                    levelUp = new Timer2(context, System.currentTimeMillis(), "tagging_levelup_accumtimemillis" + Tagging.config.appKey);
                    timers.put("levelUp", levelUp);
                }
                levelUp.finish();
            }
        }
        // The current app id replaces the empty marker.
        editor.putString("tagging_appid", Tagging.config.appId);
        PrefStore.commit(editor);

        // A stored device id skips registration; the account is fetched only if it is still
        // missing, with the generated device id as the player id.
        if (pref.contains("tagging_device_id"))
        {
            if (pref.contains("tagging_account_id"))
            {
                return;
            }
            fetchAccountId(context, 0, SysUtils.generateDeviceId(context));
            return;
        }

        // First run: register the device, store the id the server returns, then fetch the account.
        registerDevice(context, Tagging.config.appId, backendAppId, new KTNetRequestAdapter()
        {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject, Object errorObject)
            {
                if (success)
                {
                    JSONObject jsonResult = (JSONObject) successObject;
                    try
                    {
                        JSONObject dataObj = jsonResult.getJSONObject("data");
                        deviceId = dataObj.getString("device_id");
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("tagging_device_id", deviceId);
                        PrefStore.commit(editor);
                        String playerId = SysUtils.generateDeviceId(context);
                        fetchAccountId(context, 0, playerId);
                    }
                    catch (Exception e)
                    {
                        if (Tagging.debug)
                        {
                            KTLog.e("KTTagging", "", e);
                        }
                    }
                }
            }
        });
    }

    public synchronized static void setAppKey(Context context, String appKey)
    {
        // This cache name is replaced once fetchAccountId runs.
        cacheFileName = StringHasher.hash("elmetia_tagging_" + appKey);
        config.appKey = appKey;

        SharedPreferences pref = PrefStore.getPreferences(context);
        // Follows configure's marker: a stored empty app id turns tagging off and drops the
        // level-up timer, any other stored id turns it on, and with no key at all the flag is left
        // unchanged.
        if (pref.contains("tagging_appid"))
        {
            String appid = pref.getString("tagging_appid", "");
            if (TextUtils.isEmpty(appid))
            {
                Tagging.config.enabled = false;
                timers.remove("levelUp");
                return;
            }
            else
            {
                Tagging.config.enabled = true;
            }
        }
        
        // A new level-up timer is created only when no count is saved for this app key; otherwise
        // trackLevelUp creates it later and loads the saved count.
        if (!pref.contains("tagging_levelup_accumtimemillis" + Tagging.config.appKey))
        {
            Timer2 levelUp = new Timer2(context, System.currentTimeMillis(), "tagging_levelup_accumtimemillis"
                    + Tagging.config.appKey);
            timers.put("levelUp", levelUp);
        }
    }

    /**
     * 充值请求
     * 
     * @param context
     * @param orderId
     * @param currencyType
     * @param currencyAmount
     * @param iapType
     * @param iapAmount
     * @param source
     */
    public static boolean trackCharge(Context context, String orderId, String currencyType, double currencyAmount, String iapType,
            long iapAmount, String source)
    {
        if (!isEnabled())
        {
            return false;
        }

        boolean valid = true;
        // Bad currency type, order id or amount returns false without sending anything.
        if (!paramValidator.validate("currencyType", currencyType))
        {
            return false;
        }

        if (!paramValidator.validate("orderId", orderId))
        {
            return false;
        }

        // A bad payment channel or product id still sends the event but makes the result false.
        if (!paramValidator.validate("paymentChannel", source))
        {
            valid = false;
        }

        if (!paramValidator.validate("currencyAmount", currencyAmount))
        {
            return false;
        }

        if (!paramValidator.validate("productId", iapType))
        {
            valid = false;
        }

        JSONObject json = new JSONObject();
        try
        {
            json.put("order_id", orderId);
            json.put("currency_type", currencyType);
            json.put("currency_amount", currencyAmount);
            json.put("iap_type", iapType);
            json.put("iap_amount", iapAmount);
            json.put("source", source);
        }
        catch (JSONException e)
        {
            if (debug)
            {
                KTLog.e("KTTagging", "", e);
            }
        }

        // Charge requests are sent at once rather than waiting for the interval.
        submit(context, "charge_request", json, true);
        return valid;
    }

    public static boolean trackChargeSuccess(Context context, String orderId)
    {
        if (!isEnabled())
        {
            return false;
        }

        // An empty order id is rejected before validation and nothing is sent.
        if (TextUtils.isEmpty(orderId))
        {
            return false;
        }

        if (!paramValidator.validate("orderId", orderId))
        {
            return false;
        }

        JSONObject json = new JSONObject();
        try
        {
            json.put("order_id", orderId);
        }
        catch (JSONException e)
        {
            if (debug)
            {
                KTLog.e("KTTagging", "", e);
            }
        }
        submit(context, "charge_success", json, true);
        return true;
    }

    /** 阶段开始 */
    public static boolean trackStageStart(Context context, int stage)
    {
        if (!isEnabled())
        {
            return false;
        }

        boolean valid = true;
        // An invalid stage is still tracked; only the return value shows the failure.
        if (!paramValidator.validate("stage", stage))
        {
            valid = false;
        }

        // The stage timer keeps its count under a key that includes the app key and loads any
        // saved value when created.
        Timer2 timer = null;
        if (timers.containsKey("stage"))
        {
            timer = timers.get("stage");
        }
        else
        {
            timer = new Timer2(context, System.currentTimeMillis(), "tagging_stage_accumtimemillis" + config.appKey);
            timers.put("stage", timer);
        }
        SharedPreferences pref = PrefStore.getPreferences(context);
        int lastStage = 0;
        if (pref.contains("tagging_last_stage"))
        {
            lastStage = pref.getInt("tagging_last_stage", 0);
            // Starting the same stage again while time is counted first reports it as complete
            // with status 0; 125,000 accumulated ms for stage 3 gives a duration of 125 seconds.
            if (timer.accumulated > 0 && lastStage == stage)
            {
                trackStageComplete(context, lastStage, 0, timer.accumulated / 1000L);
            }
        }
        
        // Resets the count and start time so the new stage is timed from now.
        timer.finish();
        SharedPreferences.Editor editor = PrefStore.getEditor(context);
        // Remembered so the next start can tell whether the same stage is being repeated.
        editor.putInt("tagging_last_stage", stage);
        PrefStore.commit(editor);
        
        JSONObject json = new JSONObject();
        try
        {
            json.put("stage", stage);
        }
        catch (JSONException e)
        {
            if (Tagging.debug)
            {
                KTLog.e("KTTagging", "", e);
            }
        }
        submit(context, "stage_start", json, false);
        return valid;
    }

    /**
     * 阶段完成
     * 
     * @param context
     * @param stage
     *            阶段
     * @param status
     *            状态(失败/完成)
     * @param duration
     *            耗时，单位秒
     */
    public static boolean trackStageComplete(Context context, int stage, int status, long duration)
    {
        if (!isEnabled())
        {
            return false;
        }

        boolean valid = true;
        if (!paramValidator.validate("stage", stage))
        {
            valid = false;
        }
        JSONObject json = new JSONObject();
        
        Timer2 timer = null;
        if (timers.containsKey("stage"))
        {
            timer = timers.get("stage");
        }
        else
        {
            timer = new Timer2(context, System.currentTimeMillis(), "tagging_stage_accumtimemillis" + config.appKey);
            timers.put("stage", timer);
        }
        
        // A duration of 0 asks for the measured time: finish returns the count plus the time since
        // the last start, so 65,400 ms becomes 65 seconds and the timer resets; a non-zero
        // duration leaves the timer as it was.
        if (duration == 0)
        {
            long durationMs = timer.finish();
            duration = durationMs / 1000L;
        }
        
        try
        {
            json.put("stage", stage);
            json.put("status", status);
            json.put("duration", duration);
        }
        catch (JSONException e)
        {
            if (Tagging.debug)
            {
                KTLog.e("KTTagging", "", e);
            }
        }
        submit(context, "stage_complete", json, false);
        return valid;
    }

    /**
     * 升级事件
     * 
     * @param context
     * @param level
     *            升级达到的等级
     * @param duration
     *            耗时，单位秒
     */
    public static boolean trackLevelUp(Context context, int level, long duration)
    {
        if (!isEnabled())
        {
            return false;
        }

        boolean valid = true;
        // An invalid level is still sent; only the return value shows the failure.
        if (!paramValidator.validate("level", level))
        {
            valid = false;
        }

        Timer2 timer = null;
        if (timers.containsKey("levelUp"))
        {
            timer = timers.get("levelUp");
        }
        else
        {
            timer = new Timer2(context, System.currentTimeMillis(), "tagging_levelup_accumtimemillis" + config.appKey);
            timers.put("levelUp", timer);
        }

        // Same rule as stage completion: 0 means use and reset the level-up timer, any other value
        // is sent as given.
        if (duration == 0)
        {
            long durationMs = timer.finish();
            duration = durationMs / 1000L;
        }

        JSONObject json = new JSONObject();
        try
        {
            json.put("duration", duration);
            json.put("level", level);
        }
        catch (JSONException e)
        {
            if (Tagging.debug)
            {
                KTLog.e("KTTagging", "", e);
            }
        }
        submit(context, "level", json, false);
        return valid;
    }

    /**
     * 采集档案
     * 
     * @param context
     * @param name
     *            用户愿意的昵称
     * @param age
     *            年龄
     * @param gender
     *            性别
     */
    public static boolean trackProfile(Context context, String name, int age, int gender)
    {
        if (!isEnabled())
        {
            return false;
        }

        // Each failed check clears valid, but the profile is sent in every case.
        boolean valid = true;
        if (!paramValidator.validate("username", name))
        {
            valid = false;
        }
        if (!paramValidator.validate("age", age))
        {
            valid = false;
        }
        if (!paramValidator.validate("gender", gender))
        {
            valid = false;
        }
        JSONObject json = new JSONObject();
        try
        {
            json.put("name", name);
            json.put("age", age);
            json.put("gender", gender);
        }
        catch (JSONException e)
        {
            if (Tagging.debug)
            {
                KTLog.e("KTTagging", "", e);
            }
        }

        submit(context, "profile", json, false);
        return valid;
    }

    private static void reportUsageDuration(Context context, long duration)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("duration", duration);
        }
        catch (JSONException e)
        {
            if (Tagging.debug)
            {
                KTLog.e("KTTagging", "", e);
            }
        }
        // Not gated by isEnabled and sent at once.
        submit(context, "usage", json, true);
    }

    private static void reportActivate(Context context)
    {
        JSONObject json = new JSONObject();
        // Sent with an empty parameter object and without waiting for the interval.
        submit(context, "activate", json, true);
    }

    /**
     * 任意内容标记
     * 
     * @param context
     * @param key
     *            标识
     * @param value
     *            值
     */
    public static boolean trackLabel(Context context, String key, String value)
    {
        if (!isEnabled())
        {
            return false;
        }

        // An empty or invalid key sends nothing; an invalid value is sent but makes the result
        // false.
        if (TextUtils.isEmpty(key))
        {
            return false;
        }

        if (!paramValidator.validate("labelKey", key))
        {
            return false;
        }

        boolean valid = true;
        if (!paramValidator.validate("labelValue", value))
        {
            valid = false;
        }

        JSONObject json = new JSONObject();
        try
        {
            json.put("key", key);
            json.put("value", value);
        }
        catch (JSONException e)
        {
            if (Tagging.debug)
            {
                KTLog.e("KTTagging", "", e);
            }
        }

        submit(context, "label", json, false);
        return valid;
    }

    /**
     * 任意数字标记
     * 
     * @param context
     * @param key
     *            标识
     * @param value
     *            值
     */
    public static boolean trackNumber(Context context, String key, long value)
    {
        if (!isEnabled())
        {
            return false;
        }

        if (TextUtils.isEmpty(key))
        {
            return false;
        }
        // The value is not validated, so any key that passes returns true.
        if (!paramValidator.validate("labelKey", key))
        {
            return false;
        }

        JSONObject json = new JSONObject();
        try
        {
            json.put("key", key);
            json.put("value", value);
        }
        catch (JSONException e)
        {
            if (Tagging.debug)
            {
                KTLog.e("KTTagging", "", e);
            }
        }

        submit(context, "number", json, false);
        return true;
    }

    /** 用户行为打点 */
    /** 论坛打开 */
    public static void trackCommunityOpen(Context context, String from, boolean isLogin)
    {
        // Opening a session records where it came from and when, and resets the carried-over time;
        // this path does not check isEnabled.
        communityFrom = from;
        communityOpenTime = System.currentTimeMillis();
        communityAccumulated = 0L;

        Map<String, Object> details = new HashMap<String, Object>();
        details.put("from", from);
        trackCalculate(context, "community_open", isLogin, details);
    }

    public static void trackCommunityClose(Context context)
    {
        // Does nothing unless a session is open, so a second close is ignored.
        if (!TextUtils.isEmpty(communityFrom))
        {
            long now = System.currentTimeMillis();
            // With no recorded open time, the session is taken to have lasted 30 seconds.
            if (communityOpenTime == 0)
            {
                communityOpenTime = now - 30 * 1000;
            }
            
            // Milliseconds since opening plus carried-over time, in whole seconds; opened 95,000
            // ms ago with nothing carried over gives 95.
            long dur = now - communityOpenTime + communityAccumulated;
            dur = dur / 1000;
            
            Map<String, Object> details = new HashMap<String, Object>();
            details.put("from", communityFrom);
            trackKeyUsage(context, "community_open", dur, details);
            
            communityAccumulated = 0;
            // Clearing from ends the session; the open time is left for the next open to
            // overwrite.
            communityFrom = null;
        }
    }

    /**
     * 关键数值统计
     * 
     * @param context
     * @param key
     *            标识
     * @param isLogin
     *            登录状态，1:已登录,0:未登录
     * @param details
     */
    public static void trackCalculate(Context context, String key, boolean isLogin, Map<String, Object> details)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("key", key);
            JSONObject detailsJson = new JSONObject();
            // The login flag is sent as the string "1" or "0"; a details entry with the same name
            // replaces it.
            detailsJson.put("login_status", isLogin ? "1" : "0");
            if (details != null && !details.isEmpty())
            {
                Set<String> keys = details.keySet();
                Iterator<String> iter = keys.iterator();
                Object value = null;
                while (iter.hasNext())
                {
                    // The key variable is reused for detail names only after the top-level key has
                    // been written, so the event's key is unaffected.
                    key = iter.next();
                    value = details.get(key);
                    detailsJson.put(key, value);
                }
            }

            json.put("details", detailsJson);
        }
        catch (JSONException e)
        {
            if (Tagging.debug)
            {
                KTLog.e("KTTagging", "", e);
            }
        }
        submit(context, "calculate", json, false);
    }

    /**
     * 关键事件
     * 
     * @param context
     * @param key
     *            标识
     * @param duration
     *            使用时间，单位:秒
     * @param details
     *            详细信息
     */
    public static void trackKeyUsage(Context context, String key, long duration, Map<String, Object> details)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("key", key);
            json.put("duration", duration);
            // Unlike trackCalculate, the details object is added only when there are details.
            if (details != null && !details.isEmpty())
            {
                JSONObject detailsJson = new JSONObject();
                Set<String> keys = details.keySet();
                Iterator<String> iter = keys.iterator();
                Object value = null;
                while (iter.hasNext())
                {
                    key = iter.next();
                    value = details.get(key);
                    detailsJson.put(key, value);
                }

                json.put("details", detailsJson);
            }
        }
        catch (JSONException e)
        {
            if (Tagging.debug)
            {
                KTLog.e("KTTagging", "", e);
            }
        }
        submit(context, "keyusage", json, false);
    }

    /**
     * Measures time in milliseconds from startTime and adds spans into accumulated; only instances
     * built with a Context and key can persist accumulated to preferences.
     */
    private static class Timer2
    {
        public boolean running;
        private long   startTime;
        public long    accumulated  = 0;
        public String  key;
        public Context context;

        public Timer2(Context c, long timeMs, String k)
        {
            // Only this constructor sets running, which save requires, and it loads any count
            // saved under the key.
            this.running = true;
            this.context = c;
            this.startTime = timeMs;
            this.key = k;
            SharedPreferences pref = PrefStore.getPreferences(c);
            if (pref.contains(k))
            {
                accumulated = pref.getLong(k, 0);
            }
        }

        /**
         * No key or context, and running stays false, so save does nothing for these timers.
         */
        public Timer2()
        {
            startTime = System.currentTimeMillis();
        }

        public long elapsedSince(long timeMs)
        {
            return timeMs - startTime;
        }

        /** 计算已经经过的时间，毫秒 */
        public long elapsed()
        {
            long currentMs = System.currentTimeMillis();
            long elapsedMs = elapsedSince(currentMs);
            return elapsedMs;
        }

        /** 累加已经过的时间并保存 */
        public void save()
        {
            if (running)
            {
                // Adds the span since the last start but leaves startTime unchanged; start
                // restarts every timer before the next session, so the next save counts only from
                // then.
                accumulated += elapsed();
                SharedPreferences.Editor editor = PrefStore.getEditor(context);
                editor.putLong(key, accumulated);
                PrefStore.commit(editor);
            }
        }

        public void restart()
        {
            startTime = System.currentTimeMillis();
        }

        /** 返回累计时间并重新计时 */
        public long finish()
        {
            // Returns the total in milliseconds, then clears the count and restarts timing, so
            // each call reports one finished period.
            accumulated += elapsed();
            long tmp = accumulated;
            accumulated = 0;
            startTime = System.currentTimeMillis();
            return tmp;
        }
    }

    private static class Config
    {
        public String  appId;                      // app_id
        /**
         * Enabled by default until configure or setAppKey changes it.
         */
        public boolean enabled          = true;    // enabled
        public String  appKey;
        long           delayMillis      = 30 * 1000;        // 30 seconds
        long           intervalMillis   = 40000;// 40 sec
        /**
         * shouldSend forces a send once more events than this are waiting.
         */
        int            maxPendingEvents = 30;
        /**
         * trimEvents keeps at most this many events in the cache file.
         */
        int            maxCachedEvents  = 1000;
        /**
         * Number of oldest events trimEvents removes on each step.
         */
        int            trimStep         = 1;
    }
}
