/*
 * Reads a share reward: an icon URL, a duration kept as read without scaling, and a list of reward
 * items, each built by KTRewardItem.createFromJSON from one contents element.
 */
package com.elmetia.model;

import com.elmetia.core.Keyed;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareReward implements Keyed, JsonModel
{
	public ArrayList<JsonModel> rewards;
	public String iconUrl;
	public long duration;

	@Override
	public void fromJSON(JSONObject jsonObj, String fullJson)
	{
		if (jsonObj != null) {
			iconUrl = jsonObj.optString("icon_url");
			duration = jsonObj.optLong("duration");

			JSONArray contents = jsonObj.optJSONArray("contents");
			// A missing contents array gives an empty list. A null jsonObj leaves rewards null.
			int len = contents == null ? 0 : contents.length();
			rewards = new ArrayList<JsonModel>();
			for (int i = 0; i < len; i++) {
				JSONObject rewardObj = contents.optJSONObject(i);
				JsonModel rewardItem = KTRewardItem.createFromJSON(rewardObj);
				rewards.add(rewardItem);
			}
		}
	}

	@Override
	public String getKey()
	{
		return null;
	}
	/**
	 * Builds and fills a new instance; with a null json its rewards list stays null and the other
	 * fields keep their defaults.
	 */
	public static ShareReward parse(JSONObject json)
	{
		ShareReward reward = new ShareReward();
		reward.fromJSON(json, null);
		return reward;
	}
}
