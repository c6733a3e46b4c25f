/*
 * A process-wide singleton that links the SDK's community window to the host game. It records
 * whether the window is open and forwards game-facing callbacks for rewards, appear and disappear,
 * deep links and sound. It also runs the start-up network chain: openCommunity fetches app info,
 * then syncs data, and only a successful sync marks LoadFlags as synced and checks rewards. The
 * constructor subscribes the instance to login-status, new-notice and auto-update notifications;
 * while the window is closed, the first new notice is shown as a bottom popup. Much of the state
 * is static (open flag, popup, notice lists, interstitial cache), so the static and instance
 * methods share it.
 */
package com.elmetia.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.NetUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefStore;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.account2.LoginManager;
import com.elmetia.analytics.EventTracker;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.draft.TopicActions;
import com.elmetia.core.api.ApiClient;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.friends.FriendRequestsViewer;
import com.elmetia.friends.ContactsInvitePage;
import com.elmetia.interstial.InterstitialManager;
import com.elmetia.interstial.api.InterstitialApi;
import com.elmetia.pagination.MessageListResponse;
import com.elmetia.model.InterstitialAd;
import com.elmetia.model.JsonModel;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.PushMessage;
import com.elmetia.model.UserModel;
import com.elmetia.notice.NoticeArrayStack;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.tagging.Tagging;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.SoundManager;
import com.elmetia.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("NewApi")
public class CommunityManager implements Handler.Callback, Observer {
    public static int unreadTotal = 0;

    /**
     * Set by markUpdatePending. It is cleared either by consumePendingUpdate, which reports it, or
     * by applyPendingUpdate, which first captures a screenshot.
     */
    private boolean pendingUpdate;

    public void markUpdatePending() {
        pendingUpdate = true;
    }

    /**
     * Read-and-clear: returns true at most once per markUpdatePending. For example, mark, then
     * consume gives true, and a second consume gives false. Going through getInstance creates the
     * singleton if it does not exist yet.
     */
    public static boolean consumePendingUpdate() {
        boolean result = getInstance().pendingUpdate;
        getInstance().pendingUpdate = false;
        return result;
    }

    /**
     * Captures a screenshot through the app context only when an update is pending, then clears
     * the flag, so a later consumePendingUpdate returns false.
     */
    public void applyPendingUpdate() {
        if (pendingUpdate) {
            KTLog.v("ElmeTiaCallStack", "update");
            Tools.captureScreenshot(SdkCore.getAppContext());
            pendingUpdate = false;
        }
    }

    public void onAccountChanged(UserModel user, String userToken) {
    }

    public static String currentPageId;

    /**
     * Stores the page id in the static field and reports a page view for it against the app
     * context.
     */
    public static void setCurrentPageId(String pageId) {
        CommunityManager.currentPageId = pageId;
        EventTracker.trackPageView(SdkCore.getAppContext(), pageId);
    }

    /**
     * Static open state of the community window. Only setOpen flips it, and the notice popup,
     * openCommunity and resetState all read it.
     */
    public static boolean isOpen = false;

    private ElmeTia.OnDispatchRewardsListener dispatchRewardsListener;
    private ElmeTia.OnAppearListener appearListener;
    private ElmeTia.OnDisappearListener disappearListener;
    private ElmeTia.OnActivityStatusChangedListener activityStatusListener;
    private ElmeTia.OnDeepLinkListener deepLinkListener;
    private FrameLayout rootLayout;
    private Handler uiHandler;
    public static String defaultState = "state_general";

    public static boolean isRefreshing = false;

    private static CommunityManager instance;

    /**
     * Lazily creates the single instance. The method is synchronized so concurrent first calls
     * create only one instance; each construction registers observers, so a second instance would
     * register them twice.
     */
    public static synchronized CommunityManager getInstance() {
        if (instance == null) {
            instance = new CommunityManager();
        }
        return instance;
    }

    /**
     * Kept within [0, 360) by setRotation.
     */
    private static float rotation = 0;

    /**
     * Construction resets the static open and refreshing flags and subscribes this instance to the
     * three notifications handled in update. The handler delivers messages on the main looper to
     * handleMessage.
     */
    private CommunityManager() {
        isOpen = false;
        isRefreshing = false;
        NotificationCenter.addObserver(this, "kt.loginstatus.changed");
        NotificationCenter.addObserver(this, "kt.newnoti.received");
        NotificationCenter.addObserver(this, "kt.bi.autoupdated");
        uiHandler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * The notice popup currently shown, if any. It is static so that static paths such as
     * resetState and openCommunity can close it through dismissPopup.
     */
    private static PopupWindow notificationPopup;

    /**
     * Shared by the popup's three click targets. The dismiss is posted through a Handler bound to
     * the calling thread's looper. Only the action button (readMoreClicked true) removes the
     * notice from NoticeArrayStack and acts on it; tapping the body or the close icon only
     * dismisses.
     */
    private void handleInformClick(View contentView, final PushMessage data, final JsonModel lastNotice,
            final PopupWindow p, boolean readMoreClicked) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                p.dismiss();
            }
        });

        if(readMoreClicked) {
            NoticeArrayStack.getInstance().removeNotice(lastNotice);
            // For topic and collection notices, clickValue must be a decimal long, or parseLong
            // throws. The target is opened, then the message is marked read and marked handled.
            // Any other type opens the notification page instead.
            if(data.type.equals("gotopic")) {
                TopicActions.openTopicFromNotification(Long.parseLong(data.clickValue), 0, false);
                ApiClient.markRead(data.msgId, new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest kyNetRequest, boolean okOrFail, Object successObj,
                                                     Object objFailed) {
                    }
                });
                ApiClient.markHandled(data.msgId, null);
            } else if(data.type.equals("gocollection")) {
                TopicActions.openCollectionFromNotification(Long.parseLong(data.clickValue), 0, false);
                ApiClient.markRead(data.msgId, new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest kyNetRequest, boolean okOrFail, Object successObj,
                                                     Object objFailed) {
                    }
                });
                ApiClient.markHandled(data.msgId, null);
            } else {
                PageUtils.showNotificationPage();
            }
        }
    }

    /**
     * Filled from the stack's interstitial notices on each new-notice event, but only while chat
     * is enabled.
     */
    public static ArrayList<JsonModel> chatMessages  = new ArrayList<>();
    /**
     * Replaced by the stack's notice list on each new-notice event, and cleared after its first
     * entry is shown or when an interstitial blocks the popup.
     */
    public static ArrayList<JsonModel> notificationQueue      = new ArrayList<>();

    /**
     * Shows one notice as a popup at the bottom centre of the current activity. lastNotice must be
     * a PushMessage, and the app context is cast to Activity, so SdkCore must hold an Activity at
     * this point. Any earlier popup is dismissed first, so at most one popup is tracked.
     */
    public void showInformPopup(final JsonModel lastNotice) {
        final PushMessage data = (PushMessage) lastNotice;
        // While chat is enabled and an interstitial is pending, queued notices are dropped rather
        // than shown over it.
        if(FeatureFlags.chatEnabled && InterstitialManager.pending){
            if(notificationQueue != null) {
                notificationQueue.clear();
            }
            return;
        }
        if (SdkCore.getAppContext() != null) {
            // The user's receive-new-status preference defaults to true; turning it off suppresses
            // all notice popups.
            if (!PrefStore.getPrefs(SdkCore.getAppContext()).getBoolean("kt_receive_new_status",
                    true)) {
                return;
            }
        }
        if (rootLayout == null) {
        }

        dismissPopup();

        Activity activity = (Activity) SdkCore.getAppContext();
        LayoutInflater inflater = activity.getLayoutInflater();
        final View contentView = inflater.inflate(R.layout.lanvotec_frame_game_inform_layout, null);
        final PopupWindow p = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        notificationPopup = p;
        contentView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View view) {
                handleInformClick(contentView, data, lastNotice, p, false);
            }
        });

        View inform = contentView.findViewById(R.id.lanvotec_frame_game_inform);
        TextView actionTag = (TextView) contentView.findViewById(R.id.lanvotec_frame_game_inform_action_tag);
        // Topic and collection notices get a "go" label on the action; all other types get "read
        // more".
        if (data.type.equals("gotopic") || data.type.equals("gocollection")) {
            actionTag.setText(R.string.kt_go);
        } else {
            actionTag.setText(R.string.kt_read_more);
        }

        inform.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View view) {
            handleInformClick(contentView, data, lastNotice, p, true);
            }
        });

        ((TextView) contentView.findViewById(R.id.lanvotec_frame_game_inform_title)).setText(((PushMessage) lastNotice).title);
        ((TextView) contentView.findViewById(R.id.lanvotec_frame_game_inform_content)).setText(((PushMessage) lastNotice).content);

        ((ImageView) contentView.findViewById(R.id.lanvotec_frame_game_inform_close))
                .setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View view) {
                handleInformClick(contentView, data, lastNotice, p, false);
            }
        });

        final ImageView iconView = (ImageView) contentView.findViewById(R.id.lanvotec_frame_game_inform_icon);

        // The icon shows only when an icon URL is present. The image is requested as a square of
        // AppConfig.iconSizeLarge and is set only if the cache returns a non-null bitmap.
        if (!TextUtils.isEmpty(((PushMessage) lastNotice).iconUrl)) {
            iconView.setVisibility(View.VISIBLE);

            int imageSize = AppConfig.iconSizeLarge;
            String url = ((PushMessage) lastNotice).iconUrl;

            String imgUrl = CommonUtils.appendImageSize(url, imageSize, imageSize);
            BitmapCaches.getInstance();
            BitmapCaches.getThumbCache().load(imgUrl, new BitmapLoadCallback() {
                @Override
                public void onLoadStarted(String url) {
                }

                @Override
                public void onLoadFinished(String url, Bitmap bitmap) {
                    if (bitmap != null) {
                        iconView.setImageBitmap(bitmap);
                    }
                }
            });
        } else {
            iconView.setVisibility(View.GONE);
        }

        // A transparent background is set together with outside-touchable, so a touch outside the
        // popup can dismiss it.
        p.setBackgroundDrawable(
                new ColorDrawable(SdkCore.getAppContext().getResources().getColor(android.R.color.transparent)));
        p.setOutsideTouchable(true);
        p.setTouchable(true);
        p.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        p.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        // The popup sits 40dp above the bottom edge. In portrait the navigation bar height is
        // added to y; in landscape x shifts left by half of it. Example at 3x density with a 144px
        // bar: portrait yOffset = 120 + 144 = 264, landscape xOffset = -72.
        int xOffset = 0;
        int yOffset = 0;
        yOffset += SysUtils.dip2px(SdkCore.getAppContext(), 40);

        int navBarHeight = getNavigationBarHeight(activity);
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            xOffset -= navBarHeight / 2;
        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            yOffset += navBarHeight;
        }

        p.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, xOffset, yOffset);

        // Reports the popup as shown and marks the "message" integration task complete.
        EventTracker.trackPopupShown(activity);

        CommonUtils.notifyIntegrateTaskComplete(INTEGRATE_MESSAGE_TASK);
    }

    // 判断有没有需要底部虚拟按键的手机
    private boolean hasSoftNavigationBar(Context activity) {
        // Reports a soft bar only when the device shows neither a permanent menu key nor a
        // hardware back key. The menu key is queried on API 14 and above and treated as absent
        // below that.
        boolean hasSoftwareKeys;
        if (Build.VERSION.SDK_INT >= 14) {
            hasSoftwareKeys = ViewConfiguration.get(activity).hasPermanentMenuKey();
        } else {
            hasSoftwareKeys = false;
        }

        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasSoftwareKeys && !hasBackKey) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when no soft bar is detected. Otherwise it returns the platform's
     * navigation_bar_height dimension in pixels, looked up by name in the "android" package.
     */
    private int getNavigationBarHeight(Activity activity) {
        if (!hasSoftNavigationBar(activity)) {
            return 0;
        }

        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Fetched interstitial ads, keyed by the ad id that was requested. preloadInterstitial fills
     * it and resetState clears it.
     */
    private static HashMap<String, JsonModel> interstitialCache = new HashMap<String, JsonModel>();

    /**
     * Clears per-session state: the interstitial cache, the load flags and the notice popup, and
     * marks contacts to be fetched again. If the window is open, the timed open event is ended on
     * the UI thread.
     */
    public static void resetState(final Context context) {
        interstitialCache.clear();
        LoadFlags.reset();
        dismissPopup();
        ContactsInvitePage.needsFetch = true;
        if (SdkCore.getAppContext() != null) {
            ((Activity) SdkCore.getAppContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isOpen) {
                        EventTracker.trackEventEnd(context, "elmetia_community_open");
                    }
                }
            });
        }
    }

    /**
     * Only a successful sync marks LoadFlags as synced and queries the new messages.
     */
    private static void syncAndCheckRewards() {
        KTNetRequestAdapter delegate = new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean okOrFail, Object successObj,
                    Object objFailed) {
                if (okOrFail) {
                    LoadFlags.markSynced();
                    // New inbox messages reach InboxManager, which badges the inbox and shows notices.
                    RewardCenter.getInstance().checkRewards();
                }
            }
        };

        // Uses the app context rather than a caller's context; syncData returns without calling
        // the delegate when it is null.
        syncData(SdkCore.getAppContext(), delegate);
    }

    /**
     * A sync with no completion listener, run after a login.
     */
    private static void refreshQuietly(final Context context) {
        syncData(context, null);
    }

    /**
     * A null context returns without calling the listener. A missing session key or a gameId of 0
     * or less reports failure to the listener at once, with a null request, and sends nothing.
     * Otherwise the result comes from ApiClient.refreshData.
     */
    public static final void syncData(final Context context, final KTNetRequestAdapter listener) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(KTSharedProps.sessionKey) || KTBaseInfo.gameId <= 0) {
            if (listener != null) {
                listener.onNetRequestComplete(null, false, null, null);
            }
            return;
        }

        ApiClient.refreshData(listener);
    }

    /**
     * Chains fetchUserInfo into a sync. When the fetch completes, successfully or not, the game
     * open is reported if the fetch succeeded, and then syncAndCheckRewards always runs. If
     * fetchUserInfo returns early on an empty app key, the chain stops there. Separately, if the
     * window is already open, the timed open event starts and any notice popup closes, on the UI
     * thread.
     */
    public static void openCommunity(final Context context) {
        KTNetRequestAdapter listener = new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean okOrFail, Object successObj,
                    Object objFailed) {
                if (okOrFail) {
                    SdkCore.reportGameOpen(context, true);
                }
                syncAndCheckRewards();
            }
        };

        fetchUserInfo(context, listener);
        if (SdkCore.getAppContext() != null) {
            ((Activity) SdkCore.getAppContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isOpen) {
                        EventTracker.trackEventStart(context, "elmetia_community_open", null);
                        dismissPopup();
                    }
                }
            });
        }

    }

    /**
     * Loads the base info cached in prefs if nothing is parsed yet, and configures Tagging from
     * the cached data stats. An empty app key returns without calling the listener.
     */
    public static final void fetchUserInfo(final Context context, final KTNetRequestAdapter listener) {
        if (!KTBaseInfo.isParsed()) {
            KTBaseInfo.loadFromPrefs(context);

            if (KTBaseInfo.dataStats != null) {
                Tagging.configure(context, KTBaseInfo.dataStats, null, SysUtils.generateDeviceId(context));
            }
        }

        if (TextUtils.isEmpty(SdkCore.getAppKey())) {
            return;
        }

        ApiClient.fetchAppInfo(new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean okOrFail, Object successObj,
                    Object objFailed) {
                if (okOrFail) {
                    // On success the info is parsed and saved. The listener runs before
                    // reportGameOpen(context, false), and Tagging is then configured again with
                    // the fresh stats.
                    KTBaseInfo.parseBaseInfo(successObj.toString());
                    KTBaseInfo.saveToPrefs(context);
                    if (listener != null) {
                        listener.onNetRequestComplete(request, okOrFail, successObj, objFailed);
                    }
                    SdkCore.reportGameOpen(context, false);
                    if (KTBaseInfo.dataStats != null) {
                        Tagging.configure(context, KTBaseInfo.dataStats, null, SysUtils.generateDeviceId(context));
                    }
                } else if (listener != null) {
                    // On failure the listener receives okOrFail equal to whether base info was
                    // already parsed. For example, when offline with info loaded from prefs, the
                    // listener sees true, and openCommunity reports the game open as if the fetch
                    // had succeeded.
                    boolean primary = KTBaseInfo.isParsed();
                    listener.onNetRequestComplete(request, primary, successObj, objFailed);
                }
            }
        });
    }

    /**
     * Runs on close: tracks the community close, releases all bitmap caches and flushes network
     * data to disk.
     */
    protected void releaseResources() {
        Tagging.trackCommunityClose(SdkCore.getAppContext());

        BitmapCaches.releaseAll();
        NetUtils.flushToDisk();
    }

    /**
     * Does nothing when the state does not change. Opening enables sound effects, starts the timed
     * open event, optionally replaces the screenshot, calls the appear listener and posts
     * kt.mainwindow.open. Closing disables sound effects, closes the popup, releases resources,
     * ends the event, calls the disappear listener and posts kt.mainwindow.closed.
     */
    public void setOpen(boolean open) {
        if (open == isOpen)
            return;

        Context context = SdkCore.getAppContext();
        if (!isOpen) {
            SoundManager.setEffectsEnabled(true);
            EventTracker.trackEventStart(context, "elmetia_community_open", null);
            if (FeatureFlags.screenshotEnabled) {
                Tools.deleteScreenshotFiles(SdkCore.getAppContext());
                Tools.takeScreenshot((Activity) SdkCore.getAppContext());
            }

            if (appearListener != null) {
                appearListener.onAppear();
            }

            NotificationCenter.postNotificationByName("kt.mainwindow.open");
        } else {
            SoundManager.setEffectsEnabled(false);
            FriendRequestsViewer.setActive(true);
            dismissPopup();
            releaseResources();
            EventTracker.trackEventEnd(context, "elmetia_community_open");
            if (disappearListener != null) {
                disappearListener.onDisappear();
            }

            NotificationCenter.postNotificationByName("kt.mainwindow.closed");
        }

        // Flipped last, so the listeners and observers called above still see the previous state.
        isOpen = !isOpen;
    }

    private static void dismissPopup() {
        if (notificationPopup != null) {
            if (notificationPopup.isShowing()) {
                notificationPopup.dismiss();
                notificationPopup = null;
            }
        }
    }

    public void setDispatchRewardsListener(ElmeTia.OnDispatchRewardsListener dispatchRewardsListener) {
        this.dispatchRewardsListener = dispatchRewardsListener;
    }

    public void setAppearListener(ElmeTia.OnAppearListener appearListener) {
        this.appearListener = appearListener;
    }

    public void setDisappearListener(ElmeTia.OnDisappearListener disappearListener) {
        this.disappearListener = disappearListener;
    }

    public void setActivityStatusListener(ElmeTia.OnActivityStatusChangedListener activityStatusListener) {
        this.activityStatusListener = activityStatusListener;
        // Setting this listener also reloads the load flags.
        LoadFlags.reloadFlags();
    }

    /**
     * Each call registers a new observer for kt.useraction. When that event fires with a non-zero
     * flag mask, the mask is reset and message 0 is sent to the handler. Flags added between two
     * user actions therefore produce one message; with no flags set, no message is sent.
     */
    public static void setUserActionHandler(final Handler handler) {
        NotificationCenter.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (data == null || !(data instanceof NotificationEvent)) {
                    return;
                }
                NotificationEvent evt = (NotificationEvent) data;
                if ("kt.useraction".equals(evt.name)) {
                    if (pendingFlags != 0) {
                        pendingFlags = 0;
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                }
            }
        }, "kt.useraction");
    }

    private static int pendingFlags;

    /**
     * Bits accumulate by OR: addFlags(1) followed by addFlags(4) gives 5, and the whole mask
     * resets at the next user action.
     */
    public static void addFlags(int flags) {
        pendingFlags |= flags;
    }

    public ElmeTia.OnActivityStatusChangedListener getActivityStatusListener() {
        return activityStatusListener;
    }

    /**
     * The reward is delivered, and the "gift" integration task marked complete, only when a
     * listener is set.
     */
    public void dispatchReward(ElmeTia.Reward reward) {
        if (dispatchRewardsListener != null) {
            dispatchRewardsListener.onDispatchRewards(reward);
            CommonUtils.notifyIntegrateTaskComplete(INTEGRATE_GIFT_TASK);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 1:

            return true;
        }
        return false;
    }

    private static boolean keepAwake;

    /**
     * Java's % keeps the sign, so negatives are corrected afterwards: -90 gives -90, then 270; 725
     * gives 5.
     */
    public static void setRotation(float rotation) {
        CommunityManager.rotation = rotation;
        CommunityManager.rotation %= 360;
        if (CommunityManager.rotation < 0) {
            CommunityManager.rotation += 360;
        }
    }

    public static float getRotation() {
        return rotation;
    }

    public void onSessionStart() {
    }

    public static void setKeepAwake(boolean keepAwake) {
        CommunityManager.keepAwake = keepAwake;
    }

    /**
     * Same as setKeepAwake: a share to another app keeps the SDK awake while the game is away.
     */
    public static void setShareInProgress(boolean inProgress) {
        setKeepAwake(inProgress);
    }
    
    /**
     * On success the ad is cached under the requested adId, with extraData set to that id; a reply
     * whose ad.adId is null is not cached. With show true, showInterstitial then runs and finds
     * the ad in the cache. A failed fetch is ignored and the listener is not called.
     */
    public static void preloadInterstitial(final String adId, final boolean show, final ElmeTia.OnInterstialNotificationEventListener listener) {
		InterstitialApi.fetch(adId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean okOrFail, Object successObj, Object objFailed) {
				if (okOrFail) {
					InterstitialAd ad = (InterstitialAd) successObj;
					if (ad.adId == null) {
						return;
					}

					ad.extraData = adId;
					interstitialCache.put(adId, ad);
					if (show) {
						showInterstitial(adId, listener);
					}
				}
			}
		});
	}

	public static boolean hasInterstitial(String adId) {
		return interstitialCache.containsKey(adId);
	}

	/**
	 * Shows a cached ad at once; otherwise it fetches the ad with show set, so it appears after
	 * the fetch if the reply carries an ad id.
	 */
	public static void showInterstitial(String adId, ElmeTia.OnInterstialNotificationEventListener listener) {
		if (hasInterstitial(adId)) {
			InterstitialAd data = (InterstitialAd) interstitialCache.get(adId);
			InterstitialManager.tryShow(0, null, data, adId, listener);
		}
		else {
			preloadInterstitial(adId, true, listener);
		}
	}

	public void setDeepLinkListener(ElmeTia.OnDeepLinkListener deepLinkListener) {
		this.deepLinkListener = deepLinkListener;
	}
	
	/**
	 * The URL is forwarded, and the deep-link integration task marked complete, only when a
	 * listener is set.
	 */
	public void handleDeepLink(String url) {
		if (deepLinkListener != null) {
			deepLinkListener.onDeepLink(url);
            CommonUtils.notifyIntegrateTaskComplete(INTEGRATE_DEEPLINK_TASK);
		}
	}

    @Override
    public void update(Observable observable, Object data) {
        if (data == null || !(data instanceof NotificationEvent)) {
            return;
        }

        NotificationEvent evt = (NotificationEvent) data;
        if ("kt.loginstatus.changed".equals(evt.name)) {
            // The game's login status listener gets a toUser() copy, or null when logged out. A
            // login triggers a sync with no listener.
            LoginManager.notifyStatusChanged(LoginManager.isLoggedIn() ? LoginManager.getCurrentUser().toUser() : null);
            if (LoginManager.isLoggedIn()) {
                refreshQuietly(SdkCore.getAppContext());
            }
        } else if (evt.matchesName("kt.newnoti.received")) {
            // The event object is expected to be a MessageListResponse; a null object is ignored.
            MessageListResponse d = (MessageListResponse) evt.obj;
            KTLog.v("KTCommunity", "onMessagesStateChanged");
            if (d != null) {
            	NoticeArrayStack.getInstance().addNotices(d.getItems());
                notificationQueue = NoticeArrayStack.getInstance().getNotices();
                if(FeatureFlags.chatEnabled){
                    chatMessages  = NoticeArrayStack.getInstance().getInterstitialNotices();
                }
                // Only the first queued notice gets a popup; clearing the queue drops the rest of
                // this batch from it.
                if(!CommunityManager.isOpen && notificationQueue.size() > 0) {
                    showInformPopup(notificationQueue.get(0));
                    notificationQueue.clear();
                }
            }
        } else if (evt.matchesName("kt.bi.autoupdated")) {
            syncAndCheckRewards();
        }
    }
    
    public void setSoundStartListener(ElmeTia.OnSoundStartListener soundStartListener) {
    	this.soundStartListener = soundStartListener;
    }
    
    /**
     * Both sound callbacks mark the same "handle_sound" integration task complete, but only when
     * their listener is set.
     */
    public void notifySoundStart() {
    	if (soundStartListener != null) {
    		soundStartListener.onSoundStart();
            CommonUtils.notifyIntegrateTaskComplete(INTEGRATE_SOUND_TASK);
    	}
    }
    
    public void setSoundStopListener(ElmeTia.OnSoundStopListener soundStopListener) {
    	this.soundStopListener = soundStopListener;
    }
    
    public void notifySoundStop() {
    	if (soundStopListener != null) {
    		soundStopListener.onSoundStop();
            CommonUtils.notifyIntegrateTaskComplete(INTEGRATE_SOUND_TASK);
    	}
    }
    
    private ElmeTia.OnSoundStartListener soundStartListener;
    private ElmeTia.OnSoundStopListener soundStopListener;
    /**
     * Keys passed to CommonUtils.notifyIntegrateTaskComplete when the matching callback is
     * delivered or the notice popup is shown.
     */
    private static final String INTEGRATE_SOUND_TASK           = "handle_sound";
    private static final String INTEGRATE_GIFT_TASK            = "gift";
    private static final String INTEGRATE_DEEPLINK_TASK        = "handle_deeplink";
    private static final String INTEGRATE_MESSAGE_TASK         = "message";
}
