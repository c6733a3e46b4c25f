/*
 * Shows text with emoji replaced by cached bitmap drawables, and installs LinkTouchMovementMethod
 * when the caller passes a SpannableString so its spans react to taps. Both text setters share
 * emojiCache, which cacheEmoji fills, and create the main-looper handler on first use.
 * onTouchEvent clears linkClicked and lets the superclass handle the event. While consumeLinkTouch
 * is true it reports the event as consumed only if onLinkClick ran in the meantime, so touches
 * that miss a link can reach the parent.
 */
package com.elmetia.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elmetia.tools.EmojiHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@TargetApi(5)
public class KTEmojiText extends KTCompoundText implements Handler.Callback, LinkTouchMovementMethod.OnLinkClickListener {

    Handler handler;
    boolean consumeLinkTouch = true;
    
    /**
     * Wrapped with Collections.synchronizedMap so that single lookups and puts from different
     * threads are serialized; every text setter passes it to EmojiHelper.
     */
    private Map<String, BitmapDrawable> emojiCache = Collections.synchronizedMap(new HashMap<String, BitmapDrawable>());
    private boolean linkClicked;

    public KTEmojiText(Context context) {
        super(context);
    }

    public KTEmojiText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KTEmojiText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageText(CharSequence text) {
        // Checked before emoji replacement, on the text exactly as the caller passed it.
        boolean clickable = text instanceof SpannableString;
        if (handler == null)
            handler = new Handler(Looper.getMainLooper(), this);
        text = EmojiHelper.replaceEmojiWithDrawables(getContext(), text, emojiCache);
        super.setText(text, BufferType.NORMAL);
        if (clickable) {
            this.setMovementMethod(LinkTouchMovementMethod.getInstance());
        }
    }

    public void setEllipsizedText(CharSequence text, int measureWidth) {
        boolean clickable = text instanceof SpannableString;
        if (handler == null)
            handler = new Handler(Looper.getMainLooper(), this);
        text = EmojiHelper.replaceEmojiWithDrawables(getContext(), text, emojiCache);
        // Truncation runs after emoji substitution, on the text as it will be shown, and cuts the
        // end to fit measureWidth pixels with this view's paint.
        text = TextUtils.ellipsize(text, getPaint(), measureWidth, TextUtils.TruncateAt.END);
        super.setText(text, BufferType.NORMAL);
        if (clickable) {
            this.setMovementMethod(LinkTouchMovementMethod.getInstance());
        }
    }

    public void cacheEmoji(String tag, BitmapDrawable bitmap) {
        // The first drawable stored for a tag wins; later ones for the same tag are ignored.
        if (!emojiCache.containsKey(tag)) {
            emojiCache.put(tag, bitmap);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                // A what-0 message carries a CharSequence that goes straight to the superclass,
                // skipping emoji substitution and the movement-method check.
                super.setText((CharSequence) msg.obj, BufferType.NORMAL);
                break;
            }
            default:
                break;
        }
        return false;
    }
    
    @Override
    public void onLinkClick() {
        linkClicked = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        linkClicked = false;
        boolean consumed = super.onTouchEvent(event);
        if( consumeLinkTouch )
            return linkClicked;
        else
            return consumed;
    }
}
