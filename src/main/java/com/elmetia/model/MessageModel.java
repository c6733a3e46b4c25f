package com.elmetia.model;

import com.elmetia.chat.KTChatMessage;
import com.elmetia.core.Keyed;

/**
 * The model of a chat message row. Its key is the message's local record id, read each time,
 * because the chat plugin gives a new message its record id only when it stores it.
 */
public class MessageModel implements Keyed {

	private final KTChatMessage message;

	public MessageModel(KTChatMessage message) {
		this.message = message;
	}

	public KTChatMessage getMessage() {
		return message;
	}

	@Override
	public String getKey() {
		return message == null ? null : message.recordId;
	}
}
