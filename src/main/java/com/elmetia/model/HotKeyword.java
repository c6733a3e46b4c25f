package com.elmetia.model;

import org.json.JSONObject;

/**
 * A popular search keyword, offered on the search page.
 */
public class HotKeyword implements JsonModel {
	private String keyword;

	public String getKeyword() {
		return keyword;
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String originJson) {
		if (jsonObj != null) {
			keyword = jsonObj.optString("keyword");
		}
	}
}
