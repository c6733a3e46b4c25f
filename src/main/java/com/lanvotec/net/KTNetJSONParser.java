/*
 * Lazily created singleton that decodes a response's raw bytes as UTF-8 and parses them as a JSON
 * object.
 */
package com.lanvotec.net;

import com.lanvotec.util.KTLog;

import org.json.JSONObject;

public class KTNetJSONParser implements KTNetMIMEDataParser {
	private KTNetJSONParser() {
	}

	private static KTNetJSONParser instance;

	public synchronized static KTNetJSONParser getInstance() {
		if (instance == null) {
			instance = new KTNetJSONParser();
		}
		return instance;
	}

	/**
	 * Returns null for a missing response or body, or when parsing fails, for example when the
	 * top-level JSON is an array.
	 */
	@Override
	public Object parseMIMEData(KTNetRequest request, KTNetResponse response) {
		if (response != null && response.getRawData() != null) {
			try {
				String jsonStr = new String(response.getRawData(), "utf-8");
				if (KTLog.isLogOn()) {
					KTLog.v("KTNetJSONParser", "[parsejson]:\n" + jsonStr);
				}
				return new JSONObject(jsonStr);
			} catch (Exception e) {
				KTLog.d("KTNetJSONParser", "", e);
				return null;
			}
		} else {
			return null;
		}
	}
}
