/*
 * Parses one page of a list response: counters, cursors and an ended flag, plus items built by
 * reflection from itemClass and read from the array under listKey.
 */
package com.elmetia.model;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Paginator<T extends JsonModel> implements JsonModel {
	public long time;
	public int total;

	public ArrayList<T> items;

	public int previousCursor;

	public int nextCursor;

	public String previousCursorStr;

	public String nextCursorStr;

	public String gameId;

	/**
	 * -10 marks that the response carried no ended value.
	 */
	public int ended = -10;

	public String listKey;
	public Class itemClass;

	/**
	 * Static, so it holds the last page object parsed by any Paginator.
	 */
	private static JSONObject lastJson;

	public Paginator(String listKey, Class itemClass) {
		this.listKey = listKey;
		this.itemClass = itemClass;
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String originJson) {
		if (jsonObj != null) {
			lastJson = jsonObj;
			total = jsonObj.optInt("total");
			time = jsonObj.optLong("time");
			previousCursor = jsonObj.optInt("previous_cursor");
			nextCursor = jsonObj.optInt("next_cursor");
			previousCursorStr = jsonObj.optString("previous_cursor_str");
			nextCursorStr = jsonObj.optString("next_cursor_str");
			gameId = jsonObj.optString("game_id");
			ended = jsonObj.optInt("ended", -10);

			JSONArray listJson = jsonObj.optJSONArray(listKey);
			int len = listJson == null ? 0 : listJson.length();
			items = new ArrayList<T>();
			for (int i = 0; i < len; i++) {
				// Elements are skipped when itemClass is null or not a JsonModel; each item needs
				// an accessible no-arg constructor, and a failure to build one is logged and
				// skipped. Each item gets its own element and the whole originJson.
				if (itemClass != null && JsonModel.class.isAssignableFrom(itemClass)) {
					try {
						JsonModel item = (JsonModel) itemClass.newInstance();
						item.fromJSON(listJson.optJSONObject(i), originJson);
						items.add((T) item);
					} catch (InstantiationException e) {
						KTLog.d("KTPaginator", "", e);
					} catch (IllegalAccessException e) {
						KTLog.d("KTPaginator", "", e);
					}
				}
			}
		}
	}

	public long getTime() {
		return time;
	}

	public ArrayList<T> getItems() {
		return items;
	}

	public int getTotal() {
		return total;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}
}
