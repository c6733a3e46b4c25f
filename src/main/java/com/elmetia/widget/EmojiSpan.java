package com.elmetia.widget;

import android.graphics.drawable.BitmapDrawable;
import android.text.style.ImageSpan;

/**
 * Shows one emoji code in text as its picture. The drawable's bounds give the drawn size.
 */
public class EmojiSpan extends ImageSpan {

    public EmojiSpan(BitmapDrawable drawable) {
        super(drawable, ImageSpan.ALIGN_BOTTOM);
    }
}
