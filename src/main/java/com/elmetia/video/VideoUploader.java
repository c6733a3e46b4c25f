/*
 * Uploads videos through the first plugin found in the "video" category and reports back to a
 * caller's Handler. isAvailable looks the plugin up once and caches it in static fields, and
 * upload and cancelUpload both call it before executing. Results arrive as message codes: 1 is
 * success with data, 2 is failure with the error, and 3 is progress.
 */
package com.elmetia.video;

import android.content.Context;
import android.os.Handler;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.PluginCenter;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoUploader {
    private static KTPlugin plugin;
    private static boolean pluginAvailable;
    private static boolean initialized;

    public static class UploadParams {
        public String videoPath;
        public String token;
        public String key;
        public int region;
        public String primaryUploadingHost;
        public String secondaryUploadingHost;
    }

    public static void upload(final Context context, UploadParams params, final Handler uiHandler) {
        // When no plugin exists, failure is signalled with an empty message 2, so handlers must
        // accept a null obj for that code.
        if (isAvailable(context, params.region)) {
            HashMap map = new HashMap();
            // All values go to the plugin as strings; region is converted, so 3 becomes "3".
            map.put("region", params.region + "");
            map.put("videopath", params.videoPath);
            map.put("key", params.key);
            map.put("token", params.token);
            map.put("primaryUploadingHost", params.primaryUploadingHost);
            map.put("secondaryUploadingHost", params.secondaryUploadingHost);
            KTPluginExecutor.execute(context, plugin.getName(context),
                    "uploadVideo", map,
                    new KTPluginExecutor.CallbackAdapter() {
                        @Override
                        public void onExecutionSuccess(Object data) {
                            // With a null handler the upload still runs, but every callback is
                            // dropped.
                            if (uiHandler != null) uiHandler.obtainMessage(1, data).sendToTarget();
                        }

                        @Override
                        public void onExecutionFailure(KTPluginError error) {
                            if (uiHandler != null) uiHandler.obtainMessage(2, error).sendToTarget();
                        }

                        @Override
                        public void onExecutionProgress(Object progress) {
                            if (uiHandler != null) uiHandler.obtainMessage(3, progress).sendToTarget();
                        }
                    });
        } else {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(2);
            }
        }
    }

    public static void cancelUpload(Context context, int region) {
        if (isAvailable(context, region)) {
            // No params or callback are passed, so the cancellation result is not reported;
            // nothing happens without a plugin.
            KTPluginExecutor.execute(context, plugin.getName(context), "cancelUploading", null, null);
        }
    }

    private static void initPlugin(Context context) {
        plugin = findPlugin(context);
        pluginAvailable = (plugin != null);
        // initialized is set even when no plugin was found, so the lookup is not retried on later
        // calls.
        initialized = true;
    }

    private static KTPlugin findPlugin(Context context) {
        ArrayList videolist = PluginCenter.getPluginsInCategory(context, "video");
        if (videolist != null && !videolist.isEmpty()) {
            // When several video plugins exist, the first in the returned list is used.
            return (KTPlugin) videolist.get(0);
        }
        return null;
    }

    public static boolean isAvailable(Context context, int region) {
        if (!initialized) {
            initPlugin(context);
        }
        return pluginAvailable;
    }
}
