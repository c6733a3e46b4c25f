package com.elmetia.adapter;

import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.model.AppDetail;
import com.elmetia.sdk.R;

/**
 * Card of an app promoted among the topics of a list in summary mode: the promotion row without
 * screenshots (icon, title, description and the download button).
 */
public class TopicCardItem extends PromoItem {

	public TopicCardItem(AppDetail app, EmojiInputListener listener, int index) {
		super(app, listener, index);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_topic_item_card_layout;
	}
}
