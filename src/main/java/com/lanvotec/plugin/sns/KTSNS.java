/*
 * Static helpers for social-network plugins: they fetch the plugins in the "sns" category from
 * PluginCenter and filter them by region, by supported action and by the "isChannel" property. The
 * other helpers forward named actions such as "authorize", "postStatus", "account" or
 * "localizedIcon" to KTPluginExecutor, addressed by plugin name. The callback-based actions first
 * look the name up with PluginCenter.getPlugin and, when nothing is registered, hand
 * pluginNotFoundError to the callback instead of executing. Helpers that return a value cast the
 * executor's result to the type the action is expected to produce.
 */
package com.lanvotec.plugin.sns;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.PluginCenter;
import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.HashMap;

public class KTSNS {
    /**
     * Action name that requestFriends sends; callers can pass it to isActionSupported to test a
     * plugin first.
     */
    public static final String ACTION_REQUEST_FRIENDS = "requestFriends";

    /**
     * Each list-based helper here starts from this category lookup, so the "sns" category string
     * decides which plugins they see.
     */
    public static final ArrayList<KTPlugin> plugins(Context context) {
        return PluginCenter.getPluginsInCategory(context, "sns");
    }

    /**
     * Returns null for a null or empty region and returns a null or empty plugin list unchanged;
     * otherwise it returns a new list, which may be empty.
     */
    public static final ArrayList<KTPlugin> pluginsWithRegion(Context context, String region) {
        if (TextUtils.isEmpty(region))
            return null;

        ArrayList<KTPlugin> plugins = plugins(context);
        if (plugins == null || plugins.isEmpty())
            return plugins;

        ArrayList<KTPlugin> identityPlugins = new ArrayList<KTPlugin>();
        for (KTPlugin plugin : plugins) {
            // The region comes from running the plugin's "region" action, not from its "region"
            // property as in pluginsWithActionSupported, and it is compared case-sensitively.
            String pluginRegion = (String) KTPluginExecutor.execute(context, plugin.getName(context), "region", null, null);
            if (region.equals(pluginRegion))
                identityPlugins.add(plugin);
        }
        return identityPlugins;
    }

    /**
     * A null or empty region turns off region filtering. Otherwise the region must match the
     * plugin's "region" property ignoring case, so "CN" matches "cn". An empty action yields null.
     */
    public static final ArrayList<KTPlugin> pluginsWithActionSupported(Context context, String action, String region) {
        if (TextUtils.isEmpty(action))
            return null;

        ArrayList<KTPlugin> plugins = plugins(context);
        if (plugins == null || plugins.isEmpty())
            return plugins;

        ArrayList<KTPlugin> surportPlugins = new ArrayList<KTPlugin>();
        for (KTPlugin plugin : plugins) {
            if (plugin.isActionSupported(context, action)) {
                if (TextUtils.isEmpty(region) || region.equalsIgnoreCase(plugin.stringProperty(context, "region", null)))
                    surportPlugins.add(plugin);
            }
        }
        return surportPlugins;
    }

    /**
     * Filters the same way as the three-argument overload. When filterChannel is true it also
     * drops plugins whose "isChannel" property is true; a plugin without that property counts as
     * false and is kept.
     */
    public static final ArrayList<KTPlugin> pluginsWithActionSupported(Context context, String action, String region, boolean filterChannel) {
        if (TextUtils.isEmpty(action))
            return null;

        ArrayList<KTPlugin> plugins = plugins(context);
        if (plugins == null || plugins.isEmpty())
            return plugins;

        ArrayList<KTPlugin> surportPlugins = new ArrayList<KTPlugin>();
        for (KTPlugin plugin : plugins) {
            if (plugin.isActionSupported(context, action)) {
                if (TextUtils.isEmpty(region) || region.equalsIgnoreCase(plugin.stringProperty(context, "region", null))) {
                    if (filterChannel) {
                        if (!plugin.booleanProperty(context, "isChannel", false))
                            surportPlugins.add(plugin);
                    } else
                        surportPlugins.add(plugin);
                }
            }
        }
        return surportPlugins;
    }

    /**
     * Runs "clearAuthorization" on each SNS plugin, passing no callback and ignoring the results.
     */
    public static final void logoutAll(Context context) {
        ArrayList<KTPlugin> plugins = plugins(context);
        for (KTPlugin plugin : plugins) {
            KTPluginExecutor.execute(context, plugin.getName(context), "clearAuthorization", null, null);
        }
    }

    /**
     * When no plugin is registered under snsType, the failure is delivered to the callback before
     * this returns, so callback must not be null in that case.
     */
    public static final void authorize(Context context, String snsType, final KTPluginExecutor.Callback callback) {
        KTPlugin plugin = PluginCenter.getPlugin(snsType);
        if (plugin != null) {
            KTPluginExecutor.execute(context, snsType, "authorize", null, callback);
        } else {
            callback.onExecutionFailure(KTPluginError.pluginNotFoundError(context));
        }
    }

    public static final void postStatus(Context context, String snsType, String shareTarget, String shareTitle,
                                        String status, Object image, String statusUrl, final KTPluginExecutor.Callback callback) {
        KTPlugin plugin = PluginCenter.getPlugin(snsType);
        if (plugin != null) {
            // "content" is always put, even when status is null. The optional keys are added only
            // when the value is present: an empty shareTitle such as "" leaves out "title", and
            // "image" is added for any non-null object.
            HashMap<String, Object> aParams = new HashMap<String, Object>();
            aParams.put("content", status);
            if (!TextUtils.isEmpty(shareTarget))
                aParams.put("target", shareTarget);

            if (image != null)
                aParams.put("image", image);

            if (!TextUtils.isEmpty(shareTitle))
                aParams.put("title", shareTitle);

            if (!TextUtils.isEmpty(statusUrl))
                aParams.put("url", statusUrl);

            KTPluginExecutor.execute(context, snsType, "postStatus", aParams, callback);
        } else {
            callback.onExecutionFailure(KTPluginError.pluginNotFoundError(context));
        }
    }

    public static final void requestUserInfo(Context context, String snsType, final KTPluginExecutor.Callback callback) {
        KTPlugin plugin = PluginCenter.getPlugin(snsType);
        if (plugin != null) {
            KTPluginExecutor.execute(context, snsType, "requestUserInfo", null, callback);
        } else {
            callback.onExecutionFailure(KTPluginError.pluginNotFoundError(context));
        }
    }

    /**
     * Returns null when no plugin is registered under snsType; otherwise the "account" action's
     * result must be a KTSNSAccount or null for the cast to succeed.
     */
    public static final KTSNSAccount account(Context context, String snsType) {
        KTPlugin plugin = PluginCenter.getPlugin(snsType);
        if (plugin != null)
            return (KTSNSAccount) KTPluginExecutor.execute(context, snsType, "account", null, null);
        return null;
    }

    public static final void requestFriends(Context context, String snsType, final KTPluginExecutor.Callback callback) {
        KTPlugin plugin = PluginCenter.getPlugin(snsType);
        if (plugin != null) {
            KTPluginExecutor.execute(context, snsType, ACTION_REQUEST_FRIENDS, null, callback);
        } else {
            callback.onExecutionFailure(KTPluginError.pluginNotFoundError(context));
        }
    }

    /**
     * Only a null shareTarget leaves out "target"; an empty string is still passed, unlike
     * postStatus, which checks for emptiness. No plugin lookup is done first.
     */
    public static final String localizedName(Context context, String snsType, String shareTarget) {
        HashMap<String, Object> aParams = null;
        if (shareTarget != null) {
            aParams = new HashMap<String, Object>();
            aParams.put("target", shareTarget);
        }
        return (String) KTPluginExecutor.execute(context, snsType, "localizedName", aParams, null);
    }

    public static final Drawable localizedIcon(Context context, String snsType, String size, String shareTarget) {
        HashMap<String, Object> aParams = new HashMap<String, Object>();
        // A null size falls back to "medium".
        aParams.put("size", size == null ? "medium" : size);
        if (shareTarget != null) {
            aParams.put("target", shareTarget);
        }
        return (Drawable) KTPluginExecutor.execute(context, snsType, "localizedIcon", aParams, null);
    }

    public static final String[] shareableTargets(Context context, String snsType) {
        return (String[]) KTPluginExecutor.execute(context, snsType, "shareableTargets", null, null);
    }

    /**
     * Matches plugin names exactly against the category list rather than using
     * PluginCenter.getPlugin. The first match's property is returned even if it is null; the debug
     * line is logged only when no plugin name matches.
     */
    public static final Object getProperty(Context context, String snsType, String key) {
        ArrayList<KTPlugin> plugins = plugins(context);
        if (plugins != null && !plugins.isEmpty()) {
            for (KTPlugin plugin : plugins) {
                if (plugin.getName(context).equals(snsType)) {
                    return plugin.property(context, key);
                }
            }
        }
        KTLog.d("KTSNS", "[" + snsType + "]miss property:" + key);
        return null;
    }

    /**
     * An unregistered snsType counts as unsupported instead of raising an error.
     */
    public static final boolean isActionSupported(Context context, String snsType, String action) {
        KTPlugin plugin = PluginCenter.getPlugin(snsType);
        if (plugin == null) {
            return false;
        }
        return plugin.isActionSupported(context, action);
    }
}
