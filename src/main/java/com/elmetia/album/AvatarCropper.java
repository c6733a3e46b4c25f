/*
 * Shows one image under a centered circular mask, lets the user move and scale it, and crops the
 * covered square when the title bar button is pressed. The image comes from a Bitmap, a byte array
 * or a file path, in that priority; the latter two are decoded on a thread pool and shown on the
 * main looper. getMaskRect and displayBitmap derive the mask from the same formula: the smaller
 * list-area side minus 50dp on each side, centered. adjustImageMatrix scales and translates the
 * image until it covers the mask. cropAndPost maps the mask back to bitmap pixels and posts the
 * cropped square as a "kt_image_cropped" notification.
 */
package com.elmetia.album;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.YoMoveImage;

import java.util.HashMap;

public class AvatarCropper extends BasePage {

    private byte[]    imageData;
    private Bitmap    bitmap;
    private String    imagePath;

    /**
     * Stays false until a bitmap is displayed, so presses made while decoding is still running are
     * ignored.
     */
    private boolean   cropReady;

    /**
     * The data map may supply "image_data" bytes or an "image" Bitmap, and the intent may supply
     * "image_path"; a null map or intent leaves those sources unset.
     */
    public AvatarCropper(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        fetchPageConfig().hideCloseButton = true;
        if (data != null) {
            imageData = (byte[]) data.get("image_data");
            bitmap = (Bitmap) data.get("image");
        }
        if (intent != null) {
            imagePath = intent.getStringExtra("image_path");
        }
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.kt_image_crop;
        config.pageName = "change_avatar";
        config.trackPageView = true;
    }

    @Override
    protected void onViewCreated(Context context, View frame) {
        super.onViewCreated(context, frame);

        frame.setBackgroundColor(Color.argb(245, 0, 0, 0));

        final YoMoveImage yoImage = (YoMoveImage) frame.findViewById(R.id.kt_image);
        yoImage.setImageBitmap(null);
        yoImage.minScale = 0.2f;
        yoImage.maxScale = 16.0f;

        // Any source set is tried in this order, and only the first non-null one is used.
        if (bitmap != null) {
            displayBitmap(bitmap);
        } else if (imageData != null) {
            final byte[] data = imageData;
            BitmapUtil.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    final Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Handler h = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            Bitmap bmp = (Bitmap) msg.obj;
                            // The decode can finish after the page is gone, so the result is
                            // ignored once the page is destroyed. A null bitmap, meaning decoding
                            // failed, leaves via pushPage instead of showing anything.
                            if (AvatarCropper.this.isDestroyed()) {
                                return false;
                            }
                            if (bmp == null) {
                                AvatarCropper.this.pushPage(AvatarCropper.this.getPageContext());
                            } else {
                                displayBitmap(bmp);
                            }
                            return false;
                        }
                    });
                    h.obtainMessage(0, bmp).sendToTarget();
                }
            });
        } else if (imagePath != null) {
            BitmapUtil.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    // The file is decoded with 1440 by 1440 passed as bounds, which limits the
                    // size of the bitmap held for cropping.
                    final Bitmap bmp = BitmapUtil.optimizeBitmap(imagePath, 1440, 1440);
                    Handler h = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            Bitmap bmp = (Bitmap) msg.obj;
                            if (AvatarCropper.this.isDestroyed()) {
                                return false;
                            }
                            if (bmp == null) {
                                AvatarCropper.this.pushPage(AvatarCropper.this.getPageContext());
                            } else {
                                displayBitmap(bmp);
                            }
                            return false;
                        }
                    });
                    h.obtainMessage(0, bmp).sendToTarget();
                }
            });
        }
        // Runs at once, before any background decode finishes; cropReady guards the crop until
        // displayBitmap runs.
        showContent();
    }

    private void displayBitmap(Bitmap bitmap) {
        YoMoveImage yoImage = (YoMoveImage) this.getPageView().findViewById(R.id.kt_image);
        yoImage.setImageBitmap(bitmap);
        yoImage.fitImage(true, LayoutMetrics.listRect.width(), LayoutMetrics.listRect.height());

        ImageView maskImage = (ImageView) this.getPageView().findViewById(R.id.kt_image_mask);
        int fullW = LayoutMetrics.listRect.width();
        int fullH = LayoutMetrics.listRect.height();

        // Example: a 1080 by 1600 list area where 50dp is 150px gives 1080 - 300 = 780.
        int mask_d = Math.min(fullW, fullH) - 2 * SysUtils.dip2px(getPageContext(), 50.0f);

        View topView = this.getPageView().findViewById(R.id.kt_image_mask_top);
        LinearLayout.LayoutParams topViewLp = (LinearLayout.LayoutParams) topView.getLayoutParams();
        topViewLp.width = fullW;
        // This must equal maskRect.top in getMaskRect, because cropping uses the
        // computed rect rather than the view positions. For example, (1600 - 780) >> 1 = 410.
        topViewLp.height = (fullH - mask_d) >> 1;
        topView.setLayoutParams(topViewLp);

        // Takes the full width and the mask diameter as height, with a fully transparent and a
        // semi-transparent black color.
        Bitmap mask = BitmapUtil.circleMaskBitmap(getPageContext(), fullW, mask_d, 0x00000000, 0x7f000000);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) maskImage.getLayoutParams();
        lp.width = fullW;
        lp.height = mask_d;
        maskImage.setLayoutParams(lp);
        maskImage.setImageBitmap(mask);

        // The fitted image may not cover the mask, so it is scaled and moved into place before
        // cropping is enabled.
        adjustImageMatrix(0);
        cropReady = true;
    }

    /**
     * Acts only when the mask is not fully inside the image. Action 0 scales and then calls itself
     * with 2, which reads both rects again before translating; action 1 only scales; action 2 only
     * translates.
     */
    private void adjustImageMatrix(int action) {
        Rect maskRect = getMaskRect();
        Rect imageRect = getImageRect();
        Rect rectIntersect = new Rect();
        rectIntersect.setIntersect(maskRect, imageRect);

        if (!maskRect.equals(rectIntersect)) {
            YoMoveImage yoImage = (YoMoveImage) this.getPageView().findViewById(R.id.kt_image);
            Matrix m = yoImage.getImageMatrix();

            switch (action) {
            case 0:
            case 1: {
                // increase scale
                int spare = maskRect.width();
                // Example: a 780 mask over an image whose smaller side is 520 gives 1 + 260 / 520
                // = 1.5, making that side 780.
                int current = Math.min(imageRect.width(), imageRect.height());
                if (current < spare) {
                    float scale = spare - current;
                    scale = (float) 1 + scale / current;
                    m.postScale(scale, scale);
                }
                if (action == 0) {
                    // translate later
                    adjustImageMatrix(2);
                }
                break;
            }
            case 2: {
                // back into frame
                if (imageRect.top > maskRect.top) {
                    // topFix
                    float fix = maskRect.top - imageRect.top;
                    // Example: image top 450 and mask top 410 give -40, moving the image up until
                    // its top edge meets the mask.
                    m.postTranslate(0, fix);
                }
                if (imageRect.left > maskRect.left) {
                    // leftFix
                    float fix = maskRect.left - imageRect.left;
                    m.postTranslate(fix, 0);
                }

                if (imageRect.right < maskRect.right) {
                    // rightFix
                    float fix = maskRect.right - imageRect.right;
                    m.postTranslate(fix, 0);
                }

                if (imageRect.bottom < maskRect.bottom) {
                    // bottomFix
                    float fix = maskRect.bottom - imageRect.bottom;
                    m.postTranslate(0, fix);
                }
                break;
            }
            }

            yoImage.applyMatrix(m);
        }
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
        config.showCloseButton = true;
        // The title button is the only way to crop. COMPLETE_BUTTON_TAG identifies it, and the
        // throttled listener filters rapid repeat presses.
        config.addButton(R.drawable.lanvotec_button_title_icon, new ThrottledClickListener() {

            @Override
            public void onSafeClick(View v) {
                cropAndPost();
            }
        }, COMPLETE_BUTTON_TAG, false);

        return TitleBarBuilder.createTitleBar(context, this, config);
    }

    @Override
    public void onDestroy(Context context) {
        // Dropping the sources means a late background decode is not kept by this page, and the
        // large bitmap cache is released before the base page cleans up.
        imageData = null;
        imagePath = null;

        BitmapCaches.getInstance();
        BitmapCaches.releaseLargeCache();

        super.onDestroy(context);
    }

    // bounds of the circular crop mask, centered in the list area
    private Rect getMaskRect() {
        Rect maskRect = new Rect();
        int fullW = LayoutMetrics.listRect.width();
        int fullH = LayoutMetrics.listRect.height();

        int mask_d = Math.min(fullW, fullH) - 2 * SysUtils.dip2px(getPageContext(), 50.0f);
        maskRect.top = (fullH - mask_d) >> 1;
        maskRect.bottom = maskRect.top + mask_d;
        maskRect.left = (fullW - mask_d) >> 1;
        maskRect.right = maskRect.left + mask_d;
        return maskRect;
    }

    // on-screen bounds of the image under its current matrix
    private Rect getImageRect() {
        YoMoveImage yoImage = (YoMoveImage) this.getPageView().findViewById(R.id.kt_image);
        Bitmap bitmap = ((BitmapDrawable) yoImage.getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Rect calcRect = new Rect();
        float[] matrixValues = new float[9];
        yoImage.getImageMatrix().getValues(matrixValues);

        // The translation is truncated to int while the sizes are rounded. Example: scale 1.5 on a
        // 520-pixel-high bitmap at y 410.7 gives top 410 and bottom 1190.
        calcRect.top = Float.valueOf(matrixValues[Matrix.MTRANS_Y]).intValue();
        calcRect.left = Float.valueOf(matrixValues[Matrix.MTRANS_X]).intValue();
        calcRect.bottom = calcRect.top + Math.round(h * matrixValues[Matrix.MSCALE_Y]);
        calcRect.right = calcRect.left + Math.round(w * matrixValues[Matrix.MSCALE_X]);

        return calcRect;
    }

    private final static int COMPLETE_BUTTON_TAG = 1001;

    // crops the part of the bitmap under the mask and posts it; if the mask is not fully covered, the image is adjusted instead
    private void cropAndPost() {
        if (!cropReady) {
            return;
        }
        YoMoveImage yoImage = (YoMoveImage) this.getPageView().findViewById(R.id.kt_image);
        Bitmap originBitmap = ((BitmapDrawable) yoImage.getDrawable()).getBitmap();
        float[] matrixValues = new float[9];
        yoImage.getImageMatrix().getValues(matrixValues);
        Rect calcRect = getImageRect();
        Rect maskRect = getMaskRect();

        Rect cropRect = new Rect();
        // setIntersect returns false when there is no overlap, and a partial overlap differs from
        // maskRect. In either case the image is only adjusted, and the user must press again to
        // crop.
        if (!cropRect.setIntersect(calcRect, maskRect) || !cropRect.equals(maskRect)) {
            adjustImageMatrix(0);
            return;
        }

        int offsetX = cropRect.left - calcRect.left;
        int offsetY = cropRect.top - calcRect.top;

        // Screen offsets are divided by the scale to give bitmap pixels. Example: an offset of 120
        // at scale 1.5 is 80, and a 780 crop is 520.
        int originCropLeft = Math.round(offsetX / matrixValues[Matrix.MSCALE_X]);
        int originCropTop = Math.round(offsetY / matrixValues[Matrix.MSCALE_Y]);
        int originCropW = Math.round(cropRect.width() / matrixValues[Matrix.MSCALE_X]);
        int originCropH = Math.round(cropRect.height() / matrixValues[Matrix.MSCALE_Y]);
        // The side is limited by both bitmap dimensions so the square always fits, and the result
        // stays square even if the x and y scales differ.
        int originCropSize = Math.min(Math.min(Math.min(originCropW, originCropH), originBitmap.getWidth()), originBitmap.getHeight());

        // Rounding can push the square one pixel past the edge. Example: height 520, size 520 and
        // top 1 is clamped to 0.
        if (originCropTop > originBitmap.getHeight() - originCropSize) {
            originCropTop = originBitmap.getHeight() - originCropSize;
        }

        if (originCropLeft > originBitmap.getWidth() - originCropSize) {
            originCropLeft = originBitmap.getWidth() - originCropSize;
        }

        final Bitmap bitmap = Bitmap.createBitmap(originBitmap, originCropLeft, originCropTop, originCropSize, originCropSize);

        // The cropped bitmap is delivered only through this notification; the page then calls
        // pushPage as it does when decoding fails.
        final NotificationEvent ne = new NotificationEvent("kt_image_cropped");
        ne.obj = bitmap;
        NotificationCenter.postNotification(ne);

        pushPage(getPageContext());
    }

}
