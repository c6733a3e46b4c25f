/*
 * Loads bitmaps for URLs or paths on shared thread pools and reports start and finish to callbacks
 * on the main thread. loadWithSize and its aliases build a BitmapRequest. submitTask adds the
 * callback to any queued task with an equal request, and otherwise queues a new LoadTask. The task
 * runs loadBitmap, which tries the memory cache, then ImageCache, then a video thumbnail or local
 * decode, then a network fetch, and posts messages 1 and 2 to a static main-thread handler.
 * setCache enables memory caching, and destroy blocks further submissions.
 */
package com.lanvotec.util.bitmap;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lanvotec.image.ImageCache;
import com.lanvotec.util.KTLog;

import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

@TargetApi(Build.VERSION_CODES.FROYO)
public class BitmapLoader {
    /**
     * The size used by loadWithDefaultSize, load and loadBitmap(String, ...); both values start at
     * 0.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private BitmapCache cache;

    /**
     * Applied to bitmaps loaded from ImageCache, a video, a file or the network after they go into
     * the memory cache, so that cache holds the unprocessed bitmap; a memory cache hit is returned
     * unprocessed.
     */
    public interface BitmapProcessor {
        /**
         * 对bitmap进行预处理
         */
        public Bitmap process(String url, Bitmap bitmap);
    }

    public interface PathResolver {
        /**
         * 将传入的url解析为实际加载的路径
         */
        public String resolve(String url);
    }

    private BitmapProcessor processor;

    private boolean networkEnabled = true;    //网络可用

    /**
     * Static: one resolver for every loader, unless a loader sets skipResolver.
     */
    private static PathResolver pathResolver;

    private boolean skipResolver;

    public static void setPathResolver(PathResolver pathResolver2) {
        pathResolver = pathResolver2;
    }

    public void setSkipResolver(boolean skip) {
        skipResolver = skip;
    }

    /**
     * submitTask compares requests with equals to decide when to add a callback to a queued task;
     * all four fields must match.
     */
    public static class BitmapRequest {
        public String url;    //传入的url
        public int width, height;    //期望的宽高
        public boolean crop;

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (o instanceof BitmapRequest) {
                BitmapRequest request = (BitmapRequest) o;
                return url.equals(request.url) && height == request.height && width == request.width && crop == request.crop;
            }
            return false;
        }

        /**
         * Cropped requests get a size-specific key, so "a.jpg" cropped to 100 by 200 becomes
         * "a.jpg_100x200". Uncropped requests share one key across sizes, and an empty or null url
         * gives null.
         */
        public String getKey() {
            if (!TextUtils.isEmpty(url)) {
                return crop ? url + "_" + width + "x" + height : url;
            }
            return null;
        }

    }

    private int width;

    private int height;

    /**
     * The handler is static and created by the first loader. It is bound to the main looper, so
     * callbacks run on the UI thread whichever pool thread finishes the task.
     */
    public BitmapLoader() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.obj == null) {
                        return false;
                    }
                    switch (msg.what) {
                        case 1: {
                            LoadResult result = (LoadResult) msg.obj;
                            if (result.callbacks != null) {
                                for (BitmapLoadCallback callback : result.callbacks) {
                                    if (callback != null) {
                                        callback.onLoadStarted(result.url);
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            LoadResult result = (LoadResult) msg.obj;
                            if (result.callbacks != null) {
                                for (BitmapLoadCallback callback : result.callbacks) {
                                    if (callback != null) {
                                        callback.onLoadFinished(result.url, result.bitmap);
                                    }
                                }
                                // LoadResult shares the task's Vector, so clearing it here also
                                // empties the task's callback list.
                                result.callbacks.clear();
                                result.callbacks = null;
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The resolved url only decides where to read from; the cache keys and the network fetch use
     * request.getKey() and request.url. A local or video load that yields null falls through to
     * the network step. Only network results are written back to ImageCache.
     */
    private Bitmap loadBitmap(BitmapRequest request) {
        String url = request.url;
        int width2 = request.width;
        int height2 = request.height;
        if (pathResolver != null && !skipResolver) {
            url = pathResolver.resolve(url);
        }
        if (url == null) {
            return null;
        }
        Bitmap bitmap = null;
        bitmap = getCachedBitmap(request.getKey());
        if (bitmap != null) {
            return bitmap;
        }
        // Memory entries are stored under the generated form of the request key, which is the form
        // getCachedBitmap looks up.
        String key = BitmapUtil.generateKey(request.getKey());
        Bitmap cachedBitmap = ImageCache.loadCachedImage(request.getKey(), width2, height2);
        if (cachedBitmap != null) {
            if (cache != null) {
                cache.put(key, cachedBitmap);
            }

            if (processor != null) {
                return processor.process(url, cachedBitmap);
            }
            return cachedBitmap;
        }

        // A url with this prefix names a video file: "videothumbnail:/sdcard/v.mp4" decodes a mini
        // thumbnail of /sdcard/v.mp4.
        String videoPrefix = "videothumbnail:";
        if (url.startsWith(videoPrefix)) {
            String path = url.substring(videoPrefix.length());
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            if (thumb != null) {
                if (cache != null) {
                    cache.put(key, thumb);
                }
                if (processor != null) {
                    return processor.process(url, thumb);
                }
                return thumb;
            }
        } else if (!url.startsWith("http")) {
            bitmap = BitmapUtil.optimizeBitmap(url, width2, height2);
            if (bitmap != null) {
                if (cache != null) {
                    cache.put(key, bitmap);
                }
                if (processor != null) {
                    bitmap = processor.process(url, bitmap);
                }
                return bitmap;
            }
        }

        if (networkEnabled) {
            bitmap = BitmapUtil.getBitmapFromUrl(request.url, request.crop, width2, height2);
            if (bitmap != null) {
                if (cache != null) {
                    cache.put(key, bitmap);
                }
                ImageCache.cacheBitmap(request.getKey(), bitmap, true);
                if (processor != null) {
                    bitmap = processor.process(url, bitmap);
                }
                return bitmap;
            }
        }
        return null;
    }



    private static Handler mainHandler;

    /**
     * Set by destroy and checked only in submitTask, so tasks already queued still run.
     */
    private boolean cancelled;

    /**
     * One instance goes with both messages of a task and gets its bitmap between them.
     */
    private class LoadResult {
        private String url;
        private Vector<BitmapLoadCallback> callbacks;
        private Bitmap bitmap;
    }

    class LoadTask implements Runnable {
        public BitmapRequest request;
        public Vector<BitmapLoadCallback> callbacks = new Vector<BitmapLoadCallback>();
        public long taskId;

        /**
         * Message 1 is sent before loading and message 2 after it. A blank url skips loading and
         * finishes with a null bitmap.
         */
        @Override
        public void run() {
            String key = request.url;
            LoadResult result = new LoadResult();
            result.callbacks = callbacks;
            result.url = key;
            mainHandler.obtainMessage(1, result).sendToTarget();
            Bitmap bitmap = null;
            if (key != null && key.trim().length() != 0) {
                bitmap = loadBitmap(request);
            }
            result.bitmap = bitmap;
            mainHandler.obtainMessage(2, result).sendToTarget();
            // The task has already left the queue, so submitTask can no longer add callbacks to
            // it.
            callbacks = null;
        }
    }

    public Bitmap getCachedBitmap(String key) {
        key = BitmapUtil.generateKey(key);
        if (!TextUtils.isEmpty(key) && cache != null) {
            Bitmap bitmap = cache.get(key);
            if (bitmap != null) {
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Blocks further submissions and destroys the memory cache; tasks still queued then load
     * without memory caching.
     */
    public synchronized void destroy() {
        cancelled = true;
        notifyAll();
        if (cache != null) {
            cache.destroy();
            cache = null;
        }
    }

    /**
     * Only searches pool 1, which takes the http requests, and only removes tasks still waiting; a
     * running task goes on. Callbacks added to a task share its id, so they are removed with it.
     */
    public synchronized void cancelTask(long id) {
        KTLog.v("", "CanceledTask,id=" + id);
        ThreadPoolExecutor executor = BitmapUtil.getThreadPool(1);
        ArrayBlockingQueue<Runnable> queue = (ArrayBlockingQueue<Runnable>) executor.getQueue();
        boolean cancel = false;
        for (Runnable r : queue) {
            if (((LoadTask) r).taskId == id) {
                executor.remove(r);
                cancel = true;
                KTLog.v("", "CanceledTask,cancel=" + id);
                break;
            }
        }
        if (!cancel) {
            KTLog.v("", "CanceledTask,not found");
        }
    }

    /**
     * http urls go to pool 1 and all others to pool 0, and ids are the submission time in
     * milliseconds. It returns 0 after destroy or when submission throws, because the exception is
     * swallowed.
     */
    private synchronized long submitTask(BitmapRequest request, BitmapLoadCallback callback) {
        if (!cancelled) {
            LoadTask task;
            try {
                ThreadPoolExecutor executor = BitmapUtil.getThreadPool(request.url.startsWith("http") ? 1 : 0);
                ArrayBlockingQueue<Runnable> queue = (ArrayBlockingQueue<Runnable>) executor.getQueue();
                boolean taskInQueue = false;
                for (Runnable r : queue) {
                    task = (LoadTask) r;
                    if (task.request.equals(request)) {
                        taskInQueue = true;
                        task.callbacks.add(callback);
                        return task.taskId;
                    }
                }
                if (!taskInQueue) {
                    task = new LoadTask();
                    task.request = request;
                    task.callbacks.add(callback);
                    task.taskId = System.currentTimeMillis();
                    executor.execute(task);
                    return task.taskId;
                }
            } catch (Exception e) {

            }
        }
        return 0;
    }

    public void setCache(BitmapCache cache) {
        this.cache = cache;
    }

    /**
     * Same as setCache.
     */
    public void loadBitmap(BitmapCache cache) {
        setCache(cache);
    }

    /**
     * 加载指定大小显示的图片
     */
    public long loadRequest(BitmapRequest request, BitmapLoadCallback loadCallback) {
        if (loadCallback != null) {
            loadCallback.onLoadStarted(request.url);
        }
        return submitTask(request, loadCallback);
    }

    public long loadWithDefaultSize(String url, BitmapLoadCallback callback) {
        return loadWithSize(url, width, height, callback);
    }

    /**
     * Same as loadWithDefaultSize.
     */
    public long load(String url, BitmapLoadCallback callback) {
        return loadWithDefaultSize(url, callback);
    }

    /**
     * Same as loadWithDefaultSize.
     */
    public long loadBitmap(String url, BitmapLoadCallback callback) {
        return loadWithDefaultSize(url, callback);
    }

    /**
     * crop stays false, so the cache key ignores width and height.
     */
    public long loadWithSize(String url, int width, int height, BitmapLoadCallback callback) {
        BitmapRequest request = new BitmapRequest();
        request.url = url;
        request.width = width;
        request.height = height;
        return loadRequest(request, callback);
    }

}
