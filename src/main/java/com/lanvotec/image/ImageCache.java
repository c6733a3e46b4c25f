/*
 * Keeps a disk cache of images in an image_cache folder, on external storage when available and
 * otherwise in the app's files directory. cachedFileNames indexes the generateKey names whose
 * ".cache" files exist: init builds it from the directory, writes add to it, and reads drop names
 * whose files are gone. init must run first, since it sets appContext and creates the index that
 * the other methods lock on.
 */
package com.lanvotec.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ImageCache {
	private static String baseDir = "/elmetia/images/";
	private static String cacheDir = baseDir + "image_cache/";

	/**
	 * Guarded by its own monitor. Names are stored without the ".cache" suffix and keep insertion
	 * order, which trimCache uses to pick entries.
	 */
	private static ArrayList<String> cachedFileNames;
	private static Context appContext;
	private static int maxCachedFiles = 1000;

	public static void init(Context context) {
		appContext = context;
		// Keeps appContext set to the Context in obj of each "kt.activity.changed" notification,
		// which is delivered on the main thread.
		NotificationCenter.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if (data == null || !(data instanceof NotificationEvent)) {
					return;
				}
				NotificationEvent evt = (NotificationEvent) data;
				if (evt.matchesName("kt.activity.changed")) {
					appContext = (Context) evt.obj;
				}
			}
		}, "kt.activity.changed");
		if (baseDir == null)
			return;
		cachedFileNames = new ArrayList<String>();
		final String dir = getCacheDirectory(context);

		File dirFile = new File(dir);
		// A new directory gets an empty ".nomedia" file so the media scanner skips it; failing to
		// create that file is ignored.
		if (!dirFile.exists()) {
			if (dirFile.mkdirs()) {
				try {
					new FileOutputStream(new File(dirFile, ".nomedia")).close();
				} catch (Exception ex) {
				}
			}
		} else {
			// An existing directory is rescanned: "abc.cache" is indexed as "abc", and other files
			// are ignored.
			File[] subfiles = dirFile.listFiles();
			if (subfiles == null) {
				return;
			}
			for (File file : subfiles) {
				String fileName = file.getName();
				if (fileName.endsWith(".cache")) {
					cachedFileNames.add(fileName.substring(0, fileName.length() - ".cache".length()));
				}
			}
		}
	}

	/**
	 * Copies the stream into the key's cache file in 20 KB chunks and returns its path. Returns
	 * null when init has not run, the directory cannot be made or I/O throws. The stream is left
	 * open, and the name is not added to the index.
	 */
	public static String saveStreamToCache(final String key, final InputStream ins) {

		if (appContext == null) {
			return null;
		}

		try {
			String fileName = BitmapUtil.generateKey(key);
			String dir = getCacheDirectory(appContext);
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				if (!dirFile.mkdirs()) {
					return null;
				}
			}
			String cachePath = dirFile + "/" + fileName + ".cache";
			FileOutputStream fos = new FileOutputStream(cachePath);
			try {
				byte[] buffer = new byte[20 * 1024];
				int read;
				while ((read = ins.read(buffer)) > 0) {
					fos.write(buffer, 0, read);
				}
			} finally {
				fos.close();
			}
			return cachePath;
		} catch (Exception ex) {
			KTLog.d("KTImageCache", "", ex);
		}
		return null;
	}

	public static void cacheBitmap(final String key, final Bitmap bmp, final boolean bBackground) {
		// 可用内存不足时不缓存
		Runtime runtime = Runtime.getRuntime();
		// Heap still obtainable, in KB. For example, max 256 MB, total 240 MB and free 4 MB give
		// 20480 KB, which equals the 20 MB floor, so nothing is cached.
		long availableMem = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 1024;
		if (availableMem <= 20 * 1024) {
			return;
		}

		if (bBackground) {
			int sizeMax = Math.max(bmp.getHeight(), bmp.getWidth());
			// Remote images with a side of at least 800 px use the pool from getThreadPool(2), and
			// all others use the default pool; a rejected submission is only logged.
			if (key.startsWith("http") && sizeMax >= 800) {
				try {
					BitmapUtil.getThreadPool(2).execute(new Runnable() {

						@Override
						public void run() {
							writeBitmapToCache(appContext, key, bmp);
						}
					});
				} catch (Exception ex) {
					KTLog.d("KTImageCache", "", ex);
				}
			} else {
				try {
					BitmapUtil.getThreadPool().execute(new Runnable() {

						@Override
						public void run() {
							writeBitmapToCache(appContext, key, bmp);
						}
					});
				} catch (Exception ex) {
					KTLog.d("KTImageCache", "", ex);
				}
			}
		} else {
			writeBitmapToCache(appContext, key, bmp);
		}
	}

	private static void trimCache(final Context context) {

		final ArrayList<String> snapshot = new ArrayList<String>();
		synchronized (cachedFileNames) {
			snapshot.addAll(cachedFileNames);
		}
		try {
			BitmapUtil.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					// Runs only with at least 1000 names and deletes from the front of the list:
					// 200 entries for up to 1200 names, and n - 1000 beyond that, e.g. 500 of
					// 1500. Names leave the index even if the file deletion failed.
					int size = Math.max(200, snapshot.size() - 1000);
					ArrayList<String> removed = new ArrayList<String>();
					for (int i = 0; i < size; i++) {
						String key = snapshot.get(i);
						String fileName = getCacheDirectory(context) + key + ".cache";
						File f = new File(fileName);
						if (f.exists()) {
							if (f.delete() && KTLog.isLogOn()) {
								KTLog.v("KTImageCache", "deleted cached file: " + fileName);
							}
						}
						removed.add(key);
					}
					synchronized (cachedFileNames) {
						for (String s : removed) {
							cachedFileNames.remove(s);
						}
					}
				}
			});
		} catch (Exception ex) {
			KTLog.d("KTImageCache", "", ex);
		}
	}

	/**
	 * The name is indexed under the lock before the file is written, so a second call for the same
	 * key returns early. This may trigger trimCache, whose deletions run on the pool outside the
	 * lock.
	 */
	private static void writeBitmapToCache(final Context context, final String key, final Bitmap bmp) {
		if (baseDir == null)
			return;
		try {
			KTLog.v("KTImageCache", "cacheImage,url->" + key);
			String fileName = BitmapUtil.generateKey(key);
			KTLog.v("KTImageCache", "cacheImage,fileName->" + fileName);
			synchronized (cachedFileNames) {
				if (cachedFileNames.contains(fileName)) {
					return;
				}
				if (cachedFileNames.size() >= maxCachedFiles) {
					trimCache(context);
				}
				cachedFileNames.add(fileName);
			}
			String dir = getCacheDirectory(context);
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			String cachePath = dirFile + "/" + fileName + ".cache";
			FileOutputStream fos = new FileOutputStream(cachePath);
			try {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			com.elmetia.report.ErrorReporter.report(ImageCache.class, "Bitmap", "cache2File", "exception", key + ",bitmap=" + bmp);
		}
	}

	/**
	 * Looks only on mounted external storage. A found file is re-indexed and decoded within the
	 * given bounds, and a missing one is removed from the index; misses and exceptions return
	 * null.
	 */
	public static Bitmap loadCachedImage(String url, int maxWidth, int maxHeight) {
		KTLog.v("KTImageCache", "loadCachedImage,url->" + url + ",maxW->" + maxWidth + ",maxH->" + maxHeight);
		if (baseDir == null)
			return null;
		String fileName = BitmapUtil.generateKey(url);
		KTLog.v("KTImageCache", "loadCachedImage,fileName->" + fileName);
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			try {
				File cachedImageFile = new File(Environment.getExternalStorageDirectory() + cacheDir + "/" + fileName + ".cache");
				if (cachedImageFile.exists()) {
					synchronized (cachedFileNames) {
						if (!cachedFileNames.contains(fileName)) {
							cachedFileNames.add(fileName);
						}
					}
					return BitmapUtil.optimizeBitmap(cachedImageFile.toString(), maxWidth, maxHeight);
				} else {
					synchronized (cachedFileNames) {
						cachedFileNames.remove(fileName);
					}
				}
			} catch (Exception ex) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the path only for an indexed file that still exists. Otherwise it returns an empty
	 * string, and a stale name is also removed from the index.
	 */
	public static String getCachedImagePath(String url) {
		synchronized (cachedFileNames) {
			String fileName = BitmapUtil.generateKey(url);
			if (baseDir != null && cachedFileNames != null && cachedFileNames.contains(fileName)) {
				try {
					File cachedFile = new File(getCacheDirectory(appContext) + fileName + ".cache");
					if (!cachedFile.exists()) {
						cachedFileNames.remove(fileName);
						return "";
					} else {
						return cachedFile.toString();
					}
				} catch (Exception ex) {
					KTLog.d("KTImageCache", "isImageCached failed", ex);
					return "";
				}
			} else {
				return "";
			}
		}
	}

	/**
	 * Uses external storage when SysUtils reports it available, else the internal files directory,
	 * then appends cacheDir and a trailing slash so callers can append the file name directly.
	 */
	private static String getCacheDirectory(Context context) {
		return ((SysUtils.isExternalStorageAvailabe(context)) ? Environment.getExternalStorageDirectory().toString() : context.getFilesDir().toString()) + cacheDir + "/";
	}
}
