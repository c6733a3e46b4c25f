/*
 * Shows the bitmap passed to setImageBitmap, clipped to the alpha of the bitmap passed to setMask.
 * The two are held in maskBitmap and sourceBitmap respectively. drawMasked recomposes them
 * whenever either setter runs and both are present, so the calls can come in either order. The
 * result goes to the superclass directly, which leaves maskBitmap holding the unmasked image for
 * later recomposition.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class KTMaskableImageView extends ImageView {
    private int maskInset;
    private Bitmap sourceBitmap;
    private Bitmap maskBitmap;
    private boolean needsRedraw;

    public KTMaskableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMask(Bitmap mask, int insets) {
        // An inset of zero or less keeps the previous inset, which starts at 0.
        if (insets > 0)
            maskInset = insets;

        drawMasked(mask);
    }

    private void drawMasked(Bitmap mask) {
        sourceBitmap = mask;


        if (sourceBitmap != null && maskBitmap != null) {
            int srcwidth = sourceBitmap.getWidth();
            int maskwidth = maskBitmap.getWidth();

            int drawwidth = Math.max(srcwidth, maskwidth);
            // The width is that of the wider bitmap, and the height follows the setMask bitmap's
            // aspect ratio. A 100 by 50 mask with a 200-wide image gives 200 by 100, and an inset
            // of 4 draws the image into 4,4 to 196,96.
            int drawheight = sourceBitmap.getHeight() * drawwidth / srcwidth;

            // output rect
            Rect origin = new Rect(0, 0, drawwidth, drawheight);

            if (origin.width() == 0 || origin.height() == 0) {
                // defer to next draw call
                needsRedraw = true;
                return;
            }
            Rect mask_rect = new Rect(maskInset, maskInset, drawwidth - maskInset, drawheight - maskInset);

            Bitmap result = Bitmap.createBitmap(origin.width(), origin.height(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_IN keeps the image pixels already drawn only where the mask drawn next is
            // opaque, scaled by the mask's alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            canvas.drawBitmap(maskBitmap, null, mask_rect, new Paint(Paint.ANTI_ALIAS_FLAG));
            canvas.drawBitmap(sourceBitmap, null, origin, paint);
            paint.setXfermode(null);

            super.setImageBitmap(result);

            invalidate();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) {
            sourceBitmap = null;
            maskBitmap = null;
            super.setImageBitmap(null);
        } else {
            maskBitmap = bm;
            super.setImageBitmap(bm);

            drawMasked(sourceBitmap);
        }
    }

    @Override
    public void setImageResource(int resid) {
        Drawable resource = getContext().getResources().getDrawable(resid);

        if (resource != null && resource instanceof BitmapDrawable) {
            // Bitmap resources go through setImageBitmap so they are masked; any other drawable
            // type is shown unmasked.
            setImageBitmap(((BitmapDrawable) resource).getBitmap());
        } else {
            super.setImageResource(resid);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (needsRedraw) {
            needsRedraw = false;
            drawMasked(sourceBitmap);
        }

        super.onDraw(canvas);
    }
}
