package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * GridView that measures as tall as all its rows, for image grids inside lists and scroll views.
 * A touch on empty space between or after the cells can be handed to a listener.
 */
public class KTNoScrollGridView extends GridView {

    public interface OnTouchInvalidPositionListener {
        /**
         * Called for a touch that hits no cell, with the event's action. Return true to consume it;
         * false lets it go on to the grid's parent.
         */
        boolean onTouchInvalidPosition(int motionEvent);
    }

    private OnTouchInvalidPositionListener touchInvalidPositionListener;

    public KTNoScrollGridView(Context context) {
        super(context);
    }

    public KTNoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KTNoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
        touchInvalidPositionListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchInvalidPositionListener != null && isEnabled()) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (position == INVALID_POSITION) {
                return touchInvalidPositionListener.onTouchInvalidPosition(event.getActionMasked());
            }
        }
        return super.onTouchEvent(event);
    }
}
