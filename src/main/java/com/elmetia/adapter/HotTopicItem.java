/*
 * Shows a text topic as a list row: the creator's avatar and nickname, the topic text, a reply
 * count and an admin tag. The reply format string is read once in the constructor. bindHolder
 * fills the views only when the topic has a creator. afterBind sets a row click that sends event
 * 1002 with the topic. isViewTagValid accepts only a TopicItemHolder, so a recycled view carrying
 * another item type's holder fails that check.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.draft.TopicActions;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.widget.KTEmojiText;

public class HotTopicItem extends ListItem {

	static class TopicItemHolder {
		public View root;
		public ImageView avatar;
        public TextView title;
		public KTEmojiText content;
        public TextView replyCount;
		public TextView tag;
	}

	private Topic topic;
	private String repliesFormat;
	
	/**
	 * The no-argument constructor leaves topic and repliesFormat null.
	 */
	public HotTopicItem() {
	    
	}
	
	public HotTopicItem(Topic topic, EmojiInputListener emojiHandler) {
		this.topic = topic;
		setEventListener(emojiHandler);
		// The format string is read from the app context once per item, not on every bind.
		repliesFormat = SdkCore.getAppContext().getString(R.string.kt_replies_count);
	}

	@Override
	public Keyed getModel() {
		return this.topic;
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public void release() {
		topic = null;
		repliesFormat = null;
		super.release();
	}
	
    @Override
    protected int getLayoutId() {
        return R.layout.lanvotec_hot_item_topic_layout;
    }

    @Override
    protected Object createHolder(View v) {
        TopicItemHolder holder = new TopicItemHolder();
        holder.root = v;
        holder.avatar = (ImageView) v.findViewById(R.id.kt_item_avatar);
        holder.title = (TextView) v.findViewById(R.id.kt_item_title);
        holder.content = (KTEmojiText) v.findViewById(R.id.kt_item_content);
        holder.replyCount = (TextView) v.findViewById(R.id.lanvotec_hot_topic_tvcomment_replay);
        holder.tag = (TextView) v.findViewById(R.id.kt_item_tag);
        return holder;
    }
    
    @Override
    protected boolean isViewTagValid(Object holder0) {
        return holder0 != null && holder0 instanceof TopicItemHolder;
    }

	@Override
	protected void bindHolder(Object holder0, boolean scrolling) {
		TopicItemHolder holder = (TopicItemHolder) holder0;

		// With no creator, nothing is set, and the holder keeps whatever the previous item bound
		// into it.
		if(topic.creator != null){
    		// The inherited ownedLifecycle field gets a fresh thumb-cache loader on every bind
    		// that reaches this point.
    		ownedLifecycle = new ImageLoader(holder.avatar, BitmapCaches.getInstance().getThumbCache());
            ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
            if(!TextUtils.isEmpty(this.topic.creator.headUrl)) {
                ownedLifecycle.load(CommonUtils.appendImageSize(this.topic.creator.headUrl,AppConfig.iconSizeSmall,AppConfig.iconSizeSmall), holder.avatar, !scrolling);
            } else {
                holder.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
            }
            holder.title.setText(this.topic.creator.nickname);
            
            CharSequence content = this.topic.getContent();
            // Text is chosen in this order: the trimmed title, then the body content, then a
            // resource label in square brackets such as "[" + label + "]" when both are empty.
            if(!TextUtils.isEmpty(this.topic.title)){
                holder.content.setImageText(this.topic.title.trim());
            } else if(!TextUtils.isEmpty(content)) {
                holder.content.setImageText(content);
            } else {
                holder.content.setImageText("["+SdkCore.getAppContext().getString(R.string.kt_tip_chattype_image)+"]");
            }
            
            // For highlighted topics, TopicActions rewrites the content view after the choice
            // above and forces it visible.
            if(topic.highlighted) {
                holder.content.setVisibility(View.VISIBLE);
                TopicActions.setRecommendedTopicText(holder.content, topic, true);
            }
            
            // Without a format string, as with the no-argument constructor, the reply count text
            // is left as it was.
            if(repliesFormat != null){
                holder.replyCount.setText(CommonUtils.formatString(repliesFormat,this.topic.replyCount));
            }

    		TopicActions.updateAdminTag(SdkCore.getAppContext(), holder.root, this.topic.creator, true);
		}
	}
	
	@Override
	protected void afterBind(Object holder0) {
		TopicItemHolder holder = (TopicItemHolder) holder0;
		holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The topic field is read at click time, so a click after release sends null.
                notifyListener(1002, topic);
            }
        });

	}
}
