/*
 * A TextView whose setImageText passes the text through EmojiHelper.buildEmojiSpans, together with
 * the image map, bitmap loader and emoji size this view holds. The map and loader must be set
 * beforehand, or the helper receives null for them.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapProvider;
import com.elmetia.sdk.R;
import com.elmetia.tools.EmojiHelper;

import java.util.HashMap;

public class KTCompoundText extends TextView {
    Context context;
    private HashMap<String, Bitmap> textImageMap;
    private BitmapProvider imageLoader;

    private int emojiSize = 0;

    public KTCompoundText(Context context) {
        super(context);
        this.context = context;
        // The emoji size is read from the dimension resource in every constructor, so each span is
        // scaled to that pixel size.
        emojiSize = context.getResources().getDimensionPixelSize(R.dimen.kt_emoji_size);
    }

    public KTCompoundText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        emojiSize = context.getResources().getDimensionPixelSize(R.dimen.kt_emoji_size);
    }

    public KTCompoundText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        emojiSize = context.getResources().getDimensionPixelSize(R.dimen.kt_emoji_size);
    }

    public void setImageText(CharSequence text) {

        text = EmojiHelper.buildEmojiSpans(context, text, textImageMap,imageLoader, emojiSize);
        // NORMAL buffer type stores the spanned result without making it editable.
        super.setText(text, BufferType.NORMAL);
    }

    public void setTextImageMap(HashMap<String, Bitmap> textImageMap) {
        this.textImageMap = textImageMap;
    }

    public void setLoader(BitmapProvider imageLoader) {
        this.imageLoader = imageLoader;
    }
}
