package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Image with rounded corners, such as a game or ad icon. It has no border: the bitmap fills the
 * view.
 */
public class KTRoundRectImageView extends KTShapeImageView {

    private int radius;

    public KTRoundRectImageView(Context context) {
        super(context);
        borderWidth = 0;
    }

    public KTRoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderWidth = 0;
    }

    public KTRoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderWidth = 0;
    }

    /**
     * Corner radius in pixels.
     */
    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void drawShape(Canvas canvas, RectF bounds, RectF border, Paint paintBorder, Paint paintImage) {
        canvas.drawRoundRect(border, radius, radius, paintImage);
    }
}
