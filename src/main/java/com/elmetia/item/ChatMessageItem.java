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
 * A chat message row: the time, the avatar and a bubble with text, an image or a voice message.
 * Its key is the message's record id. A tap on a voice message reports 15 to play it and 16 on the
 * playing one to stop it, with the message; a tap on an image and a long press report the codes the
 * row gives. Codes sent to it (onEvent): 4 show the time, 102 read (data: the message with its
 * status), 201 playback ended and 202 redraw (data: the row's view, or null when it is off screen).
 */
abstract class ChatMessageItem extends ListItem {

	static class ViewHolder {
		TextView time;
		ImageView avatar;
		View bubble;
		KTEmojiText text;
		ImageView image;
		View voice;
		ImageView voiceIcon;
		TextView voiceLength;
	}

	protected final KTChatMessage message;
	private final MessageModel model;
	private final int imageTapCode;
	private final int longPressCode;
	private boolean showTime;
	private Bitmap thumb;
	private String thumbPath;

	ChatMessageItem(EmojiInputListener listener, KTChatMessage message, boolean showTime, int imageTapCode, int longPressCode) {
		setItemListener(listener);
		this.message = message;
		this.model = new MessageModel(message);
		this.showTime = showTime;
		this.imageTapCode = imageTapCode;
		this.longPressCode = longPressCode;
	}

	@Override
	public Keyed getModel() {
		return model;
	}

	@Override
	public String getKey() {
		return model.getKey();
	}

	/** Fills the views both kinds of row have. */
	protected <T extends ViewHolder> T fillHolder(T holder, View root) {
		holder.time = (TextView) root.findViewById(R.id.lanvotec_chat_msg_time);
		holder.avatar = (ImageView) root.findViewById(R.id.kt_item_avatar);
		holder.bubble = root.findViewById(R.id.lanvotec_chat_msg_bubble);
		holder.text = (KTEmojiText) root.findViewById(R.id.lanvotec_chat_msg_text);
		holder.image = (ImageView) root.findViewById(R.id.lanvotec_chat_msg_image);
		holder.voice = root.findViewById(R.id.lanvotec_chat_msg_voice);
		holder.voiceIcon = (ImageView) root.findViewById(R.id.lanvotec_chat_msg_voice_icon);
		holder.voiceLength = (TextView) root.findViewById(R.id.lanvotec_chat_msg_voice_length);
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

		bindState(holder);
	}

	/** Shows what only this kind of row has. */
	protected abstract void bindState(ViewHolder holder);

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
					notifyListener(imageTapCode, message);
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
				notifyListener(longPressCode, message);
				return true;
			}
		});
	}

	@Override
	public void onEvent(int code, int arg, Object data) {
		if (message == null) {
			return;
		}
		switch (code) {
			case 4:
				showTime = true;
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

	@Override
	public void release() {
		thumb = null;
		super.release();
	}
}
