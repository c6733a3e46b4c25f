/*
 * Plays the lanvotec_breath animation while the view is visible and clears it when the view is
 * hidden. onVisibilityChanged only arms the animating flag when the view becomes visible. The next
 * onDraw that finds the view VISIBLE disarms the flag and posts MSG_START, so the animation begins
 * on the first frame that is actually drawn. Start and stop both run through the main-looper
 * handler in handleMessage.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elmetia.sdk.R;

public class KTIndeterminatedProgress extends View implements Handler.Callback {

    private final int MSG_START = 0;
    private final int MSG_STOP = 1;

    private boolean animating;
    private Handler handler = new Handler(Looper.getMainLooper(), this);
    public KTIndeterminatedProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START: {
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.lanvotec_breath);
                startAnimation(anim);
                break;
            }
            case MSG_STOP: {
                clearAnimation();
                break;
            }
            default:
                break;
        }
        return false;
    }

    @Override
    public void setVisibility(int visibility) {
        // Setting the visibility the view already has is dropped, so it does not trigger
        // onVisibilityChanged again.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The handler is set by a field initializer that runs only after the View constructor
        // returns, so a callback that arrives earlier is ignored.
        if (handler == null)
            return;

        if (visibility != View.GONE && visibility != View.INVISIBLE) {
            animating = true;
        } else {
            animating = false;
            handler.sendEmptyMessage(MSG_STOP);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animating && getVisibility() == View.VISIBLE) {
            animating = false;
            handler.sendEmptyMessage(MSG_START);
        }
    }
}
