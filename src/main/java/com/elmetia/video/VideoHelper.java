/*
 * Static helpers for the video player: a playback-delay log event, a one-key action tracker, a
 * Wi-Fi flag, and the layout of a signature overlay over a full-screen player. The methods share
 * no state. The delay event reads the selected quality index and buffering threshold from shared
 * settings when it is constructed. Its delay is fixed by the first computeDelay call, and
 * isReportable and buildParams then read that value.
 */
package com.elmetia.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.lanvotec.util.KeyboardUtil;
import com.elmetia.analytics.EventTracker;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.KTSharedProps;
import com.elmetia.core.NetworkUtil;
import com.elmetia.core.AppConfig;
import com.elmetia.core.SdkCore;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.LogEvent;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.video.ui.VideoSignature;

import java.util.HashMap;
import java.util.Map;

public class VideoHelper {

    /**
     * Measures the seconds elapsed since startTimeMillis, which the caller must set because
     * nothing here assigns it.
     */
    public static class PlayDelayEvent extends LogEvent {
        public String url;
        public double delaySeconds;
        public int quality;
        public long startTimeMillis;
        public boolean reported;
        public int threshold;

        public PlayDelayEvent() {
            this.logType = "video.play.delay";
            // Quality and threshold are captured at construction, so later changes to the shared
            // values don't affect this event.
            this.quality = KTSharedProps.selectedUrlIndex;
            this.threshold = KTBaseInfo.buffTime;
        }

        @Override
        public Map buildParams() {
            // Only url, delay and quality are sent, all as strings; a delaySeconds of 2.5 becomes
            // "2.5".
            Map map = new HashMap();
            map.put("url", url);
            map.put("delay", String.valueOf(delaySeconds));
            map.put("quality", String.valueOf(quality));
            return map;
        }

        @Override
        public boolean isReportable() {
            // The threshold is compared against seconds, so with a threshold of 3 a delay of 2.9
            // is dropped and 3.0 is reported.
            return delaySeconds >= threshold;
        }

        public void computeDelay() {
            // The reported flag makes only the first call count: a start of 10000 ms and a call at
            // 12500 ms give 2.5, and later calls leave it unchanged.
            if (!reported) {
                long delay = System.currentTimeMillis() - startTimeMillis;
                delaySeconds = delay / 1000d;
                reported = true;
            }
        }
    }

    public static void logVideoAction(Context context, String action) {
        HashMap videoActionParams = new HashMap(1);
        videoActionParams.put("action", action);
        EventTracker.track(context, "video_action", videoActionParams);
    }

    /**
     * Returns 1 on Wi-Fi and 0 otherwise, using the application context so no caller context is
     * needed.
     */
    public static int getWifiFlag() {
        return NetworkUtil.isWifi(SdkCore.getAppContext()) ? 1 : 0;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void layoutFullscreen(Context context,
                                        VideoSignature videoSignature,
                                        View parent,
                                        ViewGroup recommendSignatureLayout,
                                        UserModel user,
                                        boolean startSignature,
                                        String text) {
        // Does nothing when the video feature is off or the signature has no view; the parent must
        // already be measured, since its measured size drives the layout.
        if (!FeatureFlags.videoFeature.isEnabled()) {
            return;
        }
        if (videoSignature.getView() != null) {
            videoSignature.setHidden(false);
            int width = parent.getMeasuredWidth();
            int height = parent.getMeasuredHeight();
            recommendSignatureLayout.removeAllViews();
            View signatureView = videoSignature.getView();
            // A rotated parent swaps width and height when the container is sized below.
            boolean rotate = parent.getRotation() != 0;
            int topMargin = 0;
            Configuration config = context.getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ViewGroup signatureLayout = (ViewGroup) videoSignature.getView().findViewById(R.id.kt_signature_layout);
                int bubleHeight = KeyboardUtil.dpToPx(context, 240);
                float scale = 1;
                // Scale fits a 240dp bubble plus two half-margins: if the width can't take the
                // bubble plus one half-margin, width decides, otherwise height. With bubble 480px,
                // half-margin 20px, width 1000 and height 400, 1000 is not below 500, so scale =
                // 400/520 ≈ 0.77.
                if (width < bubleHeight + KeyboardUtil.dpToPx(context, AppConfig.slideParams.horizontalMargin / 2.0F)) {
                    scale = ((float) width)
                            / (bubleHeight + 2 * KeyboardUtil.dpToPx(context, AppConfig.slideParams.horizontalMargin / 2.0F));
                } else {
                    scale = ((float) height) / (bubleHeight + 2 * KeyboardUtil.dpToPx(context, AppConfig.slideParams.horizontalMargin / 2.0F));
                }
                // Only shrinking is applied, anchored at the top-left, and a 36dp offset is then
                // added to the top padding.
                if (scale < 1) {
                    signatureLayout.setScaleX(scale);
                    signatureLayout.setScaleY(scale);
                    signatureLayout.setPivotX(0);
                    signatureLayout.setPivotY(0);
                    topMargin += KeyboardUtil.dpToPx(context, 36);
                }
            }
            recommendSignatureLayout.addView(signatureView);
            ViewGroup.LayoutParams params = recommendSignatureLayout.getLayoutParams();
            params.width = rotate ? height : width;
            params.height = rotate ? width : height;
            recommendSignatureLayout.setLayoutParams(params);

            // Top padding of the container height minus 161dp pushes the signature into a band at
            // the container's bottom; the 36dp scaling offset narrows that band. Left and bottom
            // padding are half the configured margins.
            recommendSignatureLayout.setPadding(
                    KeyboardUtil.dpToPx(context, AppConfig.slideParams.horizontalMargin / 2.0F),
                    params.height - KeyboardUtil.dpToPx(context, 161) + topMargin,
                    0,
                    KeyboardUtil.dpToPx(context, AppConfig.slideParams.bottomMargin / 2.0F));

            videoSignature.setUser(context, user);
            videoSignature.setBubbleText(text);
            // User and bubble text are set before the optional start so the signature begins with
            // current content.
            if (startSignature) {
                videoSignature.start(context);
            }
        }
    }

}
