/*
 * Inflates a native ad view chosen by layout code and ad type, then finds the named child views
 * inside it. getViewWithParam checks its arguments, stores the context in a static field and
 * passes them to inflateView. The getters resolve resource ids by name through SysUtils using that
 * stored context, so a getter should only run after a valid getViewWithParam call. Every lookup
 * returns null when nothing matches.
 */
package com.lanvotec.plugin.promotion.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.lanvotec.util.SysUtils;
import com.elmetia.widget.KTRoundRectImageView;

public class KTPromotionUI {

    // supported location
    public final static String AD_COLLECTION_LIST = "ad_collection_list";
    public final static String AD_TOPIC_LIST = "ad_topic_list";
    public final static String AD_TOPIC_BRIEF_LIST = "ad_topic_simple_list";
    public final static String AD_COLLECTION_DETAIL = "ad_collection_detail";
    public final static String AD_TOPIC_REPLY = "ad_reply_list";
    public final static String AD_VIDEO_COMPLETED = "ad_video_completed_pop";
    public final static String AD_VIDEO_START = "ad_video_start_pop";
    public final static String AD_VIDEO_PAUSE = "ad_video_pause_pop";
    public final static String AD_VIDEO_BACK = "ad_video_back_pop";
    public final static String AD_PROFILE = "ad_view_profile_banner";
    public final static String AD_IMAGE_SLIDE_LIST = "ad_image_slide_list";
    public final static String AD_CLAIMED = "ad_claimed_pop";
    public final static String AD_INBOX_LIST = "ad_inbox_list";
    public final static String AD_CLOSE_WINDOW = "ad_close_window_pop";

    /**
     * These codes are matched exactly, and case-sensitively, in inflateView. Both "banner" and
     * "banner-large" inflate the same large banner layout.
     */
    public final static String AD_LAYOUT_CODE_POPUP = "popup";
    public final static String AD_LAYOUT_CODE_BANNER_LARGE = "banner-large";
    public final static String AD_LAYOUT_CODE_BANNER = "banner";
    public final static String AD_LAYOUT_CODE_CARD = "card";
    public final static String AD_LAYOUT_CODE_FULLSCREEN = "fullscreen";


    // ad type
    public final static int TYPE_INSTALL_AD = 1;
    /**
     * Together with TYPE_INSTALL_AD this bounds the range getViewWithParam accepts. A type of 0 or
     * 3 returns null before anything is inflated.
     */
    public final static int TYPE_CONTENT_AD = 2;

    /**
     * Shared by every getter for resolving ids. It holds the context from the latest valid call,
     * and stays null until the first one.
     */
    private static Context mContext = null;

    /**
     * get UI widget to display native ad
     * @param context current used context
     * @param layoutCode layout code of the ad view
     * @param nativeAdType ad type, TYPE_INSTALL_AD or TYPE_CONTENT_AD
     * @return UI View
     */
    public static View getViewWithParam(Context context, String layoutCode, int nativeAdType) {

        // The guard only checks the range and that the code is non-empty. An unknown code such as
        // "tile" passes here, but inflateView then returns null.
        if (context == null || TextUtils.isEmpty(layoutCode) || nativeAdType < TYPE_INSTALL_AD || nativeAdType > TYPE_CONTENT_AD) {
            return null;
        }

        // Stored before inflating, so later getter lookups resolve ids against the same context
        // the layout came from.
        mContext = context;

        return inflateView(context, layoutCode, nativeAdType);
    }

    // return layout view by layout code and ad type
    private static View inflateView(Context context, String code, int type) {

        View v = null;

        mContext = context;

        // The inflater is taken from the given context, which is also the context stored in
        // mContext.
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (type) {
            case TYPE_INSTALL_AD:
                if (code.equals(AD_LAYOUT_CODE_FULLSCREEN)) {
                    // A null root returns the inflated layout unattached, with no parent layout
                    // params applied, so the caller must add it to a container.
                    v = inflater.inflate(SysUtils.R4Layout(context, "kt_ad_install_fullscreen_layout"), null);
                } else if (code.equals(AD_LAYOUT_CODE_CARD)) {
                    v = inflater.inflate(SysUtils.R4Layout(context, "kt_ad_install_card_layout"), null);
                } else if (code.equals(AD_LAYOUT_CODE_BANNER_LARGE) || code.equals(AD_LAYOUT_CODE_BANNER)) {
                    v = inflater.inflate(SysUtils.R4Layout(context, "kt_ad_install_banner_large_layout"), null);
                } else if (code.equals(AD_LAYOUT_CODE_POPUP)) {
                    v = inflater.inflate(SysUtils.R4Layout(context, "kt_ad_install_popup_layout"), null);
                }
                break;
            case TYPE_CONTENT_AD:
                if (code.equals(AD_LAYOUT_CODE_FULLSCREEN)) {
                    v = inflater.inflate(SysUtils.R4Layout(context, "kt_ad_content_fullscreen_layout"), null);
                } else if (code.equals(AD_LAYOUT_CODE_CARD)) {
                    v = inflater.inflate(SysUtils.R4Layout(context, "kt_ad_content_card_layout"), null);
                } else if (code.equals(AD_LAYOUT_CODE_BANNER_LARGE) || code.equals(AD_LAYOUT_CODE_BANNER)) {
                    v = inflater.inflate(SysUtils.R4Layout(context, "kt_ad_content_banner_large_layout"), null);
                } else if (code.equals(AD_LAYOUT_CODE_POPUP)) {
                    v = inflater.inflate(SysUtils.R4Layout(context, "kt_ad_content_popup_layout"), null);
                }
                break;
            default:
                break;
        }

        // Null when the type is neither value or the code matches no layout.
        return v;
    }

    public static View getHeaderLineView(View v) {
        // The lookup searches only within v, so v must be the view returned by getViewWithParam,
        // and a layout without this id yields null.
        return v.findViewById(SysUtils.R4Id(mContext, "kt_ad_title"));
    }

    public static View getContentImageView(View v) {
        return v.findViewById(SysUtils.R4Id(mContext, "kt_app_image"));
    }

    public static View getContentTextView(View v) {
        return v.findViewById(SysUtils.R4Id(mContext, "kt_ad_content"));
    }

    // rounded icon
    public static View getIconView(View v) {
        // Not every layout has to contain this id. If it is absent, null is returned.
        View iv = v.findViewById(SysUtils.R4Id(mContext, "kt_ad_icon"));
        // The radius, 8 dp converted by SysUtils.dip2px for the stored context, is set only when
        // the found view is a KTRoundRectImageView. Any other view type is returned unchanged.
        if (iv != null && iv instanceof KTRoundRectImageView) {
            ((KTRoundRectImageView) iv).setRadius(SysUtils.dip2px(mContext, 8.0F));
        }
        return iv;
    }

    // action button
    public static View getActionView(View v) {
        return v.findViewById(SysUtils.R4Id(mContext, "kt_ad_button"));
    }

    public static View getPriceView(View v) {
        return v.findViewById(SysUtils.R4Id(mContext, "kt_app_price"));
    }

    public static View getStoreView(View v) {
        return v.findViewById(SysUtils.R4Id(mContext, "kt_app_store"));
    }

    public static View getAdvertiserView(View v) {
        return v.findViewById(SysUtils.R4Id(mContext, "kt_ad_advertiser"));
    }
}
