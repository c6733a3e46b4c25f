/*
 * Holds one analytics event: an event id, a session id, its creation time and string parameters.
 * toJson and fromJson carry the full record, including session and duration, to and from the local
 * cache. toUploadJson builds the compact form sent to the server, with the params flattened beside
 * "id" and "ts". A parse failure in fromJson clears valid, after which toJson returns null. The
 * fields are package-private, and the plugin sets session directly after construction.
 */
package com.elmetia.analytics;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsEvent
{
	/**
	 * Only fromJson clears this, when the text is not valid JSON. Missing fields alone never do,
	 * because the opt getters fall back to defaults.
	 */
	boolean valid = true;

	String session;
	String eventId;

	@Deprecated
	long duration;

	long timestamp;
	Hashtable<String, String> params;

	AnalyticsEvent()
	{

	}

	AnalyticsEvent(String appKey, String eventId, Map<String, String> eventParams)
	{
		this.eventId = eventId;
		// Creation time in epoch milliseconds, taken on the caller's thread; it later serves as
		// the sort key when an oversized failed batch is trimmed.
		this.timestamp = System.currentTimeMillis();
		if (eventParams != null)
		{
			params = new Hashtable<String, String>();
			for (String key : eventParams.keySet())
			{
				String value = eventParams.get(key);
				// Hashtable refuses null values, so a null entry in eventParams makes this throw.
				params.put(key, value);
			}
		}
	}

	void fromJson(String json)
	{
		if (TextUtils.isEmpty(json))
		{
			return;
		}
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			session = jsonObj.optString("session");
			eventId = jsonObj.optString("eventId");
			duration = jsonObj.optLong("duration");
			timestamp = jsonObj.optLong("timestamp");
			JSONObject jsonParams = jsonObj.optJSONObject("params");
			if (jsonParams != null)
			{
				params = new Hashtable<String, String>();
				Iterator<String> it = jsonParams.keys();
				while (it.hasNext())
				{
					String key = it.next();
					String value = jsonParams.optString(key);
					params.put(key, value);
				}
			}
		}
		catch (Exception e)
		{
			valid = false;
		}
	}

	/**
	 * 用于存储到本地
	 */
	JSONObject toJson()
	{
		try
		{
			if (!valid)
			{
				return null;
			}

			JSONObject json = new JSONObject();
			json.put("session", session);
			json.put("eventId", eventId);
			json.put("duration", duration);
			json.put("timestamp", timestamp);
			if (params != null)
			{
				JSONObject jsonParams = new JSONObject();
				Enumeration<String> e = params.keys();
				while (e.hasMoreElements())
				{
					String key = e.nextElement();
					String value = params.get(key);
					jsonParams.put(key, value);
				}
				json.put("params", jsonParams);
			}

			return json;
		}
		catch (Exception e)
		{

		}
		return null;
	}

	/**
	 * 用于上传到服务器
	 */
	JSONObject toUploadJson()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("id", eventId);
			json.put("ts", timestamp);
			if (params != null)
			{
				Enumeration<String> e = params.keys();
				while (e.hasMoreElements())
				{
					String key = e.nextElement();
					String value = params.get(key);
					// A param named "id" or "ts" replaces that field, since params share the top
					// level of the object.
					json.put(key, value);
				}
			}
			return json;
		}
		catch (Exception e)
		{
			KTLog.d("KTUMEvent", "", e);
			return null;
		}
	}

}
