package com.elmetia.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.CountdownTimer;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.activity.KTMPermissionsActivity;
import com.elmetia.analytics.EventTracker;
import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.core.PermissionCallback;
import com.elmetia.core.SdkCore;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.LogEvent;
import com.elmetia.open.KTError;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Static helpers the pages share: toasts, string formatting, sized image URLs, opening links,
 * runtime permission requests, the verification-code throttle and the background executor.
 */
public class CommonUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared by every verification-code page, so a countdown started on one page also blocks
     * sending on another.
     */
    private static CountdownTimer throttle;

    private static final Set<String> completedTasks = new HashSet<String>();

    private static int lastRequestCode;

    /**
     * Safe from any thread: off the main thread the toast is posted to it. Empty text shows
     * nothing.
     */
    public static void showToast(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(text);
                }
            });
            return;
        }
        Toast.makeText(SdkCore.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        showToast(SdkCore.getAppContext().getString(resId));
    }

    /**
     * String.format in the default locale; a null format gives null.
     */
    public static String formatString(String format, Object... args) {
        if (format == null) {
            return null;
        }
        return String.format(format, args);
    }

    /**
     * Asks the server for the image at the given size by adding "w" and "h" query parameters, so
     * "http://h/a.png" at 120x120 becomes "http://h/a.png?w=120&h=120". Local paths, empty URLs and
     * sizes of 0 or less are returned unchanged.
     */
    public static String appendImageSize(String url, int width, int height) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http") || width <= 0 || height <= 0) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "w=" + width + "&h=" + height;
    }

    /**
     * Puts a comma between every group of digits counted from the right: ("1234567", 3) gives
     * "1,234,567".
     */
    public static String insertSeparators(String digits, int group) {
        if (digits == null || group <= 0) {
            return digits;
        }
        StringBuilder sb = new StringBuilder(digits);
        for (int i = digits.length() - group; i > 0; i -= group) {
            sb.insert(i, ',');
        }
        return sb.toString();
    }

    public static boolean isBlankString(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * The app's label from the manifest.
     */
    public static String getAppName() {
        return SysUtils.getAppName(SdkCore.getAppContext());
    }

    /**
     * Opens the URL with whatever app handles it: a browser for http links, the game for a scheme
     * URL. Nothing happens for an empty URL or when no app can open it.
     */
    public static void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Context context = SdkCore.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            KTLog.w("CommonUtils", "No activity to open " + url);
        }
    }

    /**
     * Pool for background work such as draft storage and contact loading.
     */
    public static Executor getWorkExecutor() {
        return BitmapUtil.getThreadPool();
    }

    /**
     * The shared 60-second countdown that throttles sending verification codes, ticking every
     * second.
     */
    public static synchronized CountdownTimer getThrottle() {
        if (throttle == null) {
            throttle = new CountdownTimer(60, 1);
        }
        return throttle;
    }

    /**
     * Marks an integration task (such as "community_open" or "submit_score") as done. In test
     * mode the first completion of each task is logged, so a developer can see which parts of the
     * SDK the game already reaches.
     */
    public static void notifyIntegrateTaskComplete(String task) {
        synchronized (completedTasks) {
            if (KTBaseInfo.testMode && completedTasks.add(task)) {
                KTLog.i("ElmeTiaIntegration", "Integration task complete: " + task);
            }
        }
    }

    /**
     * Checks a caller's signature the same way the signed internal API does.
     */
    public static boolean verifySignature(String sign) {
        return ElmeTiaAPIInternal.isSignatureValid(sign);
    }

    /**
     * The error given to listeners of a feature that is switched off.
     */
    public static KTError createUnsupportedError() {
        final String msg = "Unsupported: the feature is not enabled";
        return new KTError(msg, msg, msg);
    }

    /**
     * Sends a log event to analytics under its log type, unless the event says it is not worth
     * reporting.
     */
    public static void trackLogEvent(Context context, LogEvent event) {
        if (event == null || !event.isReportable()) {
            return;
        }
        EventTracker.track(context, event.logType, event.getLogParams());
    }

    /**
     * Calls back at once when the permission is already granted (always below API 23).
     * Otherwise KTMPermissionsActivity asks the player, and its "kt.permission.grant.finish"
     * notification for this request's code is delivered to the callback on the main thread.
     * showRationale is true when the player denied it but may still be asked again.
     */
    public static void requestPermission(final Context context, final PermissionCallback callback) {
        final String permission = callback.getPermission();
        if (Build.VERSION.SDK_INT < 23
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true, false);
            return;
        }
        final int requestCode;
        synchronized (CommonUtils.class) {
            // Request codes must fit in 16 bits.
            lastRequestCode = (lastRequestCode + 1) & 0xffff;
            requestCode = lastRequestCode;
        }
        NotificationCenter.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                NotificationEvent event = (NotificationEvent) data;
                if (event.arg1 != requestCode) {
                    return;
                }
                NotificationCenter.removeObserverForName(this, "kt.permission.grant.finish");
                boolean granted = event.arg2 == 1;
                boolean showRationale = !granted && context instanceof Activity
                        && ((Activity) context).shouldShowRequestPermissionRationale(permission);
                callback.onResult(granted, showRationale);
            }
        }, "kt.permission.grant.finish");

        Intent intent = new Intent(context, KTMPermissionsActivity.class);
        intent.putExtra(KTMPermissionsActivity.EXTRA_PERMISSION, permission);
        intent.putExtra(KTMPermissionsActivity.EXTRA_REQUESTCODE, requestCode);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
