/*
 * Turns emoji code strings inside text into image spans. Every code to match is a key of
 * bitmapCache, seeded with null values so the codes are known before any image loads.
 * buildEmojiSpans compiles those keys into one regex and, for each match, takes the bitmap from
 * the map or loads it through bitmapLoader, which calls loadEmojiBitmap to find a drawable
 * resource by the code's list position. Each bitmap is wrapped once in a BitmapDrawable kept in
 * drawableCache and reused for every later span of that code. replaceEmojiWithDrawables lets
 * callers add their own codes and drawables to both caches before matching.
 */
package com.elmetia.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.SparseArray;

import com.lanvotec.util.bitmap.BitmapProvider;
import com.elmetia.sdk.R;
import com.elmetia.widget.EmojiSpan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiHelper {

    /**
     * Keys are the codes buildEmojiSpans looks for. A null value means the bitmap has not been
     * loaded yet. The map is static, so every call shares it.
     */
    private static HashMap<String, Bitmap>          bitmapCache = new HashMap<String, Bitmap>();
    /**
     * Holds one drawable per code, sized when it is first built. clearBitmapCache leaves it
     * untouched, so later spans keep reusing the drawables built before.
     */
    private static HashMap<String, BitmapDrawable>  drawableCache = new HashMap<String, BitmapDrawable>();

    /**
     * After clearing, the next replaceEmoji call sees an empty map and reseeds every code with
     * null, so bitmaps are decoded again on demand.
     */
    public static void clearBitmapCache() {
        bitmapCache.clear();
    }

    /**
     * The resource name is "lanvotec_emoji_" plus the 1-based list position, so the third code
     * maps to lanvotec_emoji_3. A code not in the list gives index -1 and the name
     * "lanvotec_emoji_0".
     */
    public synchronized static Bitmap loadEmojiBitmap(Context context, String code) {
        // A stored null falls through here, so a code whose resource was not found is looked up
        // again on every call.
        Bitmap bitmap = bitmapCache.get(code);
        if (bitmap != null) {
            return bitmap;
        }

        int idx = emojiCodes.indexOf(code);
        if (nameBuffer == null) {
            nameBuffer = new StringBuffer(20);
            nameBuffer.append("lanvotec_emoji_");
        }
        String name = nameBuffer.append(idx + 1).toString();
        // Cuts the buffer back to the 15-character prefix so it can be reused on the next call.
        nameBuffer.delete(15, nameBuffer.length());
        // getIdentifier returns 0 when no drawable has that name, which leaves bitmap null.
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (resId != 0) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        }

        bitmapCache.put(code, bitmap);

        return bitmap;
    }

    /**
     * Adapter passed to buildEmojiSpans so it can load a missing bitmap. The call re-enters the
     * class lock that buildEmojiSpans already holds, which Java's reentrant synchronization
     * allows.
     */
    private static BitmapProvider bitmapLoader = new BitmapProvider() {

        @Override
        public Bitmap fetchBitmap(Context context, String name) {
            return loadEmojiBitmap(context, name);
        }

    };

    /**
     * Returns source with every known code wrapped in an emoji span sized to the kt_emoji_size
     * dimension.
     */
    public static CharSequence replaceEmoji(Context context, CharSequence source) {
        // Seeding only when empty puts every code into the regex even before its bitmap exists.
        if (bitmapCache.isEmpty()) {
            for (String emojiName : emojiCodes) {
                bitmapCache.put(emojiName, null);
            }
        }

        int size = context.getResources().getDimensionPixelSize(R.dimen.kt_emoji_size);
        return buildEmojiSpans(context, source, bitmapCache, bitmapLoader, size);
    }
    
    /**
     * Entries of map are added to both caches, so their keys become extra codes to match. Their
     * drawables are used as given, without the size bounds buildEmojiSpans sets on drawables it
     * builds itself.
     */
    public static CharSequence replaceEmojiWithDrawables(Context context, CharSequence source, Map<String, BitmapDrawable> map) {
        if (bitmapCache.isEmpty()) {
            for (String emojiName : emojiCodes) {
                bitmapCache.put(emojiName, null);
            }
        }
        
        if (map != null && !map.isEmpty()) {
            if (drawableCache == null) {
                drawableCache = new HashMap<String, BitmapDrawable>();
            }
            for (String key : map.keySet()) {
                // Each value must be non-null, since getBitmap is called on it. A key already
                // present has its bitmap and drawable replaced.
                bitmapCache.put(key , map.get(key).getBitmap());
                drawableCache.put(key, map.get(key));
            }
        }
        
        int size = context.getResources().getDimensionPixelSize(R.dimen.kt_emoji_size);
        return buildEmojiSpans(context, source, bitmapCache, bitmapLoader, size);
    }

    /**
     * Order matters here. loadEmojiBitmap names the resource after a code's 1-based position, so
     * inserting or moving an entry changes which image every later code shows. The list from
     * Arrays.asList is fixed-size.
     */
    public static List<String> emojiCodes = Arrays.asList("\uD83D\uDE0A", "\uD83D\uDE18", "\uD83D\uDE33", "\uD83D\uDE21",
            "\uD83D\uDE12", "\uD83D\uDE2D", "\uD83D\uDE01", "\uD83D\uDE31", "\uD83D\uDE1D", "\uD83D\uDE25",
            "\uD83D\uDE0E", "\uD83D\uDE03", "\uD83D\uDE2A", "\uD83D\uDE0C", "\uD83D\uDE02", "\uD83D\uDE37",
            "\uD83D\uDE34", "❤", "\uD83D\uDC94", "\uD83D\uDE4F", "\uD83D\uDE48", "\uD83D\uDC37", "\uD83D\uDC36",
            "☀", "\uD83C\uDF3C", "\uD83D\uDCA9");

    /**
     * Compiled regexes keyed by the hashCode of the image map they were built from.
     */
    private static SparseArray<Pattern> patternCache = new SparseArray<Pattern>();

    /**
     * Built lazily in loadEmojiBitmap and used only there, under the class lock.
     */
    private static StringBuffer nameBuffer;

    /**
     * Keys are quoted and joined into a regex alternation, so each key matches literally.
     * Patterns are cached by the map's hashCode. That hash includes values, so
     * storing a newly loaded bitmap changes it and compiles a new pattern.
     */
    public synchronized static CharSequence buildEmojiSpans(Context context, CharSequence source,
            HashMap<String, Bitmap> imageCache, BitmapProvider loader, int size) {
        // Spans go on a copy, so source itself is never modified.
        SpannableString commentContent = new SpannableString(source);

        try {
            // A null or empty map returns the copy without spans.
            if (imageCache != null && imageCache.size() > 0) {
                StringBuilder regex = new StringBuilder();
                Pattern pattern;

                int hashCode = imageCache.hashCode();
                pattern = patternCache.get(hashCode);
                if (null == pattern) {
                    for (String key : imageCache.keySet()) {
                        if (regex.length() > 0) {
                            regex.append("|");
                        }
                        regex.append(Pattern.quote(key));
                    }

                    pattern = Pattern.compile(regex.toString());

                    patternCache.put(hashCode, pattern);
                }
                Matcher matcher = pattern.matcher(commentContent);

                while (matcher.find()) {
                    String matchedString = matcher.group();
                    if (matcher.start() < 0) {
                        continue;
                    }

                    Bitmap emotiPic = (Bitmap) imageCache.get(matchedString);
                    // Only a missing bitmap triggers the loader. A loaded one is stored into
                    // imageCache, which changes the map's hashCode as the method comment explains.
                    if (emotiPic == null && loader != null) {
                        emotiPic = loader.fetchBitmap(context, matchedString);
                        if (emotiPic != null) {
                            imageCache.put(matchedString, emotiPic);
                        }
                    }

                    if (emotiPic != null) {
                        // end is exclusive: a two-char code found at index 5 gives the span 5 to
                        // 7.
                        int end = matcher.start() + matchedString.length();

                        if (drawableCache == null) {
                            drawableCache = new HashMap<String, BitmapDrawable>();
                        }
                        
                        // A drawable found here keeps the bounds it got when built, so a later
                        // change of size does not affect codes already seen.
                        BitmapDrawable drawable = drawableCache.get(matchedString);
                        if (drawable == null) {
                            drawable = new BitmapDrawable(context.getResources(), emotiPic);
                            int width = emotiPic.getWidth();
                            int height = emotiPic.getHeight();
                            // Both branches pick size, so the bounds are size by size whatever the
                            // bitmap's aspect ratio.
                            drawable.setBounds(0, 0, width > height ? size : size, height > width ? size : size);
                            drawableCache.put(matchedString, drawable);
                        }

                        EmojiSpan emotionSpan = new EmojiSpan(drawable);

                        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span.
                        commentContent.setSpan(emotionSpan, matcher.start(), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        } catch (Exception e) {
            // On any exception, the spans set so far stay in place and the text is still returned.
            e.printStackTrace();

        }

        return commentContent;
    }
}
