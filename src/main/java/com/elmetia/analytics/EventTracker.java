package com.elmetia.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.elmetia.core.SdkCore;
import com.elmetia.plugin.analytics.EventUploader;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's analytics events. Each event, a name with optional parameters, goes to the uploader
 * of the server's data stats (EventUploader), which exists once the base info named one; until
 * then events are dropped. The last parameters of each event are kept for getEventMap, and timed
 * events (trackEventStart/trackEventEnd) add their duration in seconds as "duration".
 */
public class EventTracker {

	private static final HashMap<String, Map> lastParams = new HashMap<String, Map>();
	private static final HashMap<String, Long> startTimes = new HashMap<String, Long>();
	private static final HashMap<String, Map> startParams = new HashMap<String, Map>();

	public static void trackEvent(Context context, String eventName, Map params) {
		synchronized (lastParams) {
			lastParams.put(eventName, params == null ? new HashMap() : new HashMap(params));
		}
		EventUploader uploader = EventUploader.getInstance();
		if (uploader != null && context != null) {
			uploader.logEvent(context, eventName, params == null ? null : new HashMap<String, Object>(params));
		}
	}

	public static void trackEvent(String eventName, Map params) {
		trackEvent(SdkCore.getAppContext(), eventName, params);
	}

	public static void track(Context context, String eventName, Map params) {
		trackEvent(context, eventName, params);
	}

	public static void track(String eventName, Map params) {
		trackEvent(SdkCore.getAppContext(), eventName, params);
	}

	public static void logEvent(Context context, String eventName, Map params) {
		trackEvent(context, eventName, params);
	}

	public static void reportEvent(Context context, String eventName, Map params) {
		trackEvent(context, eventName, params);
	}

	public static void trackEventWithParams(Context context, String eventName, Map params) {
		trackEvent(context, eventName, params);
	}

	/**
	 * A copy of the parameters last tracked with the event (empty when it was not tracked); remove
	 * forgets them.
	 */
	public static Map getEventMap(String eventName, boolean remove) {
		synchronized (lastParams) {
			Map params = remove ? lastParams.remove(eventName) : lastParams.get(eventName);
			return params == null ? new HashMap() : new HashMap(params);
		}
	}

	/**
	 * Starts timing the event; trackEventEnd sends it with these parameters. Starting it again
	 * restarts the timing.
	 */
	public static void trackEventStart(Context context, String eventName, Map params) {
		synchronized (startTimes) {
			startTimes.put(eventName, SystemClock.elapsedRealtime());
			startParams.put(eventName, params == null ? new HashMap() : new HashMap(params));
		}
	}

	/**
	 * Sends a timed event with its duration; an event that was not started is not sent.
	 */
	public static void trackEventEnd(Context context, String eventName) {
		Long start;
		Map params;
		synchronized (startTimes) {
			start = startTimes.remove(eventName);
			params = startParams.remove(eventName);
		}
		if (start != null) {
			params.put("duration", String.valueOf((SystemClock.elapsedRealtime() - start) / 1000));
			trackEvent(context, eventName, params);
		}
	}

	public static void trackPageView(Context context, String pageId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("page", pageId);
		trackEvent(context, "elmetia_page_view", params);
	}

	/**
	 * The notice popup was shown over the game.
	 */
	public static void trackPopupShown(Activity activity) {
		trackEvent(activity, "elmetia_notice_popup_show", null);
	}

	/**
	 * An interstitial notice was shown.
	 */
	public static void report(Context context) {
		trackEvent(context, "elmetia_interstitial_show", null);
	}

	public static void trackLoginShown(Context context) {
		trackEvent(context, "elmetia_login_show", null);
	}

	/**
	 * The game called one of the SDK's API (leaderboards, profiles).
	 */
	public static void recordActivity(Context context) {
		trackEvent(context, "elmetia_api_call", null);
	}

	public static void trackApiCall(Context context) {
		recordActivity(context);
	}

	/**
	 * The community window opens: a new session begins, and the events waiting are sent.
	 */
	public static void refresh(Context context) {
		EventUploader uploader = EventUploader.getInstance();
		if (uploader != null && context != null) {
			uploader.onStart(context);
		}
	}
}
