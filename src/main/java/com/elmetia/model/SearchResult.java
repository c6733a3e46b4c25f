/*
 * Turns the server's suggestion answer into SearchRecord items, one per "records" entry, in the
 * server's order.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's suggestions for a keyword being typed, under "records".
 */
public class SearchResult implements JsonModel {
	public ArrayList<SearchRecord> records;

	@Override
	public void fromJSON(JSONObject jsonObj, String originJson) {
		if (jsonObj == null) {
			return;
		}
		// Each call starts a fresh list; a missing array leaves it empty rather than null.
		records = new ArrayList<SearchRecord>();
		JSONArray array = jsonObj.optJSONArray("records");
		int len = array == null ? 0 : array.length();
		for (int i = 0; i < len; i++) {
			SearchRecord record = new SearchRecord();
			record.fromJSON(array.optJSONObject(i), originJson);
			records.add(record);
		}
	}
}
