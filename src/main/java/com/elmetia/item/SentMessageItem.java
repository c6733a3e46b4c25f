package com.elmetia.item;

import android.view.View;

import com.elmetia.chat.KTChatMessage;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.sdk.R;

/**
 * A chat message the player sent, on the right with the player's avatar: text, an image or a voice
 * message, with a spinner while it is sent and a mark when sending failed. Its key is the message's
 * record id.
 * <p>
 * It reports: 2 a tap on an image, 3 a long press, 7 a tap on the failed mark (the resend menu), 15
 * a tap on a voice message to play it and 16 a tap on the playing one to stop it; each with the
 * message. Codes sent to it (onEvent): 0 sent (data: the stored message), 1 sending failed, 4 show
 * the time, 8 a voice message is being sent, 102 read (data: the message with its status), 201
 * playback ended and 202 redraw (data: the row's view, or null when it is off screen).
 */
public class SentMessageItem extends ChatMessageItem {

	static class SentHolder extends ViewHolder {
		View sending;
		View failed;
	}

	public SentMessageItem(EmojiInputListener listener, KTChatMessage message, boolean showTime) {
		super(listener, message, showTime, 2, 3);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_adapter_item_chat_sent;
	}

	/**
	 * Received rows share the list, so only a view made by this class is reused.
	 */
	@Override
	protected boolean isViewTagValid(Object viewTag) {
		return viewTag instanceof SentHolder;
	}

	@Override
	protected Object createHolder(View root) {
		SentHolder holder = fillHolder(new SentHolder(), root);
		holder.sending = root.findViewById(R.id.lanvotec_chat_msg_sending);
		holder.failed = root.findViewById(R.id.lanvotec_chat_me_msg_again);
		return holder;
	}

	@Override
	protected void bindState(ViewHolder holderObj) {
		SentHolder holder = (SentHolder) holderObj;
		int status = message.status;
		holder.sending.setVisibility(status == KTChatMessage.STATUS_CREATE || status == KTChatMessage.STATUS_SENDING ? View.VISIBLE : View.GONE);
		holder.failed.setVisibility(status == KTChatMessage.STATUS_SENDFAILED ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void afterBind(Object holderObj) {
		super.afterBind(holderObj);
		((SentHolder) holderObj).failed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyListener(7, message);
			}
		});
	}

	@Override
	public void onEvent(int code, int arg, Object data) {
		if (message == null) {
			return;
		}
		switch (code) {
			case 0:
				copyFrom(data);
				if (message.status == KTChatMessage.STATUS_CREATE || message.status == KTChatMessage.STATUS_SENDING) {
					message.status = KTChatMessage.STATUS_SENT;
				}
				break;
			case 1:
				copyFrom(data);
				message.status = KTChatMessage.STATUS_SENDFAILED;
				break;
			case 8:
				message.status = KTChatMessage.STATUS_SENDING;
				break;
			default:
				super.onEvent(code, arg, data);
		}
	}

	/**
	 * The chat plugin may answer with its own copy of the message; its ids, time and status are
	 * taken over.
	 */
	private void copyFrom(Object data) {
		if (data instanceof KTChatMessage && data != message) {
			message.copyValues((KTChatMessage) data);
		}
	}
}
