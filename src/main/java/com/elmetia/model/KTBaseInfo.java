/*
 * Keeps process-wide SDK configuration in static fields, filled by parseBaseInfo from a server
 * JSON string: app identity, hosts, keys, feature switches, topic categories, report types and
 * video settings. saveToPrefs stores the last raw string Base64-encoded in shared preferences, and
 * loadFromPrefs replays it through parseBaseInfo, falling back to three individually stored keys.
 * Each parse, successful or not, ends by notifying FeatureFlags and posting kt.bi.updated.
 */
package com.elmetia.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefStore;
import com.elmetia.core.AppConfig;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.Keyed;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(value = 8)
public class KTBaseInfo
{
	public static int appType;
	public static int gameId;
	public static int gameGroupId;
	public static String appName;
	public static String appIconUrl;
	public static String appDownloadUrl;

	public static String serviceHost;

	public static String analyticsElmetiaKey;
	public static String analyticsGameKey;
	public static String chatAppKey;
	public static boolean httpsMode;
	public static boolean testMode;
	public static int businessMode;
	public static boolean strictMode;

	public static String primaryHost;
	public static String secondaryHost;
	public static int buffTime = 5;

	/**
	 * Set only when parseBaseInfo reaches its end without an exception; it is never cleared, so a
	 * later failed parse keeps an earlier true.
	 */
	private static boolean parsed;

	private static boolean sdkEnabled = true;

	public static final boolean isFeatureAllowed()
	{
		// both paths allow the feature
		if (strictMode && parsed && businessMode != 1) {
			return true;
		}
		return true;
	}

	public static final boolean isActive()
	{
		// Since isFeatureAllowed returns true, this comes down to sdkEnabled && parsed.
		return sdkEnabled && parsed && isFeatureAllowed();
	}

	/**
	 * Switch table keyed by index: 0 to 3 come from switches strings, 4 and 5 from
	 * function_switches ints.
	 */
	private static Hashtable<Integer, Boolean> switches = new Hashtable<Integer, Boolean>();

	public static boolean isSwitchOn(int which)
	{
		Boolean on = switches.get(which);
		// An index never set reads as off.
		return on == null ? false : on;
	}

	public static ArrayList<TopicCategory> topicCategories = new ArrayList<TopicCategory>();

	public static class TopicCategory
	{
		public int categoryId;
		public String categoryName;

		public void parseJson(JSONObject jsonObj)
		{
			if (jsonObj != null) {
				categoryId = jsonObj.optInt("id");
				categoryName = jsonObj.optString("name");
			}
		}
	}

	public static ArrayList<ReportType> reportTypes = new ArrayList<ReportType>();

	public static class ReportType implements Keyed, JsonModel
	{
		public String reportType;
		public String reportName;
		public boolean selected;

		public void parseJson(JSONObject jsonObj)
		{
			if (jsonObj != null) {
				reportType = jsonObj.optString("rtype");
				reportName = jsonObj.optString("name");
			}
		}

		/**
		 * A ReportType filled through fromJSON alone keeps a null type and name.
		 */
		@Override
		public void fromJSON(JSONObject jsonObj, String originJson)
		{
			// report types are filled through parseJson
		}

		@Override
		public String getKey()
		{
			return reportType;
		}
	}

	private static boolean isOn(String s)
	{
		// Only the exact lowercase string on counts; a missing key reads as "", so off.
		return "on".equals(s);
	}

	public static String rawJson;

	public static void parseBaseInfo(String properties)
	{
		// An empty string is only logged; the JSONObject constructor below then throws, the catch
		// logs it, and the notifications still go out.
		if (TextUtils.isEmpty(properties)) {
			KTLog.d("KTBaseInfo", "Parse KT base info failed! empty string");
		}
		try {
			JSONObject jsonObj = new JSONObject(properties);
			// rawJson is kept only once the text has parsed as an object, so saveToPrefs never
			// stores text that is not a JSON object.
			rawJson = properties;
			KTLog.v("KTBaseInfo", "-----base info: " + jsonObj);
			// The SDK is off only when enabled is literally off; a missing key keeps it on.
			sdkEnabled = !"off".equals(jsonObj.optString("enabled"));
			serviceHost = jsonObj.optString("s_s");
			chatAppKey = jsonObj.optString("chat_app_key");
			// An https_mode of 0 or a missing one gives true; any other number gives false.
			httpsMode = jsonObj.optInt("https_mode") == 0;

			if (jsonObj.has("data_stats")) {
				dataStats = jsonObj.optJSONObject("data_stats");
				dataStats.put("enabled", sdkEnabled);
			}

			JSONObject tmpObj = jsonObj.optJSONObject("app_info");
			if (tmpObj != null) {
				appType = tmpObj.optInt("app_type");
				gameId = tmpObj.optInt("game_id");
				gameGroupId = tmpObj.optInt("game_groupid");
				appName = tmpObj.optString("app_name");
				appIconUrl = tmpObj.optString("app_icon_url");
				appDownloadUrl = tmpObj.optString("app_download_url");
			}

			tmpObj = jsonObj.optJSONObject("switches");
			if (tmpObj != null && switches != null) {
				switches.put(0, isOn(tmpObj.optString("cp_icon")));
				switches.put(1, isOn(tmpObj.optString("cp_moregame")));
				switches.put(2, isOn(tmpObj.optString("cp_usergame")));
				switches.put(3, isOn(tmpObj.optString("video")));
			}

			tmpObj = jsonObj.optJSONObject("topic_config");
			if (tmpObj != null) {
				JSONArray jsonArr = tmpObj.optJSONArray("category_list");
				if (jsonArr != null) {
					// Lists are cleared only when a new list arrives, so an omitted category_list
					// keeps the previous categories; report_types below behaves the same.
					topicCategories.clear();
					int len = jsonArr.length();
					for (int i = 0; i < len; i++) {
						TopicCategory category = new TopicCategory();
						// getJSONObject throws on a non-object element, which aborts the rest of
						// the parse and leaves parsed unchanged.
						category.parseJson(jsonArr.getJSONObject(i));
						topicCategories.add(category);
					}
				}
			}

			tmpObj = jsonObj.optJSONObject("video_config");
			if (tmpObj != null) {
				// duration is multiplied by 1000, as seconds to ms, while length is stored as
				// read.
				AppConfig.lastSyncTime = tmpObj.optLong("duration") * 1000;
				AppConfig.startTime = tmpObj.optLong("length");

				AppConfig.slideParams.parse(tmpObj.optJSONObject("signature"));

				JSONArray hosts = tmpObj.optJSONArray("host");
				// Both hosts are replaced only when at least two entries exist; entries beyond two
				// are ignored.
				if (hosts != null && hosts.length() >= 2) {
					primaryHost = hosts.getString(0);
					secondaryHost = hosts.getString(1);
				}
				buffTime = tmpObj.optInt("buff_time", 5);
			}

			JSONArray reports = jsonObj.optJSONArray("report_types");
			if (reports != null) {
				reportTypes.clear();
				int len = reports.length();
				for (int i = 0; i < len; i++) {
					ReportType type = new ReportType();
					type.parseJson(reports.getJSONObject(i));
					reportTypes.add(type);
				}
			}

			tmpObj = jsonObj.optJSONObject("thirdparty_keys");
			if (tmpObj != null) {
				analyticsElmetiaKey = tmpObj.optString("analytics_elmetia");
				analyticsGameKey = tmpObj.optString("analytics_game");
			}

			tmpObj = jsonObj.optJSONObject("function_switches");
			if (tmpObj != null && switches != null) {
				switches.put(4, tmpObj.optInt("reward") == 1);
				switches.put(5, tmpObj.optInt("video_signature") == 1);
			}

			// A missing test_mode defaults to 1, so test mode is on unless the value is 0 or
			// negative.
			testMode = jsonObj.optInt("test_mode", 1) > 0;
			businessMode = jsonObj.optInt("business_mode", 0);

			parsed = true; //parsed success
		} catch (Exception e) {
			KTLog.e("KTBaseInfo", "Parse KT base info failed!", e);
		}
		FeatureFlags.onBaseInfoUpdated();

		NotificationCenter.postNotification(new NotificationEvent("kt.bi.updated"));
	}

	public static JSONObject dataStats;

	public static synchronized void saveToPrefs(Context context)
	{
		SharedPreferences.Editor editor = PrefStore.getEditor(context);
		if (!TextUtils.isEmpty(rawJson)) {
			try {
				// The whole raw string is stored as Base64 of its UTF-8 bytes; the separate key
				// entries are written only when no raw string exists.
				byte[] bytes = rawJson.getBytes("utf-8");
				String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
				editor.putString("kt_app_baseinfo", base64);
			} catch (Exception e) {
			}
		} else {
			if (!TextUtils.isEmpty(analyticsGameKey)) {
				editor.putString("kt_analytics_appkey_for_game", analyticsGameKey);
			}
			if (!TextUtils.isEmpty(analyticsElmetiaKey)) {
				editor.putString("kt_analytics_appkey_for_kt", analyticsElmetiaKey);
			}
			if (!TextUtils.isEmpty(chatAppKey)) {
				editor.putString("kt_chat_appkey_for_game", chatAppKey);
			} else {
				// An empty chat key removes any stored one, while empty analytics keys just leave
				// the stored values as they were.
				editor.remove("kt_chat_appkey_for_game");
			}
		}
		PrefStore.commit(editor);
	}

	public static synchronized void loadFromPrefs(Context context)
	{
		SharedPreferences pref = PrefStore.getPreferences(context);
		String base64 = pref.getString("kt_app_baseinfo", null);
		if (!TextUtils.isEmpty(base64)) {
			byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
			try {
				// Returns after replaying even if parseBaseInfo failed internally, since it
				// catches its own exceptions; the fallback keys are read only when nothing was
				// stored or building the String threw.
				parseBaseInfo(new String(bytes, "utf-8"));
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		analyticsElmetiaKey = pref.getString("kt_analytics_appkey_for_kt", null);
		analyticsGameKey = pref.getString("kt_analytics_appkey_for_game", null);
		chatAppKey = pref.getString("kt_chat_appkey_for_game", null);
	}

	public static boolean isParsed()
	{
		return parsed;
	}
}
