/*
 * Opens and closes one full-screen community overlay through static state. Show and dismiss
 * requests are posted to the main looper as messages 1 and 2. A show passes availability checks,
 * an optional development-mode dialog and a storage permission request. openOverlay then replaces
 * any existing OverlayWindow, wraps it in a full-screen OverlayDialog, and either pushes a given
 * page or opens a start section. The launch intent of the last open holds per-action handled
 * flags, and the getters expose the current window's navigator and root view, returning null once
 * dismissed.
 */
package com.elmetia.core.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ViewFlipper;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.elmetia.account2.LoginManager;
import com.elmetia.analytics.EventTracker;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.PermissionCallback;
import com.elmetia.core.SdkCore;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.PermissionModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tagging.Tagging;
import com.elmetia.tools.CommonUtils;
import com.elmetia.widget.CustomDialog;
import com.elmetia.widget.PageNavigator;

@TargetApi(8)
public class OverlayController {
    /**
     * Only one window is kept: openOverlay destroys the previous one, and dismiss sets this to
     * null.
     */
    private static OverlayWindow overlay;
    private static Intent launchIntent;
    private static OverlayCallbacks callbacks;

    private static Handler createHandler() {
        // A new Handler is made per request, but each is bound to the main looper, so queued show
        // and dismiss requests run on the main thread whichever thread posted them.
        Handler activityChangeHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        // A page object opens that page, any other non-null object is taken as an
                        // Intent, and null opens the default section.
                        if (msg.obj instanceof BasePage) {
                            showOverlay(null, (BasePage) msg.obj);
                        } else {
                            showOverlay((Intent) msg.obj, null);
                        }
                    } else {
                        showOverlay(null, null);
                    }
                    break;
                case 2:
                    dismiss();
                    break;
                }
                return false;
            }
        });
        return activityChangeHandler;
    }

    public static void show() {
        showWithIntent((Intent) null);
    }

    public static void showWithIntent(Intent intent) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = intent;
        createHandler().sendMessage(msg);
    }

    public static void showWithPage(BasePage page) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = page;
        createHandler().sendMessage(msg);
    }

    private static void showOverlay(final Intent intent, final BasePage page) {
        // Each failed check ends the request silently, with nothing shown.
        if (!KTBaseInfo.strictMode) {
            return;
        }
        Context context = SdkCore.getAppContext();
        if (!SysUtils.isNetworkAvailable(context)) {
            return;
        }
        if (!KTBaseInfo.isActive()) {
            return;
        }
        EventTracker.refresh(SdkCore.getAppContext());
        // In test mode, opening continues only from the dialog's positive button listener.
        if (KTBaseInfo.testMode) {
            CustomDialog alertDialog = new CustomDialog(SdkCore.getAppContext(),
                    R.layout.lanvotec_dialog);
            alertDialog.setTitleRes(R.string.kt_development_mode);
            alertDialog.setMessageRes(R.string.kt_in_development);
            alertDialog.setPositiveButtonRes(R.string.kt_i_know,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkStoragePermission(intent, page);
                        }
                    });
            alertDialog.show();
        } else {
            checkStoragePermission(intent, page);
        }
    }

    private static void checkStoragePermission(final Intent intent, final BasePage page) {
        CommonUtils.requestPermission(SdkCore.getAppContext(), new PermissionCallback("android.permission.WRITE_EXTERNAL_STORAGE") {
            @Override
            public void onResult(boolean granted, boolean showRationale) {
                // On refusal, a settings dialog with messages formatted with the app name is shown
                // instead of the overlay.
                if (granted) {
                    openOverlay(intent, page);
                } else {
                    Context context = SdkCore.getAppContext();
                    String appName = SysUtils.getAppName(context);
                    PageUtils.showSettingsDialog(context,
                            CommonUtils.formatString(context.getString(R.string.kt_allow_storage), appName),
                            CommonUtils.formatString(context.getString(R.string.kt_activate_storage), appName));
                }
            }
        });

    }

    private static void openOverlay(Intent intent, BasePage page) {
        // launchIntent is never null after this, so the handled flags always have an intent to
        // live on.
        launchIntent = intent == null ? new Intent() : intent;
        Context context = SdkCore.getAppContext();
        // Destroying first keeps only one window alive when show is called while the overlay is
        // already open.
        if (overlay != null) {
            overlay.destroy(context);
        }
        CommunityManager.getInstance().setOpen(true);
        overlay = new OverlayWindow(context);
        OverlayDialog overlayDialog = new OverlayDialog(context, overlay);
        overlayDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        overlayDialog.show();
        if (page != null) {
            // getPanel reads the window just created, so the page is pushed onto the new
            // navigator.
            overlay.prepareForPage();
            getPanel().pushDelayed(context, page, null, null);
        } else {
            // Start module unless the intent names one.
            int startTab = FeatureFlags.communityTabEnabled ? 1000 : (FeatureFlags.friendsEnabled ? 1002
                    : 1004);
            if (intent != null) {
                // An intent without target-module opens section 1000 whatever the feature flags
                // say; only a null intent uses the flag-based default.
                startTab = intent.getIntExtra("target-module", 1000);
            }
            overlay.sendAction(startTab, "show");
            Tagging.trackCommunityOpen(context, "show", LoginManager.isLoggedIn());
        }
        CommunityManager.isRefreshing = true;
        PermissionModel.requestPermissions();
    }

    public static Intent getLaunchIntent() {
        return launchIntent;
    }

    public static PageNavigator getPanel() {
        return overlay != null ? overlay.getNavigator() : null;
    }

    public static View getRootView() {
        return overlay != null ? overlay.getRootView() : null;
    }

    /**
     * Returns null if nothing was set; a callbacks object that is not an OverlayCallbackHandler
     * makes the cast throw.
     */
    public static OverlayCallbackHandler getCurrentPage() {
        return (OverlayCallbackHandler) callbacks;
    }

    public static void setCallbacks(OverlayCallbacks callbacks) {
        OverlayController.callbacks = callbacks;
    }

    public static void requestDismiss() {
        // Posting message 2 defers the close to the main thread, whereas calling dismiss directly
        // runs it on the calling thread.
        createHandler().sendEmptyMessage(2);
    }

    public static void dismiss() {
        if (overlay != null) {
            overlay.destroy(SdkCore.getAppContext());
        }
        BasePage.noop();
        // launchIntent is left in place, so handled flags survive until the next open replaces it.
        overlay = null;
        NotificationCenter.postNotificationByName("kt.dismiss");
    }

    public static void markActionHandled(String action) {
        // The flag is stored as a boolean extra named action-handled- plus the action, so marking
        // share sets action-handled-share. isActionHandled reads it back, and without an intent
        // nothing is stored and false is returned.
        if (launchIntent != null) {
            launchIntent.putExtra("action-handled-" + action, true);
        }
    }

    public static boolean isActionHandled(String action) {
        if (launchIntent != null) {
            return launchIntent.getBooleanExtra("action-handled-" + action, false);
        } else {
            return false;
        }
    }

    public static void setTabBarVisible(boolean visible) {
        if (overlay != null) {
            View rootView = overlay.getRootView();
            if (rootView != null) {
                View indicatorView = rootView.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
                if (indicatorView != null) {
                    int tabVisible = visible ? View.VISIBLE : View.GONE;
                    // Visibility is set only when it differs from the current one.
                    if (indicatorView.getVisibility() != tabVisible) {
                        indicatorView.setVisibility(tabVisible);
                    }
                }

                // Configure content view background.
                if (FeatureFlags.frameBackgroundEnabled) {
                    ViewFlipper content = (ViewFlipper) rootView.findViewById(R.id.lanvotec_tabpage_content_parentview);
                    int configOrientation = SdkCore.getAppContext().getResources().getConfiguration().orientation;
                    // A visible tab bar gets the framed background for the current orientation;
                    // when hidden, both orientations use the full-screen background.
                    if (visible) {
                        if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            content.setBackgroundResource(R.drawable.lanvotec_frame_background_port);
                        } else {
                            content.setBackgroundResource(R.drawable.lanvotec_frame_background_land);
                        }
                    } else {
                        if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            content.setBackgroundResource(R.drawable.lanvotec_frame_background_full_screen);
                        } else {
                            content.setBackgroundResource(R.drawable.lanvotec_frame_background_full_screen);
                        }
                    }
                }
            }
        }
    }

    public static void sendAction(int sectionId, String action) {
        if (overlay != null) {
            overlay.sendAction(sectionId, action);
        }
    }

    public static void setFullScreen(boolean fullScreen) {
        // The flag is stored even with no window open, so the next LayoutMetrics.layout call uses
        // it.
        LayoutMetrics.fullScreen = fullScreen;
        if (overlay != null) {
            overlay.setFullScreen(fullScreen);
        }
    }
}
