package com.elmetia.pagination;

import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.PushMessage;

/**
 * A page of the player's inbox: PushMessage items under "messages", with the Paginator keys
 * (nextCursorStr is where the next page starts).
 */
public class MessageListResponse extends Paginator<JsonModel> {

	public MessageListResponse() {
		super("messages", PushMessage.class);
	}
}
