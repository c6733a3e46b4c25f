/*
 * Holds an interstitial ad's content, action, schedule and display limits parsed from the nested
 * intersitial object, keyed by its ad id. showCount, lastShownTime, priority, extraData and
 * consumed are not set by fromJSON and keep their defaults.
 */
package com.elmetia.model;

import com.lanvotec.util.JsonUtil;
import com.elmetia.core.Keyed;

import org.json.JSONObject;

public class InterstitialAd implements Keyed, JsonModel
{
	public String adId;
	public int action;
	public String actionValue;
	public String iconUrl;
	public String title;
	public String content;
	public String buttonTitle;
	public long startTime;
	public long endTime;
	public int stopOnClick;
	public long showDelay;
	public int showCount;
	public int showLimit;
	public long lastShownTime;
	public int priority;
	public String extraData;
	public boolean consumed = false;

	@Override
	public void fromJSON(JSONObject jsonObj1, String originJson)
	{
		// JsonUtil.parse produces the object read here from originJson and jsonObj1; if it returns
		// null, or the intersitial key is absent, no field changes.
		JSONObject jsonObj = JsonUtil.parse(originJson, jsonObj1);
		if (jsonObj != null) {
			JSONObject interstitialJson = jsonObj.optJSONObject("intersitial");
			if (interstitialJson != null) {
				adId = interstitialJson.optString("intersitial_id");
				action = interstitialJson.optInt("action");
				startTime = interstitialJson.optLong("start_time") * 1000;
				title = interstitialJson.optString("title");
				content = interstitialJson.optString("content");
				actionValue = interstitialJson.optString("action_value");
				iconUrl = interstitialJson.optString("icon_url");
				buttonTitle = interstitialJson.optString("button_title");
				// Stored in ms, so an end_time of 5 becomes 5000. startTime is scaled the same
				// way.
				endTime = interstitialJson.optLong("end_time") * 1000;
				// Also seconds to ms: a show_delay of 3 gives 3000.
				showDelay = interstitialJson.optLong("show_delay") * 1000;
				showLimit = interstitialJson.optInt("show_limit");
				JSONObject showOptions = interstitialJson.optJSONObject("show_options");
				if (showOptions != null) {
					// stopOnClick stays 0 when show_options is missing.
					stopOnClick = showOptions.optInt("stop_on_click");
				}
			}
		}
	}

	@Override
	public String getKey()
	{
		return adId;
	}
}
