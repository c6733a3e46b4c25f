package com.elmetia.msgbox;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.elmetia.core.helper.ThrottledClickListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the inbox, reward and interstitial tests look for and tap on screen. */
public class Screen {
    /** The shown TextView with the text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text, or the clickable view holding it. */
    public static void clickText(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps the view as a finger does: a touch down and up at its centre, sent to its window. */
    public static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The root of the window (a dialog or popup) showing the text. */
    @SuppressWarnings("unchecked")
    public static View windowWith(String text) throws Exception {
        Object global = WindowManagerGlobal.getInstance();
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        for (View root : new ArrayList<>((List<View>) views.get(global))) {
            if (find(root, text) != null) {
                return root;
            }
        }
        throw new AssertionError("no window shows " + text);
    }

    /**
     * The tests of a class share the SDK's statics, and Robolectric starts each test's clock anew:
     * the last tap time ThrottledClickListener keeps would drop the next test's first taps.
     */
    public static void forgetLastTap() throws Exception {
        Field last = ThrottledClickListener.class.getDeclaredField("lastGlobalClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }
}
