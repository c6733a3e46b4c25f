package com.elmetia.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.model.MessageModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.TimeFormatter;
import com.elmetia.user.AvatarLoader;
import com.elmetia.widget.KTEmojiText;

import java.util.Date;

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
public class SentMessageItem extends ListItem {

	static class ViewHolder {
		TextView time;
		ImageView avatar;
		View bubble;
		KTEmojiText text;
		ImageView image;
		View voice;
		ImageView voiceIcon;
		TextView voiceLength;
		View sending;
		View failed;
	}

	private final KTChatMessage message;
	private final MessageModel model;
	private boolean showTime;
	private Bitmap thumb;
	private String thumbPath;

	public SentMessageItem(EmojiInputListener listener, KTChatMessage message, boolean showTime) {
		setItemListener(listener);
		this.message = message;
		this.model = new MessageModel(message);
		this.showTime = showTime;
	}

	@Override
	public Keyed getModel() {
		return model;
	}

	@Override
	public String getKey() {
		return model.getKey();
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
		return viewTag instanceof ViewHolder;
	}

	@Override
	protected Object createHolder(View root) {
		ViewHolder holder = new ViewHolder();
		holder.time = (TextView) root.findViewById(R.id.lanvotec_chat_msg_time);
		holder.avatar = (ImageView) root.findViewById(R.id.kt_item_avatar);
		holder.bubble = root.findViewById(R.id.lanvotec_chat_msg_bubble);
		holder.text = (KTEmojiText) root.findViewById(R.id.lanvotec_chat_msg_text);
		holder.image = (ImageView) root.findViewById(R.id.lanvotec_chat_msg_image);
		holder.voice = root.findViewById(R.id.lanvotec_chat_msg_voice);
		holder.voiceIcon = (ImageView) root.findViewById(R.id.lanvotec_chat_msg_voice_icon);
		holder.voiceLength = (TextView) root.findViewById(R.id.lanvotec_chat_msg_voice_length);
		holder.sending = root.findViewById(R.id.lanvotec_chat_msg_sending);
		holder.failed = root.findViewById(R.id.lanvotec_chat_me_msg_again);
		return holder;
	}

	@Override
	protected void bindHolder(Object holderObj, boolean scrolling) {
		ViewHolder holder = (ViewHolder) holderObj;
		if (holder == null || message == null) {
			return;
		}
		Context context = SdkCore.getAppContext();
		if (showTime && message.time > 0) {
			holder.time.setVisibility(View.VISIBLE);
			holder.time.setText(TimeFormatter.formatDateTime(context, new Date(message.time)));
		} else {
			holder.time.setVisibility(View.GONE);
		}

		// The chat page loads both avatars before it shows messages, so the cache has them.
		String avatar = message.sender == null ? null : message.sender.avatar();
		String url = TextUtils.isEmpty(avatar) ? null : CommonUtils.appendImageSize(avatar, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall);
		holder.avatar.setImageBitmap(AvatarLoader.getCachedAvatar(context, url, true, false));

		holder.text.setVisibility(View.GONE);
		holder.image.setVisibility(View.GONE);
		holder.voice.setVisibility(View.GONE);
		if (message.type == KTChatMessage.MESSAGETYPE_AUDIO) {
			holder.voice.setVisibility(View.VISIBLE);
			holder.voiceIcon.setSelected(message.isPlaying);
			int seconds = message.media == null ? 0 : message.media.getRoundTime();
			holder.voiceLength.setText(CommonUtils.formatString(context.getString(R.string.kt_chat_voice_seconds), seconds));
		} else if (message.type == KTChatMessage.MESSAGETYPE_IMAGE) {
			holder.image.setVisibility(View.VISIBLE);
			Bitmap bitmap = loadThumb(context);
			if (bitmap != null) {
				holder.image.setImageBitmap(bitmap);
			} else {
				holder.image.setImageResource(R.drawable.lanvotec_default_icon_image_small);
			}
		} else {
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setImageText(message.text == null ? "" : message.text);
		}

		int status = message.status;
		holder.sending.setVisibility(status == KTChatMessage.STATUS_CREATE || status == KTChatMessage.STATUS_SENDING ? View.VISIBLE : View.GONE);
		holder.failed.setVisibility(status == KTChatMessage.STATUS_SENDFAILED ? View.VISIBLE : View.GONE);
	}

	/**
	 * The image's local file scaled down to the bubble, decoded once per path; null when the file
	 * is missing.
	 */
	private Bitmap loadThumb(Context context) {
		String path = message.media == null ? null : message.media.path;
		if (TextUtils.isEmpty(path) && message.media != null) {
			path = message.media.largeImagePath;
		}
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		if (thumb == null || !path.equals(thumbPath)) {
			int size = context.getResources().getDimensionPixelSize(R.dimen.lanvotec_chat_image_size);
			thumb = BitmapUtil.optimizeBitmap(path, size, size);
			thumbPath = path;
		}
		return thumb;
	}

	@Override
	protected void afterBind(Object holderObj) {
		final ViewHolder holder = (ViewHolder) holderObj;
		holder.bubble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (message.type == KTChatMessage.MESSAGETYPE_IMAGE) {
					notifyListener(2, message);
				} else if (message.type == KTChatMessage.MESSAGETYPE_AUDIO) {
					// The row shows the new state at once; the page plays or stops the message.
					message.isPlaying = !message.isPlaying;
					holder.voiceIcon.setSelected(message.isPlaying);
					notifyListener(message.isPlaying ? 15 : 16, message);
				}
			}
		});
		holder.bubble.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				notifyListener(3, message);
				return true;
			}
		});
		holder.failed.setOnClickListener(new View.OnClickListener() {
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
			case 4:
				showTime = true;
				break;
			case 8:
				message.status = KTChatMessage.STATUS_SENDING;
				break;
			case 102:
				if (data instanceof KTChatMessage) {
					message.status = ((KTChatMessage) data).status;
				}
				break;
			case 201:
				message.isPlaying = false;
				break;
			case 202:
				if (data instanceof View && isViewTagValid(((View) data).getTag())) {
					Object holder = ((View) data).getTag();
					bindHolder(holder, false);
					afterBind(holder);
				}
				break;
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

	@Override
	public void release() {
		thumb = null;
		super.release();
	}
}
