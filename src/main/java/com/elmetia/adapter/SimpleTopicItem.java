package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;

import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;

/**
 * Row of a topic list in summary mode: the creator, the title and one line of the text, with no
 * images, video or replies. It sends the events of TopicItem, and 110 from its "expand" link; the
 * owner answers with onEvent(4, 0, the row's view), which shows the whole text.
 */
public class SimpleTopicItem extends TopicItem {

	public SimpleTopicItem(EmojiInputListener listener, Topic topic) {
		super(listener, topic);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_topic_item_simple_layout;
	}

	@Override
	protected void bindHolder(Object holder, boolean scrolling) {
		TopicHolder h = (TopicHolder) holder;
		if (topic == null || h == null) {
			return;
		}
		bindCreator(h, scrolling);
		bindHeading(h);
		CharSequence text = topic.getDisplayContent();
		if (TextUtils.isEmpty(text)) {
			// A topic of images or a video only says so in its summary.
			boolean hasImages = topic.images != null && !topic.images.isEmpty();
			if (hasImages || topic.videoStyle != null) {
				text = "[" + SdkCore.getAppContext().getString(hasImages ? R.string.kt_tip_chattype_image : R.string.kt_video) + "]";
			}
		}
		if (TextUtils.isEmpty(text)) {
			h.content.setVisibility(View.GONE);
			h.readMore.setVisibility(View.GONE);
		} else {
			h.content.setVisibility(View.VISIBLE);
			h.content.setMaxLines(expanded ? Integer.MAX_VALUE : 1);
			h.content.setImageText(text);
			h.readMore.setVisibility(expanded ? View.GONE : View.VISIBLE);
		}
		bindActions(h);
	}

	@Override
	protected void afterBind(Object holder) {
		super.afterBind(holder);
		TopicHolder h = (TopicHolder) holder;
		if (h != null) {
			sendOnClick(h.readMore, 110);
		}
	}
}
