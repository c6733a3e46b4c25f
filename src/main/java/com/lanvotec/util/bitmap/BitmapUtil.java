package com.lanvotec.util.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.StringHasher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers for bitmaps: cache keys, the loading thread pools, scaled decoding, download,
 * JPEG encoding and round shapes.
 */
public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    /**
     * Threads per pool: 0 decodes local files, 1 downloads over http, 2 writes large bitmaps to
     * the disk cache. BitmapLoader only puts its LoadTask on 0 and 1.
     */
    private static final int[] POOL_THREADS = {2, 3, 1};

    /**
     * Queue capacity per pool. When a queue is full, execute throws RejectedExecutionException.
     */
    private static final int[] POOL_QUEUE_SIZES = {128, 128, 32};

    private static final ThreadPoolExecutor[] pools = new ThreadPoolExecutor[3];

    private static ThreadPoolExecutor defaultPool;

    private static Handler mainHandler;

    /**
     * The MD5 of the key as 32 lowercase hex digits, so it can be used as a file name. Returns
     * null for a null or empty key.
     */
    public static String generateKey(String key) {
        return TextUtils.isEmpty(key) ? null : StringHasher.hash(key);
    }

    /**
     * Pool 0, 1 or 2, created on first use. Each has a fixed number of threads and an
     * ArrayBlockingQueue, which BitmapLoader searches for queued tasks.
     */
    public static synchronized ThreadPoolExecutor getThreadPool(int index) {
        if (pools[index] == null) {
            pools[index] = new ThreadPoolExecutor(POOL_THREADS[index], POOL_THREADS[index], 0L,
                    TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(POOL_QUEUE_SIZES[index]));
        }
        return pools[index];
    }

    /**
     * Pool for any other background work, kept apart from pools 0 and 1 because those queues
     * must hold only BitmapLoader tasks. Its queue is unbounded.
     */
    public static synchronized ThreadPoolExecutor getThreadPool() {
        if (defaultPool == null) {
            defaultPool = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
        }
        return defaultPool;
    }

    /**
     * Largest power of two that makes width x height fit within maxWidth x maxHeight. A limit of
     * 0 or less is ignored. For example, 4000x3000 into 1440x1440 gives 4 (1000x750).
     */
    private static int fitSampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        while ((maxWidth > 0 && width / sample > maxWidth) || (maxHeight > 0 && height / sample > maxHeight)) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Largest power of two that keeps width x height at least minWidth x minHeight, so that a
     * later crop to that size needs no upscaling. For example, 4000x3000 for 480x480 gives 4
     * (1000x750).
     */
    private static int fillSampleSize(int width, int height, int minWidth, int minHeight) {
        int sample = 1;
        while (width / (sample * 2) >= minWidth && height / (sample * 2) >= minHeight) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Decodes the file scaled down by a power of two so it fits maxWidth x maxHeight; 0 means no
     * limit on that side. Returns null when the file cannot be decoded.
     */
    public static Bitmap optimizeBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = fitSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Same as optimizeBitmap(String, int, int) for a content Uri, which is opened twice: once for
     * the bounds and once for the pixels. Returns null on any failure.
     */
    public static Bitmap optimizeBitmap(ContentResolver resolver, Uri uri, int maxWidth, int maxHeight) {
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = fitSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            KTLog.d(TAG, "optimizeBitmap failed: " + uri, e);
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Downloads the url and decodes it on the calling thread. Without crop the result fits
     * width x height (0 means no limit). With crop and both sizes set, it is scaled and
     * center-cropped to exactly width x height. Returns null on a non-200 answer or any failure.
     */
    public static Bitmap getBitmapFromUrl(String url, boolean crop, int width, int height) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                KTLog.d(TAG, "getBitmapFromUrl,code=" + conn.getResponseCode() + ",url=" + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            byte[] data = out.toByteArray();

            boolean cropToSize = crop && width > 0 && height > 0;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = cropToSize
                    ? fillSampleSize(options.outWidth, options.outHeight, width, height)
                    : fitSampleSize(options.outWidth, options.outHeight, width, height);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap != null && cropToSize) {
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
            return bitmap;
        } catch (Exception e) {
            KTLog.d(TAG, "getBitmapFromUrl failed: " + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * JPEG bytes at quality 90.
     */
    public static byte[] bitmapToJpeg(Bitmap bitmap) {
        return bitmapToJpeg(bitmap, 90);
    }

    /**
     * JPEG bytes at the given quality, 0 to 100.
     */
    public static byte[] bitmapToJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * A new bitmap of the same size whose corners are rounded with the radius in pixels; outside
     * the corners it is transparent. The source is left as it is.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * A new square bitmap, the shorter side of the source, holding the centered circle of the
     * source; outside the circle it is transparent. For example, 200x100 gives 100x100 from the
     * middle of the source.
     */
    public static Bitmap createCircleBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * A width x diameter bitmap filled with maskColor, with a circle of the diameter in the
     * middle filled with circleColor. The colors replace each other, so a transparent circleColor
     * cuts a hole in the mask. The context is not used.
     */
    public static Bitmap circleMaskBitmap(Context context, int width, int diameter, int circleColor, int maskColor) {
        Bitmap output = Bitmap.createBitmap(width, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(maskColor, PorterDuff.Mode.SRC);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(circleColor);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        canvas.drawCircle(width / 2f, diameter / 2f, diameter / 2f, paint);
        return output;
    }

    /**
     * Calls onBatchStart at once, then on getThreadPool() takes each url in order from the
     * loader's memory cache or else downloads it at full size. onBatchComplete runs on the main
     * thread with one bitmap per url, null for those that failed. The loader may be null.
     */
    public static void batchDownload(final String[] urls, final BitmapLoader loader,
            final BatchDownloadListener listener) {
        listener.onBatchStart(urls);
        getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap[] result = new Bitmap[urls.length];
                for (int i = 0; i < urls.length; i++) {
                    if (TextUtils.isEmpty(urls[i])) {
                        continue;
                    }
                    Bitmap bitmap = loader != null ? loader.getCachedBitmap(urls[i]) : null;
                    if (bitmap == null) {
                        bitmap = getBitmapFromUrl(urls[i], false, 0, 0);
                    }
                    result[i] = bitmap;
                }
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBatchComplete(urls, result);
                    }
                });
            }
        });
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
