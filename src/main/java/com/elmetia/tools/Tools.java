/*
 * Collects static helpers, chiefly a screenshot pipeline plus text formatting, preferences and
 * thread dispatch. takeScreenshot picks a capture path and returns at once. The capture then runs
 * on the GL thread or a new thread and writes either a JPEG directly or a raw pixel file.
 * convertScreenshotToJpeg later turns the raw file into the JPEG, and deleteScreenshotFiles
 * removes both. The raw writer and the JPEG converter share screenSize, so they agree on the
 * scaled width and height, and their file work locks on the Tools class.
 */
package com.elmetia.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefStore;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.AppConfig;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.SdkCore;
import com.elmetia.sdk.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Tools {

    /**
     * Read once from the SCREENSHOT_SOURCE meta-data. The string "null" records that the lookup
     * found nothing, so it is not repeated.
     */
    private static String      screenshotSource = null;
    /**
     * Scaled screen size, set by getScreenSizeDp and reset by each raw save.
     */
    private static int[]       screenSize       = null;
    
    private static String      minutesAgoFormat;
    private static String      hourFormat;
    private static String      yesterdayFormat;
    private static String      lastYearFormat;
    
    private static SimpleDateFormat dateFormat;

    /**
     * Reused Date for formatTimeAgo, which is synchronized because it shares this and dateFormat.
     */
    private static Date        cachedDate;
    
    @SuppressLint({ "NewApi", "NewApi" })
    public static int safeLength(String text) {
        // A null text yields -1, so a caller comparing against a minimum length treats it as too
        // short.
        int length = -1;
        if (text != null) {
            length = text.length();
        }
        return length; 
    }

    private static GLSurfaceView findGLSurfaceView(View view) {
        if (view == null) {
            return null;
        }
        // Searches depth-first in child order, and the first GLSurfaceView found wins.
        if (GLSurfaceView.class.isAssignableFrom(view.getClass())) {
            return (GLSurfaceView) view;
        }
        if (ViewGroup.class.isAssignableFrom(view.getClass())) {
            ViewGroup group = (ViewGroup) view;
            int childSize = group.getChildCount();
            for (int i = 0; i < childSize; ++i) {
                GLSurfaceView surfaceView = findGLSurfaceView(group.getChildAt(i));
                if (surfaceView != null) {
                    return surfaceView;
                }
            }
        }

        return null;
    }

    /**
     * Always returns null. The image appears in the app's files directory once the queued capture
     * completes.
     */
    public static Bitmap takeScreenshot(final Activity activity) {
        if (screenshotSource == null) {
            screenshotSource = SysUtils.getMetaData(activity, "SCREENSHOT_SOURCE");
            if (screenshotSource == null) {
                screenshotSource = "null";
            }
        }
        // Only the meta-data value view, in any letter case, selects the drawing-cache capture on
        // a new thread. Any other value tries the GL surface first.
        if ("view".equalsIgnoreCase(screenshotSource)) {
            new Thread(){

                @Override
                public void run() {
                    captureViewScreenshot(activity);
                }
                
            }.start();
        } else {
            GLSurfaceView view = findGLSurfaceView(activity.getWindow().getDecorView());
            if (view != null) {
                // queueEvent runs captureScreenshot on that surface's GL thread, where its GL
                // context is current.
                view.queueEvent(new Runnable() {

                    @Override
                    public void run() {
                        captureScreenshot(activity);
                    }

                });
            } else {
                // No GL surface to read from here: the capture waits for the game's next update()
                // call, which runs applyPendingUpdate.
                CommunityManager.getInstance().markUpdatePending();
            }
        }

        return null;
    }

    /**
     * Divides pixels by the integer part of density, clamped to at least 1. For example, 1080x1920
     * at density 2.75 gives divisor 2 and 540x960, and density 0.75 gives divisor 1. The result is
     * cached until the next raw screenshot recomputes it for the current orientation.
     */
    private static int[] getScreenSizeDp(Context context) {
        if (screenSize == null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            
            screenSize = new int[2];
            
            int deisty = Float.valueOf(dm.density).intValue();
            if (deisty < 1) {
                deisty = 1;
            }
            
            screenSize[0] = dm.widthPixels / deisty;
            screenSize[1] = dm.heightPixels / deisty;
        } 
        
        return screenSize;
    }
    
    private synchronized static void captureViewScreenshot(Context context) {
        // context must be an Activity. captureScreenshot's fallback passes its own context through
        // unchanged.
        View view = ((Activity) context).getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        // The bitmap is created before the drawing cache is turned off two lines below.
        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
        bmp = rotateBitmap(bmp);
        view.setDrawingCacheEnabled(false);

        try {
            // MODE_PRIVATE overwrites any previous JPEG of the same name.
            OutputStream os = context.openFileOutput("ElmeTia_screenshot.jpg", Context.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.JPEG, AppConfig.imageQuality, os);
            os.close();
        } catch (Exception e) {
            KTLog.e("Lanvotec Tools", "doScreenShotInGLThread failed",e);
        }
    }

    public synchronized static void captureScreenshot(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The native call gets the full pixel size. A null result drops to the drawing-cache
        // capture on the same thread.
        byte[] data = getGLScreenshot(dm.widthPixels, dm.heightPixels);
        if (data != null) {
            saveRawScreenshot(context, data);
        } else {
            captureViewScreenshot(context);
        }
    }

    private static synchronized void saveRawScreenshot(final Context context, final byte[] data) {
        if (data == null) {
            return;
        }
        // Conversion runs on the bitmap thread pool, off the calling thread. The lock on
        // Tools.class inside keeps it from overlapping the JPEG conversion and file deletion,
        // which take the same lock.
        BitmapUtil.getThreadPool().execute(new Runnable() {
            
            @Override
            public void run() {
                synchronized (Tools.class) {
                    try {
                        DataOutputStream outStream = new DataOutputStream(new BufferedOutputStream(context.openFileOutput("lanvotec_screenshot.raw", Context.MODE_PRIVATE)));
                        
                        // caches the size used later when the JPEG is generated
                        screenSize = null;
                        getScreenSizeDp(context);
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        
                        int deisty = Float.valueOf(dm.density).intValue();
                        if (deisty < 1) {
                            deisty = 1;
                        }
                        
                        // GL rows are bottom-up; every deisty-th pixel is packed as opaque ARGB
                        for (int i = 0; i < dm.heightPixels; i += deisty) {
                            for (int j = 0; j < dm.widthPixels; j += deisty) {
                                // Each pixel is read as 4 bytes with red, green and blue first,
                                // and the fourth byte is skipped. On a 1080x1920 screen with
                                // divisor 2, output row 0 reads source row 1919, and each row
                                // yields 540 values.
                                int index = ((dm.heightPixels - i - 1) * dm.widthPixels + j) * 4;
                                // Ends the row early when data is shorter than a full frame.
                                if (index + 4 > data.length) {
                                    break;
                                }
                                int r = (data[index] & 0xFF) << 16;
                                int g = (data[index + 1] & 0xFF) << 8;
                                int b = data[index + 2] & 0xFF;
                                // Alpha is forced to 0xff so every pixel is opaque.
                                outStream.writeInt(r | g | b | (0xff << 24));
                            }
                        }
                        
                        outStream.flush();
                        outStream.close();
                        
                        System.gc();
                    } catch (Exception e) {
                        KTLog.d("Lanvotec Tools", "convertAndSaveScreenshot failed", e);
                    }
                }
            }
        });
    }
    
    public synchronized static boolean convertScreenshotToJpeg(Context context) {
        // An existing JPEG, from a view capture or an earlier conversion, counts as success
        // without reading the raw file.
        File imgFile = new File(context.getFilesDir() + "/" + "ElmeTia_screenshot.jpg");
        
        if (!imgFile.exists()) {
            File rawFile = new File(context.getFilesDir() + "/" + "lanvotec_screenshot.raw");
            if (!rawFile.exists()) {
                try {
                    // An empty file created here has no pixels, so the first readInt throws
                    // EOFException and the method returns false.
                    rawFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (rawFile.exists()) {
                DataInputStream input = null;
                try {
                    input = new DataInputStream(new BufferedInputStream(new FileInputStream(rawFile)));
                    
                    // Uses the size cached by the last raw save. If none is cached, the size is
                    // computed from the current display.
                    int[] size = getScreenSizeDp(context);
                    int[] data = new int[size[0] * size[1]];
                    
                    // Reads exactly width times height values, in the order they were written.
                    for(int i = 0; i < data.length; ++ i) {
                        data[i] = input.readInt();
                    }
                    
                    input.close();
    
                    Bitmap bitmap = Bitmap.createBitmap(data, size[0], size[1], Bitmap.Config.ARGB_8888);
                    bitmap = rotateBitmap(bitmap);
                    OutputStream outStream = context.openFileOutput("ElmeTia_screenshot.jpg", Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, AppConfig.imageQuality, outStream);
                    outStream.close();
                    return true;
                } catch (Exception e) {
                    KTLog.e("LanvotecScreenshot", "Generate JPEG file failed!", e);
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                    }
                    return false;
                }
            } else {
                KTLog.w("LanvotecScreenshot", "Generate JPEG file failed!");
                return false;
            }
        } else {
            return true;
        }
    }
    
    /**
     * Runs on the thread pool under the Tools.class lock, so it waits for a raw write or
     * conversion already in progress.
     */
    public synchronized static void deleteScreenshotFiles(final Context context) {
        BitmapUtil.getThreadPool().execute(new Runnable() {
            
            @Override
            public void run() {
                synchronized (Tools.class) {
                    File imgFile = new File(context.getFilesDir() + "/" + "ElmeTia_screenshot.jpg");
                    if (imgFile.exists()) {
                        imgFile.delete();
                    }
                    File rawFile = new File(context.getFilesDir() + "/" + "lanvotec_screenshot.raw");
                    if (rawFile.exists()) {
                        rawFile.delete();
                    }
                }
            }
        });
    }

    private static Bitmap rotateBitmap(Bitmap source) {
        // Only a positive angle rotates the bitmap, with filtering. Otherwise the same bitmap is
        // returned.
        float rotate = CommunityManager.getRotation();
        if (rotate > 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(rotate);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } else {
            return source;
        }
    }
    
    public static String formatCount(int count) {
        // For example, 999 prints as is, 1234 gives "1.2k+", 2,500,000 gives "2.5m+" and
        // 1,500,000,000 gives "1.5b+".
        if (count < 1000) {
            return count + "";
        } else if (count < 1000000) {
            float f = (float) (count / 1000.0);
            DecimalFormat df2  = new DecimalFormat("#.#");
            
            return df2.format(f) + "k+";
        } else if (count < 1000000000) {
            float f = (float) (count / 1E06);
            DecimalFormat df2  = new DecimalFormat("#.#");
            
            return df2.format(f) + "m+";
        } else {
            float f = (float) (count / 1E09);
            DecimalFormat df2  = new DecimalFormat("#.#");
            
            return df2.format(f) + "b+";
        }
    }
    
    public static synchronized String formatTimeAgo(Context context, long time) {
        // The four format strings load from resources on the first call only. The last-year string
        // doubles as the SimpleDateFormat pattern.
        if (minutesAgoFormat == null) {
            minutesAgoFormat = context.getString(R.string.kt_time_format_minutes_ago);
            hourFormat = context.getString(R.string.kt_time_format_hour);
            yesterdayFormat = context.getString(R.string.kt_time_format_yesterday);
            lastYearFormat = context.getString(R.string.kt_time_format_last_year);
            dateFormat = new SimpleDateFormat(lastYearFormat);
            cachedDate = new Date();
        }
        
        // Counts milliseconds since time; only the same-day branch uses it.
        long span = System.currentTimeMillis() - time;

        Calendar calendar = Calendar.getInstance();
        int nowYear = calendar.get(Calendar.YEAR);
        int nowDay = calendar.get(Calendar.DAY_OF_YEAR);

        cachedDate.setTime(time);
        calendar.setTime(cachedDate);
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_YEAR);

        // On the same calendar day of the same year, under one minute still reports 1 minute. For
        // example, 150,000 ms gives 2 minutes and 7,500,000 ms gives 2 hours.
        if ((nowDay - day == 0 || (nowDay == 1 && day == 365)) && (nowYear - year) == 0) {
            // minutes or hours ago
            if (span / 60000 < 1) {
                return CommonUtils.formatString(minutesAgoFormat, 1);
            } else if (span < 3600000) {
                return CommonUtils.formatString(minutesAgoFormat, span / 60000);
            } else {
                return CommonUtils.formatString(hourFormat, span / 3600000);
            }
        } else if ((nowDay - day == 1 && (nowYear - year) == 0)
                || (nowDay == 1 && (nowYear - year) == 1 && day == calendar.getActualMaximum(Calendar.DAY_OF_YEAR))) {
            // yesterday
            return yesterdayFormat;
        } else {
            // Used for anything older than yesterday. When today is January 1, yesterday is the
            // last day of the previous year, 365 or 366, because getActualMaximum runs on the
            // calendar set to the past time.
            return dateFormat.format(cachedDate);
        }
    }
    
    /**
     * The code here treats a non-null result as 4 bytes per pixel, with the bottom row first.
     */
    native static byte[] getGLScreenshot(int width, int height);
    
    /**
     * Updated only when isRecentCall returns false.
     */
    private static long lastCallTime;
    
    public static boolean isRecentCall() {
        long time = System.currentTimeMillis();
        
        long diff = time - lastCallTime;
        
        // The 300 ms window counts from the last call that returned false, so calls at 0, 200 and
        // 400 ms return false, true and false. A second call in the same millisecond returns
        // false.
        if (0 < diff && diff < 300) {
            return true;
        }
        
        lastCallTime = time;
        return false;
    }
    
    public static String getLockLoginType(){
    	Context con = SdkCore.getAppContext();
    	String lock_loginType = "";
    	try {
			// Returns null when the app has no meta-data bundle, and an empty string when the key
			// is absent or the package lookup fails. Otherwise it returns the value's text.
			ApplicationInfo appi = con.getPackageManager().getApplicationInfo(con.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appi.metaData;
			if(metaData == null){
				return null;
			}
			Object obj = metaData.get("ELMETIA_LOCK_LOGINTYPE");
			if(obj != null){
				lock_loginType = obj.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			lock_loginType = "";
		}
    	return lock_loginType;
    }
    
    /**
     * Stored per key suffixed with the current user's id. Returns 0 while logged out.
     */
    public static final int getFriendRequestNum(Context context) {
        if (LoginManager.isLoggedIn()) {
            SharedPreferences prefs = PrefStore.getPrefs(context);
            return prefs.getInt("kt_friendrequest_num" + LoginManager.getCurrentUser().userId, 0);
        }
        return 0;
    }

    public static final void setFriendRequestNum(Context context, int count) {
        if (LoginManager.isLoggedIn()) {
            // Negative counts are stored as 0, and nothing is written while logged out.
            if (count < 0) {
                count = 0;
            }
            SharedPreferences prefs = PrefStore.getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("kt_friendrequest_num" + LoginManager.getCurrentUser().userId, count);
            PrefStore.commitEditor(editor);
        }
    }

    public static void runOnGlThread(Activity activity, Runnable task) {
        // A null task is ignored.
        if (task == null) {
            return;
        }
        try {

            // Reflection avoids a compile-time reference to Cocos2d-x. A missing class or method
            // lands in the catch and falls through to the next option.
            Class<?> cls = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            if (cls != null) {
                Method method = cls.getMethod("getContext");
                if (method != null) {
                	
                    Object context;
					// getContext is invoked as a static method. A null result skips to the
					// GLSurfaceView check.
					if ((context = method.invoke(null)) != null) {
						method = context.getClass().getMethod("runOnGLThread", Runnable.class);
						
						if (method != null) {
							KTLog.i("Tools", "doTaskInGLThread:cocos2dx");
	                        method.invoke(context, task);
	                        return;
	                    } 
					}
                }
            }
        } catch (Exception e) {
        	KTLog.i("Tools", e.getMessage());
        }
        
        if (activity != null) {
            GLSurfaceView view = findGLSurfaceView(activity.getWindow().getDecorView());
            if (view != null) {
            	KTLog.i("Tools", "doTaskInGLThread:GLSurfaceView");
                view.queueEvent(task);
                return;
            }
        }

        KTLog.i("Tools", "doTaskInGLThread:Non-GLThread");
        // With neither GL option found, the task runs right away on the calling thread.
        task.run();
    }
    
    public static boolean hasBrowser(Context ctx) {
        PackageManager manager = ctx.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Matches activities that can open a browsable http link. When none exist, a toast is
        // shown and false is returned.
        Uri uri = Uri.parse("http://");
        intent.setData(uri);
        List<ResolveInfo> list = manager.queryIntentActivities(intent,
                PackageManager.GET_RESOLVED_FILTER);
        int num = 0;
        if (list != null) {
            num = list.size();
        }

        if (num <= 0) {
            Toast.makeText(ctx, "未检测到浏览器", Toast.LENGTH_SHORT).show();
        }
        return (num > 0);
    }
    public static boolean isValidPassword(Context context,String password) {
        // Accepts 6 to 18 ASCII letters or digits. "abc12" fails on length and "abc_123" fails on
        // the character rule, each with its own toast.
        if (password == null || password.length() < 1
                || Tools.safeLength(password) > 18 || Tools.safeLength(password) < 6) {
            CommonUtils.showToast(CommonUtils.formatString(context.getString(R.string.kt_rule_password), 6, 18));
            return false;
        }
        if (!password.matches("^[a-zA-Z0-9]+$")) {
            CommonUtils.showToast(R.string.kt_rule_password_character);
            return false;
        } else {
            return true;
        }
    }


	public static String formatRemainingTime(long seconds) {
		// Day and hour come from splitting off whole days, while minutes come from the whole span.
		// 90,061 s gives 1 day and 1 hour, 3,599 s gives 59 minutes, 30 s shows as 1 minute, and
		// 365 days or more returns null.
		long millseconds = seconds * 1000;
		long dayRemainder = millseconds % (24 * 60 * 60 * 1000);
		long day = millseconds / (24 * 60 * 60 * 1000);
		long hours = (dayRemainder) / (60 * 60 * 1000);
		long minutes = millseconds / (60 * 1000);

		if (day >= 365) {
			return null;
		} else if (day > 0) {
			return CommonUtils.formatString(SdkCore.getAppContext().getString(R.string.kt_remain_format_day_hour), day, hours);
		} else if (hours > 0) {
			return CommonUtils.formatString(SdkCore.getAppContext().getString(R.string.kt_remain_format_hour), hours);
		} else {
			return CommonUtils.formatString(SdkCore.getAppContext().getString(R.string.kt_remain_format_min), minutes < 1 ? 1 : minutes);
		}
	}
}
