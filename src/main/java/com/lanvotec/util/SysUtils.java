/*
 * Static Android helpers that read device, package, locale, display and network state through a
 * Context. Most lookups go through PackageManager and turn failures into null, false, "unknown" or
 * "others" rather than throwing. checkProvider, checkActivity and checkPerssion compare names
 * against what the package manifest declares. generateDeviceId is the one chain between methods:
 * it tries getMobileDeviceId, filters the result with isValidDeviceId, falls back to getMac and
 * hands the outcome to DeviceIdHelper.buildDeviceId.
 */
package com.lanvotec.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@TargetApi(8)
public class SysUtils {
    /**
     * Exact strings that isValidDeviceId rejects even when they pass its length and
     * repeated-character checks.
     */
    private static String[] invalidDeviceIds = new String[]{"1234567890", "12345678"};
    public static final boolean DISABLE_ALL_PHONESTATE_FEATURES = true;

    /**
     * get device name, for example Samsung galaxy.
     * @return {@link String} Formatted as [Brand Model]
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * @return always null
     */
    @SuppressWarnings({"unused"})
    public static String getMobileDeviceId(Context context) {
        return null;
    }

    /**
     * get mac
     * Requires Permission "android.permission.ACCESS_WIFI_STATE"
     */
    @SuppressWarnings({"unused"})
    public static String getMac(Context context) {
        // Returns null when context is null, when there is no connection info, or when the caller
        // lacks the Wi-Fi state permission.
        String macAdress = null;
        if (context != null) {
            try {
                WifiManager wm = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
                WifiInfo winfo = wm.getConnectionInfo();
                if (winfo == null) {
                    return null;
                }
                macAdress = winfo.getMacAddress();
            } catch (SecurityException se) {
                return null;
            }
        }
        return macAdress;
    }

    /**
     * checkout mac or iemi and imsi invalid
     */
    private static boolean isValidDeviceId(Context context, String id) {
        // Ids shorter than 5 characters, including null and empty ones, are rejected.
        if (TextUtils.isEmpty(id) || id.length() < 5) {
            return false;
        }

        // Rejects ids made of one repeated character: each later character is compared with the
        // first, and reaching the last pair without a mismatch means the id is uniform. For
        // "aaaaa", i runs from 0 to 3 and returns false at i == 3; for "aaaab" the loop breaks at
        // i == 3 instead.
        char firstChar = id.charAt(0);
        for (int i = 0; i < id.length() - 1; i++) {
            if (firstChar != id.charAt(i + 1)) {
                break;
            }
            if (i == id.length() - 2) {
                return false;
            }
        }
        // Ids listed in invalidDeviceIds are rejected
        if (null == invalidDeviceIds || (null != invalidDeviceIds && invalidDeviceIds.length == 0)) {
            return true;
        }

        for (int i = 0; i < invalidDeviceIds.length; i++) {
            if (invalidDeviceIds[i].equals(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * generate unique id
     */
    public static final String generateDeviceId(Context context) {
        // getMobileDeviceId always returns null, which isValidDeviceId rejects, so the MAC
        // address, possibly null, is what reaches buildDeviceId.
        String deviceId = getMobileDeviceId(context);
        if (!isValidDeviceId(context, deviceId)) {
            deviceId = getMac(context);
        }
        return DeviceIdHelper.buildDeviceId(context, deviceId);
    }

    /*
     * Returns true if there is currently data connectivity.
     *
     * Requires Permission: android.permission.ACCESS_NETWORK_STATE.
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context reports the network as available; otherwise the result is whether an
        // active NetworkInfo exists, and a missing permission gives false.
        if (context != null) {
            ConnectivityManager connManager = null;
            try {
                connManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connManager.getActiveNetworkInfo();
                return (info != null);
            } catch (SecurityException se) {
                return false;
            }
        } else {
            return true;
        }
    }
    public static String getVersionName(Context context) {
        try {
            // Reads versionName for the application context's package; any failure is logged and
            // "unknown" is returned.
            PackageInfo pkgInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            return pkgInfo.versionName;
        } catch (Exception e) {
            KTLog.e("SysUtils", "getVersionName failed", e);
        }
        return "unknown";
    }


    public static String getChannelID(Context context, final String key) {

        Bundle bundle = null;
        try {
            // Values of any type are turned into text with String.valueOf, so an integer meta-data
            // value comes back as its decimal string; a missing bundle or key gives null.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            bundle = ai.metaData;

            if(bundle == null) return null;
            Object value = bundle.get(key);
            return value == null ? null : String.valueOf(value);

        } catch (PackageManager.NameNotFoundException e) {
            // A missing package or a null pointer is logged and gives null; other runtime
            // exceptions propagate.
            KTLog.e("SysUtils", "getChannelID failed", e);
        } catch (NullPointerException e) {
            KTLog.e("SysUtils", "getChannelID failed", e);
        }
        return null;
    }

    /**
     * @param key - the meta-data key
     */
    public static String getMetaData(Context context, String key) {
        try {
            // Unlike getChannelID, a null key is refused before the lookup, and every exception is
            // caught, logged and turned into null.
            if(key == null) return null;
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if(bundle == null) return null;
            Object value = bundle.get(key);
            if(value == null) return null;
            return value.toString();

        } catch (Exception e) {
            KTLog.e("SysUtils", "getMetaData failed", e);
        }
        return null;
    }

    /**
     * @param providerName the provider need check
     */
    public static boolean checkProvider(Context ctx, String providerName) {
        String pgName = ctx.getPackageName();
        PackageInfo packageInfo = null;
        try {
            // Compares providerName exactly and case-sensitively with the fully qualified class
            // names declared in the manifest; a null name or a package without providers gives
            // false.
            packageInfo = ctx.getPackageManager().getPackageInfo(pgName, PackageManager.GET_PROVIDERS);
            if (packageInfo.providers == null) {
                return false;
            }
            for (ProviderInfo info : packageInfo.providers) {
                if (providerName != null && info.name.equals(providerName))
                    return true;
            }
        } catch (PackageManager.NameNotFoundException e) {

            KTLog.e("SysUtils", "checkActivity NameNotFoundException: " + pgName, e);

            e.printStackTrace();
        }
        return false;
    }

    /**
     * @param activityName the activity need check
     */
    public static boolean checkActivity(Context ctx, String activityName) {
        String pgName = ctx.getPackageName();
        PackageInfo packageInfo = null;
        try {
            // Same match as checkProvider, over the declared activity class names.
            packageInfo = ctx.getPackageManager().getPackageInfo(pgName, PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities == null) {
                return false;
            }
            for (ActivityInfo info : packageInfo.activities) {
                if (activityName != null && info.name.equals(activityName))
                    return true;

            }
        } catch (PackageManager.NameNotFoundException e) {

            KTLog.e("SysUtils", "checkActivity NameNotFoundException: " + pgName, e);

            e.printStackTrace();
        }
        return false;
    }


    /**
     * @param perssions the perssions need check
     * @return the perssions that are not requested
     */
    public static List<String> checkPerssion(Context ctx, String[] perssions) {
        String pgName = ctx.getPackageName();
        PackageInfo packageInfo = null;
        try {
            // Yields the required permissions missing from the manifest's requested list, or null
            // when the package can't be found.
            packageInfo = ctx.getPackageManager().getPackageInfo(pgName, PackageManager.GET_PERMISSIONS);
            return getMissingPermissions(packageInfo.requestedPermissions, perssions);
        } catch (PackageManager.NameNotFoundException e) {
            KTLog.e("SysUtils", "checkPerssion NameNotFoundException: " + pgName, e);
            e.printStackTrace();
        }
        return null;
    }

    private static List<String> getMissingPermissions(String[] actualPerssions,
                                                      String[] requiredPermissions) {
        List<String> missingPermissions = new ArrayList<String>();

        // Keeps the order of requiredPermissions: for required [A, B] and requested [A] the result
        // is [B], and a null requested list marks every required permission as missing. A
        // duplicate in the required list appears twice.
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (actualPerssions == null || !Arrays.asList(actualPerssions).contains(requiredPermissions[i])) {
                missingPermissions.add(requiredPermissions[i]);
            }
        }


        return missingPermissions;
    }

    /**
     * 获取应用程序ICON图像
     *
     * @param context
     *            上下文对象
     * @return Bitmap 图像
     */
    public static final Bitmap loadAppIcon(Context context) {
        // Only a BitmapDrawable icon yields a Bitmap; any other Drawable type, or a failed lookup,
        // gives null.
        Drawable drawable = loadAppIconDrawable(context);
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        return null;
    }

    /**
     * 获取应用程序ICON图像
     *
     * @param context
     *            上下文对象
     * @return Drawable 图像
     */
    public static final Drawable loadAppIconDrawable(Context context) {
        Drawable drawable = null;
        try {
            // Any lookup failure is printed and leaves drawable null.
            drawable = context.getPackageManager().getApplicationIcon(context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public static String iOSStyleLanguage(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.locale;
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        // Maps Chinese locales to script-style tags. Country CN in any case gives "zh-Hans", and
        // exactly TW or HK gives "zh-TW" or "zh-HK". Any other Chinese locale gives "zh-Hant".
        // Other languages return only the language code, such as "en".
        if("zh".equals(lang)) {
            if("CN".equalsIgnoreCase(country)) {
                lang = "zh-Hans";
            } else if("TW".equals(country) || "HK".equals(country)) {
                lang = lang + "-" + country;
            } else {
                lang = "zh-Hant";
            }
        }
        return lang;
    }


    /**
     * 获取应用程序名称
     */
    public static final String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // The label is cast to String; any exception on the way, including a label of another
            // CharSequence type, is printed and null is returned.
            return (String) packageManager.getApplicationInfo(context.getPackageName(), 0).loadLabel(packageManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取包名
     * @param context 上下文对象
     * @return 包名称
     */
    public static final String getPacakgeName(Context context) {
        return context.getPackageName();
    }

    /**
     * The id of the layout resource with this name, or 0 when there is none.
     */
    public static int R4Layout(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    /**
     * The id of the view id resource with this name, or 0 when there is none.
     */
    public static int R4Id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: at density
        // 1.5, 3dp is 4.5 + 0.5 = 5px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in reverse: at density 2.0, 25px is 12.5 + 0.5 = 13dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 检查扩展储存是否可用
     */
    public static boolean isExternalStorageAvailabe(Context context) {
        boolean result = false;
        // From API 23 the runtime WRITE_EXTERNAL_STORAGE grant is required as well as mounted
        // storage; earlier versions check only the mount state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(
                    context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                result = true;
            }
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                result = true;
            }
        }
        return result;
    }
    /**
     * 获取网络连接类型
     */
    public static final String getConnectionType(Context context) {
        // Any network type other than Wi-Fi or mobile, no active network, a null context or a
        // missing service all give "others".
        String type = "others";
        if (context != null) {
            ConnectivityManager conn =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null) {
                NetworkInfo ni = conn.getActiveNetworkInfo();
                if (ni != null) {
                    if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                        type = "wifi";
                    } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                        type = "mobile";
                    }
                }
            }
        }
        return type;
    }
}
