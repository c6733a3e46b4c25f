/*
 * Collects EventRecords and uploads them in batches through a single-thread event executor.
 * logEvent builds a record on the caller's thread and queues addEvent; flushIfNeeded queues flush
 * when the interval has passed, the queue is over size, or onStart/onStop ask for it. flush merges
 * the cache file with the in-memory queue, empties both, and posts app_id, device info and the
 * records. Success deletes the cache. No network, a failed request or an exception passes the
 * batch through trimPendingEvents and writes it back to the cache. getInstance depends on
 * KTBaseInfo.dataStats and may return null.
 */
package com.elmetia.plugin.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.StringHasher;
import com.elmetia.analytics.AnalyticsConfig;
import com.elmetia.core.AppConfig;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.SdkCore;
import com.elmetia.model.KTBaseInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues analytics events in memory and sends them in batches to baseUrl + "/1/app/record". While
 * the network is down or a send fails it keeps the unsent batch in a private file.
 */
public class EventUploader {

	/**
	 * Created once by getInstance. Later calls return it even if dataStats then names another app
	 * id.
	 */
	private static EventUploader instance;
	private static boolean debugEnabled;
	private static long flushIntervalMs = 30000; // 30 Seconds
	private static long maxPendingIntervalMs = 120000; // 120 Seconds

	/** thread pool for event logging */
	private static ThreadPoolExecutor eventExecutor;
	/** thread pool for network */
	private static ThreadPoolExecutor networkExecutor;

	String appId;
	String secret;
	private static JSONObject deviceInfo;
	private String baseUrl;
	String sessionKey;
	/**
	 * Stays 0 until the first flush, so shouldFlush sees a timeout on its first call. Each flush
	 * attempt resets it, whether it succeeds or fails.
	 */
	long lastFlushTime;
	AnalyticsConfig config = new AnalyticsConfig();
	String cacheFileName;
	/**
	 * Created lazily on the event thread by addEvent. flush copies and clears it while holding its
	 * own lock.
	 */
	Vector<EventRecord> pendingEvents;

	/**
	 * Returns null while KTBaseInfo.dataStats is null or lacks a non-empty url or app_id, and no
	 * instance is created then.
	 */
	public static synchronized EventUploader getInstance() {

		if (KTBaseInfo.dataStats == null){
			return null;
		}

		String url = KTBaseInfo.dataStats.optString("url");
		String appId = KTBaseInfo.dataStats.optString("app_id");

		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(url)) {
			return null;
		}
		
		if (instance == null) {
			instance = new EventUploader();
			instance.appId = appId;
			instance.baseUrl = url;
			instance.cacheFileName = "elmetia_analytics_"
					+ appId;
			// The file name is the hash of "elmetia_analytics_" plus appId, so each app id gets its
			// own cache file.
			instance.cacheFileName = StringHasher
					.hash(instance.cacheFileName);

		}
		return instance;

	}

	private EventUploader() {
	}

	public void onStart(Context context) {
		this.sessionKey = generateSessionKey();
		flushIfNeeded(context, true);
	}

	public void onStop(Context context) {
		flushIfNeeded(context, true);
		// The flush is only queued above, so it runs on the event thread after the key is already
		// null.
		this.sessionKey = null;
	}

	public void logEvent(final Context context, final String eventName,
			Map<String, Object> keyValues) {
		if (debugEnabled) {
			KTLog.v("KTPluginUMAnalytics", "logEvent,eventId="
					+ eventName + ",eventParams=" + keyValues);
		}
		if (TextUtils.isEmpty(eventName)) {
			return;
		}
		// Built on the caller's thread, so the timestamp and login_status reflect the moment
		// logEvent is called.
		final EventRecord eventRecord = new EventRecord(eventName, keyValues);

		getEventExecutor().execute(new Runnable() {

			@Override
			public void run() {
				addEvent(context, eventRecord);
			}
		});

		// The addEvent task is queued first and the single event thread runs tasks in order, so a
		// flush queued here includes this event.
		flushIfNeeded(context, false);
	}


	private void flushIfNeeded(final Context context, boolean immediately) {
		boolean flush = shouldFlush();
		// Example: with immediately true and 3 pending records, a flush is queued before the
		// interval has passed. With immediately false, it waits for the interval or for more than
		// uploadBatchSize records.
		if (flush || (immediately && pendingEvents != null && !pendingEvents.isEmpty())) {
			getEventExecutor().execute(new Runnable() {

				@Override
				public void run() {
					flush(context);

				}
			});
		}
	}

	@SuppressLint("NewApi")
	private static ThreadPoolExecutor getEventExecutor() {
		if (eventExecutor == null) {
			// One thread with a queue of 50. Tasks submitted while the queue is full are
			// discarded. Above API 8 the idle thread ends after 15 seconds.
			eventExecutor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(50));
			// A discarded addEvent task loses its event.
			eventExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
			if (Build.VERSION.SDK_INT > 8) {
				eventExecutor.allowCoreThreadTimeOut(true);
			}
			eventExecutor.setThreadFactory(new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {

					return new Thread(r, "ElmeTia-UMA");
				}
			});
		}
		return eventExecutor;
	}

	@SuppressLint("NewApi")
	private static ThreadPoolExecutor getNetworkExecutor() {
		if (networkExecutor == null) {
			// No rejection handler is set, so ThreadPoolExecutor's default policy, which throws
			// RejectedExecutionException, applies once 50 tasks are waiting.
			networkExecutor = new ThreadPoolExecutor(1, 1, 15,
					TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50));
			if (Build.VERSION.SDK_INT > 8) {
				networkExecutor.allowCoreThreadTimeOut(true);
			}
			networkExecutor.setThreadFactory(new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {

					return new Thread(r, "ElmeTia-UMA-Net");
				}
			});
		}
		return networkExecutor;
	}

	private String generateSessionKey() {
		long now = System.currentTimeMillis();
		// Hashes the current time with appId and secret, so each onStart produces a new key.
		String sessionKey = StringHasher.hash(now + this.appId + this.secret);
		return sessionKey;
	}

	private void addEvent(Context context, EventRecord eventRecord) {
		if (eventRecord == null) {
			return;
		}

		if (this.pendingEvents == null) {
			this.pendingEvents = new Vector<EventRecord>();
		}

		synchronized (this.pendingEvents) {
			this.pendingEvents.add(eventRecord);
		}

	}

	private boolean shouldFlush() {
		long now = System.currentTimeMillis();
		// Example: with lastFlushTime at 0 the difference is the whole clock value, so the first
		// check always times out. The size test is strict: exactly uploadBatchSize records does
		// not trigger it.
		boolean timeout = now - lastFlushTime > config.uploadIntervalMs;
		boolean countInPending = pendingEvents != null
				&& pendingEvents.size() > config.uploadBatchSize;
		return timeout || countInPending;
	}

	private List<EventRecord> loadCachedEvents(Context context) {
		File cacheFile = new File(context.getFilesDir() + File.separator
				+ cacheFileName);
		if (!cacheFile.exists()) {
			return null;
		}
		FileInputStream fis = null;
		try {
			// File format: an int count, followed by one writeUTF string of record JSON per
			// record. Records whose parse fails are skipped.
			fis = context.openFileInput(cacheFileName);
			DataInputStream dis = new DataInputStream(fis);
			// count
			int count = dis.readInt();
			ArrayList<EventRecord> eventRecords = new ArrayList<EventRecord>();
			for (int i = 0; i < count; i++) {
				String data = dis.readUTF();
				EventRecord eventRecord = new EventRecord();
				eventRecord.parse(data);
				if (eventRecord.valid) {
					eventRecords.add(eventRecord);
				}
			}
			
			fis.close();
			//delete cache here
			cacheFile.delete();
			return eventRecords;
		} catch (Exception e) {
			KTLog.d("KTPluginUMAnalytics", "", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					KTLog.d("KTPluginUMAnalytics", "", e);
				}
			}
		}
		// Returns null for a missing file or any read error. After an error the file stays in
		// place, because the delete is never reached.
		return null;
	}

	private boolean saveEventsToCache(Context context, List<EventRecord> events) {
		if (events == null || events.isEmpty()) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any previous file, so the whole batch is written each time.
			fos = context.openFileOutput(cacheFileName,
					Context.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);
			// count
			int count = events.size();
			dos.writeInt(count);
			for (int i = 0; i < count; i++) {
				// writeUTF throws for a string longer than 65535 encoded bytes, and the catch then
				// makes the whole save return false.
				dos.writeUTF(events.get(i).toJson().toString());
			}
			fos.flush();
			fos.close();
		} catch (Exception e) {
			KTLog.d("KTPluginUMAnalytics", "", e);
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					KTLog.d("KTPluginUMAnalytics", "", e);
				}
			}
		}
		return true;
	}

	private JSONObject getDeviceInfo(Context context) {
		// Built once and kept in a static field. If a put throws, the partly filled object stays
		// cached and is reused.
		if (deviceInfo == null) {
			try {

				deviceInfo = new JSONObject();
				deviceInfo.put("appkey", SdkCore.getAppKey());
				deviceInfo.put("platform", "Android");
				deviceInfo.put("sdk_version", AppConfig.getVersion(context));
				deviceInfo.put("channel", CommunityManager.currentPageId);
				deviceInfo.put("app_version", SysUtils.getVersionName(context));
				deviceInfo.put("country", Locale.getDefault().getCountry());
				deviceInfo.put("app_name", SysUtils.getAppName(context));
				deviceInfo.put("language", Locale.getDefault().getLanguage());
				deviceInfo.put("device_id", SysUtils.generateDeviceId(context));
				deviceInfo.put("device", SysUtils.getDeviceName());
				deviceInfo.put("os_version", Build.VERSION.RELEASE);
				deviceInfo.put("os", "Android");
			} catch (Exception e) {
				KTLog.d("KTPluginUMAnalytics", "", e);
			}
		}
		return deviceInfo;
	}

	private JSONArray buildEventsArray(Context context, List<EventRecord> events) {
		if (events == null || events.isEmpty()) {
			return null;
		}
		try {
			JSONArray datas = new JSONArray();
			for (EventRecord event : events) {
				datas.put(event.toJson());
			}
			return datas;
		} catch (Exception e) {
			KTLog.d("KTPluginUMAnalytics", "", e);
		}
		return null;
	}

	private synchronized void flush(final Context context) {
		if (TextUtils.isEmpty(this.appId)
				|| TextUtils.isEmpty(this.baseUrl)) {
			return;
		}
		
		final Vector<EventRecord> pending = new Vector<EventRecord>();
		try {
			// Set before the work starts, so shouldFlush measures the interval from this attempt.
			lastFlushTime = System.currentTimeMillis();

			// load from cached file to records, here cache the cached file until it is
			// flushed to server successfully
			List<EventRecord> loaded = loadCachedEvents(context);
			if (loaded != null) {
				pending.addAll(loaded);
			}

			// add to records
			if (pendingEvents != null) {
				// Copy and clear happen under the Vector's lock, so an event added meanwhile is
				// either sent now or kept for the next flush.
				synchronized (pendingEvents) {
					pending.addAll(pendingEvents);
					pendingEvents.clear();
				}
			}

			//if records is empty return directly
			if (pending.isEmpty()) {
				return;
			}
			
			if (!SysUtils.isNetworkAvailable(context)) {
				// The merged batch, cached records included, goes back to the cache file.
				handleFlushFailure(context, pending, 1);
				return;
			}

			JSONObject headers = getDeviceInfo(context);
			JSONArray datas = buildEventsArray(context, pending);

			KTNetRequest req = new KTNetRequest();
			req.setDispatchResponseInMainThread(false);
			req.addParameter("app_id", appId);
			req.addParameter("headers", headers.toString());
			req.addParameter("datas", datas.toString());

			req.setURL(baseUrl + "/1/app/record");
			req.setExecuteService(getNetworkExecutor());
			req.setHttpMethod(1);
			req.setMIMEDataParser(KTNetJSONParser.getInstance());
			req.setContentType("multipart/form-data");
			req.setModelParser(new KTNetModelParser() {

				@Override
				public boolean checkSuccess(KTNetRequest req,
						KTNetResponse rsp, Object mimeResult) {

					// Success needs a JSONObject body whose "code" is 0. optInt also gives 0 when
					// "code" is absent.
					if (mimeResult != null
							&& mimeResult instanceof JSONObject) {
						JSONObject json = (JSONObject) mimeResult;
						return 0 == json.optInt("code");
					}
					return false;
				}

				@Override
				public Object parseSuccessModel(KTNetRequest req,
						KTNetResponse rsp, Object mimeResult) {
					return mimeResult;
				}

				@Override
				public Object parseFailureModel(KTNetRequest req,
						KTNetResponse rsp, Object mimeResult) {
					return mimeResult;
				}
			});
			req.addListener(new KTNetRequestAdapter() {

				@Override
				public void onNetRequestComplete(KTNetRequest req,
						boolean success, Object result1, Object result2) {

					if (success) {
						clearCache(context);
					} else {
						// The same merged batch is trimmed and saved, since loadCachedEvents
						// already deleted the file.
						handleFlushFailure(context, pending, 2); 
					}
				}
			});

			KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
			dispatcher.dispatchRequest(req);
		} catch (Exception e) {
			if (debugEnabled) {
				KTLog.e("KTPluginUMAnalytics", "", e);
			}

			// Exceptions, for example from a null datas array, also save the batch back.
			handleFlushFailure(
					context,
					pending, 2);
		}

	}

	private  void handleFlushFailure(final Context context,
			Vector<EventRecord> pending, int causedBy) {
		// Resetting the time makes the next timed flush wait a full uploadIntervalMs.
		lastFlushTime = System.currentTimeMillis();
		// Both causes, 1 no network and 2 a failed request, write the batch back to the cache, so
		// the next flush sends it again.
		if (causedBy == 1 || causedBy == 2) {
			// network not available or request failed, save pending to cache
			final Vector<EventRecord> trimmed = trimPendingEvents(
					context, pending);
			// The save is queued on the event thread rather than run inline.
			getEventExecutor().execute(new Runnable() {

				@Override
				public void run() {
					saveEventsToCache(context, trimmed);
				}
			});

		}
	}
	

	private void clearCache(Context context) {
		// Deletes any cache file and restarts the flush interval.
		lastFlushTime = System.currentTimeMillis();
		File file = new File(context.getFilesDir() + File.separator
				+ cacheFileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Sorts oldest first, then drops trimCount records from the front per round until at most
	 * maxPendingEvents remain. It can overshoot: with a limit of 100 and a step of 10, 105 records
	 * become 95.
	 */
	private Vector<EventRecord> trimPendingEvents(Context context,
			Vector<EventRecord> pending) {
		if (pending != null
				&& pending.size() > config.maxPendingEvents) {
			Collections.sort(pending, new Comparator<EventRecord>() {
				@Override
				public int compare(EventRecord lhs, EventRecord rhs) {
					// Compares the sign of the difference instead of casting it to int.
					// Collections.sort is stable, so records from the same second keep their
					// order.
					long result = lhs.timestamp - rhs.timestamp;
					if (result < 0) {
						return -1;
					} else if (result > 0) {
						return 1;
					} else {
						return 0;
					}
				}
			});
			// drop the oldest events in steps until the cache limit is met
			while (pending.size() > config.maxPendingEvents) {
				for (int i = 0; i < config.trimCount; i++) {
					pending.remove(0);
				}
			}
		}
		return pending;
	}

}
