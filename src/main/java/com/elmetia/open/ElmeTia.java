/*
 * Exposes the static API an app uses to start the SDK, pass on activity lifecycle and update
 * ticks, open the community, redemption and interstitial screens, register callback listeners, and
 * share screenshots, images or videos. Each method forwards directly to another class. Startup,
 * lifecycle, interstitial and availability calls go to SdkCore. Most listener setters go to the
 * CommunityManager singleton. The notification switch goes to LoadFlags, dismissal to
 * OverlayController, and sharing to TopicActions. The nested interfaces and the Reward type define
 * what each callback receives.
 */
package com.elmetia.open;

import android.content.Context;

import com.lanvotec.util.KTLog;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.LoadFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.draft.TopicActions;
import com.elmetia.model.KTBaseInfo;

import java.util.ArrayList;

/**
 * Kryptanium全局启动入口
 *
 */
public class ElmeTia {

    /**
     * Tag for the debug logs written by isEnabled, isShowing and dismiss.
     */
    private static final String TAG = "Lanvotec";

    /**
     * 插屏消息事件
     */
    public enum KTInterstialNotificationEvent {
        /**
         * Each constant carries a fixed code that getValue returns: WillAppear is 1, DidCancel is
         * 2 and DidFinish is 3. The constant is passed, together with the feature, to
         * OnInterstialNotificationEventListener.
         */
        KTInterstialNotificationWillAppear(1), KTInterstialNotificationDidCancel(2), KTInterstialNotificationDidFinish(3);

        /**
         * All three constants pass a value to the constructor, so this 0 initializer is always
         * overwritten and no constant reports 0.
         */
        private int value = 0;

        KTInterstialNotificationEvent(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Payload given to OnDispatchRewardsListener.onDispatchRewards. Its public fields have no
     * validation and stay null until whoever builds the reward fills them.
     */
    public static class Reward {
        public String messageId;
        public ArrayList<KTRewardItem> items;
        public String ktUserId;
        public String gameUserId;
    }

    /***************************************************************
     * KTID/社区启动相关接口
     ***************************************************************/

    /**
     * 初始化SDK
     */
    public static void startWithAppKey(Context context, String appKey, String appSecret) {
        // The key and secret are passed to SdkCore.start unchanged.
        SdkCore.start(context, appKey, appSecret);
    }

    /**
     * 应用回到前台
     */
    public static void onResume(Context context) {
        // Forwards the foreground event to SdkCore. Pair it with onPause.
        SdkCore.onActivityResume(context);
    }

    /**
     * 应用退到后台
     */
    public static void onPause(Context context) {
        // Forwards the background event to SdkCore.
        SdkCore.onActivityPause(context);
    }

    /**
     * 更新数据
     */
    public static void update() {
        // Takes no arguments and simply triggers SdkCore.onGameUpdate.
        SdkCore.onGameUpdate();
    }

    /**
     * 进入社区首页
     */
    public static final void show() {
        SdkCore.showCommunity();
    }

    public static void showRedemptionView() {
        SdkCore.showRedemptionPage();
    }

    /**
     * 显示插屏消息
     */
    public static final void showInterstialNotification() {
        // Takes no feature, unlike requestInterstialNotification, which calls
        // SdkCore.showInterstitial for one named feature.
        SdkCore.showNextInterstitial();
    }

    /**
     * 显示指定插屏消息, 事件通过listener回调
     */
    public static final void showInterstitialNotification(String feature, OnInterstialNotificationEventListener listener) {
        // Only registers the listener for this feature with SdkCore. The call that makes SdkCore
        // show a feature's interstitial is requestInterstialNotification.
        SdkCore.registerInterstitialListener(feature, listener);
    }

    public static final void requestInterstialNotification(String feature) {
        SdkCore.showInterstitial(feature);
    }

    public static boolean hasInterstialNotification(String feature) {
        // The answer comes straight from SdkCore.hasInterstitial for the given feature.
        return SdkCore.hasInterstitial(feature);
    }

    /**
     * 设置是否启用通知
     */
    public static final void setNotificationEnabled(boolean enabled) {
        // The flag is stored in LoadFlags, not in SdkCore or CommunityManager.
        LoadFlags.setNotificationEnabled(enabled);
    }

    /***************************************************************
     * KT监听变量
     ***************************************************************/

    /**
     * 设置奖励分发监听
     */
    public static void setOnDispatchRewardsListener(OnDispatchRewardsListener listener) {
        // This setter and the ones that follow store their listener on the CommunityManager
        // singleton. The one exception is the availability listener, which goes to SdkCore.
        CommunityManager.getInstance().setDispatchRewardsListener(listener);
    }

    /**
     * 设置KTPlay显示监听
     */
    public static void setOnAppearListener(OnAppearListener listener) {
        CommunityManager.getInstance().setAppearListener(listener);
    }

    /**
     * 设置KTPlay关闭监听
     */
    public static void setOnDisappearListener(OnDisappearListener listener) {
        CommunityManager.getInstance().setDisappearListener(listener);
    }

    /**
     * 设置活动状态变化监听
     */
    public static void setOnActivityStatusChangedListener(OnActivityStatusChangedListener listener) {
        CommunityManager.getInstance().setActivityStatusListener(listener);
    }

    /**
     * 设置深度链接监听
     */
    public static void setOnDeepLinkListener(OnDeepLinkListener listener) {
        CommunityManager.getInstance().setDeepLinkListener(listener);
    }

    /**
     * 设置可用状态变化监听
     */
    public static void setOnAvailabilityChangedListener(OnAvailabilityChangedListener listener) {
        // Unlike the other listener setters, this one registers with SdkCore rather than
        // CommunityManager.
        SdkCore.setAvailabilityListener(listener);
    }

    /**
     * 设置声音开始播放监听
     */
    public static void setOnSoundStartListener(OnSoundStartListener listener) {
        CommunityManager.getInstance().setSoundStartListener(listener);
    }

    /**
     * 设置声音停止播放监听
     */
    public static void setOnSoundStopListener(OnSoundStopListener listener) {
        CommunityManager.getInstance().setSoundStopListener(listener);
    }

    /**
     * 设置截图旋转角度
     */
    public static void setScreenshotRotation(float rotation) {
        // The rotation is kept as static state on CommunityManager, and every call also writes a
        // warning log entry.
        CommunityManager.setRotation(rotation);
        KTLog.w("ElmeTiaCallStack","set Lanvotec ScreenshotRotation");
    }

    /**
     * 检查KTPlay是否可用
     */
    public static final boolean isEnabled() {
        KTLog.d(TAG, "enter isEnabled");
        // Availability is read from KTBaseInfo.isActive, not from SdkCore.
        return KTBaseInfo.isActive();
    }

    /**
     * 检查KTPlay是否在前端显示
     */
    public static final boolean isShowing() {
        KTLog.d(TAG, "enter isShowing");
        // Reads the static CommunityManager.isRefreshing field directly, so the result is a
        // snapshot taken at the moment of the call.
        return CommunityManager.isRefreshing;
    }

    /**
     * 关闭KTPlay界面
     */
    public static final void dismiss() {
        KTLog.d(TAG, "enter dismiss");
        OverlayController.requestDismiss();
    }

    @Deprecated
    public static void shareScreenshotToKT(String content) {
        // Deprecated overload that passes an empty title to the two-argument share.
        TopicActions.shareScreenshot("", content);
    }

    /**
     * 分享游戏内截图
     */
    public static void shareScreenshotToKT(String title, String content) {
        TopicActions.shareScreenshot(title, content);
    }

    @Deprecated
    public static void shareImageToKT(String screenShotPath, String content) {
        // Deprecated overload that passes an empty title to quickShareImage.
        TopicActions.quickShareImage(screenShotPath, "", content);
    }

    /**
     * 分享游戏内指定图片
     */
    public static void shareImageToKT(String screenShotPath, String title, String content) {
        TopicActions.quickShareImage(screenShotPath, title, content);
    }

    @Deprecated
    public static void shareVideoToKT(String videoPath, String content) {
        // Deprecated overload that passes an empty title to quickShareVideo.
        TopicActions.quickShareVideo(videoPath, "", content);
    }

    /**
     * 分享游戏内指定视频
     */
    public static void shareVideoToKT(String videoPath, String title, String content) {
        TopicActions.quickShareVideo(videoPath, title, content);
    }

    /***************************************************************
     * KT接口变量
     ***************************************************************/

    /**
     * KTPlay显示时通知
     */
    public static interface OnAppearListener {
        public void onAppear();
    }

    /**
     * KTPlay关闭时通知
     */
    public static interface OnDisappearListener {
        public void onDisappear();
    }

    /**
     * 活动状态变化通知
     */
    public static interface OnActivityStatusChangedListener {
        public void onActivityChanged(boolean start);
    }

    /**
     * 深度链接通知
     */
    public static interface OnDeepLinkListener {
        public void onDeepLink(String path);
    }

    /**
     * 奖励分发通知
     */
    public static interface OnDispatchRewardsListener {
        public void onDispatchRewards(Reward reward);
    }

    /**
     * 声音开始播放通知
     */
    public static interface OnSoundStartListener {
        public void onSoundStart();
    }

    /**
     * 声音停止播放通知
     */
    public static interface OnSoundStopListener {
        public void onSoundStop();
    }

    /**
     * 插屏消息事件回调
     */
    public static interface OnInterstialNotificationEventListener {
        public void onIntersitialNotificationEvent(String feature, KTInterstialNotificationEvent notifiEvent);
    }

    /**
     * KTPlay可用状态变化通知
     */
    public static interface OnAvailabilityChangedListener {
        public void onAvailabilityChanged(boolean available);
    }

}
