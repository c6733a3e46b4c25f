/*
 * Renders one reply under a topic: a time-ago stamp, the author's nickname with an optional
 * reply-to prefix and the content as colored emoji text, and the author's avatar. Two image
 * loaders are created in the constructor. imageLoader serves the avatar and is released in
 * release; an ImageGallery sized to the reply width is kept in the inherited ownedLifecycle.
 * onEvent toggles a highlight that the next bindHolder paints as the background. Taps and long
 * taps anywhere on the row go to the EmojiInputListener with codes telling where the tap landed.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Answer;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.topic.ImageGallery;
import com.elmetia.draft.TopicActions;
import com.elmetia.widget.KTEmojiText;

public class TopicReplyItem extends ListItem implements View.OnClickListener, View.OnLongClickListener {
	private Answer reply;
	private ImageLoader imageLoader;
	private boolean highlighted;

	public TopicReplyItem(EmojiInputListener listener, Answer ptc) {
		setListener(listener);
		this.reply = ptc;

		imageLoader = new ImageLoader(this, BitmapCaches.getNormalCache());
		imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_image_small);
		ownedLifecycle = new ImageGallery(this, BitmapCaches.getNormalCache(), LayoutMetrics.replyWidth);
		ownedLifecycle.setPlaceholderResId(-1);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.kt_adapter_item_topic_sub_reply;
	}

	@Override
	protected Object createHolder(View v) {
		TopicReplyHolder holder = new TopicReplyHolder();
		holder.root = v;
		holder.avatar = (ImageView) v.findViewById(R.id.kt_item_avatar);
		holder.content = (KTEmojiText) v.findViewById(R.id.kt_item_content);
		holder.time = (TextView) v.findViewById(R.id.kt_item_time);

		return holder;
	}

	@Override
	protected void bindHolder(Object obj, boolean isScrolling) {
		TopicReplyHolder holder = (TopicReplyHolder) obj;
		// The background is set on every bind, so a highlight left on a recycled view is cleared
		// too.
		if(highlighted) {
			holder.root.setBackgroundColor(SdkCore.getAppContext().getResources().getColor(R.color.kt_theme_highlighted_item_background));
		} else {
			holder.root.setBackgroundResource(R.drawable.lanvotec_listview_item_bg);
		}

		if (null != reply) {
			Context ctx = SdkCore.getAppContext();
			// createTime is multiplied by 1000 and so is held in seconds; for example 1500 becomes
			// 1500000 ms before formatting.
			holder.time.setText("" + Tools.formatTimeAgo(ctx, reply.createTime * 1000L));

			String replyStrNickName = reply.creator.nickname + ": ";
			UserModel targetUser = reply.targetUser ;
			String at = "";
			// Without a target user the prefix stays empty, so only the nickname and the content
			// are shown.
			if(targetUser != null){
				at = SdkCore.getAppContext().getString(R.string.kt_create_reply)+" "+ targetUser.nickname +" ";
			}

			String replyStrContent = reply.content ;
			String replyStr = replyStrContent;
			if (!TextUtils.isEmpty(replyStr)) {
				// Newlines are replaced with <br> before the text is built; empty or null content
				// is passed on unchanged.
				replyStr = replyStr.replaceAll("\n", "<br>");
			}
			holder.content.setImageText(TopicActions.buildColoredText(replyStrNickName, at , replyStr)) ;

			if (!TextUtils.isEmpty(reply.creator.headUrl)) {
				String ppURL = reply.creator.headUrl;
				ppURL = CommonUtils.appendImageSize(ppURL, AppConfig.iconSizeSmall , AppConfig.iconSizeSmall) ;
				// The flag passed is the inverse of isScrolling, so a bind during a scroll passes
				// false.
				imageLoader.load(ppURL, holder.avatar, !isScrolling);
			} else {
				holder.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
			}
		}
	}



	@Override
	protected void afterBind(Object obj) {
		TopicReplyHolder holder = (TopicReplyHolder) obj;
		holder.avatar.setOnClickListener(this);
		holder.content.setOnClickListener(this);
		holder.time.setOnClickListener(this);
		holder.root.setOnClickListener(this);

		holder.avatar.setOnLongClickListener(this);
		holder.content.setOnLongClickListener(this);
		holder.time.setOnLongClickListener(this);
		holder.root.setOnLongClickListener(this);
	}

	@Override
	public Keyed getModel() {
		return reply;
	}

	@Override
	public String getKey() {
		return reply.getKey();
	}

	@Override
	public void onEvent(int subItemType, int eventType, Object eventObj) {
		// Only eventType matters here: 1 highlights, 2 clears, and any other value leaves the
		// state as it is. subItemType is ignored.
		switch (eventType) {
		case 1:
			highlighted = true;
			break;
		case 2:
			highlighted = false;
			break;
		}
	}

	@Override
	public void release() {
		reply = null;
		if (null != imageLoader) {
			imageLoader.release();
			imageLoader = null;
		}

		super.release();
	}

	static class TopicReplyHolder {
		ImageView avatar;
		KTEmojiText content;
		TextView time;
		View root;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Event codes: 0 for the avatar, 1 for the content or the time, and 2 for any other view,
		// which here can only be the row root. Long clicks report 3.
		if (id == R.id.kt_item_avatar) {
			notifyListener(0, reply);
		} else if (id == R.id.kt_item_content || id == R.id.kt_item_time) {
			notifyListener(1, reply);
		} else {
			notifyListener(2, reply);
		}

	}

	@Override
	public boolean onLongClick(View v) {
		notifyListener(3, reply);
		// Returning true consumes the long click, so no normal click follows it.
		return true;
	}
}
