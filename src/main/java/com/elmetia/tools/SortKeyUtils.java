package com.elmetia.tools;

/**
 * Sort keys for ordering names: Chinese names sort by their pinyin among Latin ones.
 */
public class SortKeyUtils {

    /**
     * The upper-case pinyin form of the name, or null when there is none (a null name, or no
     * transliterator on this platform); callers then sort by the raw name.
     */
    public static String getSortKey(String name) {
        return PinyinHelper.toPinyin(name);
    }
}
