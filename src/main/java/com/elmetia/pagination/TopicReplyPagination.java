/*
 * Parses one page of topic replies: the superclass fields, the topic id, and items rebuilt by
 * instantiating itemClass once per element of the array under listKey.
 */
package com.elmetia.pagination;

import com.lanvotec.util.KTLog;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicReplyPagination extends Paginator<JsonModel> {
	public String				topicId;
	
	public TopicReplyPagination(String listKey, Class itemClass) {
		super(listKey, itemClass);
	}
	
	@Override
	public void fromJSON(JSONObject jobj, String oAuthVersion) {
		super.fromJSON(jobj, oAuthVersion);
		topicId = jobj.optString("topic_id");
		JSONArray array = jobj.optJSONArray(listKey);
		int len = null == array ? 0 : array.length();
		// Items are replaced on each parse. Elements whose class cannot be instantiated are logged
		// and skipped, and a null or non-JsonModel itemClass leaves the list empty.
		items = new ArrayList<JsonModel>();
		for (int i = 0; i < len; ++i) {
			if (null != itemClass && JsonModel.class.isAssignableFrom(itemClass)) {
				try {
					JsonModel jm = (JsonModel) itemClass.newInstance();
					jm.fromJSON(array.optJSONObject(i), oAuthVersion);
					items.add(jm);
				} catch (InstantiationException e) {
					KTLog.d("KTTopicReplyPagination", "", e);
				} catch (IllegalAccessException e) {
					KTLog.d("KTTopicReplyPagination", "", e);
				}
			}
		}
	}
}
