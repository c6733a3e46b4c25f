package com.elmetia.model;

import com.elmetia.core.Keyed;

import org.json.JSONObject;

/**
 * One entry of a topic list: a Topic, or an AppDetail promoted among the topics. The entry's
 * "type" is "app" for a promoted app, under "app"; any other entry is a topic, under "topic".
 */
public class TopicWrapper implements JsonModel {
	/**
	 * A Topic or an AppDetail; null when the entry carried neither.
	 */
	public Keyed content;

	@Override
	public void fromJSON(JSONObject jsonObj, String originJson) {
		if (jsonObj == null) {
			return;
		}
		if ("app".equals(jsonObj.optString("type"))) {
			JSONObject app = jsonObj.optJSONObject("app");
			if (app != null) {
				AppDetail detail = new AppDetail();
				detail.fromJSON(app, originJson);
				content = detail;
			}
		} else {
			JSONObject topic = jsonObj.optJSONObject("topic");
			if (topic != null) {
				content = Topic.parse(topic);
			}
		}
	}
}
