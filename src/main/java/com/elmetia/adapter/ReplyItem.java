package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.draft.TopicActions;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Answer;
import com.elmetia.model.Reply;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.topic.ImageGallery;
import com.elmetia.widget.CompoundIconHelper;
import com.elmetia.widget.KTEmojiText;

import java.util.HashMap;

/**
 * Row of a topic's reply list: author, time, content, images, like and reply buttons, and the
 * answers the reply came with. Listener codes: 2 like and 5 unlike (the Reply), 6 its menu (the
 * Reply), 7 open its answers (the Reply), 8 an answer's menu ({"selectview": the answer's view,
 * "replymodel": the Answer}), 9 the author (UserModel), 10 reply to it (the Reply), 50 an image
 * (its URL).
 */
public class ReplyItem extends ListItem implements View.OnClickListener {

	static class ReplyHolder {
		View root;
		ImageView avatar;
		TextView title;
		TextView time;
		View menu;
		KTEmojiText content;
		ImageView image;
		GridView grid;
		View like;
		View replyButton;
		ViewGroup answers;
		TextView answerMore;
	}

	private Reply reply;
	private ImageLoader avatarLoader;

	public ReplyItem(EmojiInputListener listener, Reply reply) {
		setItemListener(listener);
		this.reply = reply;
		avatarLoader = new ImageLoader(this, BitmapCaches.getThumbCache());
		avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
		// The reply's images load through this gallery, sized to the reply width.
		ownedLifecycle = new ImageGallery(this, BitmapCaches.getNormalCache(), LayoutMetrics.replyWidth);
		ownedLifecycle.setPlaceholderResId(-1);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_adapter_item_topic_reply;
	}

	@Override
	protected Object createHolder(View v) {
		ReplyHolder holder = new ReplyHolder();
		holder.root = v;
		holder.avatar = (ImageView) v.findViewById(R.id.kt_item_avatar);
		holder.title = (TextView) v.findViewById(R.id.kt_item_title);
		holder.time = (TextView) v.findViewById(R.id.kt_item_time);
		holder.menu = v.findViewById(R.id.kt_item_menu);
		holder.content = (KTEmojiText) v.findViewById(R.id.kt_item_content);
		holder.image = (ImageView) v.findViewById(R.id.kt_item_image);
		holder.grid = (GridView) v.findViewById(R.id.kt_item_images);
		holder.like = v.findViewById(R.id.kt_like);
		holder.replyButton = v.findViewById(R.id.kt_sub_replay);
		holder.answers = (ViewGroup) v.findViewById(R.id.kt_item_answers);
		holder.answerMore = (TextView) v.findViewById(R.id.kt_item_answer_more);
		return holder;
	}

	@Override
	protected void bindHolder(Object obj, boolean scrolling) {
		ReplyHolder holder = (ReplyHolder) obj;
		Context context = SdkCore.getAppContext();
		// A removed reply shows no avatar, "..." as its name, no time and the removed text, like
		// the reply header of SubReplyDetailPage.
		boolean removed = reply.isRemoved();
		TopicActions.updateAdminTag(context, holder.root, removed ? null : reply.creator, false);
		holder.title.setText(removed ? "..." : reply.creator.nickname);
		// createTime is in seconds.
		holder.time.setText(removed ? "" : String.valueOf(Tools.formatTimeAgo(context, reply.createTime * 1000L)));
		if (removed || TextUtils.isEmpty(reply.creator.headUrl)) {
			holder.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
		} else {
			avatarLoader.load(CommonUtils.appendImageSize(reply.creator.headUrl, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall),
					holder.avatar, !scrolling);
		}
		if (removed) {
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText(R.string.kt_content_already_removed);
		} else if (TextUtils.isEmpty(reply.getContent())) {
			holder.content.setText("");
			holder.content.setVisibility(View.GONE);
		} else {
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setImageText(reply.getContent().trim());
		}
		// One image goes in the single view, more in the grid; a tap reaches the listener as 50.
		PageUtils.bindImageGrid(reply.getImages(), holder.image, holder.grid, scrolling, LayoutMetrics.replyWidth,
				ownedLifecycle, itemListener);

		CompoundIconHelper likeButton = new CompoundIconHelper(context, holder.like);
		likeButton.setIconResource(R.drawable.kt_icon_like);
		likeButton.setBadgeCount(reply.likeCount);
		likeButton.setIconSelected(context, reply.liked > 0);
		CompoundIconHelper replyButton = new CompoundIconHelper(context, holder.replyButton);
		replyButton.setIconResource(R.drawable.lanvotec_icon_reply);

		bindAnswers(holder, context);
	}

	/**
	 * One line per answer the reply came with, "name: content" or "name reply target: content".
	 * A tap opens the answers, a long press asks for the answer's menu.
	 */
	private void bindAnswers(ReplyHolder holder, Context context) {
		holder.answers.removeAllViews();
		int count = reply.answers == null ? 0 : reply.answers.size();
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < count; i++) {
			final Answer answer = reply.answers.get(i);
			final KTEmojiText line = (KTEmojiText) inflater.inflate(R.layout.lanvotec_adapter_item_reply_answer, holder.answers, false);
			String at = "";
			if (answer.targetUser != null) {
				at = context.getString(R.string.kt_create_reply) + " " + answer.targetUser.nickname + " ";
			}
			String name = answer.creator == null ? "" : answer.creator.nickname;
			line.setImageText(TopicActions.buildColoredText(name + ": ", at, answer.content == null ? "" : answer.content));
			line.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyListener(7, reply);
				}
			});
			line.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("selectview", line);
					data.put("replymodel", answer);
					notifyListener(8, data);
					return true;
				}
			});
			holder.answers.addView(line);
		}
		holder.answers.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		if (reply.answerMore > 0) {
			holder.answerMore.setVisibility(View.VISIBLE);
			holder.answerMore.setText(CommonUtils.formatString(context.getString(R.string.kt_reply_more_answers), reply.answerMore));
		} else {
			holder.answerMore.setVisibility(View.GONE);
		}
	}

	@Override
	protected void afterBind(Object obj) {
		ReplyHolder holder = (ReplyHolder) obj;
		holder.root.setOnClickListener(this);
		holder.avatar.setOnClickListener(this);
		holder.title.setOnClickListener(this);
		holder.menu.setOnClickListener(this);
		holder.content.setOnClickListener(this);
		holder.like.setOnClickListener(this);
		holder.replyButton.setOnClickListener(this);
		holder.answerMore.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.kt_item_avatar || id == R.id.kt_item_title) {
			notifyListener(9, reply.creator);
		} else if (id == R.id.kt_item_menu) {
			notifyListener(6, reply);
		} else if (id == R.id.kt_like) {
			// liked is kept by TopicActions: 1 after a like, 0 after an unlike.
			notifyListener(reply.liked > 0 ? 5 : 2, reply);
		} else if (id == R.id.kt_item_content || id == R.id.kt_sub_replay) {
			notifyListener(10, reply);
		} else {
			notifyListener(7, reply);
		}
	}

	/**
	 * Event 10 says the Answer in data was deleted: it leaves the reply and the row is redrawn.
	 */
	@Override
	public void onEvent(int what, int arg, Object data) {
		if (what == 10 && reply.answers != null) {
			reply.answers.remove(data);
			if (getAdapter() != null) {
				getAdapter().notifyChanged();
			}
		}
	}

	@Override
	protected ImageLoader[] getLifecycles() {
		return new ImageLoader[] { avatarLoader };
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
	public void release() {
		super.release();
		reply = null;
		avatarLoader = null;
	}
}
