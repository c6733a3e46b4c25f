/*
 * Shows an overlay with back and OK buttons on top of a video player. attach binds both buttons to
 * the given page and stores the video. The back button asks the page's owner to go back, and OK
 * marks itself selected and posts a "kt_video_selected_ok" notification that carries the stored
 * video. onBottomVisibilityChanged slides the top bar in or out in step with the player's bottom
 * bar.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.core.SdkCore;
import com.elmetia.model.VideoModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

/**
 * Overlay on VideoPlayerFragment with back and OK buttons. The view is inflated once, from the app
 * context.
 */
public class VideoSelectLayer implements VideoPlayerFragment.Layer {

	private View layerView;
	private VideoModel video;

	public VideoSelectLayer() {
		layerView = View.inflate(SdkCore.getAppContext(), R.layout.kt_video_layer_for_selecter, null);
	}

	@Override
	public void attach(final BasePage page, VideoModel video) {
		// Each attach rebinds the listeners. The OK listener reads the video field at click time,
		// so storing it after binding still takes effect.
		bindButtons(layerView, page);
		this.video = video;
	}

	@Override
	public View getView() {
		return layerView;
	}

	private void bindButtons(View view, final BasePage page) {
		final Context context = SdkCore.getAppContext();
		view.findViewById(R.id.kt_video_layer_selecter_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks that arrive after the page is destroyed are dropped, so they neither
				// navigate nor post.
				if (page.isDestroyed()) {
					return;
				}
				page.getOwner().goBack(context);
			}
		});

		final ImageView okView = (ImageView) view.findViewById(R.id.kt_video_layer_selecter_ok);
		okView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (page.isDestroyed()) {
					return;
				}

				okView.setSelected(true);

				// VideoSelectPage observes this name and makes the event's video its only
				// selection.
				NotificationEvent event = new NotificationEvent("kt_video_selected_ok");
				event.obj = video;
				NotificationCenter.postNotification(event);
			}
		});
	}

	@Override
	public void onBottomVisibilityChanged(int visibility) {
		View layout = layerView.findViewById(R.id.kt_video_top_selecter_layout);
		// Only VISIBLE and GONE are handled; INVISIBLE leaves the layer as it was.
		switch (visibility) {
		case View.VISIBLE:
			Animation animation = AnimationUtils.loadAnimation(SdkCore.getAppContext(), R.anim.kt_video_title_to_show);
			layout.startAnimation(animation);
			// The layer becomes visible at once while the show animation runs.
			layerView.setVisibility(View.VISIBLE);
			break;
		case View.GONE:
			animation = AnimationUtils.loadAnimation(SdkCore.getAppContext(), R.anim.kt_video_title_to_close);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Hiding waits until the close animation ends, so the bar stays visible while
					// it slides out.
					layerView.setVisibility(View.GONE);
				}
			});
			layout.startAnimation(animation);
			break;
		}

	}
}
