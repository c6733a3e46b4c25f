/*
 * Claims the reward attached to a message through a chain of asynchronous steps. startRewardClaim
 * stores the page, message id, popup flag and listener in static fields, checks the login,
 * subscribes the shared observer to the profile-update event and refreshes the profile. When that
 * event arrives, the observer goes straight to requestReward, or first asks the user to bind an
 * account and waits for an email or phone bind-success event. requestReward calls the server,
 * verifies the answer's signature against the message id, hands the converted reward to
 * CommunityManager, can show a dialog, and passes the outcome to the stored listener.
 */
package com.elmetia.reward;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.account2.LoginManager;
import com.elmetia.analytics.EventTracker;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.core.api.ServerApi;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.BasePage;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.pagination.GameRewardsPagination;
import com.elmetia.sdk.R;
import com.elmetia.topic.ui.DialogUtils;
import com.elmetia.user.AvatarLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class RewardClaim {
    /**
     * Static state read later by the observer and the request callback; each call to
     * startRewardClaim overwrites it, so only the most recent claim's values are used.
     */
    private static BasePage loadingView;
    private static String messageId;
    private static boolean showPopup;
    private static KTNetRequestAdapter requestListener;
    /**
     * A single shared observer drives the chain after login; each branch removes its own
     * registration first, so a repeated event cannot start a second request.
     */
    private static Observer profileObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data != null) {
                NotificationEvent event = (NotificationEvent) data;
                if (event.matchesName("kt.profile.update.complete")) {
                    // Unregistering here stops later profile refreshes from restarting the claim.
                    NotificationCenter.removeObserverForName(this, "kt.profile.update.complete");
                    if (FeatureFlags.rewardBindingSwitch.isOn()) {
                        if (LoginManager.needsAccountBinding()) {
                            // Both bind-success names are registered before the binding page
                            // opens, so whichever binding finishes can continue the claim.
                            NotificationCenter.addObserver(this, "kt.email.bind.success");
                            NotificationCenter.addObserver(this, "kt.phone.bind.success");
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("source_module", "reward_claim");
                            EventTracker.trackEvent("account_binding", params);
                            PageUtils.requestAccountBinding(loadingView, 2);
                        } else {
                            requestReward();
                        }
                    } else {
                        requestReward();
                    }
                } else if (event.matchesName("kt.phone.bind.success")) {
                    // Phone success also drops the email registration, so a later email event does
                    // not request the reward a second time.
                    NotificationCenter.removeObserverForName(this, "kt.phone.bind.success");
                    NotificationCenter.removeObserverForName(this, "kt.email.bind.success");
                    requestReward();
                } else if (event.matchesName("kt.email.bind.success")) {
                    NotificationCenter.removeObserverForName(this, "kt.email.bind.success");
                    // An email bind that is not yet verified requests nothing; the phone
                    // registration stays, so the claim waits for a phone bind-success instead.
                    if (LoginManager.getCurrentUser().emailVerified) {
                        NotificationCenter.removeObserverForName(this, "kt.phone.bind.success");
                        requestReward();
                    }
                }
            }
        }
    };

    public static void startRewardClaim(BasePage loadingView, String messageId, boolean showPopup, KTNetRequestAdapter listener) {
        RewardClaim.loadingView = loadingView;
        RewardClaim.messageId = messageId;
        RewardClaim.showPopup = showPopup;
        requestListener = listener;
        // When the login check fails, nothing is registered and the listener is not called from
        // here.
        if (PageUtils.ensureLoggedInWithIntent(loadingView, null)) {
            NotificationCenter.addObserver(profileObserver, "kt.profile.update.complete");
            AvatarLoader.refreshProfile(true);
        }
    }

    private static void requestReward() {
        // Hiding and then showing the loading view resets the indicator; a destroyed page is
        // skipped.
        if (!loadingView.isDestroyed()) {
            loadingView.hideLoading();
            loadingView.showLoading();
        }
        ServerApi.claimReward(messageId, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean succeed, Object result, Object error) {
                // The page may have been destroyed while the request was running, so it is checked
                // again before it is touched.
                if (!loadingView.isDestroyed()) {
                    loadingView.hideLoading();
                }
                if (succeed) {
                    //成功领取奖励, 构建KTPlay.Reward
                    GameRewardsPagination pagination = (GameRewardsPagination) result;
                    // The server's success is replaced by the signature result. A reply that does
                    // not match messageId reaches the listener as failed, and no error is shown
                    // for it, since showError runs only in the else branch.
                    succeed = pagination.verifySignature(messageId);
                    if (succeed) {
                        ElmeTia.Reward reward = toReward(pagination);
                        reward.messageId = messageId;
                        CommunityManager.getInstance().dispatchReward(reward);
                        Context context = SdkCore.getAppContext();

                        if (showPopup) {
                            KTPromoteManager.positionById("ad_claimed_pop");
                            boolean positioned = false;
                            if (!positioned) {
                                // 提示用户领取奖励
                                DialogUtils.showConfirmDialog(
                                        context,
                                        null,
                                        context.getString(R.string.kt_reward_claimed),
                                        R.string.kt_confirm, R.string.kt_cancel,
                                        null, false);
                            }
                        }
                    }
                } else {
                    PageUtils.showError(error);
                }
                // The listener is told about every server completion, both successful and failed.
                if (requestListener != null) {
                    requestListener.onNetRequestComplete(req, succeed, result, error);
                }
            }
        });
    }

    /**
     * The reward handed to the game: the answer's items and the current user's ids. ktUserId and
     * gameUserId stay unset when there is no current user or the value is empty.
     */
    static ElmeTia.Reward toReward(GameRewardsPagination pagination) {
        ElmeTia.Reward reward = new ElmeTia.Reward();
        if (LoginManager.getCurrentUser() != null) {
            if (!TextUtils.isEmpty(LoginManager.getCurrentUser().userId)) {
                reward.ktUserId = LoginManager.getCurrentUser().userId;
            }
            if (!TextUtils.isEmpty(LoginManager.getCurrentUser().loginUserId)) {
                reward.gameUserId = LoginManager.getCurrentUser().loginUserId;
            }
        }
        // items is never null: it stays empty when pagination is null.
        reward.items = new ArrayList<KTRewardItem>();
        if (pagination != null) {
            for (int i = 0; i < pagination.getItems().size(); i++) {
                // Items are copied in server order; an element that is not a KTRewardItem throws
                // ClassCastException here.
                KTRewardItem item = (KTRewardItem) pagination.getItems().get(i);
                reward.items.add(item);
            }
        }
        return reward;
    }
}
