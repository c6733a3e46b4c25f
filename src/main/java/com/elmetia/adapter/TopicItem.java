package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.ExpandState;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.draft.TopicActions;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.topic.ImageGallery;
import com.elmetia.video.ui.VideoSettings;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Row of a topic list in full-text mode: the creator, the title, the text (collapsed past ten
 * lines behind "read more"), the images or the video, the latest replies and the like, favourite
 * and reply actions. Events sent to the listener: 0 avatar (the creator), 1 row (the topic), 3
 * reply, 4/5 favourite/unfavourite, 6/7 like/unlike, 10 menu and 11 "more replies" (all with the
 * topic), and 50 from the image grid (the image url). The owner answers 11 with onEvent(4, 0, the
 * row's view), which shows every loaded reply.
 */
public class TopicItem extends ListItem {

	/** Replies shown under the topic until the player asks for more. */
	private static final int SHOWN_REPLIES = 2;

	/** Lines of text shown before "read more". */
	private static final int COLLAPSED_LINES = 10;

	protected Topic topic;
	protected ImageLoader imageLoader;
	protected ImageLoader videoLoader;
	/** Set by onEvent(4): every loaded reply is shown (a summary row shows its whole text). */
	protected boolean expanded;
	private ExpandState textState = new ExpandState();

	static class TopicHolder {
		int layoutId;
		View root;
		ImageView avatar;
		TextView name;
		TextView time;
		View menu;
		KTEmojiText heading;
		KTEmojiText content;
		View readMore;
		ImageView singleImage;
		KTNoScrollGridView imageGrid;
		View video;
		LinearLayout replies;
		TextView moreReplies;
		TextView like;
		TextView favorite;
		TextView reply;
		Vector<ViewTreeObserver.OnPreDrawListener> preDrawListeners = new Vector<ViewTreeObserver.OnPreDrawListener>();
	}

	public TopicItem(EmojiInputListener listener, Topic topic) {
		setItemListener(listener);
		this.topic = topic;
		// The avatar loader; images and the video cover have their own.
		ownedLifecycle = new ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
		ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
		imageLoader = new ImageGallery(this, null, LayoutMetrics.cardWidth);
		imageLoader.setPlaceholderResId(-1);
		videoLoader = new ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
	}

	@Override
	public Keyed getModel() {
		return topic;
	}

	@Override
	public String getKey() {
		return topic == null ? null : topic.getKey();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_topic_item_full_layout;
	}

	@Override
	protected boolean isViewTagValid(Object viewTag) {
		// Rows of every kind share view type 0, so a recycled view is kept only when it was
		// inflated from this item's layout.
		return viewTag instanceof TopicHolder && ((TopicHolder) viewTag).layoutId == getLayoutId();
	}

	@Override
	protected Object createHolder(View v) {
		TopicHolder h = new TopicHolder();
		h.layoutId = getLayoutId();
		h.root = v;
		h.avatar = (ImageView) v.findViewById(R.id.kt_item_avatar);
		h.name = (TextView) v.findViewById(R.id.kt_item_title);
		h.time = (TextView) v.findViewById(R.id.kt_item_time);
		h.menu = v.findViewById(R.id.kt_item_menu);
		h.heading = (KTEmojiText) v.findViewById(R.id.kt_item_heading);
		h.content = (KTEmojiText) v.findViewById(R.id.kt_item_content);
		h.readMore = v.findViewById(R.id.kt_item_read_more);
		h.singleImage = (ImageView) v.findViewById(R.id.kt_item_image);
		h.imageGrid = (KTNoScrollGridView) v.findViewById(R.id.kt_item_images);
		h.video = v.findViewById(R.id.kt_video);
		h.replies = (LinearLayout) v.findViewById(R.id.kt_item_replies);
		h.moreReplies = (TextView) v.findViewById(R.id.kt_item_more_replies);
		h.like = (TextView) v.findViewById(R.id.kt_item_like);
		h.favorite = (TextView) v.findViewById(R.id.kt_item_favorite);
		h.reply = (TextView) v.findViewById(R.id.kt_item_reply);
		return h;
	}

	@Override
	protected void bindHolder(Object holder, boolean scrolling) {
		TopicHolder h = (TopicHolder) holder;
		if (topic == null || h == null) {
			return;
		}
		bindCreator(h, scrolling);
		bindHeading(h);
		bindContent(h);
		bindMedia(h, scrolling);
		bindReplies(h);
		bindActions(h);
	}

	/**
	 * Avatar, name (with the admin/moderator tag) and the time of the topic.
	 */
	protected void bindCreator(TopicHolder h, boolean scrolling) {
		Context context = SdkCore.getAppContext();
		PageUtils.loadImage(topic.creator == null ? null : topic.creator.headUrl, ownedLifecycle, h.avatar, scrolling);
		h.name.setText(topic.creator == null ? "" : topic.creator.nickname);
		h.time.setText(Tools.formatTimeAgo(context, topic.createTimeMillis));
		TopicActions.updateAdminTag(context, h.root, topic.creator, true);
	}

	/**
	 * The title; a highlighted topic shows the "recommended" tag in front of it.
	 */
	protected void bindHeading(TopicHolder h) {
		if (topic.highlighted) {
			h.heading.setVisibility(View.VISIBLE);
			boolean hasAttachment = (topic.images != null && !topic.images.isEmpty()) || topic.videoStyle != null;
			TopicActions.setRecommendedTopicText(h.heading, topic, hasAttachment);
		} else if (!TextUtils.isEmpty(topic.title)) {
			h.heading.setVisibility(View.VISIBLE);
			h.heading.setImageText(topic.title.trim());
		} else {
			h.heading.setVisibility(View.GONE);
		}
	}

	/**
	 * The whole text, collapsed to ten lines with "read more" once it has been laid out and found
	 * longer; an expanded text stays expanded when the row is bound again.
	 */
	private void bindContent(final TopicHolder h) {
		final CharSequence text = topic.getDisplayContent();
		for (ViewTreeObserver.OnPreDrawListener l : h.preDrawListeners) {
			h.content.getViewTreeObserver().removeOnPreDrawListener(l);
		}
		h.preDrawListeners.clear();
		h.readMore.setVisibility(View.GONE);
		if (TextUtils.isEmpty(text)) {
			h.content.setVisibility(View.GONE);
			return;
		}
		h.content.setVisibility(View.VISIBLE);
		h.content.setMaxLines(Integer.MAX_VALUE);
		h.content.setImageText(text);
		ViewTreeObserver.OnPreDrawListener measure = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				PageUtils.collapseLongText(h.content, text, h.readMore, textState, h.preDrawListeners);
				if (h.readMore.getVisibility() == View.VISIBLE) {
					h.content.setMaxLines(COLLAPSED_LINES);
				}
				return true;
			}
		};
		h.preDrawListeners.add(measure);
		h.content.getViewTreeObserver().addOnPreDrawListener(measure);
	}

	/**
	 * The video card when the topic has a video and video is enabled, otherwise its images.
	 */
	private void bindMedia(TopicHolder h, boolean scrolling) {
		if (FeatureFlags.MediaUtils.isEnabled() && topic.videoStyle != null) {
			h.video.setVisibility(View.VISIBLE);
			h.singleImage.setVisibility(View.GONE);
			h.imageGrid.setVisibility(View.GONE);
			VideoSettings settings = new VideoSettings();
			settings.video = topic.videoStyle;
			settings.topic = topic;
			settings.container = h.video;
			settings.controller = videoLoader;
			settings.ready = scrolling;
			PageUtils.bindVideoCard(settings);
		} else {
			h.video.setVisibility(View.GONE);
			PageUtils.bindImageGrid(topic.images, h.singleImage, h.imageGrid, scrolling, LayoutMetrics.cardWidth,
					imageLoader, itemListener);
		}
	}

	/**
	 * The latest replies the topic states brought, two of them until "more replies" is used.
	 */
	private void bindReplies(TopicHolder h) {
		h.replies.removeAllViews();
		ArrayList<Reply> replies = topic.replies;
		int count = replies == null ? 0 : replies.size();
		int shown = expanded ? count : Math.min(count, SHOWN_REPLIES);
		Context context = SdkCore.getAppContext();
		for (int i = 0; i < shown; i++) {
			Reply reply = replies.get(i);
			TextView line = new TextView(context);
			line.setMaxLines(expanded ? Integer.MAX_VALUE : 2);
			String name = reply.creator == null ? "" : reply.creator.nickname + "";
			String text = reply.content == null ? "" : reply.content;
			line.setText(TopicActions.buildColoredText(name, ": ", text));
			h.replies.addView(line);
		}
		h.replies.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
		h.moreReplies.setVisibility(count > shown ? View.VISIBLE : View.GONE);
	}

	/**
	 * Like, favourite and reply counts; like and favourite are selected when the player has done
	 * them.
	 */
	protected void bindActions(TopicHolder h) {
		Context context = SdkCore.getAppContext();
		h.like.setText(CommonUtils.formatString(context.getString(R.string.kt_topiclist_like_count), Tools.formatCount(topic.likeCount)));
		h.like.setSelected(topic.liked);
		h.favorite.setText(CommonUtils.formatString(context.getString(R.string.kt_topiclist_favorite_count), Tools.formatCount(topic.favoriteCount)));
		h.favorite.setSelected(topic.favorited);
		h.reply.setText(CommonUtils.formatString(context.getString(R.string.kt_topiclist_reply_count), Tools.formatCount(topic.replyCount)));
	}

	@Override
	protected void afterBind(Object holder) {
		TopicHolder h = (TopicHolder) holder;
		if (h == null) {
			return;
		}
		sendOnClick(h.root, 1);
		sendOnClick(h.menu, 10);
		sendOnClick(h.reply, 3);
		sendOnClick(h.moreReplies, 11);
		h.avatar.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (topic != null) {
					notifyListener(0, topic.creator);
				}
			}
		});
		h.like.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (topic != null) {
					notifyListener(topic.liked ? 7 : 6, topic);
				}
			}
		});
		h.favorite.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (topic != null) {
					notifyListener(topic.favorited ? 5 : 4, topic);
				}
			}
		});
	}

	/**
	 * A tap on the view sends the event with the topic. Views a layout lacks (the summary row has
	 * no "more replies") are skipped.
	 */
	protected void sendOnClick(View view, final int event) {
		if (view == null) {
			return;
		}
		view.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (topic != null) {
					notifyListener(event, topic);
				}
			}
		});
	}

	/**
	 * 1 (like) and 2 (favourite) changed the topic, which the owner rebinds; 3 removes the reply
	 * with the given id from those shown; 4 expands the row and rebinds the given row view.
	 */
	@Override
	public void onEvent(int globalId, int event, Object data) {
		if (topic == null) {
			return;
		}
		if (globalId == 3 && topic.replies != null && data instanceof Long) {
			long replyId = (Long) data;
			for (int i = 0; i < topic.replies.size(); i++) {
				if (topic.replies.get(i).replyId == replyId) {
					topic.replies.remove(i);
					break;
				}
			}
		} else if (globalId == 4) {
			expanded = true;
			if (data instanceof View) {
				Object tag = ((View) data).getTag();
				if (isViewTagValid(tag)) {
					bindHolder(tag, false);
					afterBind(tag);
				}
			}
		}
	}

	@Override
	protected ImageLoader[] getLifecycles() {
		return new ImageLoader[] { imageLoader, videoLoader };
	}

	@Override
	public void release() {
		topic = null;
		super.release();
	}
}
