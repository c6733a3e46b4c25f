/*
 * Lets a topic draft carry one video and, for long videos, a signature overlay. On view creation
 * it either restores the draft's video, checking it through VideoSelectPage, or loads a suggested
 * video into a hint that one tap commits. commitSelectedVideo moves selectedVideo into draft.video
 * and fills the thumbnail, size and duration views, while clearVideo resets them. The signature
 * views are refreshed by updateSignatureView, on commit of a video of at least 15000 ms, and by
 * handleNotification, on signature or account-binding events. The choice comes from
 * draft.video.signType or from a per-account preference.
 */
package com.elmetia.draft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.PrefStore;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.account2.LoginManager;
import com.elmetia.activity.ProductListCallback;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.TimeFormatter;
import com.elmetia.topic.TopicDraft;
import com.elmetia.user.AvatarLoader;
import com.elmetia.video.ui.VideoSelectLayer;
import com.elmetia.video.ui.VideoSelectPage;
import com.elmetia.video.ui.VideoSignature;
import com.elmetia.video.ui.VideoSignatureHelper;
import com.elmetia.widget.KTMaskableImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 这个为选择视频的二级页面，在话题功能中使用
 */
public class TopicVideoSelectPage extends BasePage {

	// 结构函数需要的一些参数
	private TopicDraft draft;
	/**
	 * When this is "draft", the signature name is read from draft.video.signType instead of
	 * preferences.
	 */
	private String source;

	private View selectedVideoLayout; // 控件
	private ImageView thumbnailView;
	private ImageView deleteButton;
	private TextView sizeText;
	private ImageView thumbnailIcon;

	private View hintLayout;
	private ImageView hintImage;
	private TextView hintText;
	private VideoModel selectedVideo; // 选中的视频
	/**
	 * Set by the signature code; when false with a long video, tapping the outer layout swaps the
	 * default signature for the empty one.
	 */
	private boolean hasSignature = false; // 是否有视频签名
	private VideoSignature signatureModel; // 签名数据model
	private View noSignatureView; // 空签名框
	/**
	 * Empty or a signature name; compared with "default" in updateSignatureView.
	 */
	private String signatureId = "";
	/**
	 * Forms the per-account preference key "kt_video_signature_model_" plus this id.
	 */
	private String accountId;

	private LinearLayout selectedVideoAllLayout;// 选中视频后的整个布局
	private LinearLayout signatureHintLayoutWindows; // windows签名框
	private LinearLayout signatureHintLayout;// 签名框

	public TopicVideoSelectPage(Context context, HashMap<String, Object> params) {
		super(context);
		this.draft = (TopicDraft) params.get("draft");
		this.source = (String) params.get("source");
		// Read once, so the preference key stays fixed for this page even if the user changes.
		accountId = LoginManager.getCurrentUser().userId;
		AvatarLoader.refreshProfile(true);
	}

	@Override
	protected void configure(PageConfig conf) {
		super.configure(conf);
		conf.layoutId = R.layout.kt_create_topic_select_video_layout;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		bindViews(view);
		initVideoSelection();
		showContent();
	}

	/**
	 * Sizes the thumbnail cell, resets it to the add state, then restores the draft video or falls
	 * back to a suggestion.
	 */
	private void initVideoSelection() {
		ViewGroup.LayoutParams p = this.thumbnailView.getLayoutParams();

		// 图片的宽高要为一行4或6个grid减去边距
		int columnCount = 4;
		if (getPageContext().getResources()
				.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columnCount = 6;
		} else {
			columnCount = 4;
		}
		// Cell side is the list width minus 24 dp, split over the columns, rounded and less 5 px.
		// With 1080 px and 24 dp as 72 px in portrait, 1008 / 4 = 252, and 252 + 0.5 − 5 = 247.5
		// truncates to 247.
		int side = (int) ((LayoutMetrics.listRect.width() - KeyboardUtil
				.dipToPx(SdkCore.getAppContext(), 24.0F)) / columnCount + 0.5 - 5.0);
		p.width = side;
		p.height = side;

		this.thumbnailView
				.setImageResource(R.drawable.lanvotec_button_add_image_icon);

		this.deleteButton.setVisibility(View.GONE);
		this.sizeText.setVisibility(View.GONE);
		this.thumbnailIcon.setVisibility(View.GONE);

		// A draft video without a path is discarded rather than restored.
		if (this.draft.video != null
				&& !TextUtils.isEmpty(this.draft.video.path)) {
			VideoSelectPage.refreshVideoInfo(getPageContext(), this.draft.video,
					new VideoSelectPage.VideoLoadCallback() {

						@Override
						public void onVideoLoaded(VideoModel product) {
							selectedVideo = product;
							if (selectedVideo != null) {
								// A disabled video is not committed; the user gets the exceed
								// toast and a suggestion instead.
								if (selectedVideo.enabled) {
									commitSelectedVideo();
								} else {
									CommonUtils
											.showToast(CommonUtils
													.formatString(
															SdkCore.getAppContext()
																	.getString(
																			R.string.kt_video_exceed),
															AppConfig.lastSyncTime
																	/ 60000L,
															AppConfig.startTime
																	/ 1024L
																	/ 1024L));

									draft.video = null;
									showSuggestedVideo();
								}
							} else {
								draft.video = null;
								showSuggestedVideo();
							}
						}
					});

		} else {
			this.draft.video = null;
			showSuggestedVideo();
		}

	}

	/**
	 * Loads selectedVideo's thumbnail asynchronously; the callback decides which view receives it.
	 */
	private void loadThumbnail() {
		BitmapCaches.getThumbCache()
				.loadBitmap(this.selectedVideo.getThumbnailUrl(),
						new BitmapLoadCallback() {

							@Override
							public void onLoadStarted(String url) {

							}

							// While the hint is showing the bitmap goes to the hint image;
							// otherwise it goes to the cell only if the url still matches
							// selectedVideo, so a stale load cannot replace a newer thumbnail.
							@Override
							public void onLoadFinished(String url, Bitmap bitmap) {
								// 此处注意，需要判断是否为同一个url
								if (hintLayout != null
										&&hintLayout.getVisibility() == View.VISIBLE) {
									hintImage.setImageBitmap(bitmap);
								} else if (TopicVideoSelectPage.this.selectedVideo != null
										&& url.equalsIgnoreCase(TopicVideoSelectPage.this.selectedVideo
												.getThumbnailUrl())) {
									thumbnailView.setImageBitmap(bitmap);
								}
							}
						});
	}

	/**
	 * A suggestion is stored in selectedVideo but not in the draft until the hint is tapped.
	 */
	private void showSuggestedVideo(){
		VideoSelectPage.loadVideos(getPageContext(), new VideoSelectPage.VideoLoadCallback() {

			@Override
			public void onVideoLoaded(VideoModel product) {
				selectedVideo=product;
				if(selectedVideo==null){
					hintLayout.setVisibility(View.GONE);
				}else{
					hintLayout.setVisibility(View.VISIBLE);
					loadThumbnail();
				}
			}
		});
		// Size text is hidden until a video is committed.
		this.hintText.setVisibility(View.GONE);
	}
	private void bindViews(View view) {
		this.selectedVideoLayout = view
				.findViewById(R.id.kt_create_topic_selected_video_layout);
		this.thumbnailView = (ImageView) view
				.findViewById(R.id.lanvotec_video_thumbnail);
		this.deleteButton = (ImageView) view
				.findViewById(R.id.lanvotec_video_thumbnail_delete);
		this.sizeText = (TextView) view
				.findViewById(R.id.kt_video_thumbnail_size);
		this.thumbnailIcon = (ImageView) view
				.findViewById(R.id.lanvotec_video_thumbnail_icon_iv);
		this.hintLayout = view
				.findViewById(R.id.kt_create_topic_video_hint_layout);
		this.hintImage = (ImageView) view
				.findViewById(R.id.kt_create_topic_video_hint_iv);
		this.hintText = (TextView) view
				.findViewById(R.id.kt_create_topic_video_hint_tv);
		this.selectedVideoAllLayout = (LinearLayout) view
				.findViewById(R.id.kt_create_topic_selected_video_all_layout);
		this.signatureHintLayout = (LinearLayout) view
				.findViewById(R.id.kt_create_topic_video_signature_hint_layout);
		// The nickname layout is inflated twice, once into each signature frame, so both hint
		// layouts hold their own children under the same ids.
		FrameLayout layout = (FrameLayout) this.signatureHintLayout
				.findViewById(R.id.kt_create_topic_signature);
		layout.addView(((Activity) getPageContext()).getLayoutInflater().inflate(
				R.layout.kt_video_signature_nickname_layout, null));
		this.noSignatureView = view
				.findViewById(R.id.kt_create_topic_signature_no);

		this.signatureHintLayoutWindows = (LinearLayout) view
				.findViewById(R.id.kt_create_topic_video_signature_hint_layout_windows);
		FrameLayout layout_windows = (FrameLayout) this.signatureHintLayoutWindows
				.findViewById(R.id.kt_create_topic_signature_windows);
		layout_windows.addView(((Activity) getPageContext()).getLayoutInflater()
				.inflate(R.layout.kt_video_signature_nickname_layout, null));
	}

	@Override
	protected int[] getClickableIds() {

		// onBoundClick branches on these ids.
		return new int[] { R.id.kt_create_topic_selected_video_all_layout,
				R.id.kt_create_topic_selected_video_layout,
				R.id.kt_create_topic_video_hint_layout,
				R.id.lanvotec_video_thumbnail_delete,
				R.id.kt_create_topic_video_signature_hint_layout,
				R.id.kt_create_topic_video_signature_hint_layout_windows,
				R.id.kt_create_topic_signature_no };
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
		
		// An untaken suggestion is dropped when the page pauses, so selectedVideo cannot be
		// committed later by mistake.
		if (this.hintLayout.getVisibility() == View.VISIBLE) {
			this.hintLayout.setVisibility(View.GONE);
			this.selectedVideo = null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBoundClick(View v) {
		super.onBoundClick(v);
		int id = v.getId();
		// A visible delete button means a video is committed: the tap opens the layered edit page
		// for draft.video. Otherwise it opens the picker limited to one video.
		if (id == this.selectedVideoLayout.getId()) { // 整个布局的点击事件处理
			if (this.deleteButton.getVisibility() == View.VISIBLE) {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("KTVideo", this.draft.video);
				ArrayList<Object> layers = new ArrayList<Object>();
				layers.add(new VideoSelectLayer());
				data.put("layers", layers);
				data.put("creator", LoginManager.getCurrentUser());
				Intent i = new Intent();
				i.putExtra("pageSource", "topic_create");
				PageUtils.showLayeredPage(i, data, this);

			} else { // 直接跳到视频选择页
				final HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("videoMaxCount", 1);
				data.put("videoRequestListener", new ProductListCallback() {

					@Override
					public void onProductsReceived(ArrayList<VideoModel> products) {
						// An empty result clears any current video.
						if (!products.isEmpty()) {
							selectedVideo = products.get(0);
							commitSelectedVideo();
						} else {
							clearVideo();
						}

					}
				});

				VideoSelectPage page = new VideoSelectPage(
						SdkCore.getAppContext(), null, data);
				OverlayController.getPanel().push(getPageContext(), page,
						null, null);
			}
		} else if (id == this.hintLayout.getId()) {
			// Commits the suggestion held in selectedVideo.
			commitSelectedVideo();
			
		} else if (id == deleteButton.getId()) {
			clearVideo();
		} else if (FeatureFlags.videoSignatureFlag
				&& id == selectedVideoAllLayout.getId()) {
			// Only videos of at least 15000 ms get signature handling.
			if (this.draft.video != null && this.draft.video.duration >= 15000) {
				if (!hasSignature) {
					signatureHintLayout.setVisibility(View.GONE);
					signatureHintLayoutWindows.setVisibility(View.GONE);
					noSignatureView.setVisibility(View.VISIBLE);
				}
			}
		} else if (FeatureFlags.videoSignatureFlag
				&& (id == signatureHintLayout.getId()
						|| id == signatureHintLayoutWindows.getId() || id == R.id.kt_create_topic_signature_no)) {
			// Opens the signature page with the current video and the name of the current model,
			// if any.
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("KTVideo", this.draft.video);
			if (this.signatureModel != null) {
				data.put("KTVideoSignature", this.signatureModel.getName());
			}
			PageUtils.showVideoPage(null, data, this);
		}
	}

	/**
	 * Requires external storage; without it nothing changes and the hint stays as it was.
	 */
	private void commitSelectedVideo() {
		if (!SysUtils.isExternalStorageAvailabe(getPageContext())) {
			return;
		}
		boolean hintVisible = this.hintLayout.getVisibility() == View.VISIBLE;
		this.hintLayout.setVisibility(View.GONE);

		if (this.selectedVideo.enabled) {
			this.draft.video = this.selectedVideo;
			loadThumbnail();
			this.hintText.setVisibility(View.VISIBLE);

			// Size in megabytes to one decimal: 3670016 bytes is 3.5 MB, times 10 is 35, rounded
			// and divided gives 3.5.
			String gap = CommonUtils.formatString(SdkCore.getAppContext()
					.getString(R.string.kt_video_size),
					(Math.round(this.draft.video.size / 1024.0 / 1024.0 * 10.0) / 10.0)
							+ "");
			hintText.setText(gap);
			// Short videos keep whatever signature views were showing.
			if (FeatureFlags.videoSignatureFlag) {
				if (this.draft.video.duration >= 15000) {
					updateSignatureView();
				}
			}

			this.deleteButton.setVisibility(View.VISIBLE);
			this.sizeText.setVisibility(View.VISIBLE);
			this.thumbnailIcon.setVisibility(View.VISIBLE);
			this.sizeText.setText(TimeFormatter
					.formatDuration(this.draft.video.duration));
		} else {
			this.selectedVideo = null;
			CommonUtils.showToast(CommonUtils.formatString(SdkCore
					.getAppContext().getString(R.string.kt_video_exceed),
					AppConfig.lastSyncTime / 60000L, AppConfig.startTime / 1024L
							/ 1024L));
		}
	}

	/**
	 * Returns every view to the empty add state and removes the video from the draft.
	 */
	private void clearVideo() {
		this.draft.video = null;
		this.thumbnailView
				.setImageResource(R.drawable.lanvotec_button_add_image_icon);

		this.hintLayout.setVisibility(View.GONE);
		this.hintText.setVisibility(View.GONE);

		this.deleteButton.setVisibility(View.GONE);
		this.sizeText.setVisibility(View.GONE);
		this.thumbnailIcon.setVisibility(View.GONE);

		this.noSignatureView.setVisibility(View.GONE);

		this.signatureHintLayout.setVisibility(View.GONE);
		this.signatureHintLayoutWindows.setVisibility(View.GONE);

	}

	/**
	 * Picks a signature and shows one of three views: the default signature layout, the named one,
	 * or the empty placeholder.
	 */
	private void updateSignatureView() {
		boolean isDefault = false;
		this.signatureId = "";

		// Drafts reopened with source "draft" use the stored sign type; others read the
		// per-account preference.
		if ("draft".equals(source)) {
			this.signatureId = this.draft.video.signType;
		} else {
			SharedPreferences sp = PrefStore.getPreferences(getPageContext());
			if (sp.contains("kt_video_signature_model_" + this.accountId)) {
				this.signatureId = sp.getString("kt_video_signature_model_"
						+ this.accountId, "");
			}
		}

		// Outside draft reopening, a bound account or no stored name selects the default signature
		// when that feature is enabled. A null or empty name also falls back to the default; any
		// other name is looked up.
		if (!"draft".equals(source)
				&& (LoginManager.hasBoundAccount() || this.signatureId
						.equals("")) && FeatureFlags.videoSignature.isEnabled()) {
			this.signatureModel = VideoSignatureHelper
					.getSignature(getPageContext());
			isDefault = true;
		} else if (this.signatureId == null || this.signatureId.equals("")) {
			this.signatureId = "";
			this.signatureModel = VideoSignatureHelper
					.getSignature(getPageContext());
			isDefault = true;
		} else {
			this.signatureModel = VideoSignatureHelper
					.getSignatureByName(getPageContext(), this.signatureId);
		}

		// A named choice that fails to resolve, has no view or is literally "default" shows the
		// empty placeholder.
		if ((this.signatureModel == null
				|| this.signatureModel.getView() == null
				|| this.signatureId.equals("default")) && !isDefault) {
			hasSignature = true;

			this.signatureHintLayout.setVisibility(View.GONE);
			this.signatureHintLayoutWindows.setVisibility(View.GONE);
			this.noSignatureView.setVisibility(View.VISIBLE);
		} else {

			// The default signature goes in the windows layout and leaves hasSignature false; a
			// named one goes in the regular layout and is written back to the draft.
			if (isDefault) {
				if (this.signatureModel.getView() != null
						&& !this.signatureModel.getName().equals("default")) {
					ImageView backgroundImage = (ImageView) this.signatureHintLayoutWindows
							.findViewById(R.id.kt_create_topic_video_signature_nickname_bg);
					backgroundImage
							.setImageBitmap(this.signatureModel
									.getNicknameBackgroundBitmap());

					ImageView portraitForeground = (ImageView) this.signatureHintLayoutWindows
							.findViewById(R.id.kt_create_topic_video_signature_avatar_fg);
					portraitForeground.setImageBitmap(this.signatureModel
							.getPortraitBeforeBitmap());

					KTMaskableImageView portrait = (KTMaskableImageView) this.signatureHintLayoutWindows
							.findViewById(R.id.kt_create_topic_video_signature_avatar);
					UserModel user = LoginManager.getCurrentUser();
					VideoSignatureHelper.loadAvatar(getPageContext(), user,
							portrait, this.signatureModel.getPortraitMaskBitmap());
				}
				this.signatureHintLayoutWindows.setVisibility(View.VISIBLE);
				hasSignature = false;
			} else {
				if (this.signatureModel.getView() != null
						&& !this.signatureModel.getName().equals("default")) {
					ImageView backgroundImage = (ImageView) this.signatureHintLayout
							.findViewById(R.id.kt_create_topic_video_signature_nickname_bg);
					backgroundImage
							.setImageBitmap(this.signatureModel
									.getNicknameBackgroundBitmap());

					ImageView portraitForeground = (ImageView) this.signatureHintLayout
							.findViewById(R.id.kt_create_topic_video_signature_avatar_fg);
					portraitForeground.setImageBitmap(this.signatureModel
							.getPortraitBeforeBitmap());

					KTMaskableImageView portrait = (KTMaskableImageView) this.signatureHintLayout
							.findViewById(R.id.kt_create_topic_video_signature_avatar);
					UserModel user = LoginManager.getCurrentUser();
					VideoSignatureHelper.loadAvatar(getPageContext(), user,
							portrait, this.signatureModel.getPortraitMaskBitmap());
				}
				this.signatureHintLayout.setVisibility(View.VISIBLE);
				hasSignature = true;
				this.draft.video.signType = this.signatureModel.getName();
			}
		}
	}

	@Override
	protected String[] getEventNames() {
		// Signature confirmation and phone or email binding trigger handleNotification.
		return new String[] { "kt.phone.bind.success",
				"kt.email.bind.success",
				"kt_video_signature_ok" };
	}

	@Override
	protected void handleNotification(NotificationEvent event) {
		// Email binding counts only when the current user's emailActiveKnown is set.
		if (event.matchesName("kt_video_signature_ok")
				|| (event.matchesName("kt.phone.bind.success"))
				|| (event.matchesName("kt.email.bind.success") && LoginManager
						.getCurrentUser().emailActiveKnown)) {
			if (this.draft.video == null) {
				return;
			}
			// The per-account preference, when present, overrides the current model's name.
			String resourceId = this.signatureModel != null ? this.signatureModel
					.getName() : "";
			SharedPreferences sp = PrefStore.getPreferences(getPageContext());
			if (sp.contains("kt_video_signature_model_" + this.accountId)) {
				resourceId = sp.getString("kt_video_signature_model_"
						+ this.accountId, "");
			}

			this.signatureModel = VideoSignatureHelper
					.getSignatureByName(getPageContext(), resourceId);

			// Stored before validation, so even an unusable name is saved on the draft.
			this.draft.video.signType = resourceId;
			// Unlike updateSignatureView, a resolved signature here always uses the regular layout
			// and hides the default one.
			if (this.signatureModel == null
					|| this.signatureModel.getView() == null
					|| this.signatureModel.getName().equals("default")) {

				this.signatureHintLayout.setVisibility(View.GONE);
				this.signatureHintLayoutWindows.setVisibility(View.GONE);
				this.noSignatureView.setVisibility(View.VISIBLE);
			} else {
				this.noSignatureView.setVisibility(View.GONE);
				this.signatureHintLayoutWindows.setVisibility(View.GONE);
				this.signatureHintLayout.setVisibility(View.VISIBLE);
				hasSignature = true;

				ImageView backgroundImage = (ImageView) this.signatureHintLayout
						.findViewById(R.id.kt_create_topic_video_signature_nickname_bg);
				backgroundImage.setImageBitmap(this.signatureModel
						.getNicknameBackgroundBitmap());

				ImageView portraitForeground = (ImageView) this.signatureHintLayout
						.findViewById(R.id.kt_create_topic_video_signature_avatar_fg);
				portraitForeground.setImageBitmap(this.signatureModel
						.getPortraitBeforeBitmap());

				KTMaskableImageView portrait = (KTMaskableImageView) this.signatureHintLayout
						.findViewById(R.id.kt_create_topic_video_signature_avatar);
				UserModel user = LoginManager.getCurrentUser();
				VideoSignatureHelper.loadAvatar(getPageContext(), user, portrait,
						this.signatureModel.getPortraitMaskBitmap());
			}
		}
	}
}
