/*
 * Lazily builds one shared single-thread pool with a fair queue of 20 waiting tasks; getExecutor
 * is synchronized so concurrent first calls still create only one pool. Above SDK 8 the idle
 * thread ends after 10 seconds and threads get a fixed name.
 */
package com.lanvotec.util;

import android.annotation.SuppressLint;
import android.os.Build;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StorageExecutor {

    private static ThreadPoolExecutor executor = null;
    @SuppressLint("NewApi")
    public static synchronized ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            // With the thread busy and 20 tasks queued, execute rejects further tasks with
            // RejectedExecutionException under the default policy.
            executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(20, true));
            if (Build.VERSION.SDK_INT > 8) {
                executor.allowCoreThreadTimeOut(true);
                executor.setThreadFactory(new ThreadFactory() {

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "ElmeTia Storage Thread");
                    }
                });
            }
        }
        return executor;
    }
}
