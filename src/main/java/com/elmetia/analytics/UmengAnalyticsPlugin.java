/*
 * Keeps one instance per app key in a static table, built on first use with a device id and a
 * hashed cache file name; the plugin entry methods read their arguments from a HashMap and forward
 * to that instance. logEvent stamps each event with the current session id and queues it on a
 * shared single-thread executor. When the upload interval has passed or the pending batch is over
 * its size, it also queues an upload. upload merges the events cached on disk with the pending
 * ones, clears the pending list and posts the result as one form field. Success deletes the cache
 * file; no network or a failed request trims the batch and writes it back to the cache.
 */
package com.elmetia.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.StringHasher;
import com.lanvotec.util.SysUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class UmengAnalyticsPlugin
{
	String appKey;
	String sessionId;
	String deviceId;
	String cacheFileName;
	/**
	 * Static, so a channel set once appears in the headers of every app key's uploads.
	 */
	static String channel;
	long lastUploadTime;
	
	/**
	 * shouldUpload and trimEvents read uploadIntervalMs, uploadBatchSize, maxPendingEvents and
	 * trimCount from here.
	 */
	AnalyticsConfig config = new AnalyticsConfig();

	/**
	 * Created lazily on the upload thread by addPendingEvent and drained by upload; both lock on
	 * the vector itself.
	 */
	Vector<AnalyticsEvent> pendingEvents;

	static Hashtable<String, UmengAnalyticsPlugin> instances;

	static boolean logEnabled;

	static long defaultTimeout = 30 * 1000;
	static long maxTimeout = 40 * 1000;

	public void setChannel(Context context, HashMap params, KTPluginExecutor.Callback callback)
	{
		if (params != null)
		{
			// A missing or empty channel leaves the previous value in place.
			String channelValue = (String) params.get("channel");
			if (!TextUtils.isEmpty(channelValue))
			{
				channel = channelValue;
			}
		}
	}

	/**
	 * 开始一个新的session
	 */
	public void pluginStartSession(Context context, HashMap params, KTPluginExecutor.Callback callback)
	{
		if (params != null)
		{
			// Calls without a non-empty appKey are ignored, so getInstance never returns null
			// here.
			String appKey = (String) params.get("appKey");
			if (!TextUtils.isEmpty(appKey))
			{
				UmengAnalyticsPlugin instance = getInstance(context, appKey);
				instance.startSession(context);
			}
		}
	}

	/**
	 * 结束一个session
	 */
	public void pluginEndSession(Context context, HashMap params, KTPluginExecutor.Callback callback)
	{
		if (params != null)
		{
			String appId = (String) params.get("appKey");
			if (!TextUtils.isEmpty(appId))
			{
				UmengAnalyticsPlugin instance = getInstance(context, appId);
				instance.endSession(context);
			}
		}
	}

	/**
	 * 记录用户行为
	 */
	public void pluginLogEvent(Context context, HashMap params, KTPluginExecutor.Callback callback)
	{
		if (params != null)
		{
			String appId = (String) params.get("appKey");
			if (!TextUtils.isEmpty(appId))
			{
				String eventId = (String) params.get("eventId");
				// An absent "params" entry gives a null map, and the event then has no params.
				Map<String, String> eventParams = (Map<String, String>) params.get("params");
				UmengAnalyticsPlugin instance = getInstance(context, appId);
				instance.logEvent(context, eventId, eventParams);
			}
		}
	}

	/**
	 * 是否开启输出日志
	 */
	public void setLogEnabled(Context context, HashMap params, KTPluginExecutor.Callback callback)
	{
		if (params != null)
		{
			Boolean enabled = (Boolean) params.get("enabled");
			// A missing "enabled" value turns logging off.
			logEnabled = (enabled == null) ? false : enabled.booleanValue();
		}
	}

	public void startSession(Context context)
	{
		sessionId = createSessionId();
	}

	public void endSession(Context context)
	{
		// With no session open, the next logEvent creates a fresh id, so events logged after
		// endSession still get a session.
		sessionId = null;
	}

	public void logEvent(final Context context, String eventId, Map<String, String> eventParams)
	{
		if (logEnabled)
		{
			KTLog.v("KTPluginUMAnalytics", "logEvent,eventId=" + eventId + ",eventParams=" + eventParams);
		}

		if (TextUtils.isEmpty(eventId))
		{
			return;
		}

		// The event is built on the caller's thread, so its timestamp records when it was logged,
		// not when the queued task runs.
		final AnalyticsEvent event = new AnalyticsEvent(appKey, eventId, eventParams);

		if (sessionId == null)
		{
			sessionId = createSessionId();
		}

		event.session = sessionId;

		// Adds and uploads go through the same single-thread executor, so an add submitted before
		// an upload has already run when that upload reads pendingEvents.
		getUploadExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				addPendingEvent(context, event);
			}
		});

		// Runs on the caller's thread before the queued add may have run, so the batch count can
		// lag by the adds still waiting.
		if (shouldUpload())
		{
			getUploadExecutor().execute(new Runnable()
			{
				@Override
				public void run()
				{
					upload(context);
				}
			});
		}
	}

	/**
	 * Both pools are static and shared by every app key instance, so all their adds, uploads and
	 * cache saves run one at a time in submission order.
	 */
	private static ThreadPoolExecutor uploadExecutor;
	private static ThreadPoolExecutor netExecutor;

	@SuppressLint("NewApi")
	private static ThreadPoolExecutor getUploadExecutor()
	{
		if (uploadExecutor == null)
		{
			// One thread and a queue bounded at 50. Under ThreadPoolExecutor's default abort
			// policy, an execute made while 50 tasks are already waiting throws
			// RejectedExecutionException.
			uploadExecutor = new ThreadPoolExecutor(1, 1, 15L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50));
			// allowCoreThreadTimeOut needs API 9 or later. There the thread exits after 15 idle
			// seconds; on older devices it stays alive.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO)
			{
				uploadExecutor.allowCoreThreadTimeOut(true);
			}

			uploadExecutor.setThreadFactory(new ThreadFactory()
			{
				@Override
				public Thread newThread(Runnable r)
				{
					return new Thread(r, "ElmeTia-UMA");
				}
			});
		}
		return uploadExecutor;
	}

	@SuppressLint("NewApi")
	private static ThreadPoolExecutor getNetExecutor()
	{
		if (netExecutor == null)
		{
			// Same shape as the upload pool, but it is handed to each request as its execute
			// service.
			netExecutor = new ThreadPoolExecutor(1, 1, 15L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50));
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO)
			{
				netExecutor.allowCoreThreadTimeOut(true);
			}

			netExecutor.setThreadFactory(new ThreadFactory()
			{
				@Override
				public Thread newThread(Runnable r)
				{
					return new Thread(r, "ElmeTia-UMA-Net");
				}
			});
		}
		return netExecutor;
	}

	private String createSessionId()
	{
		long timestamp = System.currentTimeMillis();
		// Two sessions started in the same millisecond for the same app key and device get the
		// same id.
		String input = timestamp + "" + appKey + "" + deviceId;
		return StringHasher.hash(input);
	}

	private void initDeviceId(Context context)
	{
		deviceId = SysUtils.getMobileDeviceId(context);
		if (deviceId == null)
		{
			// Falls back to a generated id when the platform gives no device id.
			deviceId = SysUtils.generateDeviceId(context);
		}
	}

	private static UmengAnalyticsPlugin getInstance(Context context, String appKey)
	{
		if (TextUtils.isEmpty(appKey))
		{
			return null;
		}

		if (instances == null)
		{
			instances = new Hashtable<String, UmengAnalyticsPlugin>();
		}

		UmengAnalyticsPlugin instance = instances.get(appKey);
		if (instance == null)
		{
			instance = new UmengAnalyticsPlugin();
			instances.put(appKey, instance);

			instance.appKey = appKey;
			instance.initDeviceId(context);
			// Each app key gets its own file in the app's private files directory, named by a hash
			// of a fixed prefix plus the key.
			instance.cacheFileName = StringHasher.hash("elmetia_analytics_" + instance.appKey);
		}

		return instance;
	}

	private void addPendingEvent(Context context, AnalyticsEvent event)
	{
		if (event != null)
		{
			if (pendingEvents == null)
			{
				pendingEvents = new Vector<AnalyticsEvent>();
			}

			synchronized (pendingEvents)
			{
				pendingEvents.add(event);
			}
		}
	}

	private boolean shouldUpload()
	{
		// Example: before the first upload lastUploadTime is 0, so the elapsed time is the whole
		// epoch time, and the first logged event always triggers an upload.
		boolean intervalElapsed = (System.currentTimeMillis() - lastUploadTime) > config.uploadIntervalMs;// 超过上传间隔时间，上传数据
		// The comparison is strict: with a batch size of 10, an upload is triggered only once 11
		// events are pending.
		boolean batchFull = pendingEvents != null && pendingEvents.size() > config.uploadBatchSize;// 超过批量上传数量，上传数据
		return intervalElapsed || batchFull;
	}

	private List<AnalyticsEvent> loadCachedEvents(Context context)
	{
		File file = new File(context.getFilesDir() + File.separator + cacheFileName);
		if (!file.exists())
		{
			return null;
		}

		try
		{
			FileInputStream fis = context.openFileInput(cacheFileName);
			DataInputStream dis = new DataInputStream(fis);
			// Format: an int count followed by that many modified-UTF-8 strings, each the toJson
			// text of one event, as written by saveEventsToCache; invalid entries are dropped.
			int size = dis.readInt();
			List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>();
			for (int i = 0; i < size; ++i)
			{
				String json = dis.readUTF();
				AnalyticsEvent event = new AnalyticsEvent();
				event.fromJson(json);
				if (event.valid)
				{
					events.add(event);
				}
			}
			fis.close();
			// Deleted once read, so until an upload succeeds or fails, the cached events exist
			// only in the returned list.
			file.delete();
			return events;

		}
		catch (Exception e)
		{
			KTLog.d("KTPluginUMAnalytics", "", e);
		}

		return null;
	}

	private boolean saveEventsToCache(Context context, List<AnalyticsEvent> events)
	{
		if (events == null || events.isEmpty())
		{
			return false;
		}

		try
		{
			// MODE_PRIVATE truncates any existing file, so the cache holds only the most recently
			// saved batch.
			FileOutputStream fos = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);
			int size = events.size();
			dos.writeInt(size);
			for (int i = 0; i < size; ++i)
			{
				// writeUTF throws if an encoded string exceeds 65535 bytes; that ends the save,
				// which then returns false.
				String json = events.get(i).toJson().toString();
				dos.writeUTF(json);
			}
			fos.flush();
			fos.close();
			return true;
		}
		catch (Exception e)
		{
			KTLog.d("KTPluginUMAnalytics", "", e);
		}

		return false;
	}

	private JSONObject buildHeader(Context context)
	{
		try
		{
			JSONObject header = new JSONObject();
			header.put("appkey", appKey);
			header.put("device_id", deviceId);
			header.put("mc", SysUtils.getMac(context));
			header.put("sdk_type", "Android");
			header.put("sdk_subtype", "REST");
			header.put("sdk_version", "1.2");

			// The channel key is left out while no channel has been set.
			if (!TextUtils.isEmpty(channel))
			{
				header.put("channel", channel);
			}

			header.put("app_version", SysUtils.getVersionName(context));

			return header;
		}
		catch (Exception e)
		{
			KTLog.d("KTPluginUMAnalytics", "", e);
		}

		return null;
	}

	private JSONObject buildBody(Context context, List<AnalyticsEvent> events)
	{
		if (events == null || events.isEmpty())
		{
			return null;
		}

		// Groups the events by session id, keeping each session's events in input order.
		Hashtable<String, ArrayList<AnalyticsEvent>> umEvents = new Hashtable<String, ArrayList<AnalyticsEvent>>();
		for (AnalyticsEvent event : events)
		{
			String session = event.session;
			if (umEvents.containsKey(session))
			{
				ArrayList<AnalyticsEvent> list = umEvents.get(session);
				list.add(event);
			}
			else
			{
				ArrayList<AnalyticsEvent> list = new ArrayList<AnalyticsEvent>();
				list.add(event);
				umEvents.put(session, list);
			}
		}

		try
		{
			JSONObject body = new JSONObject();
			JSONArray jsonArray = new JSONArray();

			Enumeration<String> e = umEvents.keys();
			while (e.hasMoreElements())
			{
				String key = e.nextElement();
				ArrayList<AnalyticsEvent> list = umEvents.get(key);
				JSONArray array = new JSONArray();
				
				for(AnalyticsEvent event : list)
				{
					array.put(event.toUploadJson());
				}
				
				JSONObject obj = new JSONObject();
				// Example: events e1 and e2 in session A and e3 in session B give ekv
				// [{"A":[e1,e2]},{"B":[e3]}], with the sessions in Hashtable enumeration order
				// rather than arrival order.
				obj.put(key, array);
				jsonArray.put(obj);
			}
			
			body.put("ekv", jsonArray);
			return body;
		}
		catch (Exception e)
		{
			KTLog.d("KTPluginUMAnalytics", "", e);
		}
		return null;
	}

	private JSONObject buildPayload(Context context, List<AnalyticsEvent> events)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("header", buildHeader(context));
			json.put("body", buildBody(context, events));

			return json;
		}
		catch (Exception e)
		{
			KTLog.d("KTPluginUMAnalytics", "", e);
		}
		return null;
	}

	// merges cached and pending events, clears pending events, then uploads them
	private synchronized void upload(final Context context)
	{
		try
		{
			// The stamp is set when the attempt starts, so the interval counts from the attempt;
			// onUploadFailed and clearCache stamp it again when the outcome is known.
			lastUploadTime = System.currentTimeMillis();

			final Vector<AnalyticsEvent> events = new Vector<AnalyticsEvent>();
			// Cached events go first, so older failed batches stay ahead of new events in the
			// merged list.
			List<AnalyticsEvent> caches = loadCachedEvents(context);
			if (caches != null)
			{
				events.addAll(caches);
			}

			synchronized (pendingEvents)
			{
				events.addAll(pendingEvents);
				pendingEvents.clear();
			}

			if (events.isEmpty())
			{
				return;
			}

			if (!SysUtils.isNetworkAvailable(context))
			{
				// The cache file and the pending list are both already emptied at this point, so
				// this path is what keeps the events.
				onUploadFailed(context, events, 1);
				return;
			}

			JSONObject payload = buildPayload(context, events);
			try
			{
				String content = payload.toString();

				if (logEnabled)
				{
					KTLog.i("KTPluginUMAnalytics", content);
				}

				KTNetRequest uploadRequest = new KTNetRequest();

				// The listener is called off the main thread.
				uploadRequest.setDispatchResponseInMainThread(false);
				// The whole payload travels as the single form field "content".
				uploadRequest.addParameter("content", content);
				uploadRequest.setURL("https://alog.umeng.com/app_logs");
				uploadRequest.setExecuteService(getNetExecutor());
				uploadRequest.addHttpHeader("Content-Type", "application/x-www-form-urlencoded");

				// Value is "KTSDK/1.2 <app name>/<version> <brand>-<model>/<release> <hash of app
				// key>", URL-encoded as UTF-8.
				StringBuffer sb = new StringBuffer();
				sb.append("KTSDK/1.2 ");
				sb.append(SysUtils.getAppName(context));
				sb.append('/');
				sb.append(SysUtils.getVersionName(context));
				sb.append(' ');
				sb.append(android.os.Build.BRAND).append('-').append(android.os.Build.MODEL);
				sb.append('/');
				sb.append(android.os.Build.VERSION.RELEASE);
				sb.append(' ');
				sb.append(StringHasher.hash(appKey));
				uploadRequest.addHttpHeader("X-Umeng-Sdk", URLEncoder.encode(sb.toString(), "utf-8"));

				uploadRequest.setHttpMethod(1);
				uploadRequest.setMIMEDataParser(KTNetJSONParser.getInstance());

				uploadRequest.setModelParser(new KTNetModelParser()
				{
					@Override
					public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeObj)
					{
						// Success needs a JSON object whose "success" string equals "ok", ignoring
						// case; anything else reaches the listener as a failure.
						if (mimeObj == null || !(mimeObj instanceof JSONObject))
						{
							return false;
						}
						JSONObject result = (JSONObject) mimeObj;
						String success = result.optString("success");
						return "ok".equalsIgnoreCase(success);
					}

					@Override
					public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeObj)
					{
						// No models are built, because the listener uses only the success flag.
						return null;
					}

					@Override
					public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeObj)
					{
						return null;
					}
				});

				uploadRequest.addListener(new KTNetRequestAdapter()
				{
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object successModel, Object failModel)
					{
						if (isSuccess)
						{
							// On success the batch is simply dropped, and any cache file present
							// is deleted.
							clearCache(context);
						}
						else
						{
							// With reason 2 the events are written back to the cache as well.
							onUploadFailed(context, events, 2);
						}
					}
				});

				KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
				dispatcher.dispatchRequest(uploadRequest);
			}
			catch (Exception e)
			{
				if (logEnabled)
				{
					KTLog.e("KTPluginUMAnalytics", "", e);
				}
				// Building or dispatching the request failed before a response could arrive, so
				// the batch is cached as it would be after a failed response.
				onUploadFailed(context, events, 2);
			}

		}
		catch (Exception e)
		{

		}

	}

	// reason 1: no network; reason 2: request failed. Either way events are trimmed and cached.
	private void onUploadFailed(final Context context, final Vector<AnalyticsEvent> events, int reason)
	{
		// A failure also counts as an attempt, so a device without network waits a full interval
		// before trying again rather than retrying on every event.
		lastUploadTime = System.currentTimeMillis();
		
		// Any other reason value only updates the stamp.
		if (reason == 1 || reason == 2)
		{
			// Trimming runs on the calling thread; the save is queued on the upload executor so it
			// is ordered against later uploads.
			final Vector<AnalyticsEvent> trimed = trimEvents(context, events);
			getUploadExecutor().execute(new Runnable()
			{
				@Override
				public void run()
				{
					saveEventsToCache(context, trimed);
				}
			});
		}
	}

	private void clearCache(Context context)
	{
		lastUploadTime = System.currentTimeMillis();
		
		File file = new File(context.getFilesDir() + File.separator + cacheFileName);
		if (file.exists())
		{
			file.delete();
		}
	}

	private Vector<AnalyticsEvent> trimEvents(Context context, Vector<AnalyticsEvent> events)
	{
		if (events != null && events.size() > config.maxPendingEvents)
		{
			Collections.sort(events, new Comparator<AnalyticsEvent>()
			{
				public int compareByTimestamp(AnalyticsEvent e1, AnalyticsEvent e2)
				{
					// Compares by the sign of the difference rather than casting the long
					// difference to int, so large gaps cannot flip the order; index 0 ends up as
					// the oldest event.
					long diff = e1.timestamp - e2.timestamp;
					if (diff < 0)
					{
						return -1;
					}
					else if (diff > 0)
					{
						return 1;
					}
					return 0;
				}

				@Override
				public int compare(AnalyticsEvent object1, AnalyticsEvent object2)
				{
					return compareByTimestamp((AnalyticsEvent) object1, (AnalyticsEvent) object2);
				}
			});

			// drop the oldest events until the limit is met
			while(events.size() > config.maxPendingEvents)
			{
				// Example: with maxPendingEvents 100 and trimCount 10, a batch of 125 shrinks to
				// 115, then 105, then 95, keeping the 95 newest events. The result can fall up to
				// trimCount − 1 below the limit.
				for(int i=0; i<config.trimCount; ++i)
				{
					events.remove(0);
				}
			}
			
			
		}

		return events;
	}

}
