package com.lanvotec.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Returns jsonObj when it is not null; otherwise parses json, or returns null when json is
	 * null or not a JSON object.
	 */
	public static JSONObject parse(String json, JSONObject jsonObj) {
		if (jsonObj != null) {
			return jsonObj;
		}
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONObject toJSONObject(String json, JSONObject jsonObj) {
		return parse(json, jsonObj);
	}
}
