/*
 * Initializes the image cache with a Context and holds adjustable image size limits, both 1024 by
 * default.
 */
package com.lanvotec.cache;

import android.content.Context;

import com.lanvotec.image.ImageCache;

/**
 * Cache配置，初始化图片缓存并定义图片尺寸上限。
 */
public class CacheSettings {
	public static void init(Context context) {
		ImageCache.init(context);
	}

	public static int maxImageWidth = 1024;
	public static int maxImageHeight = 1024;
}
