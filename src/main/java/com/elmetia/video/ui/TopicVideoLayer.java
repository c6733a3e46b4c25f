/*
 * Draws the overlay for one topic on top of the video player, with back, favorite, like and reply
 * buttons whose selected state and badge counts are read from the topic. attach keeps the player
 * fragment, builds the button helpers, subscribes this object to five notification names and wires
 * the clicks. Favorite and like clicks pass a login check and then go to TopicActions. The result
 * returns through update, which takes the notified topic and redraws the matching button. When a
 * login finishes, the topic's state is fetched again and attach runs once more.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.topic.TopicDraftManager;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.draft.DraftEditPage;
import com.elmetia.draft.TopicActions;
import com.elmetia.model.Paginator;
import com.elmetia.model.Topic;
import com.elmetia.model.VideoModel;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.widget.CompoundIconHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class TopicVideoLayer implements VideoPlayerFragment.Layer, Observer {

	/**
	 * Set in attach and used by every click handler and callback to check the login state, close
	 * the player or see whether it is destroyed.
	 */
	private VideoPlayerFragment controller;
	private View layerView;
	/**
	 * Replaced in update when a notification carries a topic with the same id, so the buttons
	 * always read the latest copy.
	 */
	protected Topic topic;
	private CompoundIconHelper likeButton;
	private CompoundIconHelper favoriteButton;
	private CompoundIconHelper replyButton;

	/**
	 * Inflated with the application context and no parent; the buttons and listeners are only set
	 * up later, when attach runs.
	 */
	public TopicVideoLayer(Topic topic) {
		this.topic = topic;
		layerView = View.inflate(SdkCore.getAppContext(),R.layout.kt_video_layer_for_topic, null);
	}
	
	@Override
	public void attach(BasePage page, VideoModel video) {
		controller = (VideoPlayerFragment) page;
		// Must run before bindClickListeners, which reads the three button fields this creates.
		initButtons();
		bindClickListeners(layerView);
	}

	@Override
	public View getView() {
		return layerView;
	}
	
	/**
	 * The reply button shows only a count, because replying has no on or off state.
	 */
	private void initButtons() {
		favoriteButton = new CompoundIconHelper(SdkCore.getAppContext(),layerView.findViewById(R.id.kt_video_favorite_layout));
		favoriteButton.getRootView().setBackgroundResource(R.drawable.kt_video_title_background);
		favoriteButton.setIconResource(R.drawable.kt_icon_video_favorite);
		favoriteButton.setIconSelected(SdkCore.getAppContext(), topic.favorited);
		favoriteButton.setBadgeCount(topic.favoriteCount);
		
		likeButton = new CompoundIconHelper(SdkCore.getAppContext(),layerView.findViewById(R.id.kt_video_like_layout));
		likeButton.getRootView().setBackgroundResource(R.drawable.kt_video_title_background);
		likeButton.setIconResource(R.drawable.kt_icon_video_like);
		likeButton.setIconSelected(SdkCore.getAppContext(),topic.liked);
		likeButton.setBadgeCount(topic.likeCount);
		
		replyButton = new CompoundIconHelper(SdkCore.getAppContext(),layerView.findViewById(R.id.kt_video_reply_layout));
		replyButton.getRootView().setBackgroundResource(R.drawable.kt_video_title_background);
		replyButton.setIconResource(R.drawable.kt_icon_video_reply);
		replyButton.setBadgeCount(topic.replyCount);
		
		NotificationCenter.addObserver(this, "kt.unfavoritedtopic");
		NotificationCenter.addObserver(this, "kt.favoritedtopic");
		NotificationCenter.addObserver(this, "kt.likedtopic");
		NotificationCenter.addObserver(this, "kt.unlikedtopic");
		NotificationCenter.addObserver(this, "kt.loginregister.finish");
	}
	
	private void bindClickListeners(View v) {
		final Context context = SdkCore.getAppContext();
		v.findViewById(R.id.kt_back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controller.isDestroyed()) {
					return;
				}
				controller.onBackPressed(context);
			}
		});

		favoriteButton.getRootView().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Only the request is sent here; the icon and count change later, when the
				// matching notification reaches update.
				final boolean favorited = topic.favorited;
				if (PageUtils.ensureLoggedInWithIntent(controller, null)) {
					if (favorited) {
						TopicActions.unfavoriteTopic(context, topic, controller);
					} else {
						TopicActions.favoriteTopic(context, topic, controller);
					}
				}
			}
		});
		
		likeButton.getRootView().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				toggleLike();
			}
		});

		replyButton.getRootView().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				// A locked topic shows a toast and stops here, before any login prompt.
				if (topic.locked) {
					CommonUtils.showToast(R.string.kt_tip_reply_locked);
					return;
				}
				if (PageUtils.ensureLoggedInWithIntent(controller, null)) {
					// The player's dialog lies over the community window, where the draft editor
					// and its pickers show, so the player is closed before the editor is pushed.
					controller.onBackPressed(context);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("draft", TopicDraftManager.createOriginalTopicDraft(context, topic));
					Intent intent = new Intent();
					DraftEditPage editTopicPage = new DraftEditPage(context,intent, map);
					OverlayController.getPanel().push(SdkCore.getAppContext(),editTopicPage, null, null);
				}
			}
		});
	}
	
	/**
	 * Picks unlike or like from the current flag and leaves the topic as it is; the notification
	 * that follows brings the new state.
	 */
	protected void toggleLike() {
		if (PageUtils.ensureLoggedInWithIntent(controller, null)) {
			if (topic.liked) {
				TopicActions.unlikeTopic(SdkCore.getAppContext(), topic, controller);
			} else {
				TopicActions.likeTopic(SdkCore.getAppContext(), topic, controller);
			}
		}
	}
	
	/**
	 * Only VISIBLE and GONE are handled; any other value leaves the layer as it is.
	 */
	@Override
	public void onBottomVisibilityChanged(int visibility) {
		View v = layerView.findViewById(R.id.kt_video_top_layout);	
		switch (visibility) {
		case View.VISIBLE:
			v.startAnimation(AnimationUtils.loadAnimation(SdkCore.getAppContext(),R.anim.kt_video_title_to_show));
			layerView.setVisibility(View.VISIBLE);
			break;
		// The layer is hidden only when the closing animation ends, so the title bar can be seen
		// while it slides out.
		case View.GONE:
			Animation animation = AnimationUtils.loadAnimation(SdkCore.getAppContext(),R.anim.kt_video_title_to_close);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					layerView.setVisibility(View.GONE);
				}
			});
			v.startAnimation(animation);
			break;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Events that come before a player is attached, or after it is destroyed, are dropped.
		if (controller == null) {
			return;
		}
		if (controller.isDestroyed() || data == null) {
			return;
		}
		if (data instanceof NotificationEvent) {
			NotificationEvent nd = (NotificationEvent) data;
			if (nd.obj instanceof Topic) {
				Topic other = (Topic) nd.obj;
				// The ids are compared as strings, so an id of 42 on both sides gives
				// "42".equals("42") and matches. A topic with another id ends the handling. An
				// event whose obj is not a Topic keeps the current topic and still refreshes.
				if (!(other.topicId + "").equals(topic.topicId + "")) {
					return;
				}
				topic = other;
			}
			// Maps unfavorited to 3, favorited to 2, liked to 0 and unliked to 1; refreshButtons
			// treats each pair the same and reads the new state from topic.
			if (nd.matchesName("kt.unfavoritedtopic")) { 
				refreshButtons(3);
			} else if(nd.matchesName("kt.favoritedtopic")) {
				refreshButtons(2);
			} else if(nd.matchesName("kt.likedtopic")) {
				refreshButtons(0);
			} else if (nd.matchesName("kt.unlikedtopic")) {
				refreshButtons(1);
			} else if (nd.matchesName("kt.loginregister.finish")) {
				if (controller != null) {
					getBindAdapterIds(); 
				}
			}
		}
	}

	// Reloads the topic state after login and rebinds the layer with it.
	private void getBindAdapterIds() {
		// Asks for the summary of this one topic id; the returned id is handed to the controller
		// to track.
		int requestId = TopicRequests.getTopicSummaries(topic.topicId + "", null,new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,boolean success, Object rootData, Object error) {
				if (controller.isDestroyed()) {
					return;
				}
				if (success) {
					Paginator pg = (Paginator) rootData;
					if (pg != null) {
						ArrayList<Topic.TopicState> listLatest = pg.getItems();
						// An empty page leaves the topic unchanged and skips the rebind.
						if (listLatest.size() > 0) {
							Topic.TopicState ts = listLatest.get(0);
							// Copies the fresh state onto the current topic, then runs attach
							// again so the buttons are rebuilt from it, and tells the player its
							// like state without animation.
							ts.applyTo(topic);
							attach(controller, null);
							controller.updateLike(false); 
						}
					}
				} else {
					// On failure the error's description is shown as a toast.
					KTError err = (KTError) error;
					CommonUtils.showToast(err.description);
				}
			}
		});
		controller.trackRequest(requestId);
	}
	
	// 0 and 1: like state changed; 2 and 3: favorite state changed.
	private void refreshButtons(int action) {
		Context context = SdkCore.getAppContext();
		CompoundIconHelper button = null;
		switch (action) {
		case 0:
		case 1:
			button = likeButton;
			button.setIconSelectedAnimated(context, topic.liked, true);
			button.setBadgeCount(topic.likeCount);
			// Only like changes are passed on to the player, this time with animation; favorite
			// changes stay inside this layer. Any other action number updates nothing.
			controller.updateLike(true);
			break;
		case 2:
		case 3:
			button = favoriteButton;
			button.setIconSelectedAnimated(context, topic.favorited, true);
			button.setBadgeCount(topic.favoriteCount);
			break;
		}
	}
}
