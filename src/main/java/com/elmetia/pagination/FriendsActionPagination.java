/*
 * Parses a friends-action page: the superclass fields, then a required count, the request and
 * target user ids, and items rebuilt by instantiating itemClass once per array element. getTotal
 * reports a count derived from items and the inherited nextCursor rather than a parsed total.
 */
package com.elmetia.pagination;

import com.lanvotec.util.KTLog;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsActionPagination extends Paginator<JsonModel> {
	public int						requireCount;
	public String					requestId;
	public String					targetUserId;
	
	public FriendsActionPagination(String listKey, Class itemClass) {
		super(listKey, itemClass);
	}

	@Override
	public int getTotal() {
		// When requireCount divides nextCursor evenly, one extra is reported. For example,
		// requireCount 10, nextCursor 20 and 5 items give 6, and nextCursor 0 also counts as
		// divisible. requireCount 0 skips the check, which also avoids a modulo by zero.
		if (requireCount != 0 && nextCursor % requireCount == 0) {
			return items.size() + 1;
		}
		return items.size();
	}

	@Override
	public void fromJSON(JSONObject jsonObject, String oAuthVersion) {
		super.fromJSON(jsonObject, oAuthVersion);
		// Missing keys become 0 or an empty string.
		requireCount = jsonObject.optInt("require_count");
		requestId = jsonObject.optString("request_id");
		targetUserId = jsonObject.optString("target_user_id");
		JSONArray array = jsonObject.optJSONArray(listKey);
		int len = null == array ? 0 : array.length();
		items = new ArrayList<JsonModel>();
		for (int i = 0; i < len; ++i) {
			if (null != itemClass && JsonModel.class.isAssignableFrom(itemClass)) {
				try {
					JsonModel jm = (JsonModel) itemClass.newInstance();
					jm.fromJSON(array.optJSONObject(i), oAuthVersion);
					items.add(jm);
				} catch (InstantiationException e) {
					KTLog.d("KTFriendsActionPagination", "", e);
				} catch (IllegalAccessException e) {
					KTLog.d("KTFriendsActionPagination", "", e);
				}
			}
		}
	}
}
