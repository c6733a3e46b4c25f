/*
 * Provides static account helpers: fetching a user profile for a listener, running an avatar
 * change flow, and buffering newly registered users for a Handler. The avatar flow shows an album
 * page in a full-screen dialog, uploads the first picked image as JPEG with the current user's
 * token, and reports through Handler messages whose arg1 is 1 on success and 0 on failure.
 * Registered users arrive as notifications into a single static RegisterObserver, which persists
 * them to shared preferences on activity pause and reloads them on resume. They are handed to the
 * Handler, newest-added first, when a window-closed or dispatch notification arrives.
 */
package com.elmetia.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefStore;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account2.LoginManager;
import com.elmetia.album.AlbumPage;
import com.elmetia.activity.ItemListCallback;
import com.elmetia.analytics.EventTracker;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EventDialog;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.model.DraftImage;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.user.AvatarLoader;
import com.elmetia.widget.PageNavigator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class KTAccountManagerInternal {

    /**
     * The request is sent even when listener is null; the result is then dropped. On success the
     * UserModel is converted to a KTUser; on failure the error object is passed through as a
     * KTError with a null user.
     */
    public static void userProfile(final String userId, final KTAccountManager.OnGetUserInfoListener listener) {
        EventTracker.trackApiCall(SdkCore.getAppContext());
        AccountApi.fetchUserInfo(null, userId, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean successful, Object successObject, Object errorObject) {
                if (listener != null) {
                    if (successful) {
                        UserModel um = (UserModel) successObject;
                        KTUser result = um.toUser();
                        listener.onGetUserInfoResult(successful, userId, result, null);
                    } else {
                        listener.onGetUserInfoResult(successful, userId, null, (KTError) errorObject);
                    }
                }
            }
        });
    }

    /**
     * Results reach messageHandler as message what 0: arg1 1 with a null obj on success, or arg1 0
     * with an error object. Missing context gives code 11103 and no login gives code 11101; both
     * return before any UI is built. The app context must be an Activity, since it is cast to one.
     */
    public static void changePlatformAvatar(final Handler messageHandler) {
        final Activity activity = (Activity) SdkCore.getAppContext();
        if (activity == null) {
            if (messageHandler != null) {
                KTError error = new KTError("Context not set", "Context not set", "Context not set");
                error.code = 11103;
                messageHandler.obtainMessage(0, 0, 0, error).sendToTarget();
            }
            return;
        }

        if (!LoginManager.isLoggedIn()) {

            if (messageHandler != null) {
                KTError error = new KTError("Need Login", "Need Login", "Need Login");
                error.code = 11101;
                messageHandler.obtainMessage(0, 0, 0, error).sendToTarget();
            }
            return;
        }

        Resources res = activity.getResources();
        // Float.valueOf forces floating-point division, so resource values 16 and 9 give 1.78
        // instead of the integer 1.
        LayoutMetrics.scale = res.getInteger(R.integer.kt_frame_ratio_standalone_long) / Float.valueOf(res.getInteger(R.integer.kt_frame_ratio_standalone_short));
        LayoutMetrics.margin = res.getDimensionPixelSize(R.dimen.kt_frame_padding_standalone);
        LayoutMetrics.navbarEnabled = false;
        // layout must run after scale, margin and navbarEnabled are set, because contentRect, read
        // just below, comes from it.
        LayoutMetrics.layout(activity);

        final int frameWidth = LayoutMetrics.contentRect.width();
        final int frameHeight = LayoutMetrics.contentRect.height();

        final PageNavigator navigator = new PageNavigator(activity);
        final EventDialog dialog = new EventDialog(activity, navigator);

        HashMap<String, Object> params = new HashMap<String, Object>();
        // Receives null for a cancel, both from the album page and from the close button below.
        // The dialog is dismissed first in every case, and only the first item's bitmap is
        // uploaded.
        final ItemListCallback photoRequestListener = new ItemListCallback() {

            @Override
            public void onItemsReceived(final ArrayList<DraftImage> items) {
                dialog.dismiss(activity);
                if (items != null) {

                    AccountApi.uploadAvatar(LoginManager.getCurrentUser().userToken, BitmapUtil.bitmapToJpeg(items.get(0).bitmap), new KTNetRequestAdapter() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean isSuc, Object successObject, Object obj) {
                            if (isSuc) {
                                UserModel user = (UserModel) successObject;
                                // The new headUrl is stored before the profile refresh so the
                                // refresh sees the updated avatar, and only then is success
                                // reported.
                                LoginManager.updateAvatar(user.headUrl);
                                AvatarLoader.refreshProfile(true);
                                if (messageHandler != null) {
                                    messageHandler.obtainMessage(0, 1, 0, null).sendToTarget();
                                }
                            } else {
                                if (messageHandler != null) {
                                    messageHandler.obtainMessage(0, 0, 0, obj).sendToTarget();
                                }
                            }
                        }
                    });
                } else {
                    if (messageHandler != null) {
                        // Unlike the context and login errors, no code is set on this cancel
                        // error.
                        KTError error = new KTError("User Cancelled", "User Cancelled", "User Cancelled");
                        messageHandler.obtainMessage(0, 0, 0, error).sendToTarget();
                    }
                }
            }
        };
        // The album page gets this callback through the params map under the key
        // "photoRequestListener".
        params.put("photoRequestListener", photoRequestListener);
        Intent intent = new Intent();
        intent.putExtra("need_crop", true);
        intent.putExtra("disable_back", true);
        AlbumPage picturePage = new AlbumPage(SdkCore.getAppContext(), intent, params);
        navigator.pushDelayed(activity, picturePage, null, null);

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LayoutInflater inflater = activity.getLayoutInflater();
        ViewGroup frame = (ViewGroup) inflater.inflate(R.layout.lanvotec_standalone_frame,null);
        dialog.setFrameView(frame);
        ViewGroup contentView = (ViewGroup) frame.findViewById(R.id.kt_content);

        // A View can have only one parent and addView throws if it already has one, so the
        // navigator's container is detached from any earlier parent first.
        ViewGroup parent = (ViewGroup) navigator.getContainer().getParent();
        if (parent != null) {
            if (parent.indexOfChild(navigator.getContainer()) != -1) {
                parent.removeView(navigator.getContainer());
            }
        }
        contentView.addView(navigator.getContainer());

        // The frame takes the content rect size computed before the dialog was built, e.g. 1080 by
        // 1920 if contentRect is that size.
        ViewGroup.LayoutParams lp = frame.getLayoutParams();
        lp.width = frameWidth;
        lp.height = frameHeight;
        frame.setLayoutParams(lp);

        View close = frame.findViewById(R.id.kt_close);
        // Closing goes through the same null-items path as a cancel, so the handler gets a "User
        // Cancelled" error.
        close.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onSafeClick(View v) {
                photoRequestListener.onItemsReceived(null);
            }
        });

        dialog.show();
    }


    /**
     * Collects UserModel objects from "kt.register" notifications. Every access to pendingUsers
     * holds this object's monitor, through synchronized methods or an explicit block.
     */
    static class RegisterObserver implements Observer {

        private ArrayList<UserModel> pendingUsers = new ArrayList<UserModel>();
        private Handler              handler;

        public RegisterObserver(Handler handler) {
            this.handler = handler;
        }

        /**
         * Overwrites the stored JSON array with the pending users and then clears memory. With no
         * context it returns early and the users stay pending. If conversion fails part way, the
         * users already put into the array are still written.
         */
        private synchronized void saveUsers() {
            if (!pendingUsers.isEmpty()) {
                Context context = SdkCore.getAppContext();
                if (context == null) {
                    return;
                }
                SharedPreferences.Editor editor = PrefStore.edit(context);
                JSONArray array = new JSONArray();
                try {
                    for (UserModel um : pendingUsers) {
                        JSONObject json = um.toJSON();
                        array.put(json);
                    }
                } catch (Exception e) {
                    KTLog.d(this.getClass().getSimpleName(), "", e);
                }
                editor.putString("kt_new_registered_users", array.toString());
                PrefStore.commit(editor);

                pendingUsers.clear();
            }
        }

        /**
         * Appends stored users after any already pending and then removes the key so the same
         * users are not loaded twice. A parse failure keeps the users read before it, and the key
         * is still removed.
         */
        private synchronized void loadUsers() {
            Context context = SdkCore.getAppContext();
            if (context == null) {
                return;
            }
            SharedPreferences preferences = PrefStore.getPreferences(context);
            String saved = preferences.getString("kt_new_registered_users", null);
            if (!TextUtils.isEmpty(saved)) {
                try {
                    JSONArray array = new JSONArray(saved);
                    int count = array.length();
                    for (int i = 0; i < count; i++) {
                        UserModel um = new UserModel();
                        um.fromJSON(array.getJSONObject(i), null);
                        pendingUsers.add(um);
                    }
                } catch (Exception e) {
                    KTLog.d(this.getClass().getSimpleName(), "", e);
                }

                SharedPreferences.Editor editor = PrefStore.edit(context);
                editor.remove("kt_new_registered_users");
                PrefStore.commit(editor);
            }
        }

        /**
         * Tokens are filled in only for the current user, from LoginManager. The list is reversed,
         * so users appended last come first. pendingUsers is cleared before the message (what 0,
         * obj the list) is sent, and nothing is sent when it is empty.
         */
        private synchronized void dispatchUsers() {
            if (!pendingUsers.isEmpty()) {
                ArrayList<KTUser> result = new ArrayList<KTUser>();
                for (UserModel um : pendingUsers) {
                    if (um.isCurrentUser()) {
                        um.userToken = LoginManager.getCurrentUser().userToken;
                    }
                    result.add(um.toUser());
                }
                Collections.reverse(result);
                pendingUsers.clear();
                handler.obtainMessage(0, result).sendToTarget();
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            NotificationEvent event = (NotificationEvent) data;
            if (event.matchesName("kt.activity.pause")) {
                saveUsers();
            } else if (event.matchesName("kt.activity.resume")) {
                loadUsers();
            } else if (event.matchesName("kt.register")) {
                UserModel um = (UserModel) event.obj;
                synchronized (this) {
                    pendingUsers.add(um);
                }
            } else if (event.matchesName("elmetia.window.closed") || event.matchesName("kt.register.dispatch")) {
                dispatchUsers();
            }
        }
    }

    /**
     * Holds the single observer registered with NotificationCenter; it is replaced or cleared only
     * through setOnRegisterListener.
     */
    private static RegisterObserver registerObserver;

    /**
     * Does nothing unless the signature verifies. A null listener unregisters the observer and
     * drops its unsaved users. For a new listener, the old observer saves its users to preferences
     * and the new one loads them back, so buffered users carry over to the new Handler.
     */
    public final static void setOnRegisterListener(String sign, final Handler listener) {
    	if(CommonUtils.verifySignature(sign)){
    		if (listener == null) {
            if (registerObserver != null) {
                NotificationCenter.removeObserver(registerObserver);
                registerObserver = null;
            }
          } else {
              if (registerObserver != null) {
                  registerObserver.saveUsers();
                  NotificationCenter.removeObserver(registerObserver);
              }
              registerObserver = new RegisterObserver(listener);
              registerObserver.loadUsers();
              NotificationCenter.addObserver(registerObserver, "kt.register");
              NotificationCenter.addObserver(registerObserver, "elmetia.window.closed");
              NotificationCenter.addObserver(registerObserver, "kt.activity.pause");
              NotificationCenter.addObserver(registerObserver, "kt.activity.resume");
              NotificationCenter.addObserver(registerObserver, "kt.register.dispatch");
          }
    	}
    }
}
