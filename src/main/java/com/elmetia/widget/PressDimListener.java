/*
 * Darkens a view's background while it is pressed by applying a color filter on touch down and
 * removing it on up, outside or cancel; views without a background are left alone.
 */
package com.elmetia.widget;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

public class PressDimListener implements View.OnTouchListener
{
    /**
     * Builds a matrix that keeps each channel and adds the same offset to red, green and blue;
     * with dim 20/360, about 0.056, the offset is (-0.5 × 1.056 + 0.5) × 255, about -7.1.
     */
    private static void applyDimMatrix(ColorMatrix cm, float dim) 
    {
        final float bound = 255;
        final float value = (-0.5f * (1 + dim) + 0.5f) * bound;
        cm.set(new float[] {
                        1, 0, 0, 0, value,
                        0, 1, 0, 0, value,
                        0, 0, 1, 0, value,
                        0, 0, 0, 1, 0
        });
    }

    /* (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        Drawable drawable = view.getBackground();
        if (drawable != null) 
        {
            float current = 20f / 360f;
            int action = motionEvent.getAction();
            ColorMatrix cm = new ColorMatrix();
            switch (action) 
            {
                case MotionEvent.ACTION_DOWN :                
                    applyDimMatrix(cm, current);
                    drawable.setColorFilter(new ColorMatrixColorFilter(cm));
                    view.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:                    
                    drawable.setColorFilter(null);
                    view.invalidate();
                    break;
                default:break;
            }
        }        
        // Returning false leaves the event unconsumed, so click listeners on the view still fire.
        return false;
    }
}
