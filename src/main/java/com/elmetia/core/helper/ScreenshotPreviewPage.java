/*
 * Shows a screenshot full screen, plays a short shrink-and-return pulse on it, then closes its own
 * page. The image source comes from the image_path extra, either a file path String or a content
 * Uri. Decoding runs on BitmapUtil's thread pool, and the bitmap is handed back to the main looper
 * through a one-off Handler, where it is shown and animated. A failed decode closes the page at
 * once, and both closing paths first check isDestroyed.
 */
package com.elmetia.core.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class ScreenshotPreviewPage extends BasePage {
    private ContentResolver resolver;
    private Object imagePath;

    public ScreenshotPreviewPage(Context context, ContentResolver resolver, Intent intent,
            HashMap<String, Object> data) {
        super(context, intent, data);
        this.resolver = resolver;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Any other extra type is kept but decodes to no bitmap, which closes the page.
            imagePath = bundle.get("image_path");
        }
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.lanvotec_imagepreviewanimation_layout;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Alpha 0xf5 gives an almost opaque black backdrop.
        view.setBackgroundColor(Color.argb(0xf5, 0, 0, 0));
        final ImageView fullscreenImage = (ImageView) view
                .findViewById(R.id.lanvotec_fullscreen_image);
        // Without an image path nothing is loaded, and the page stays open showing only the
        // backdrop.
        if (imagePath != null) {
            BitmapUtil.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    // imagePath is read when the task runs; if onDestroy has cleared it by then,
                    // bitmap stays null and the handler's isDestroyed check decides whether to
                    // close.
                    if (imagePath instanceof String) {
                        // Both sources are decoded with 1440 by 1440 as the requested size.
                        bitmap = BitmapUtil.optimizeBitmap((String) imagePath, 1440, 1440);
                    } else if (imagePath instanceof Uri) {
                        bitmap = BitmapUtil.optimizeBitmap(resolver, (Uri) imagePath, 1440, 1440);

                    }
                    // Views must be touched on the main thread, so the result is passed as the obj
                    // of message 0 to a handler on the main looper.
                    new Handler(Looper.getMainLooper(), new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            Bitmap bitmap = (Bitmap) msg.obj;
                            if (bitmap == null) {
                                if (!isDestroyed()) {
                                    getOwner().close(context);
                                }
                                return false;
                            }
                            KTLog.d("LanvotecScreenshot", "Preview screenshot,size=" + bitmap.getWidth()
                                    + "x" + bitmap.getHeight());
                            fullscreenImage.setImageBitmap(bitmap);

                            // Scales to 96 percent width and 97 percent height around the view
                            // centre. With one reverse repeat of 500 ms each way, the pulse takes
                            // about one second before onAnimationEnd runs.
                            Animation animation = new ScaleAnimation(1.0f, 0.96f, 1.0f, 0.97f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);
                            animation.setDuration(500);
                            animation.setFillAfter(true);
                            animation.setRepeatCount(1);
                            animation.setRepeatMode(Animation.REVERSE);
                            animation.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    // Closing from here ends the preview automatically once the
                                    // pulse finishes.
                                    getOwner().close(context);
                                }
                            });
                            fullscreenImage.setAnimation(animation);
                            animation.startNow();
                            return false;
                        }
                    }).obtainMessage(0, bitmap).sendToTarget();
                }
            });
        }
        showContent();
    }

    @Override
    public void onBoundClick(View view) {
        // Do nothing.
    }

    @Override
    public void onDestroy(Context context) {
        resolver = null;
        imagePath = null;
        // The large bitmap cache is released after the fields are cleared and before the base page
        // teardown.
        BitmapCaches.getInstance().releaseLargeCache();
        super.onDestroy(context);
    }

    @Override
    public int[] getClickableIds() {
        return null;
    }
}
