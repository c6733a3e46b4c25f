package com.elmetia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.PrefStore;
import com.elmetia.model.JsonModel;
import com.elmetia.model.PushMessage;
import com.elmetia.pagination.MessageListResponse;

import java.util.ArrayList;

/**
 * Takes the answers to the new-message query (MessageApi.queryNewMessages). It keeps the id of the
 * newest message seen in the preference "kt_query_last_msgid", where the next query starts, and
 * announces new messages: it sets the inbox badge (LoadFlags bit 1) and posts "kt.newnoti.received"
 * with the MessageListResponse as obj, which CommunityManager turns into notices.
 */
public class InboxManager {
	private static final String PREF_LAST_MSGID = "kt_query_last_msgid";

	private static InboxManager instance;

	public static synchronized InboxManager getInstance() {
		if (instance == null) {
			instance = new InboxManager();
		}
		return instance;
	}

	/**
	 * The id the next query starts after; "0" before any message was seen.
	 */
	public String getLastMessageId() {
		Context context = SdkCore.getAppContext();
		return context == null ? "0" : PrefStore.getPreferences(context).getString(PREF_LAST_MSGID, "0");
	}

	/**
	 * A failed query, or one with no message, changes nothing.
	 */
	public void handleQueryResult(boolean success, Object data, Object error) {
		if (!success || !(data instanceof MessageListResponse)) {
			return;
		}
		MessageListResponse response = (MessageListResponse) data;
		ArrayList<JsonModel> messages = response.getItems();
		if (messages == null || messages.isEmpty()) {
			return;
		}

		String lastId = getLastMessageId();
		for (JsonModel model : messages) {
			String msgId = ((PushMessage) model).msgId;
			if (isNewer(msgId, lastId)) {
				lastId = msgId;
			}
		}
		Context context = SdkCore.getAppContext();
		if (context != null) {
			SharedPreferences.Editor editor = PrefStore.getEditor(context);
			editor.putString(PREF_LAST_MSGID, lastId);
			PrefStore.commit(editor);
		}

		LoadFlags.set(1, true);
		NotificationEvent event = new NotificationEvent("kt.newnoti.received");
		event.obj = response;
		NotificationCenter.postNotification(event);
	}

	/**
	 * Ids are compared as numbers; an id that is not a number counts as newer when it differs.
	 */
	private static boolean isNewer(String msgId, String lastId) {
		if (TextUtils.isEmpty(msgId)) {
			return false;
		}
		try {
			return Long.parseLong(msgId) > Long.parseLong(lastId);
		} catch (NumberFormatException e) {
			return !msgId.equals(lastId);
		}
	}
}
