package com.elmetia.item;

import android.text.TextUtils;
import android.view.View;

import com.elmetia.chat.ChatNotificationHelper;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.sdk.R;

/**
 * A chat message the player received, on the left with the sender's avatar: text, an image or a
 * voice message; a voice message not yet played (not in ChatNotificationHelper's read-voice cache)
 * and less than a week old has a dot. Its key is the message's record id.
 * <p>
 * It reports: 100 a tap on an image, 101 a long press, 103 a tap on the avatar, 15 a tap on a voice
 * message to play it and 16 a tap on the playing one to stop it; each with the message. Codes sent
 * to it (onEvent): 4 show the time, 102 read (data: the message with its status), 201 playback
 * ended and 202 redraw (data: the row's view, or null when it is off screen).
 */
public class ReceivedMessageItem extends ChatMessageItem {

	static class ReceivedHolder extends ViewHolder {
		View unplayed;
	}

	public ReceivedMessageItem(EmojiInputListener listener, KTChatMessage message, boolean showTime) {
		super(listener, message, showTime, 100, 101);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_adapter_item_chat_received;
	}

	/**
	 * Sent rows share the list, so only a view made by this class is reused.
	 */
	@Override
	protected boolean isViewTagValid(Object viewTag) {
		return viewTag instanceof ReceivedHolder;
	}

	@Override
	protected Object createHolder(View root) {
		ReceivedHolder holder = fillHolder(new ReceivedHolder(), root);
		holder.unplayed = root.findViewById(R.id.lanvotec_chat_msg_unplayed);
		return holder;
	}

	@Override
	protected void bindState(ViewHolder holder) {
		((ReceivedHolder) holder).unplayed.setVisibility(isUnplayedVoice() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The page adds a voice message to the read-voice cache when it plays it, and only when it is
	 * less than 7 days old; older ones count as played.
	 */
	private boolean isUnplayedVoice() {
		if (message.type != KTChatMessage.MESSAGETYPE_AUDIO || TextUtils.isEmpty(message.messageId)) {
			return false;
		}
		if (System.currentTimeMillis() - message.time >= 7L * 24L * 3600L * 1000L) {
			return false;
		}
		return !ChatNotificationHelper.getReadedAudioCache().has(message.messageId);
	}

	@Override
	protected void afterBind(Object holderObj) {
		super.afterBind(holderObj);
		((ViewHolder) holderObj).avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyListener(103, message);
			}
		});
	}
}
