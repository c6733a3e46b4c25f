package com.elmetia.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvotec.cache.CacheSettings;
import com.lanvotec.net.NetContext;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.plugin.PluginCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.account2.LoginManager;
import com.elmetia.analytics.EventTracker;
import com.elmetia.topic.TopicDraftManager;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.reward.RedemptionPage;
import com.elmetia.interstial.InterstitialManager;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.open.ElmeTia;
import com.elmetia.plugin.analytics.EventUploader;
import com.elmetia.tagging.Tagging;
import com.elmetia.tools.SoundManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
 * The SDK's process-wide core. It keeps the host Activity, the app key and the app secret given to
 * ElmeTia.startWithAppKey, starts the subsystems, follows the host's resume and pause, runs the
 * periodic sync and keeps the interstitial and availability listeners of the game.
 */
public class SdkCore {
    private static final String TAG = "KTSdkCore";

    private static Context appContext;
    private static String appKey;
    private static String appSecret;
    private static boolean started;
    private static boolean gameOpenReported;

    private static Handler syncHandler;
    /**
     * Posts "kt.bi.autoupdated", which makes CommunityManager sync, and comes back after the
     * refresh interval while the host is in the foreground.
     */
    private static final Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            NotificationCenter.postNotificationByName("kt.bi.autoupdated");
            getSyncHandler().postDelayed(this, AppConfig.getRefreshInterval());
        }
    };

    private static final HashMap<String, ElmeTia.OnInterstialNotificationEventListener> interstitialListeners = new HashMap<String, ElmeTia.OnInterstialNotificationEventListener>();
    /**
     * Features asked for while another interstitial was on screen, in the order asked.
     */
    private static final LinkedList<String> pendingInterstitials = new LinkedList<String>();

    private static ElmeTia.OnAvailabilityChangedListener availabilityListener;
    private static boolean available;

    /**
     * On every base info update the session key follows the server's "s_s", and the availability
     * listener hears of a change of KTBaseInfo.isActive().
     */
    private static final Observer baseInfoObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (!(data instanceof NotificationEvent) || !((NotificationEvent) data).matchesName("kt.bi.updated")) {
                return;
            }
            if (!TextUtils.isEmpty(KTBaseInfo.serviceHost)) {
                KTSharedProps.sessionKey = KTBaseInfo.serviceHost;
            }
            boolean active = KTBaseInfo.isActive();
            if (active != available) {
                available = active;
                if (availabilityListener != null) {
                    availabilityListener.onAvailabilityChanged(active);
                }
            }
        }
    };

    /**
     * Keeps the host's context and keys and starts the SDK. The one-time parts (caches, sounds,
     * config, the saved login) run on the first call only; the community start and the sync run on
     * every call.
     */
    public static void start(Context context, String appKey, String appSecret) {
        SdkCore.appContext = context;
        SdkCore.appKey = appKey;
        SdkCore.appSecret = appSecret;
        KTLog.v(TAG, "start");

        if (!started) {
            started = true;
            NetContext.setProvider(new NetContext.ContextProvider() {
                @Override
                public Context getContext() {
                    return SdkCore.getAppContext();
                }
            });
            NotificationCenter.addObserver(baseInfoObserver, "kt.bi.updated");
            CacheSettings.init(context);
            SoundManager.init(context);
            AppConfig.loadConfig(context);
            Tagging.setAppKey(context, appKey);
            // The plugins the host ships are looked up by category before any is executed.
            PluginCenter.initialize(context);
            LoginManager.restoreSession(context);
            CommunityManager.getInstance();
            TopicDraftManager.getDrafts(); // loads the class, whose static block registers its observers
        }
        // The overlay opens only once the SDK has been started.
        KTBaseInfo.strictMode = true;

        CommunityManager.openCommunity(context);
        startSync();
    }

    public static void onActivityResume(Context context) {
        if (context != null) {
            appContext = context;
        }
        NotificationEvent changed = new NotificationEvent("kt.activity.changed");
        changed.obj = appContext;
        NotificationCenter.postNotification(changed);
        NotificationCenter.postNotificationByName("kt.activity.resume");

        Tagging.start(appContext);
        EventUploader uploader = EventUploader.getInstance();
        if (uploader != null) {
            uploader.onStart(appContext);
        }
        startSync();
    }

    public static void onActivityPause(Context context) {
        stopSync();
        NotificationCenter.postNotificationByName("kt.activity.pause");

        Context current = context != null ? context : appContext;
        Tagging.stop(current);
        EventUploader uploader = EventUploader.getInstance();
        if (uploader != null) {
            uploader.onStop(current);
        }
    }

    /**
     * The game's update() call: a screenshot waiting for the game's thread is taken now.
     */
    public static void onGameUpdate() {
        CommunityManager.getInstance().applyPendingUpdate();
    }

    /**
     * Opens the community window on its start page.
     */
    public static void showCommunity() {
        OverlayController.show();
    }

    /**
     * Opens the community window on the redemption page, where a code is redeemed for rewards.
     */
    public static void showRedemptionPage() {
        OverlayController.showWithPage(new RedemptionPage(appContext, null, null));
    }

    /**
     * Shows the interstitial of the next feature that was asked for while another one was on
     * screen. Nothing happens when none waits.
     */
    public static void showNextInterstitial() {
        String feature;
        synchronized (pendingInterstitials) {
            feature = pendingInterstitials.poll();
        }
        if (feature != null) {
            showInterstitial(feature);
        }
    }

    /**
     * Keeps one listener per feature and fetches the feature's interstitial ahead, without showing
     * it, so hasInterstitial can answer.
     */
    public static void registerInterstitialListener(String feature, ElmeTia.OnInterstialNotificationEventListener listener) {
        interstitialListeners.put(feature, listener);
        CommunityManager.preloadInterstitial(feature, false, listener);
    }

    /**
     * While another interstitial is on screen the feature waits for showNextInterstitial.
     */
    public static void showInterstitial(String feature) {
        if (InterstitialManager.pending) {
            synchronized (pendingInterstitials) {
                if (!pendingInterstitials.contains(feature)) {
                    pendingInterstitials.add(feature);
                }
            }
            return;
        }
        CommunityManager.showInterstitial(feature, interstitialListeners.get(feature));
    }

    public static boolean hasInterstitial(String feature) {
        return CommunityManager.hasInterstitial(feature);
    }

    public static void setAvailabilityListener(ElmeTia.OnAvailabilityChangedListener listener) {
        availabilityListener = listener;
    }

    /**
     * The host Activity given to ElmeTia.startWithAppKey, or the one last resumed.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    /**
     * Records the game's open once per launch, with whether the synced base info was in hand.
     */
    public static void reportGameOpen(Context context, boolean synced) {
        if (gameOpenReported) {
            return;
        }
        gameOpenReported = true;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("synced", synced ? "1" : "0");
        params.put("login", LoginManager.isLoggedIn() ? "1" : "0");
        EventTracker.trackEvent(context, "elmetia_game_open", params);
    }

    private static synchronized Handler getSyncHandler() {
        if (syncHandler == null) {
            syncHandler = new Handler(Looper.getMainLooper());
        }
        return syncHandler;
    }

    private static void startSync() {
        if (!started) {
            return;
        }
        Handler handler = getSyncHandler();
        handler.removeCallbacks(syncTask);
        handler.postDelayed(syncTask, AppConfig.getRefreshInterval());
    }

    private static void stopSync() {
        getSyncHandler().removeCallbacks(syncTask);
    }
}
