/*
 * Draws a recording-volume overlay. The background is one of six one-shot frame animations picked
 * from the reported volume, and onDraw paints the elapsed time, a final countdown, or a cancel or
 * error message on top. setInputVolume swaps and starts the animation, then blocks further swaps
 * until all its frames have played. A Handler callback clears that block after the summed frame
 * durations. setInputTime and setState only store values; setInputTime also triggers a redraw that
 * reflects them.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.elmetia.core.SdkCore;
import com.elmetia.sdk.R;

public class ChatVolumeView extends View {
    /**
     * These state codes are instance fields, so they are compared against the value given to
     * setState.
     */
    public final int STATE_VOLUME = 0;
    public final int STATE_CANCEL = 1;
    public final int STATE_ERROR = 2;
    
    private int state = 0;
    private int inputTime = 0;
    private Context context = null;
    private Paint paint = null;
    private Drawable volumeIcon;
    private AnimationDrawable[] volumeAnimations = null;
    private AnimationDrawable currentAnimation = null;

    /**
     * Recording limit in the same units as inputTime; the countdown covers its last ten units.
     */
    private int maxVolumeTime = 60;
    private int delayMillis = 0;
    /**
     * Cleared by setInputVolume and set again by the delayed Handler callback, so volume updates
     * that arrive while an animation plays are dropped.
     */
    private boolean canUpdate = true;

    public ChatVolumeView(Context context) {
        this(context, null);
    }

    public ChatVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        state = STATE_VOLUME;
        inputTime = 0;
        currentAnimation = null;
        paint = null;
        volumeIcon = null;
        delayMillis = 0;
        canUpdate = true;

        this.context = context;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);
        volumeIcon = context.getResources().getDrawable(R.drawable.lanvotec_chat_volume);

        // Indexes 0 to 4 map to volume levels and index 5 is the animation used for cancel, error
        // and an expired time limit.
        volumeAnimations = new AnimationDrawable[6];
        for (int i = 0; i < volumeAnimations.length; i++) {
            int rid = 0;
            switch (i) {
            case 0:
                rid = R.anim.lanvotec_chat_volume_anim_0;
                break;
            case 1:
                rid = R.anim.lanvotec_chat_volume_anim_1;
                break;
            case 2:
                rid = R.anim.lanvotec_chat_volume_anim_2;
                break;
            case 3:
                rid = R.anim.lanvotec_chat_volume_anim_3;
                break;
            case 4:
                rid = R.anim.lanvotec_chat_volume_anim_4;
                break;
            case 5:
                rid = R.anim.lanvotec_chat_volume_anim_5;
                break;
            }
            volumeAnimations[i] = (AnimationDrawable) context.getResources().getDrawable(rid);
            // One-shot playback makes each animation stop on its last frame, which is what lets
            // the summed frame durations mark its end.
            volumeAnimations[i].setOneShot(true);
        }
        currentAnimation = volumeAnimations[0];
        setBackgroundDrawable(currentAnimation);
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setMaxVolumeTime(int maxtime) {
        this.maxVolumeTime = maxtime;
    }

    public void setInputTime(int inputtime) {
        inputTime = inputtime;

        delayMillis = 0;
        invalidate();
    }

    public void setInputVolume(int volumeValue) {
        // Integer division turns the raw value into a level, for example 150 gives 2 and anything
        // from 300 up is clamped to 4 below.
        volumeValue = volumeValue / 60;

        // ignore updates until the current animation has finished
        if (!canUpdate) {
            return;
        }
        canUpdate = false;

        delayMillis = 0;
        switch (state) {
        case STATE_VOLUME:
            if (inputTime < maxVolumeTime) {
                if (volumeValue > 4) {
                    volumeValue = 4;
                }
                if (volumeAnimations[volumeValue] != null) {
                    currentAnimation.stop();
                    currentAnimation = volumeAnimations[volumeValue];
                }
            } else {
                currentAnimation.stop();
                currentAnimation = volumeAnimations[5];
            }
            break;
        case STATE_CANCEL:
        case STATE_ERROR:
            currentAnimation.stop();
            currentAnimation = volumeAnimations[5];
            break;
        }

        invalidate();

        setBackgroundDrawable(currentAnimation);
        currentAnimation.start();
        // Adds up every frame duration, for example five frames of 100 ms give a 500 ms block
        // before the next volume change is accepted.
        for (int i = 0; i < currentAnimation.getNumberOfFrames(); i++) {
            delayMillis += currentAnimation.getDuration(i);
        }
        // new Handler() binds to the calling thread's Looper, so this method has to be called from
        // a thread that has one, such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                canUpdate = true;
            }
        }, delayMillis);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (state) {
        case STATE_VOLUME:
            drawVolume(canvas);
            break;
        case STATE_CANCEL:
        case STATE_ERROR:
            drawCancel(canvas);
            break;
        }
        super.onDraw(canvas);
    }

    private void drawVolume(Canvas canvas) {
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;

        int iconYSpace = dpToPx(context, 65);

        // countdown during the last ten seconds
        if (inputTime >= maxVolumeTime - 10 && inputTime < maxVolumeTime) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(dpToPx(context, 24));

            String countdown = (maxVolumeTime - inputTime) + "";
            FontMetrics fm = paint.getFontMetrics();
            double fontHeight = Math.ceil(fm.descent - fm.ascent);
            // Placing the baseline a third of the font height below the centre roughly centres the
            // text vertically.
            canvas.drawText(countdown, cx - paint.measureText(countdown) / 2, (float) (cy + fontHeight / 3), paint);
        } else if (volumeIcon != null) {
            int w = volumeIcon.getIntrinsicWidth();
            int h = volumeIcon.getIntrinsicHeight();
            // The icon sits 65 dp from the top, and the elapsed time text below uses the same
            // distance from the bottom as its baseline.
            Rect ir = new Rect(cx - (w / 2), iconYSpace, cx + (w / 2), iconYSpace + h);
            volumeIcon.setBounds(ir);
            volumeIcon.draw(canvas);

            // draw time
            paint.setColor(Color.WHITE);
            paint.setTextSize(dpToPx(context, 14));

            String time = inputTime + "\"";
            canvas.drawText(time, cx - paint.measureText(time) / 2, getHeight() - iconYSpace, paint);
        }
    }

    private void drawCancel(Canvas canvas) {
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;

        paint.setColor(Color.WHITE);
        paint.setTextSize(dpToPx(context, 16));

        String text = "";
        if (state == STATE_ERROR) {
            text = SdkCore.getAppContext().getString(R.string.kt_record_error_short);
        } else {
            text = SdkCore.getAppContext().getString(R.string.kt_cancel);
        }
        FontMetrics fm = paint.getFontMetrics();
        double fontHeight = Math.ceil(fm.descent - fm.ascent);
        canvas.drawText(text, cx - paint.measureText(text) / 2, (float) (cy + fontHeight / 3), paint);
    }

    private int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel, for example 65 dp at density 1.5 gives 97.5 +
        // 0.5 = 98.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
