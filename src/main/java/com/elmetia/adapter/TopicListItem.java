/*
 * Binds one Topic into a compact list row. bindHolder fills the avatar, name, relative time, a
 * one-line summary and the reply count, and afterBind wires the row, avatar and menu taps to the
 * item listener. Each tap handler reads the topic field only when it fires, so after release()
 * sets it to null the handlers still attached send nothing. The avatar loader is created once in
 * the constructor and kept as ownedLifecycle.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

/**
 * Compact row of a topic in a player's list (such as the favourites): the creator, the time, the
 * title or the start of the text, and the reply count. Events: 0 avatar (the creator), 1 row and 3
 * menu button (the topic).
 */
public class TopicListItem extends ListItem {

	private Topic topic;

	static class TopicListHolder {
		View root;
		ImageView avatar;
		TextView name;
		TextView time;
		KTEmojiText content;
		TextView replyCount;
		View menu;
	}

	public TopicListItem(EmojiInputListener listener, Topic topic) {
		setItemListener(listener);
		this.topic = topic;
		// The avatar loader uses the shared thumbnail cache, with the default head icon set as its
		// placeholder.
		ownedLifecycle = new ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
		ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
	}

	@Override
	public Keyed getModel() {
		return topic;
	}

	@Override
	public String getKey() {
		// Null once release() has run.
		return topic == null ? null : topic.getKey();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_adapter_item_topic_list;
	}

	@Override
	protected boolean isViewTagValid(Object viewTag) {
		return viewTag instanceof TopicListHolder;
	}

	@Override
	protected Object createHolder(View v) {
		TopicListHolder h = new TopicListHolder();
		h.root = v;
		h.avatar = (ImageView) v.findViewById(R.id.kt_item_avatar);
		h.name = (TextView) v.findViewById(R.id.kt_item_title);
		h.time = (TextView) v.findViewById(R.id.kt_item_time);
		h.content = (KTEmojiText) v.findViewById(R.id.kt_item_content);
		h.replyCount = (TextView) v.findViewById(R.id.kt_item_value);
		h.menu = v.findViewById(R.id.kt_item_menu);
		return h;
	}

	@Override
	protected void bindHolder(Object holder, boolean scrolling) {
		TopicListHolder h = (TopicListHolder) holder;
		// A released item or a missing holder leaves the view with whatever it was bound to
		// before.
		if (topic == null || h == null) {
			return;
		}
		Context context = SdkCore.getAppContext();
		// A topic without a creator passes a null url and shows an empty name.
		PageUtils.loadImage(topic.creator == null ? null : topic.creator.headUrl, ownedLifecycle, h.avatar, scrolling);
		h.name.setText(topic.creator == null ? "" : topic.creator.nickname);
		h.time.setText(Tools.formatTimeAgo(context, topic.createTimeMillis));
		// The title, else the text, else a tag for a topic of images or a video.
		CharSequence text = topic.getDisplayContent();
		if (!TextUtils.isEmpty(topic.title)) {
			h.content.setImageText(topic.title.trim());
		} else if (!TextUtils.isEmpty(text)) {
			h.content.setImageText(text);
		} else if (topic.videoStyle != null) {
			h.content.setImageText("[" + context.getString(R.string.kt_video) + "]");
		} else {
			h.content.setImageText("[" + context.getString(R.string.kt_tip_chattype_image) + "]");
		}
		// Only the reply count is shown here; likes and favourites have no place in this row.
		h.replyCount.setText(CommonUtils.formatString(context.getString(R.string.kt_topiclist_reply_count), Tools.formatCount(topic.replyCount)));
	}

	@Override
	protected void afterBind(Object holder) {
		TopicListHolder h = (TopicListHolder) holder;
		if (h == null) {
			return;
		}
		h.root.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (topic != null) {
					notifyListener(1, topic);
				}
			}
		});
		h.avatar.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (topic != null) {
					// Event 0 carries the creator rather than the topic, so it is null for a topic
					// that has no creator.
					notifyListener(0, topic.creator);
				}
			}
		});
		h.menu.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (topic != null) {
					// The menu sends 3 here, while TopicItem uses 3 for its reply button and 10
					// for its menu, so the owner must read 3 by the row type.
					notifyListener(3, topic);
				}
			}
		});
	}

	@Override
	public void release() {
		// With the topic cleared, getKey returns null and every click handler above does nothing.
		topic = null;
		super.release();
	}
}
