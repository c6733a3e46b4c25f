/*
 * Holds a chat target, its last message and unread count, and draws them into a reused row view.
 * The constructor sets up an image loader (the inherited ownedLifecycle) for the avatar.
 * createHolder looks up the views once, and bindHolder fills them from the three fields. afterBind
 * then attaches the tap and long-press listeners. onEvent refreshes the fields from KTChat and
 * redraws a given view, and release clears the target so later binds and events do nothing.
 */
package com.elmetia.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

/**
 * A row of the chat session list: the target's avatar and name, its last message with the time, and
 * the unread count. A tap reports event 2 and a long press event 3, both with the target. Its key is
 * the target's id. Event 2 sent to the row (onEvent) reads the last message and the unread count
 * again and redraws the row's view given as data.
 */
public class ChatSessionItem extends ListItem {

	static class ViewHolder {
		View root;
		ImageView avatar;
		TextView name;
		KTEmojiText message;
		TextView time;
		TextView unread;
	}

	private KTChatTarget target;
	private KTChatMessage lastMessage;
	private int unreadCount;

	public ChatSessionItem(EmojiInputListener listener, KTChatTarget target, KTChatMessage lastMessage, int unreadCount) {
		setItemListener(listener);
		this.target = target;
		this.lastMessage = lastMessage;
		this.unreadCount = unreadCount;

		// bindHolder loads every avatar through this loader, which shares the thumb cache; its
		// placeholder is the same default head drawable the row sets directly when the target has
		// no avatar.
		this.ownedLifecycle = new ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
		this.ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
	}

	/**
	 * The model's key is read through getKey each time, so it follows the current target and turns
	 * null after release.
	 */
	private final Keyed model = new Keyed() {
		@Override
		public String getKey() {
			return ChatSessionItem.this.getKey();
		}
	};

	@Override
	public Keyed getModel() {
		return model;
	}

	@Override
	public String getKey() {
		// Null when the row was built without a target or has been released.
		return target == null ? null : target.getId();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_adapter_item_chat_session;
	}

	@Override
	protected boolean isViewTagValid(Object viewTag) {
		return viewTag instanceof ViewHolder;
	}

	@Override
	protected Object createHolder(View root) {
		ViewHolder holder = new ViewHolder();
		holder.root = root;
		holder.avatar = (ImageView) root.findViewById(R.id.kt_item_avatar);
		holder.name = (TextView) root.findViewById(R.id.kt_item_title);
		holder.message = (KTEmojiText) root.findViewById(R.id.lanvotec_chat_session_message);
		holder.time = (TextView) root.findViewById(R.id.lanvotec_chat_session_time);
		holder.unread = (TextView) root.findViewById(R.id.lanvotec_chat_session_unread);
		return holder;
	}

	@Override
	protected void bindHolder(Object holderObj, boolean scrolling) {
		ViewHolder holder = (ViewHolder) holderObj;
		// Also stops a redraw after release, since release nulls target.
		if (target == null || holder == null) {
			return;
		}
		Context context = SdkCore.getAppContext();
		String avatar = target.avatar();
		if (!TextUtils.isEmpty(avatar)) {
			// The last argument is true only when the list is not scrolling.
			ownedLifecycle.load(CommonUtils.appendImageSize(avatar, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall),
					holder.avatar, !scrolling);
		} else {
			holder.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
		}
		holder.name.setText(target.displayName());

		if (lastMessage != null) {
			holder.message.setImageText(preview(context, lastMessage));
			// A time of 0 or less counts as unknown and leaves the time blank.
			holder.time.setText(lastMessage.time > 0 ? Tools.formatTimeAgo(context, lastMessage.time) : "");
		} else {
			holder.message.setImageText("");
			holder.time.setText("");
		}

		if (unreadCount > 0) {
			holder.unread.setVisibility(View.VISIBLE);
			// For example, 42 shows "42" and 150 shows "99+"; a count of 0 or below hides the
			// badge.
			holder.unread.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
		} else {
			holder.unread.setVisibility(View.GONE);
		}
	}

	/**
	 * Text messages show their text; images and voice messages a word for their kind.
	 */
	private static CharSequence preview(Context context, KTChatMessage msg) {
		if (msg.type == KTChatMessage.MESSAGETYPE_IMAGE) {
			return context.getString(R.string.kt_chat_preview_image);
		} else if (msg.type == KTChatMessage.MESSAGETYPE_AUDIO) {
			return context.getString(R.string.kt_chat_preview_voice);
		}
		// A null text is shown as an empty string rather than passed on as null.
		return msg.text == null ? "" : msg.text;
	}

	@Override
	protected void afterBind(Object holderObj) {
		ViewHolder holder = (ViewHolder) holderObj;
		holder.root.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View view) {
				notifyListener(2, target);
			}
		});
		holder.root.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				notifyListener(3, target);
				// Returning true marks the long press as consumed, so Android does not also
				// deliver a click.
				return true;
			}
		});
	}

	@Override
	public void onEvent(int globalId, int event, Object data) {
		// Only code 2 is handled; the other arguments and codes are ignored, and so is any event
		// after release.
		if (globalId == 2 && target != null) {
			Context context = SdkCore.getAppContext();
			lastMessage = KTChat.lastMessage(context, target);
			unreadCount = KTChat.unreadMessageCount(context, target);
			// Without a view whose tag is a ViewHolder made by this class, the fields still change
			// but the screen only updates at the next bind.
			if (data instanceof View && isViewTagValid(((View) data).getTag())) {
				Object holder = ((View) data).getTag();
				bindHolder(holder, false);
				afterBind(holder);
			}
		}
	}

	@Override
	public void release() {
		// target and lastMessage are cleared before the base class releases what it holds.
		target = null;
		lastMessage = null;
		super.release();
	}
}
