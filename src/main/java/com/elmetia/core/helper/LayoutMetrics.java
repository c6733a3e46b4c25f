/*
 * Computes screen rectangles for the overlay into static fields that other code reads after
 * layout(context) runs. Callers set scale, margin, navbarEnabled and fullScreen first. layout then
 * sizes contentRect from the display, carves navRect, titleRect and listRect out of it for the
 * current orientation, and, when card layout is on, derives card widths from the list width.
 */
package com.elmetia.core.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.lanvotec.util.SysUtils;
import com.elmetia.core.FeatureFlags;
import com.elmetia.sdk.R;

public class LayoutMetrics {
    public static float scale;
    public static int margin;

    /**
     * These rects are shared instances that layout updates in place.
     */
    public static Rect contentRect = new Rect();
    public static Rect titleRect = new Rect();
    public static Rect listRect = new Rect();
    public static Rect navRect = new Rect();

    public static int cardWidth;
    public static int replyWidth;
    public static int cardInnerWidth;

    public static boolean navbarEnabled;

    public static boolean fullScreen;

    public static void layout(Context context) {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int sw = dm.widthPixels;
        int sh = dm.heightPixels;

        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Make the content rect.
        if (fullScreen) {
            contentRect.left = 0;
            contentRect.top = 0;
            contentRect.right = sw;
            contentRect.bottom = sh;
        } else {
            int cmarg = margin;
            if (isLandscape) {
                // In landscape the margin grows to at least half the status bar height, while the
                // cap on the long side still uses the plain margin.
                cmarg = Math.max(margin, getStatusBarHeight(context) / 2);
            }
            // cw is the short side less both margins, and cw1 is the long side scaled from it,
            // capped to fit. For portrait 1080x1920 with margin 40 and scale 1.5: cw is 1000, cw1
            // is 1500 and the cap is 1840. The content is then 1000 wide and 1500 tall, with top
            // 210 and left 40.
            int cw = Math.min(sw, sh) - 2 * cmarg;
            int cw1 = (int) (cw * scale);
            int maxl = Math.max(sw, sh) - 2 * margin;
            if (cw1 > maxl) {
                cw1 = maxl;
            }
            int contentWidth = isLandscape ? cw1 : cw;
            int contentHeight = isLandscape ? cw : cw1;
            contentRect.top = (sh - contentHeight) / 2;
            contentRect.bottom = contentRect.top + contentHeight;
            contentRect.left = (sw - contentWidth) / 2;
            contentRect.right = contentRect.left + contentWidth;
        }
        // Now content rect is ready.

        // Update title and navbar rect.
        int navSize = res.getDimensionPixelSize(R.dimen.kt_navbar_size);
        // With no navbar its rect collapses to zero width or height, and the list takes the freed
        // space.
        if (!navbarEnabled || fullScreen) {
            navSize = 0;
        }
        int titleSize = res.getDimensionPixelSize(R.dimen.kt_titlebar_height);
        // Layout title and list next.
        if (isLandscape) {
            // Landscape puts the navbar as a full-height column on the left, with title and list
            // to its right.
            navRect.left = contentRect.left;
            navRect.right = navRect.left + navSize;
            navRect.top = contentRect.top;
            navRect.bottom = contentRect.bottom;
            titleRect.top = contentRect.top;
            titleRect.bottom = titleRect.top + titleSize;
            titleRect.left = navRect.right;
            titleRect.right = contentRect.right;
            listRect.top = titleRect.bottom;
            listRect.bottom = contentRect.bottom;
            listRect.left = titleRect.left;
            listRect.right = contentRect.right;
        } else {
            // Portrait puts the navbar as a full-width strip at the bottom, and the list fills the
            // space between title and navbar.
            navRect.bottom = contentRect.bottom;
            navRect.top = navRect.bottom - navSize;
            navRect.left = contentRect.left;
            navRect.right = contentRect.right;
            titleRect.top = contentRect.top;
            titleRect.bottom = titleRect.top + titleSize;
            titleRect.left = contentRect.left;
            titleRect.right = contentRect.right;
            listRect.top = titleRect.bottom;
            listRect.bottom = navRect.top;
            listRect.left = contentRect.left;
            listRect.right = contentRect.right;
        }

        // When the flag is off, these widths keep whatever an earlier call left, which is zero at
        // start.
        if (FeatureFlags.cardLayoutEnabled) {
            cardWidth = listRect.width()
                    - 2
                    * (res.getDimensionPixelSize(R.dimen.kt_card_hpadding)
                            + res.getDimensionPixelSize(R.dimen.kt_card_hmargin) + SysUtils
                            .dip2px(context, 0));
            replyWidth = listRect.width() - 2 * res.getDimensionPixelSize(R.dimen.kt_card_hpadding)
                    - res.getDimensionPixelSize(R.dimen.kt_reply_padding);
            // cardInnerWidth subtracts the card padding on both sides once more from replyWidth.
            cardInnerWidth = replyWidth - 2 * res.getDimensionPixelSize(R.dimen.kt_card_hpadding);
        }
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        int identifier = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        // getIdentifier returns 0 when the platform has no such dimen, and the height then stays
        // 0.
        if (identifier > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(identifier);
        }
        return statusBarHeight;
    }
}
