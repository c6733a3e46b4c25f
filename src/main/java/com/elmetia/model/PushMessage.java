/*
 * Holds one push message parsed from JSON and turns it back into JSON with the same keys, so a
 * message can be stored and read again; handled and displayMode are local state kept out of both.
 */
package com.elmetia.model;

import com.lanvotec.util.JsonUtil;
import com.elmetia.core.Keyed;

import org.json.JSONObject;

public class PushMessage implements Keyed, JsonModel
{
	public String msgId;
	public String type;
	public String clickValue;
	public long createTime;
	public String title;
	public String content;
	public String downloadUrl;
	public String iconUrl;
	public int alertLevel;
	public String status;
	public String buttonTitle;
	private int clicked;
	public int actionType;
	public boolean handled = false;
	public int displayMode = 2;

	@Override
	public void fromJSON(JSONObject jsonObj1, String originJson)
	{
		// JsonUtil.parse gives the object to read from originJson and jsonObj1; a null result
		// leaves all fields unchanged.
		JSONObject jsonObj = JsonUtil.parse(originJson, jsonObj1);
		if (jsonObj != null) {
			msgId = jsonObj.optString("msg_id");
			type = jsonObj.optString("type");
			clickValue = jsonObj.optString("click_value");
			createTime = jsonObj.optLong("create_time");
			title = jsonObj.optString("title");
			content = jsonObj.optString("content");
			downloadUrl = jsonObj.optString("download_url");
			iconUrl = jsonObj.optString("icon_url");
			alertLevel = jsonObj.optInt("alert_level");
			status = jsonObj.optString("status");
			clicked = jsonObj.optInt("clicked");
			buttonTitle = jsonObj.optString("button_title");

			JSONObject actionDataObj = jsonObj.optJSONObject("action_data");
			if (actionDataObj != null) {
				// actionType stays 0 when action_data is missing.
				actionType = actionDataObj.optInt("type");
			}
		}
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		try {
			// org.json drops a key when put gets a null value, so unset string fields are omitted
			// and read back as "".
			json.put("msg_id", msgId);
			json.put("type", type);
			json.put("click_value", clickValue);
			json.put("create_time", createTime);
			json.put("title", title);
			json.put("content", content);
			json.put("download_url", downloadUrl);
			json.put("icon_url", iconUrl);
			json.put("alert_level", alertLevel);
			json.put("status", status);
			json.put("button_title", buttonTitle);

			json.put("clicked", clicked);

			JSONObject actionDataJson = new JSONObject();
			actionDataJson.put("type", actionType);
			json.put("action_data", actionDataJson);
		} catch (Exception e) {
		}
		// A failed put ends the filling early, and the partly built object is still returned.
		return json;
	}

	@Override
	public String getKey()
	{
		return msgId;
	}
}
