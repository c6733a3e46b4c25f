package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Round image, such as an avatar: the bitmap is cropped to a circle inside a ring of the border
 * colour.
 */
public class KTCircleImageView extends KTShapeImageView {

    public KTCircleImageView(Context context) {
        super(context);
    }

    public KTCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KTCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The ring fills the largest circle in bounds, and the image the largest circle in border.
     */
    @Override
    protected void drawShape(Canvas canvas, RectF bounds, RectF border, Paint paintBorder, Paint paintImage) {
        if (borderWidth > 0) {
            canvas.drawCircle(bounds.centerX(), bounds.centerY(),
                    Math.min(bounds.width(), bounds.height()) / 2f, paintBorder);
        }
        canvas.drawCircle(border.centerX(), border.centerY(),
                Math.min(border.width(), border.height()) / 2f, paintImage);
    }
}
