/*
 * Base for pages kept on a navigator stack. It builds each page's view tree (title bar, body and
 * touch-blocking mask), binds click listeners and observes named notifications. Notifications that
 * arrive while the page is paused are queued and replayed on resume. A delayed loading indicator
 * is driven through a main-looper Handler. Network request tags are recorded and cancelled when
 * the page is destroyed, and a page-view event carrying a bucketed visible duration is sent at
 * that point.
 */
package com.elmetia.page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.analytics.EventTracker;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.StatusBarManager;
import com.elmetia.core.helper.BaseDialog;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.MenuPopup;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.net.NetManager;
import com.elmetia.promotion.moregames.MoreGamesPage;
import com.elmetia.sdk.R;
import com.elmetia.widget.LifecycleView;
import com.elmetia.widget.PageNavigator;
import com.elmetia.widget.PressDimListener;
import com.elmetia.widget.PullRefreshView;
import com.lanvotec.net.KTNetRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * Subclasses supply their content through the hooks (configure, createBodyView or layoutId,
 * createTitleBar, getClickableIds, getEventNames, getBindAdapterIds) and react through
 * onBoundClick, handleNotification, onRefresh and onLoadingChanged.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public abstract class BasePage extends LifecycleView implements Handler.Callback, PullRefreshView.OnRefreshListener, Observer {
	/**
	 * Per-page settings, created lazily by getPageConfig and filled in by configure before
	 * createView builds anything.
	 */
	public static class PageConfig implements Cloneable {
		public String pageName;
		/**
		 * Sends a page-view event from trackPageView, but only together with a non-empty pageName.
		 */
		public boolean trackPageView;
		/**
		 * When nonzero, this layout is inflated as the body and createBodyView is not consulted.
		 */
		public int layoutId;
		/**
		 * Read by applyCloseButtonState to hide the overlay's close button and drop the title
		 * bar's right padding.
		 */
		public boolean hideCloseButton = false;
		public boolean showTitleBar;
		/**
		 * Enables the status bar observers in onResume and the content top margin set in
		 * updateStatusBarMargin.
		 */
		public boolean immersiveStatusBar = false;
		public int pageType = 0;
		public int maxItems = 20;
		public boolean persistent;
	}

	public static final void noop() {
	}

	private Context context;
	/**
	 * Guards against scheduling a second show message while one is pending, and lets hideLoading
	 * cancel a pending show before it renders.
	 */
	private boolean loadingShown;
	private Handler handler;
	/**
	 * When set, takes precedence over the owner for every push, pop and lookup made through
	 * getPageController.
	 */
	private PageNavigator pageController;
	/**
	 * Events received while paused. They are replayed in arrival order by
	 * flushPendingNotifications.
	 */
	private Vector<NotificationEvent> pendingNotifications;
	/**
	 * Event names handled immediately even while the page is paused; filled by addEventName.
	 */
	protected ArrayList<String> observedEvents;
	/**
	 * Tags of dispatched requests, each cancelled through NetManager in onDestroy.
	 */
	private ArrayList<Integer> requestTags;
	protected String pageSource;
	/**
	 * Both in milliseconds. resumeTime is stamped on resume, and visibleDuration accumulates the
	 * visible spans that trackPageView reports.
	 */
	private long resumeTime, visibleDuration;
	private PageConfig pageConfig;
	/**
	 * Ascending upper bounds in seconds. DURATION_LABELS has one more entry, for durations at or
	 * past the last bound.
	 */
	private static final int[] DURATION_BUCKETS_SEC = new int[]{5, 20, 60, 5 * 60, 20 * 60};
	private static final String[] DURATION_LABELS = new String[]{"0-5s", "5-20s", "20-60s", "1-5m", "5-20m", ">20m"};
	private static int instanceCount = 0;
	/**
	 * Ids that already carry a click listener, so bindClickListeners never binds the same id
	 * twice.
	 */
	private SparseBooleanArray boundClickIds = new SparseBooleanArray();
	/**
	 * Id of this page's mask view, used by handleMessage to show and hide it.
	 */
	private int maskViewId;

	public BasePage(Context context) {
		super(context);
		this.context = context;
	}


	/**
	 * The pageSource extra comes from the intent. With a null intent or no extra it stays empty,
	 * and ensurePageSource later falls back to the previous page's name.
	 */
	public BasePage(Context context, Intent intent, HashMap<String, Object> extras) {
		this(context);
		if (intent != null) {
			pageSource = intent.getStringExtra("pageSource");
		}
	}

	public BasePage(Context context, Intent intent) {
		this(context, intent, null);
	}

	/**
	 * Called once from createView on the shared config before the body is inflated, so layoutId
	 * and flags set here take effect.
	 */
	protected void configure(PageConfig config) {
	}

	@Override
	protected View createView(Context context) {
		// Configuration must come first, because inflateBody reads layoutId and the title bar
		// background depends on the flags set here.
		PageConfig config = fetchPageConfig();
		configure(config);
		// navbarEnabled is set before layout and is read again below to choose the landscape title
		// bar background.
		LayoutMetrics.navbarEnabled = isFullScreen();
		LayoutMetrics.layout(getPageContext());
		int orientation = context.getResources().getConfiguration().orientation;
		View result = null;
		View bodyView;
		View titleBar = createTitleBar(context);
		// Holds the body and, above it, the mask. It stays INVISIBLE (set at the end) until
		// showContent or showContentImmediately runs.
		contentContainer = new FrameLayout(context);
		contentContainer.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		contentContainer.setBackgroundColor(0);
		bodyView = inflateBody(context);
		View maskView = new View(context);
		maskView.setVisibility(View.GONE);
		maskView.setClickable(true);
		// The id is derived from the clock, so handleMessage can find this page's own mask.
		// Because the mask is clickable, once visible it swallows touches meant for the body
		// beneath it.
		maskViewId = Math.abs((int) System.currentTimeMillis());
		maskView.setId(maskViewId);
		FrameLayout.LayoutParams maskParam = new FrameLayout.LayoutParams(-1, -1);
		maskView.setLayoutParams(maskParam);
		((ViewGroup) contentContainer).addView(bodyView);
		((ViewGroup) contentContainer).addView(maskView);
		// Id 1000 is how getTitleBar and refreshTitleBar find the title bar later.
		if (titleBar != null) {
			titleBar.setId(1000);
			// Portrait always uses the standard background. Landscape uses the _land variant only
			// when navbarEnabled is true.
			if (FeatureFlags.frameStyleEnabled) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					titleBar.setBackgroundResource(R.drawable.lanvotec_frame_titlebar_background);
				} else {
					if (LayoutMetrics.navbarEnabled) {
						titleBar.setBackgroundResource(R.drawable.lanvotec_frame_titlebar_background_land);
					} else {
						titleBar.setBackgroundResource(R.drawable.lanvotec_frame_titlebar_background);
					}
				}
			}
			LinearLayout content = new LinearLayout(context);
			LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(-1, -1);
			content.setLayoutParams(lp0);
			content.setOrientation(LinearLayout.VERTICAL);
			content.addView(titleBar);
			if (FeatureFlags.frameStyleEnabled) {
				// Except in portrait with the navbar, frame style gives the content a bottom
				// margin of the round-corner border size and gives the body 3dp of bottom padding.
				if (orientation != Configuration.ORIENTATION_PORTRAIT || !LayoutMetrics.navbarEnabled) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);

					lp.bottomMargin = KeyboardUtil.dipToPx(context, 10.0F);
					lp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.kt_round_corner_border_size);
					bodyView.setPadding(0, 0, 0, KeyboardUtil.dipToPx(context, 3.0F));
					content.addView(contentContainer, lp);
				} else {
					content.addView(contentContainer);
				}
			} else {
				content.addView(contentContainer);
			}
			result = content;
		} else {
			result = contentContainer;
		}
		// An extra FrameLayout wrapper lets addMoreGameButton float its button above the content.
		// For the same reason, refreshTitleBar descends into child 0 when the root is a
		// FrameLayout.
		if (FeatureFlags.moreGamesEnabled && getMoreGameParams() != null) {
			ViewGroup container = new FrameLayout(context);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
			container.setLayoutParams(lp);
			container.addView(result);
			result = container;
		}
		// The root gets id 2000 whichever of the three shapes it ended up with.
		contentContainer.setVisibility(View.INVISIBLE);
		result.setId(2000);
		return result;
	}

	/**
	 * A nonzero layoutId is inflated through the Activity's inflater, so the context must be an
	 * Activity. Otherwise the body comes from createBodyView, whose default returns null, so a
	 * subclass must supply one or the other.
	 */
	private View inflateBody(Context context) {
		View result;
		int layoutId = getPageConfig().layoutId;
		if (layoutId != 0) {
			result = ((Activity) context).getLayoutInflater().inflate(layoutId, null);
		} else {
			result = createBodyView(context);
		}
		return result;
	}

	protected View createBodyView(Context context) {
		return null;
	}

	protected View createTitleBar(Context context) {
		return null;
	}

	/**
	 * Swaps in a freshly built title bar at index 0 of the vertical layout, keeping the old bar's
	 * background and id 1000. If createTitleBar now returns null, the old bar is removed and
	 * nothing replaces it.
	 */
	protected void refreshTitleBar() {
		View source = getPageView().findViewById(1000);
		if (source != null) {
			ViewGroup container = (ViewGroup) getPageView();
			// If the container is a FrameLayout, we should retrieve its first child as the target container.
			if (container instanceof FrameLayout) {
				container = (ViewGroup) container.getChildAt(0);
			}
			container.removeView(source);
			View newTile = createTitleBar(getPageContext());
			if (newTile != null) {
				newTile.setBackgroundDrawable(source.getBackground());
				newTile.setId(1000);
				container.addView(newTile, 0);
				applyCloseButtonState();
			}
		}
	}

	/**
	 * Does nothing unless an overlay dialog is current. The close button is looked up in that
	 * dialog's window, not in this page.
	 */
	private void applyCloseButtonState() {
		BaseDialog dialog = OverlayController.getCurrentPage();
		if (dialog == null) {
			return;
		}
		PageConfig config = getPageConfig();
		View v = dialog.getWindow().getDecorView().findViewById(R.id.kt_close);
		if (config.hideCloseButton && v != null) {
			v.setVisibility(View.GONE);
		}
		View titleBar = getTitleBar();
		// Visibility is forced to follow the flag only when the page has a title bar and the
		// button is enabled. Hiding the button also zeroes the title bar's right padding.
		if (titleBar != null && v != null && v.isEnabled()) {
			v.setVisibility(config.hideCloseButton ? View.GONE : View.VISIBLE);
			if (config.hideCloseButton && titleBar != null) {
				titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop(), 0, titleBar.getPaddingBottom());
			}
		}

	}

	/**
	 * Returns null once destroyed or before the page view exists.
	 */
	public View getTitleBar() {
		if (isDestroyed()) {
			return null;
		}
		return getPageView() == null ? null : getPageView().findViewById(1000);
	}

	protected View contentContainer;

	/**
	 * applyPadding here only hides the soft keyboard. The more-games button is added only when
	 * getMoreGameParams is non-null, which matches the wrapper built in createView.
	 */
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		applyPadding();
		PullRefreshView pullRefreshView = getPullRefreshView();
		if (pullRefreshView != null) {
			pullRefreshView.setOnPullRefreshViewListener(this);
		}
		bindClickListeners(view);
		if (FeatureFlags.moreGamesEnabled) {
			addMoreGameButton(view);
		}
	}

	/**
	 * Each name from getEventNames registers this page as an observer. onDestroy removes them all
	 * in one call, removeObserver(this).
	 */
	@Override
	protected void onViewReady(Context context) {
		super.onViewReady(context);
		String[] names = getEventNames();
		if (names != null) {
			for (String e : names) {
				NotificationCenter.addObserver(this, e);
			}
		}
	}

	protected String[] getEventNames() {
		return null;
	}

	protected void addMoreGameButton(View view) {
		if (FeatureFlags.moreGamesEnabled && getMoreGameParams() != null) {
			ViewGroup container = (ViewGroup) view;
			View btn = ((Activity) getPageContext()).getLayoutInflater().inflate(R.layout.lanvotec_mg_button, container, false);
			// Id 3000 lets onDestroy find the button and clear its click listener.
			btn.setId(3000);
			container.addView(btn);
			btn.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSafeClick(View view) {
					Context context = getPageContext();
					EventTracker.trackEvent(context, "elmetia_community_more_game_click", null);
					MoreGamesPage page = new MoreGamesPage(context, null);
					showPage(context, page);
				}
			});
			btn.setOnTouchListener(new PressDimListener());
		}
	}

	protected Hashtable<String, Object> getMoreGameParams() {
		return null;
	}

	protected boolean isFullScreen() {
		return false;
	}

	/**
	 * Runs after the base resume. It stamps the resume time, syncs the close button and status
	 * bar, then replays notifications queued while paused.
	 */
	@Override
	public void onResume(Context context) {
		super.onResume(context);
		ensurePageSource();
		applyCloseButtonState();
		if (getTitleBar() != null) {
			StatusBarManager.setEnabled(getPageConfig().immersiveStatusBar);
		}
		// Status bar hide/show notifications reach handleNotification, which recomputes the
		// content's top margin.
		if (getPageConfig().immersiveStatusBar) {
			NotificationCenter.addObserver(this, "kt.queuedtask.statusbar.hide");
			NotificationCenter.addObserver(this, "kt.queuedtask.statusbar.show");
			updateStatusBarMargin();
		}
		PageUtils.reserved();
		// Only a page hosted by the overlay panel resyncs the tab bar and layout metrics with its
		// own full-screen setting.
		if (getOwner() == OverlayController.getPanel()) {
			OverlayController.setTabBarVisible(isFullScreen());
			LayoutMetrics.navbarEnabled = isFullScreen();
			LayoutMetrics.layout(getPageContext());
		}
		CommunityManager.addFlags(1);
		NotificationCenter.postNotificationByName("kt.useraction");
		flushPendingNotifications();
	}

	/**
	 * Adds the span since the last resume; for example, resumed at 10,000 ms and paused at 25,000
	 * ms adds 15,000 ms. The base onPause is called last.
	 */
	@Override
	public void onPause(Context context) {
		if (resumeTime > 0) {
			visibleDuration += (System.currentTimeMillis() - resumeTime);
		}
		applyPadding();
		// Each listed id must resolve to an AdapterView. Ids with no view or no ItemAdapter are
		// skipped.
		int[] adapterIds = getBindAdapterIds();
		if (adapterIds != null) {
			for (int adapterId : adapterIds) {
				AdapterView v = (AdapterView) getPageView().findViewById(adapterId);
				if (v != null) {
					ItemAdapter adapter = ItemAdapter.ofView(v);
					if (adapter != null) {
						adapter.resumeItems();
					}
				}
			}
		}
		super.onPause(context);
	}

	protected int[] getClickableIds() {
		return null;
	}

	protected int[] getClickExcludeIds() {
		return null;
	}

	private static boolean containsId(int[] ids, int id) {
		for (int i : ids) {
			if (i == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each clickable id found under view and not yet bound, sets a throttled listener that
	 * forwards to onBoundClick. A press-dim touch listener is added unless the id is in
	 * getClickExcludeIds. This must not run after onDestroy, which sets boundClickIds to null.
	 */
	protected void bindClickListeners(View view) {
		int[] clickIds = getClickableIds();
		if (clickIds != null) {
			int length = clickIds.length;
			for (int ti = 0; ti < length; ++ti) {
				int buttonId = clickIds[ti];
				View clickTarget = view.findViewById(clickIds[ti]);
				if (clickTarget != null && !boundClickIds.get(buttonId)) {
					clickTarget.setOnClickListener(new ThrottledClickListener() {
						@Override
						public void onSafeClick(View view) {
							BasePage.this.onBoundClick(view);
						}
					});
					boundClickIds.put(buttonId, true);
					int[] excludeIds = getClickExcludeIds();
					if (excludeIds == null || !containsId(excludeIds, clickIds[ti])) {
						clickTarget.setOnTouchListener(new PressDimListener());
					}
				}
			}
		}
	}


	/**
	 * Takes this page off its navigator: popped with the given animations when it is on top,
	 * removed otherwise. If the navigator is the overlay panel holding a single page, the whole
	 * overlay is dismissed instead. With no owner, nothing happens.
	 */
	public void open(Context context, Animation inAnim, Animation outAnim) {
		PageNavigator navigator = getOwner();
		// The window's only page closes the window, as the back key does (OverlayDialog).
		if (null != navigator && navigator == OverlayController.getPanel() && navigator.getSize() == 1) {
			OverlayController.requestDismiss();
			return;
		}
		if (null != navigator) {
			if (navigator.getTop() == this) {
				navigator.pop(context, inAnim, outAnim);
			} else {
				navigator.remove(context, this);
			}
		}
	}


	/**
	 * Both this method and pushPageSimple close the page through open without animations;
	 * onBackPressed relies on it.
	 */
	public void pushPage(Context context) {
		open(context, null, null);
	}

	public void pushPageSimple(Context context) {
		open(context, null, null);
	}

	private boolean isValidPage(LifecycleView p) {
		return p != null;
	}

	/**
	 * presentPage, showPage and presentPageFromContext all push p with no animations on
	 * getPageController; a null p is ignored. A page with neither an explicit controller nor an
	 * owner cannot push.
	 */
	public void presentPage(Context context, LifecycleView p) {
		if (!isValidPage(p)) {
			return;
		}

		PageNavigator c = getPageController();
		c.push(context, p, null, null);
	}

	public void showPage(Context context, LifecycleView p) {
		if (!isValidPage(p)) {
			return;
		}

		PageNavigator c = getPageController();
		c.push(context, p, null, null);
	}

	public void presentPageFromContext(LifecycleView p) {
		if (!isValidPage(p)) {
			return;
		}
		PageNavigator c = getPageController();
		c.push(getPageContext(), p, null, null);
	}

	@Override
	public void onDestroy(Context context) {
		// The page view is tracked before any cleanup, while isPaused still tells trackPageView
		// whether the current visible span still has to be counted.
		trackPageView();
		// Listener detachment below releases the page from views that may outlive it. Adapters are
		// cleared and unset so their items are dropped too.
		NotificationCenter.removeObserver(this);
		hideLoading();
		applyPadding();
		PullRefreshView pullRefreshView = getPullRefreshView();
		if (pullRefreshView != null) {
			pullRefreshView.setOnPullRefreshViewListener(null);
		}
		int[] clickIds = getClickableIds();
		if (clickIds != null) {
			int length = clickIds.length;
			for (int i = 0; i < length; ++i) {
				View clickTarget = getPageView().findViewById(clickIds[i]);
				if (clickTarget != null) {
					clickTarget.setOnClickListener(null);
					clickTarget.setOnTouchListener(null);
				}
			}
		}

		View titleBar = getTitleBar();
		if (titleBar != null) {
			View left, right;
			left = titleBar.findViewById(R.id.lanvotec_simpletitlebar_left);
			if (left != null) {
				left.setOnTouchListener(null);
				left.setOnClickListener(null);
			}

			right = titleBar.findViewById(R.id.lanvotec_simpletitlebar_tip);
			if (right != null) {
				right.setOnTouchListener(null);
				right.setOnClickListener(null);
			}
		}

		if (FeatureFlags.moreGamesEnabled && getMoreGameParams() != null) {
			View moreGamesButton = getPageView().findViewById(3000);
			if (moreGamesButton != null) {
				moreGamesButton.setOnClickListener(null);
			}
		}

		int[] adapterIds = getBindAdapterIds();
		if (adapterIds != null) {
			int length = adapterIds.length;
			for (int i = 0; i < length; ++i) {
				AdapterView v = (AdapterView) getPageView().findViewById(adapterIds[i]);
				if (v != null) {
					ItemAdapter adapter = ItemAdapter.ofView(v);
					if (adapter != null) {
						adapter.clear();
					}
					v.setAdapter(null);
				}
			}
		}


		if (pendingNotifications != null) {
			pendingNotifications.clear();
			pendingNotifications = null;
		}
		// Locks on this, like onBottomVisibilityChanged, so no tag is added to the list while it
		// is being cancelled.
		if (requestTags != null) {
			synchronized (this) {
				for (int integer : requestTags) {
					int tag = integer;
					NetManager.cancel(tag);
					if (KTLog.isLogOn()) {
						KTLog.v(getClass().getSimpleName(), "KTNet-CancelFromController(tag="
								+ tag + ",thread=" + Thread.currentThread().getName() + ")");
					}
				}
			}
		}
		// Set to null after the cleanup above. Any later bindClickListeners call would fail.
		boundClickIds = null;
		super.onDestroy(context);
	}

	@Override
	public void onBackPressed(Context context) {
		super.onBackPressed(context);
		pushPage(context);
	}

	protected Context getPageContext() {
		return context;
	}

	protected Context getContext() {
		return getPageContext();
	}

	protected Context getActivityContext() {
		return getPageContext();
	}

	/**
	 * The show is delayed by 200 ms. If hideLoading runs first, loadingShown is false when message
	 * 1001 arrives and nothing flashes. arg1 carries showIdView (shows this page's mask) and arg2
	 * carries maskIt (shows the kt_mask view).
	 */
	public void scheduleLoading(boolean showIdView, boolean maskIt) {
		if (!loadingShown) {
			loadingShown = true;
			Handler handler = getHandler();
			Message msg = handler.obtainMessage(1001, showIdView ? 1 : 0, maskIt ? 1 : 0);
			handler.sendMessageDelayed(msg, 200);
		}
	}

	public void showLoading() {
		scheduleLoading(false, false);
	}

	/**
	 * Posts the hide message without delay, and only when a show was scheduled.
	 */
	public void hideLoading() {
		if (loadingShown) {
			loadingShown = false;
			Handler handler = getHandler();
			handler.sendEmptyMessage(1002);
		}
	}

	/**
	 * Created lazily on the main looper, so both loading messages run on the UI thread whichever
	 * thread calls showLoading or hideLoading.
	 */
	protected Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper(), this);
		}
		return handler;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// The progress bar and the kt_mask view are looked up in the top page of the
			// controller, which may not be this page. The masks are shown only when that progress
			// bar exists.
			case 1001: {
				if (isDestroyed()) {
					return false;
				}
				if (loadingShown) {
					View rootView = getPageController().getTop().getPageView();
					View progressBar = rootView.findViewById(R.id.kt_progress);
					if (progressBar != null) {
						PullRefreshView pullRefreshView = getPullRefreshView();
						// While a pull-to-refresh is running, the progress bar stays INVISIBLE so
						// only the refresh indicator shows.
						progressBar.setVisibility((pullRefreshView != null && pullRefreshView.isRefreshing()) ? View.INVISIBLE : View.VISIBLE);
						if (msg.arg1 > 0) {
							View maskView = rootView.findViewById(maskViewId);
							if (maskView != null) {
								maskView.setVisibility(View.VISIBLE);
							}
						}
						if (msg.arg2 > 0) {
							View maskForViewpager = rootView.findViewById(R.id.kt_mask);
							if (maskForViewpager != null) {
								maskForViewpager.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
			break;
			// Clears the flag again because hideLoading may not be the sender. This page's mask is
			// found in its own view, while kt_mask is found in the top page's view.
			case 1002: {
				if (isDestroyed()) {
					return false;
				}
				loadingShown = false;
				View rootView = getPageController().getTop().getPageView();
				View v = rootView.findViewById(R.id.kt_progress);
				if (v != null) {
					v.setVisibility(View.INVISIBLE);
					v = getPageView().findViewById(maskViewId);
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					View maskForViewpager = rootView.findViewById(R.id.kt_mask);
					if (maskForViewpager != null) {
						maskForViewpager.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		return false;
	}


	@Override
	public void onRefresh() {
	}

	protected PullRefreshView getPullRefreshView() {
		return (PullRefreshView) getPageView().findViewById(R.id.lanvotec_pull_refresh_viewgroup);
	}

	/**
	 * Observer callback for NotificationCenter events. It is ignored after destroy and for data
	 * that is not a NotificationEvent.
	 */
	@Override
	public void update(Observable obserable, Object data) {
		if (isDestroyed()) {
			return;
		}
		if (data != null && data instanceof NotificationEvent) {
			NotificationEvent event = (NotificationEvent) data;
			// While paused, an event is queued unless its name was registered through
			// addEventName, in which case it is handled at once.
			boolean pending = isPaused();
			if (pending && observedEvents != null) {
				synchronized (observedEvents) {
					pending = !observedEvents.contains(event.name);
				}
			}
			if (pending) {
				KTLog.v(getClass().getSimpleName(), "LifeCycle.pendingNotification:" + event);
				if (pendingNotifications == null) {
					pendingNotifications = new Vector<NotificationEvent>();
				}
				pendingNotifications.add(event);
			} else {
				KTLog.v(getClass().getSimpleName(), "LifeCycle.handleNotification:" + event);
				handleNotification(event);
				// onLoadingChanged(false) runs only when nothing is left in the queue.
				if (pendingNotifications == null || pendingNotifications.isEmpty()) {
					onLoadingChanged(false);
				}
			}
		}
	}

	/**
	 * Empty or null names are ignored and duplicates are not added.
	 */
	protected synchronized void addEventName(String e) {
		if (!TextUtils.isEmpty(e)) {
			if (observedEvents == null) {
				observedEvents = new ArrayList<String>();
			}
			if (!observedEvents.contains(e)) {
				observedEvents.add(e);
			}
		}
	}

	private void updateStatusBarMargin() {
		if(getPageConfig().immersiveStatusBar) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) contentContainer.getLayoutParams();
			// Top margin is the status bar height dimension while the bar shows, and 0 otherwise.
			// Both layout param types used for contentContainer in createView are margin params,
			// so the cast holds.
			int topMargin = (StatusBarManager.isShowing() ? getPageContext().getResources().getDimensionPixelSize(R.dimen.kt_global_statusbar_height) : 0);
			mlp.topMargin = topMargin;
			contentContainer.setLayoutParams(mlp);
		}
	}

	/**
	 * Overrides that do not call this version lose the status bar margin updates.
	 */
	protected void handleNotification(NotificationEvent event) {
		if (event.matchesName("kt.queuedtask.statusbar.hide") || event.matchesName("kt.queuedtask.statusbar.show")) {
			updateStatusBarMargin();
		}

	}

	/**
	 * Replays in arrival order and stops if a handler destroys the page. onLoadingChanged(true) is
	 * called whenever a queue exists, even an empty one.
	 */
	private synchronized void flushPendingNotifications() {
		if (pendingNotifications != null) {
			for (NotificationEvent event : pendingNotifications) {
				handleNotification(event);
				if (isDestroyed()) {
					break;
				}
			}
			if (!isDestroyed()) {
				pendingNotifications.clear();
			}
			onLoadingChanged(true);
		}
	}

	/**
	 * Receives false after a live event with an empty queue and true after a replay.
	 */
	protected void onLoadingChanged(boolean finished) {
	}

	public void setPageController(PageNavigator c) {
		pageController = c;
	}

	private PageNavigator getPageController() {
		return pageController != null ? pageController : getOwner();
	}


	/**
	 * Records a request tag for cancellation in onDestroy. Duplicate tags are kept; trackRequest,
	 * dispatchRequest and addRequest(int) all delegate here.
	 */
	public synchronized void onBottomVisibilityChanged(int tag) {
		if (requestTags == null) {
			requestTags = new ArrayList<Integer>();
		}
		requestTags.add(tag);
	}

	/**
	 * Same as onBottomVisibilityChanged: records the tag of a request already dispatched.
	 */
	public void trackRequest(int tag) {
		onBottomVisibilityChanged(tag);
	}

	public void dispatchRequest(int tag) {
		onBottomVisibilityChanged(tag);
	}

	public void addRequest(int tag) {
		onBottomVisibilityChanged(tag);
	}

	/**
	 * Dispatches a request that an API helper built but did not send, and records its tag so
	 * onDestroy cancels it. Returns the tag.
	 */
	public int sendRequest(KTNetRequest request) {
		// The tag is recorded only after dispatch returns it, and it is returned to the caller as
		// well.
		int tag = NetManager.dispatch(request);
		onBottomVisibilityChanged(tag);
		return tag;
	}

	/** Same as sendRequest. */
	public int addRequest(KTNetRequest request) {
		return sendRequest(request);
	}

	/**
	 * adjustViewPadding shows the soft keyboard for its target, while applyPadding hides it for
	 * the whole page view.
	 */
	public void adjustViewPadding(View adjustTarget) {
		KeyboardUtil.showSoftInput(adjustTarget);
	}

	public void applyPadding() {
		KeyboardUtil.hideSoftInput(getPageView());
	}

	protected int[] getBindAdapterIds() {
		return null;
	}

	/**
	 * Pops the controller's stack back down to p; a null p is ignored.
	 */
	public void returnToPage(LifecycleView p) {
		if (p != null) {
			PageNavigator c = getPageController();
			c.popTo(getPageContext(), p);
		}
	}

	/**
	 * Makes the content container visible, since createView leaves it INVISIBLE, and reveals the
	 * title bar's add button if present. showContentImmediately does the same without the
	 * visibility check.
	 */
	protected void showContent() {
		if (contentContainer != null && contentContainer.getVisibility() != View.VISIBLE) {
			contentContainer.setVisibility(View.VISIBLE);
		}
		showAddButton();
	}

	protected void showContentImmediately() {
		if (contentContainer != null) {
			contentContainer.setVisibility(View.VISIBLE);
		}
		showAddButton();
	}

	private void showAddButton() {
		View titleBar = getTitleBar();
		if (titleBar != null) {
			View addButton = titleBar.findViewById(R.id.lanvotec_title_addbutton);
			if (addButton != null && addButton.getVisibility() != View.VISIBLE) {
				addButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public void showMenu(MenuPopup.MenuParams params) {
		computeAnchorRect(params);
		MenuPopup.showMenu((Activity) getPageContext(), params);
	}

	/**
	 * When the caller gave no bounds, the page view's on-screen visible rectangle is used as the
	 * menu anchor.
	 */
	protected void computeAnchorRect(MenuPopup.MenuParams params) {
		if (params.bounds == null) {
			View v = getPageView();
			if (v != null) {
				params.bounds = new Rect();
				v.getGlobalVisibleRect(params.bounds);
			}
		}
	}

	public void onBoundClick(View v) {

	}

	/**
	 * One instance per page, created on first use. configure and every reader share it, and
	 * synchronization keeps concurrent first calls from creating two.
	 */
	public synchronized PageConfig getPageConfig() {
		if (pageConfig == null) {
			pageConfig = new PageConfig();
		}
		return pageConfig;
	}

	protected synchronized PageConfig fetchPageConfig() {
		return getPageConfig();
	}

	// Falls back to the previous page's name as the source of this page.
	protected void ensurePageSource() {
		// The previous page is cast to BasePage, so that lookup expects a BasePage below this one.
		if (TextUtils.isEmpty(pageSource)) {
			PageNavigator c = getPageController();
			BasePage p = (BasePage) c.getPrevious(this);
			if (p != null) {
				pageSource = p.getPageConfig().pageName;
			}
		}
		// Stamped on every resume, even when pageSource was already known. onPause and
		// trackPageView measure from it.
		resumeTime = System.currentTimeMillis();
	}

	/**
	 * Sends "pv_" plus pageName with the source and a duration label. When tracking is off, the
	 * accumulated time is kept rather than reset.
	 */
	protected void trackPageView() {
		PageConfig config = getPageConfig();
		if (config.trackPageView && !TextUtils.isEmpty(config.pageName)) {
			HashMap<String, Object> extras = new HashMap<String, Object>(2);
			String eventName = "pv_" + config.pageName;
			extras.put("from", pageSource);
			// Time since the last resume is added only if the page is not paused, because onPause
			// has already counted that span.
			if (resumeTime > 0 && !isPaused()) {
				visibleDuration += (System.currentTimeMillis() - resumeTime);
			}
			// The label is the first bucket whose bound exceeds the seconds. For 45 s, 45 ≥ 5 and
			// 45 ≥ 20 but 45 < 60, so index 2 gives "20-60s". For 2000 s every bound is passed, so
			// index 5 gives ">20m".
			long duration = visibleDuration / 1000;
			int bucketIdx = 0;
			for (; bucketIdx < DURATION_BUCKETS_SEC.length; ++bucketIdx) {
				if (duration >= DURATION_BUCKETS_SEC[bucketIdx]) {
					continue;
				} else {
					break;
				}
			}
			extras.put("du", DURATION_LABELS[bucketIdx]);

			EventTracker.trackEventWithParams(getPageContext(), eventName, extras);
			// Both counters reset after sending, so a later call does not report the same time
			// twice.
			visibleDuration = 0;
			resumeTime = 0;
		}
	}
}
