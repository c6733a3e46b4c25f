package com.elmetia.model;

import org.json.JSONObject;

/**
 * One search keyword: an entry of the local search history, or a suggestion from the server.
 */
public class SearchRecord implements JsonModel {
	public String keyword;

	@Override
	public void fromJSON(JSONObject jsonObj, String originJson) {
		if (jsonObj != null) {
			keyword = jsonObj.optString("keyword");
		}
	}
}
