/*
 * Builds the interstitial ad page and routes its button clicks. The constructor records the
 * showing in InterstitialManager.store and sizes the friend strip. onViewCreated binds the title,
 * content, poster and an action button whose handler depends on the ad's action code, and each
 * handler reports the click and then calls the CloseListener passed in through viewData. For
 * action codes 1 to 4, a friends request fills a horizontal list of avatars, capped at
 * maxFriendCount. The back key also closes through the listener, then resets InterstitialManager.
 */
package com.elmetia.interstial;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.adapter.StrongFriendAdapter;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.SdkCore;
import com.elmetia.core.api.UserApi;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.draft.TopicActions;
import com.elmetia.interstial.api.InterstitialApi;
import com.elmetia.model.AuthorizedUserModel;
import com.elmetia.model.InterstitialAd;
import com.elmetia.model.Paginator;
import com.elmetia.page.BasePage;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.PressDimListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interstitial notification page
 */
public class InterstitialPage extends BasePage {
	/**
	 * Ad being shown; the constructor raises its priority, stamps its lastShownTime and writes it
	 * to the store.
	 */
	private InterstitialAd gameInfo;
	/**
	 * Display settings from viewData; only its dialog field is read, by the deep-link handler to
	 * dismiss the hosting dialog.
	 */
	private ShowParams setting;
	private CloseListener closeListener;
	/**
	 * Deduplicated friends that have a head image, filled by loadFriends and not cleared, so
	 * entries carry over between requests on the same page.
	 */
	private ArrayList<AuthorizedUserModel> friends = new ArrayList<AuthorizedUserModel>();
	/**
	 * Upper bound on friends shown; the constructor replaces it with how many icons fit across the
	 * screen width.
	 */
	private int maxFriendCount = 20;
	
	/**
	 * Interface notification callback when the notification page is closed
	 */
	public interface CloseListener {
		/**
		 * The notification page is closed
		 * @param pressBack true: back key; false: click on the button to close
		 */
		public void onClose(boolean complete, InterstitialAd gameInfo, boolean pressBack);
	}
		
	public InterstitialPage(Context context, Intent data, HashMap<String, Object> viewData) {
		super(context, data);
		// viewData must hold an InterstitialAd under "gameinfo"; if it is absent, ad.priority++
		// throws NullPointerException.
		InterstitialAd ad = (InterstitialAd) viewData.get("gameinfo");
		ShowParams setting = (ShowParams) viewData.get("setting");
		CloseListener close = (CloseListener) viewData.get("closelistener");
		
		// The shared store is created on first use and opened before any query.
		if (InterstitialManager.store == null) {
			InterstitialManager.store = new InterstitialManager.Store(context);
		}
		InterstitialManager.store.open();
		
		// Each showing raises priority by one and stamps the current time; the ad is updated if
		// the row found by extraData has an adId, otherwise it is inserted.
		ad.priority++;
		ad.lastShownTime = System.currentTimeMillis();
		if (InterstitialManager.store.query(ad.extraData).adId != null) {
			InterstitialManager.store.update(ad, ad.extraData);
		} else {
			InterstitialManager.store.insert(ad, ad.extraData);
		}
		
		this.gameInfo = ad;
		this.setting = setting;
		this.closeListener = close;
		
		int hspacing = context.getResources().getDimensionPixelSize(R.dimen.kt_icon_hspacing);
		int icon_width = context.getResources().getDimensionPixelSize(R.dimen.lanvotec_user_head_image_width_height);
		// The flag is true in landscape orientation, where the side padding is 32dp instead of
		// 16dp.
		boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int padding = SysUtils.dip2px(context, portrait ? 32.0F : 16.0F);
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		// Ceiling division of the usable width plus two spacings by one icon pitch; e.g. width
		// 1080, padding 48, hspacing 12 and icon 120 give (1080-96+24+120-1)/132 = 8.
		maxFriendCount = (metric.widthPixels - padding * 2 + 2 * hspacing + icon_width - 1) / (hspacing + icon_width);
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_strong_notice_layout;
		config.pageName = "interstitial_notification";
		config.trackPageView = true;
	}

	@Override
	protected String[] getEventNames() {
		// Both events are subscribed to, but handleNotification here acts only on token expiry;
		// the other is left to the base page.
		return new String[] { "kt.token.expired", "kt.loginregister.finish" };
	}
	
	@Override
	protected View createView(Context context) {
		return super.createView(context);
	}

	@Override
	protected void onViewCreated(final Context context, final View view) {
		super.onViewCreated(context, view);
		//绑定
		final TextView tvNotificationAction = (TextView) view.findViewById(R.id.kt_strong_action_text);
		TextView tvAction = (TextView) view.findViewById(R.id.kt_action);
		final ImageView ivPoster = (ImageView) view.findViewById(R.id.kt_image);
		
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		final int displayWidth = metric.widthPixels;
		final int displayHeight = metric.heightPixels;
		
		// True in landscape; there the poster is a square of three quarters of the shorter screen
		// side, otherwise the square takes the full shorter side.
		final boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivPoster.getLayoutParams();
		if (portrait) {
			final int size = Math.min(displayWidth, displayHeight) * 3 / 4;
			params.width = size;
			params.height = size;
			
			final ScrollView contentScroller = (ScrollView) view.findViewById(R.id.kt_notification_content_scroller);
			final View contentView = view.findViewById(R.id.kt_notification_content);
			
			// Runs once, before the first draw, when the content height is known: if the content
			// is at least as tall as the poster, the scroller is capped so the text, margin and
			// button fit in the square. E.g. size 810, padding 10, margin 20 and button 100 give
			// 810-20-20-100 = 670.
			contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				public boolean onPreDraw() {
					contentView.getViewTreeObserver().removeOnPreDrawListener(this);
					if (contentView.getHeight() >= size) {
						int hMargin = ((ViewGroup.MarginLayoutParams) tvNotificationAction
								.getLayoutParams()).topMargin;
						int imagePaddingLeft = ivPoster.getPaddingLeft();
						int height = tvNotificationAction.getHeight();
						contentScroller.getLayoutParams().height = size - 2
								* imagePaddingLeft - hMargin
								- height;
					}
					// Returning true lets the pending draw go ahead.
					return true;
				}
			});
		} else {
			int size = Math.min(displayWidth, displayHeight);
			params.width = size;
			params.height = size;
		}
		
		
		//配置内容
		TextView tvTitle = (TextView) view.findViewById(R.id.lanvotec_strong_title_text);	
		tvTitle.setText(gameInfo.title);

		TextView tvContent = (TextView) view.findViewById(R.id.lanvotec_strong_content_text);
		tvContent.setText(gameInfo.content);
		
		//按钮动画
		Animation animScale = AnimationUtils.loadAnimation(context, R.anim.kt_button_scale);
		tvAction.startAnimation(animScale);
		
		final LinearLayout friendsLayout = (LinearLayout) view.findViewById(R.id.lanvotec_strong_msg_bottom_layout);
		TextView tvFriendText = (TextView) view.findViewById(R.id.lanvotec_strong_msg_bottom_title_text);
		final HorizontalListView notiFriendListView = (HorizontalListView) view.findViewById(R.id.lanvotec_strong_msg_bottom_friends_listview);
		
		int notificationAction = gameInfo.action;
		String notificationActionLink = gameInfo.actionValue;
		String poster = gameInfo.iconUrl;
		
		tvNotificationAction.setOnTouchListener(new PressDimListener());
		
		// The friends strip starts visible; action 0, a failed request or an empty list hides it.
		tvFriendText.setVisibility(View.VISIBLE);
		friendsLayout.setVisibility(View.VISIBLE);
		String liketext = SdkCore.getAppContext().getResources().getString(R.string.kt_players_already_claimed);
		tvFriendText.setText(liketext);
		
		if (!TextUtils.isEmpty(poster)) {
			ivPoster.setVisibility(View.VISIBLE);
			// The poster is requested at the configured topic image size; a null bitmap leaves the
			// view without an image.
			BitmapCaches.getLargeCache().load(CommonUtils.appendImageSize(poster, AppConfig.topicImageWidth, AppConfig.topicImageHeight), new BitmapLoadCallback() {
				@Override
				public void onLoadStarted(String url) {}

				@Override
				public void onLoadFinished(String url, Bitmap bitmap) {
					if (bitmap != null) {
						ivPoster.setImageBitmap(bitmap);
					}
				}
			});
		} else {
			ivPoster.setVisibility(View.GONE);
		}
		
		//事件
		//关闭
		if (notificationAction == 0) {
			tvNotificationAction.setText(SdkCore.getAppContext().getResources().getString(R.string.kt_i_know));
			tvNotificationAction.setOnClickListener(closeClickListener);
			ivPoster.setOnClickListener(closeClickListener);
			
			// For action 0 both the landscape and portrait branches hide the friends strip, and
			// the label is hidden below.
			if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				friendsLayout.setVisibility(View.GONE);
			} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (poster != null && !"".equals(poster)) {
					friendsLayout.setVisibility(View.GONE);
				}else {
					friendsLayout.setVisibility(View.GONE);
				}
			}
			tvFriendText.setVisibility(View.GONE);
		}
		//进入社区
		else if (notificationAction == 2) {
			loadFriends(getContext(), notiFriendListView, poster, friendsLayout);
			
			tvNotificationAction.setText(SdkCore.getAppContext().getResources().getString(R.string.kt_go));
			tvNotificationAction.setOnClickListener(openClickListener);
			ivPoster.setOnClickListener(openClickListener);
		}
		//下载跳转地址
		else if (notificationAction == 1){
			loadFriends(getContext(), notiFriendListView, poster, friendsLayout);
			
			tvNotificationAction.setText(SdkCore.getAppContext().getResources().getString(R.string.kt_go));
			tvNotificationAction.setOnClickListener(downloadClickListener);
			ivPoster.setOnClickListener(downloadClickListener);
		}
		else if (notificationAction == 3) {
			loadFriends(getContext(), notiFriendListView, poster, friendsLayout);
			
			tvNotificationAction.setText(SdkCore.getAppContext().getResources().getString(R.string.kt_go));
			tvNotificationAction.setOnClickListener(openTopicClickListener);
			ivPoster.setOnClickListener(openTopicClickListener);
		}
		else if (notificationAction == 4) {
			loadFriends(getContext(), notiFriendListView, poster, friendsLayout);
			
			tvNotificationAction.setText(SdkCore.getAppContext().getResources().getString(R.string.kt_go));
			tvNotificationAction.setOnClickListener(openCollectionClickListener);
			ivPoster.setOnClickListener(openCollectionClickListener);
		}
		else {
			tvNotificationAction.setVisibility(View.INVISIBLE);
			tvAction.setVisibility(View.INVISIBLE);
		}
		
		// A non-empty buttonTitle replaces the default label, cut to its first 10 chars, so a
		// 14-char title keeps 10. This also runs for unknown codes, whose button is invisible.
		if (!TextUtils.isEmpty(gameInfo.buttonTitle)) {
			String buttonTitle = gameInfo.buttonTitle;
			if (buttonTitle.length() > 10) {
				buttonTitle = buttonTitle.substring(0, 10);
			}
			tvNotificationAction.setText(buttonTitle);
		}
		
	} 
	
	/**
	 * Reports the click, then closes with complete and pressBack both false.
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reportClick();
			closeListener.onClose(false, gameInfo, false);
		}
	};
	
	// go to page
	private View.OnClickListener openClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String adId = gameInfo.adId;

			SdkCore.getAppContext();
			// The overlay and any dialog from setting are dismissed before the deep link is
			// handled.
			OverlayController.requestDismiss();
			if (setting.dialog != null) {
				setting.dialog.dismissDialog(SdkCore.getAppContext());
			}
			reportClick();
			CommunityManager.getInstance().handleDeepLink(gameInfo.actionValue);
			
			closeListener.onClose(false, gameInfo, false);
		}
	};
	
	private View.OnClickListener downloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a browser the click is ignored: nothing is reported and the page stays open.
			if (!Tools.hasBrowser(SdkCore.getAppContext())) {
				return;
			}
			
			reportClick();
			CommonUtils.openUrl(gameInfo.actionValue);
			closeListener.onClose(false, gameInfo, false);
		}
	};
	
	private View.OnClickListener openTopicClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Tools.hasBrowser(SdkCore.getAppContext())) {
				return;
			}
			
			reportClick();
			// actionValue must parse as a decimal long, or Long.parseLong throws
			// NumberFormatException.
			TopicActions.openTopicFromNotification(Long.parseLong(gameInfo.actionValue), 1, false);
			closeListener.onClose(false, gameInfo, false);
		}
	};
	
	private View.OnClickListener openCollectionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Tools.hasBrowser(SdkCore.getAppContext())) {
				return;
			}
			
			reportClick();
			// Same browser check and id rule as the topic handler, applied to a collection.
			TopicActions.openCollectionFromNotification(Long.parseLong(gameInfo.actionValue), 1, false);
			closeListener.onClose(false, gameInfo, false);
		}
	};
	
	/**
	 * The request's outcome is ignored, so closing does not wait on the report.
	 */
	public void reportClick() {
		InterstitialApi.reportClick(gameInfo.adId, gameInfo.extraData, new KTNetRequestAdapter() {
			public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object successObject, Object failureObject) {
			}
		});
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

	@Override
	public int[] getClickableIds() {
		// No ids are bound here; every click is wired directly in onViewCreated.
		return null;
	}
	
	@Override
	public void onBoundClick(View button) {
		
	}
	
	@Override
	public void onBackPressed(Context context) {
		// Closes with pressBack true, then resets InterstitialManager's registration.
		closeListener.onClose(false, gameInfo, true);
		
		InterstitialManager.unregisterAndReset();
	}
	
	/**
	 * Asks for twice maxFriendCount friends so that entries without a head image, or duplicates,
	 * can be dropped while still filling the strip.
	 */
	protected void loadFriends(final Context context, final HorizontalListView listView, final String url, final LinearLayout layout) {
		showLoading();
		
		KTNetRequest req = UserApi.requestFriends(maxFriendCount * 2, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object output, Object failureObject) {
				hideLoading();
				// A success with a null paginator leaves the strip as it is; only a failed request
				// hides it.
				if (succeeded) {
					Paginator paggiator = (Paginator) output;
					if (paggiator != null) {
						
						ArrayList<AuthorizedUserModel> temptFriends = paggiator.getItems();
						
						for (int i = 0 , size = temptFriends.size(); i < size; i++) {
							if (friends.size() >= maxFriendCount)
								break;
							AuthorizedUserModel item = temptFriends.get(i);
							String userId = item.getUserId();
							String imgUrl = item.getHeadUrl();
							// Only friends with a non-empty head URL are kept, until
							// maxFriendCount is reached.
							if (imgUrl != null && !imgUrl.equals("")) {
								
								if (friends.size() > 0) {
									// The item is appended once the last existing entry is passed
									// without a userId match; the loop then reaches the item
									// itself and breaks.
									for (int g = 0; g < friends.size(); g++) {
										if (userId.equals(friends.get(g).getUserId())) {
											break;
										}
										
										if (g == friends.size() - 1)
											friends.add(item);
									}
								} else {
									friends.add(item);
								}
							}
						}
						
						showFriends(friends, context, listView, url, layout);
					}
				} else {
					hideLayout(url, layout);
				}
			}
		});
		
		// Registers the request with the base page.
		addRequest(req);
	}
	
	private void hideLayout(final String url, final LinearLayout layout) {
		layout.setVisibility(View.GONE);
	}
	
	private void showFriends(final ArrayList<AuthorizedUserModel> friends, Context context, final HorizontalListView listView, final String url, final LinearLayout layout) {
		// An empty list hides the strip, but the adapter is still set, so the list view shows no
		// items.
		ArrayList items = new ArrayList();
		
		int size = friends == null ? 0 : friends.size();
		for (int i = 0; i < size; i++) {
			items.add(new StrongFriendAdapter(friends.get(i)));
		}
		if (size <= 0) {
			hideLayout(url, layout);
		}
		
		ItemAdapter adapter = new ItemAdapter(context, listView, items);
		listView.setAdapter(adapter);
		listView.setSelection(0);
		adapter.notifyDataSetChanged();
		adapter.notifyChanged();
	}

	@Override
	protected void handleNotification(NotificationEvent notification) {
		super.handleNotification(notification);
		// Only token expiry gets a toast; other events pass through the base handler alone.
		if ("kt.token.expired".equals(notification.name)) {
            CommonUtils.showToast(R.string.kt_login_expired);
        }
	}
}
