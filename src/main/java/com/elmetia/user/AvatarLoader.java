/*
 * Caches avatar bitmaps in static state: a lazily created BitmapCache, shared with a lazily
 * created BitmapLoader, keyed by URL, plus a default head icon stored under one of two fixed keys.
 * loadAvatar answers from the cache when it can and otherwise loads the image asynchronously,
 * caching it under the requested URL. refreshProfile fetches the user's profile at most once per
 * five minutes unless forced, and posts "kt.profile.update.complete" with arg1 1 after a fetch or
 * 0 when it skips one.
 */
package com.elmetia.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.bitmap.BitmapCache;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account2.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;

public class AvatarLoader {

	/**
	 * Updated only after a successful fetch, so a failed request does not start the five-minute
	 * wait.
	 */
	private static long lastRefreshTime = 0L;
	private static BitmapLoader bitmapLoader;
	private static BitmapCache memoryCache;

	public static synchronized BitmapCache getMemoryCache() {
		if (memoryCache == null) {
			if (Build.VERSION.SDK_INT >= 12) {
				memoryCache = new BitmapCache(1024);
			} else {
				memoryCache = new BitmapCache(10, 20);
			}
		}
		return memoryCache;
	}

	public static synchronized BitmapLoader getBitmapLoader() {
		if (bitmapLoader == null) {
			bitmapLoader = new BitmapLoader();
			bitmapLoader.loadBitmap(getMemoryCache());
		}
		return bitmapLoader;
	}

	@SuppressWarnings("deprecation")
	public static synchronized Bitmap getCachedAvatar(Context context, String url, boolean useDefault, boolean icon) {
		// A non-null url, including an empty one, is only looked up as a key. With useDefault, a
		// miss falls back to the default avatar through the null-url branch.
		if (url != null) {
			Bitmap bitmap = getMemoryCache().get(url);
			if (bitmap != null)
				return bitmap;
			if (useDefault)
				return getCachedAvatar(context, null, false, icon);
			return null;
		} else {
			// Both keys cache the same default head drawable; icon only chooses which key it is
			// stored under.
			String key = icon ? "default_avatar_circle" : "default_avatar";
			Bitmap bitmap = getMemoryCache().get(key);
			if (bitmap == null) {
				bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.lanvotec_default_icon_head))
						.getBitmap();
				getMemoryCache().put(key, bitmap);
			}
			return bitmap;
		}
	}

	public static synchronized void loadAvatar(Context context, final String url, final BitmapLoadCallback callback,
			final boolean icon) {
		// No default is substituted here, so a miss goes on to the empty-url check or a network
		// load.
		Bitmap cached = getCachedAvatar(context, url, false, icon);
		if (cached != null) {
			if (callback != null)
				callback.onLoadFinished(url, cached);
			return;
		}

		if (TextUtils.isEmpty(url)) {
			if (callback != null) {
				callback.onLoadFinished(url, null);
			}
			return;
		}

		getBitmapLoader().loadWithDefaultSize(url, new BitmapLoadCallback() {

			@Override
			public void onLoadStarted(String url) {
				if (callback != null)
					callback.onLoadStarted(url);
			}

			@Override
			public void onLoadFinished(String loadedUrl, Bitmap bitmap) {
				if (bitmap != null) {
					// cache under the requested url
					memoryCache.put(url, bitmap);
					if (callback != null)
						callback.onLoadFinished(loadedUrl, bitmap);
				} else if (callback != null) {
					callback.onLoadFinished(loadedUrl, bitmap);
				}
			}
		});
	}

	public static void refreshProfile(boolean forceReload) {
		if (LoginManager.isLoggedIn()) {
			String userId = LoginManager.getCurrentUser().userId;
			if (TextUtils.isEmpty(userId))
				return;

			final NotificationEvent notification = new NotificationEvent("kt.profile.update.complete");
			// Example: with lastRefreshTime at 0 the first call always fetches, while a call
			// within 300,000 ms of a successful fetch posts arg1 0 without a request.
			if (forceReload || (System.currentTimeMillis() - lastRefreshTime > 5 * 60 * 1000)) {
				AccountApi.fetchUserInfo(null, userId, new KTNetRequestAdapter() {

					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean suc, Object result, Object error) {
						// Nothing is posted if the fetch fails or the user has logged out by the
						// time it completes.
						if (suc && LoginManager.isLoggedIn()) {
							UserModel u = (UserModel) result;
							// The current token is copied onto the fetched model before that model
							// replaces the current user.
							u.userToken = LoginManager.getCurrentUser().userToken;
							LoginManager.setCurrentUser(u, true);
							lastRefreshTime = System.currentTimeMillis();
							notification.arg1 = 1;
							NotificationCenter.postNotification(notification);
						}
					}
				});
			} else {
				notification.arg1 = 0;
				NotificationCenter.postNotification(notification);
			}
		}
	}
}
