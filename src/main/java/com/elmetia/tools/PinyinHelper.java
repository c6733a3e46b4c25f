package com.elmetia.tools;

import android.annotation.TargetApi;
import android.icu.text.Transliterator;
import android.os.Build;

import java.util.Locale;

/**
 * Turns Chinese names into upper-case pinyin for searching and sorting, using the platform's ICU
 * transliterator (API 24 and later).
 */
public class PinyinHelper {

    private static Transliterator transliterator;

    /**
     * Each Han character becomes its pinyin without tone marks and without spaces; every other
     * character is kept. All of it is upper-cased, so "李明a" gives "LIMINGA". Returns null for
     * null text or below API 24.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static synchronized String toPinyin(String text) {
        if (text == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                ch = transliterator.transliterate(ch).trim();
            }
            sb.append(ch.toUpperCase(Locale.ROOT));
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}
