/*
 * Static entry points for VideoSignature lookups, a per-signature tryout flag kept in shared
 * preferences, and avatar loading into a maskable image view, which VideoSignature calls when it
 * builds its portrait element.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.PrefStore;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTMaskableImageView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class VideoSignatureHelper {

    public static VideoSignature getSignature(Context context) {
        return VideoSignature.getInstance(context);
    }

    public static VideoSignature getSignatureByName(Context context, String name) {
        return VideoSignature.getByName(context, name);
    }

    public static List<VideoSignature> getSignatures(Context context) {
        return VideoSignature.getAll(context);
    }

    /**
     * Registers a new observer on each call, and none are removed here. When the named tryout
     * notification arrives, the flag is written as true only if a model preference exists for this
     * name, its value is not default, and no tryout entry is stored yet, so this listener never
     * rewrites an existing flag.
     */
    public static void listenTryout(final Context context, final String signatureName) {
        NotificationCenter.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (data != null && data instanceof NotificationEvent) {

                    final NotificationEvent event = (NotificationEvent) data;

                    if (event.matchesName("kt_video_signature_tryout_" + signatureName)) {
                        SharedPreferences preferences = PrefStore.getPreferences(context);
                        if (!preferences.contains("kt_video_signature_model_" + signatureName)) {
                            return;
                        }
                        if (!preferences.contains("kt_video_signature_tryout_" + signatureName)) {
                            if (preferences.getString("kt_video_signature_model_" + signatureName, "").equals("default")) {
                                return;
                            }
                            SharedPreferences.Editor editor = PrefStore.getEditor(context);
                            editor.putBoolean("kt_video_signature_tryout_" + signatureName, true);
                            PrefStore.commit(editor);
                        }
                    }
                }
            }
        }, "kt_video_signature_tryout_" + signatureName);
    }

    /**
     * Returns false when no tryout entry is stored.
     */
    public static boolean isTryout(Context context, String signatureName) {
        boolean ret = false;
        SharedPreferences preferences = PrefStore.getPreferences(context);
        if (preferences.contains("kt_video_signature_tryout_" + signatureName)) {
            ret = preferences.getBoolean("kt_video_signature_tryout_" + signatureName, false);
        }

        return ret;
    }

    /**
     * A null user returns early, so the mask is not applied either. An empty headUrl shows the
     * default head drawable; otherwise the image is loaded at AppConfig.iconSizeLarge through the
     * thumbnail cache. The mask is set after either path.
     */
    public static void loadAvatar(Context context, UserModel user, KTMaskableImageView imageView, Bitmap mask) {
        if (user == null) {
            return;
        }
        if (TextUtils.isEmpty(user.headUrl)) {
            imageView.setImageResource(R.drawable.lanvotec_default_icon_head);
        } else {
            PageUtils.loadImageSized(user.headUrl, new ImageLoader(imageView, BitmapCaches.getThumbCache()), imageView, false, AppConfig.iconSizeLarge);
        }
        imageView.setMask(mask, 10);
    }
}
