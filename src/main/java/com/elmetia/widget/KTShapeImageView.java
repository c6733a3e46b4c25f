/*
 * Base class for image views that paint their bitmap, always center-cropped, into a shape a
 * subclass defines, with an optional border. Each image setter extracts a bitmap and calls
 * updateShader. updateShader builds a clamped BitmapShader, sets imageRect from the view size and
 * padding and borderRect within it, and fits the shader with updateMatrix; onDraw then hands the
 * rects and both paints to drawShape. Changes to size, border width and overlay rerun this path,
 * while border color and color filter only update a paint.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lanvotec.util.KTLog;

public abstract class KTShapeImageView extends ImageView {

    /**
     * The only scale type accepted; getScaleType reports it whatever the superclass holds.
     */
    private static final ScaleType DEFAULT_SCALE_TYPE = ScaleType.CENTER_CROP;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;


    private final RectF borderRect = new RectF();
    private final RectF imageRect = new RectF();

    private final Matrix shaderMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint();
    private final Paint borderPaint = new Paint();


    private int borderColor = Color.WHITE;
    protected int borderWidth = 2;

    private Bitmap bitmap;
    private BitmapShader bitmapShader;
    private int bitmapWidth;
    private int bitmapHeight;

    private ColorFilter colorFilter;

    private boolean ready;
    /**
     * Set when updateShader is called before init, so that init can run it once ready is set.
     */
    private boolean pendingSetup;
    private boolean borderOverlay;
    private boolean clickable;
    private boolean touchFeedbackEnabled;

    public KTShapeImageView(Context context) {
        super(context);

        init();
    }

    public KTShapeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KTShapeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        borderWidth = 2;
        borderColor = Color.WHITE;
        borderOverlay = false;

        init();
    }


    /**
     * bounds is imageRect, the padded view area; border is borderRect, the area the image shader
     * is fitted to.
     */
    protected abstract void drawShape(Canvas canvas, RectF bounds, RectF border, Paint paintBorder, Paint paintImage);

    private void init() {
        super.setScaleType(DEFAULT_SCALE_TYPE);

        // The ImageView constructor may call the image setters before this class's field
        // initializers have created the rects, matrix and paints. updateShader therefore only
        // records pendingSetup until ready is set here.
        ready = true;

        if (pendingSetup) {
            updateShader();
            pendingSetup = false;
        }
    }

    @Override
    public ScaleType getScaleType() {
        return DEFAULT_SCALE_TYPE;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != DEFAULT_SCALE_TYPE) {
            // Any other scale type throws; passing CENTER_CROP is accepted but does nothing, since
            // init already set it.
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null)
            return;

        drawShape(canvas, imageRect, borderRect, borderPaint, bitmapPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both rects depend on the view size, so the shader and matrix are rebuilt.
        updateShader();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        if (borderColor == this.borderColor) {
            return;
        }

        this.borderColor = borderColor;
        borderPaint.setColor(this.borderColor);
        invalidate();
    }

    public void setBorderColorResource(int borderColorRes) {
        setBorderColor(getContext().getResources().getColor(borderColorRes));
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        updateShader();
    }

    public void setBorderOverlay(boolean borderOverlay) {
        if (borderOverlay == this.borderOverlay) {
            return;
        }

        this.borderOverlay = borderOverlay;
        updateShader();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = getBitmapFromDrawable(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        bitmap = getBitmapFromDrawable(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        bitmap = getBitmapFromDrawable(getDrawable());
        updateShader();
    }

    /**
     * Applied to the bitmap paint, because the image is drawn through the shader and not the
     * drawable; passing the current filter instance again does nothing.
     */
    public void setColorFilter(ColorFilter cf) {
        if (cf == colorFilter)
            return;

        colorFilter = cf;
        bitmapPaint.setColorFilter(colorFilter);
        invalidate();
    }

    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null)
            return null;
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // A drawable that is not a BitmapDrawable is rendered into a 2 by 2 bitmap, which the
        // shader then stretches over the shape. If that allocation fails, the error is logged and
        // null is returned.
        try {
            Bitmap bitmap = Bitmap.createBitmap(2, 2, BITMAP_CONFIG);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            KTLog.e("OutOfMemoryError", "getBitmapFromDrawable");
            return null;
        }
    }

    private void updateShader() {
        if (!ready) {
            pendingSetup = true;
            return;
        }


        // A null bitmap returns here and leaves the previous shader, rects and matrix unchanged.
        if (null == bitmap)
            return;

        bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setShader(bitmapShader);

        // border paint
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        imageRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        borderRect.set(imageRect);

        // Without overlay, the image area shrinks by borderWidth on each side, which leaves a ring
        // of imageRect for the border. A 100 by 100 view with no padding and a width of 2 gives a
        // borderRect of 2,2 to 98,98; with overlay the two rects are the same.
        if (!borderOverlay) {
            borderRect.inset(borderWidth, borderWidth);
        }

        updateMatrix();
        invalidate();
    }

    private void updateMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        shaderMatrix.set(null);

        // Compares aspect ratios by cross-multiplying. A relatively wider bitmap is scaled to the
        // rect height and centered horizontally; otherwise it is scaled to the width and centered
        // vertically. Example: a 200 by 100 bitmap in a 100 by 100 rect scales by 1, with dx of
        // -50.
        if (bitmapWidth * borderRect.height() > borderRect.width() * bitmapHeight) {
            scale = borderRect.height() / (float) bitmapHeight;
            dx = (borderRect.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = borderRect.width() / (float) bitmapWidth;
            dy = (borderRect.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        // Offsets are rounded by adding 0.5 and truncating toward zero, so -50 becomes -49, and
        // are then shifted by the rect's top-left corner.
        shaderMatrix.postTranslate((int) (dx + 0.5f) + borderRect.left, (int) (dy + 0.5f) + borderRect.top);

        bitmapShader.setLocalMatrix(shaderMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickable || touchFeedbackEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Half opacity, 128 of 255, while pressed. Up, cancel and outside restore full
                    // opacity, and other actions leave the opacity as it is.
                    bitmapPaint.setAlpha(128);
                    invalidate();

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    bitmapPaint.setAlpha(255);
                    invalidate();

                    break;
            }
        }

        super.onTouchEvent(event);

        // Claims the touch only when a click listener is set or feedback is enabled; otherwise it
        // returns false even though the superclass has already handled the event.
        return clickable || touchFeedbackEnabled;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        clickable = (null != l);
    }

    public void setTouchFeedbackEnabled(boolean enabled) {
        touchFeedbackEnabled = enabled;
    }
}
