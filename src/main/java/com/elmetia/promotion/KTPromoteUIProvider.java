/*
 * Declares the contract for building a promotion's views, with constants for the content type,
 * view slot numbers and layout codes. Install content has one extra slot, VIEW_STORE, so its total
 * is 8 against 7 for content. VIEW_ICON and VIEW_PRICE reuse the logo and advertiser numbers.
 */
package com.elmetia.promotion;

import android.content.Context;
import android.view.View;

import java.util.Map;

public interface KTPromoteUIProvider {

	public static final int CONTENT_TYPE_INSTALL = 1;
	public static final int CONTENT_TYPE_CONTENT = 2;

	public static final int VIEW_ROOT = 0;
	public static final int VIEW_HEADLINE = 1;
	public static final int VIEW_IMAGE = 2;
	public static final int VIEW_BODY = 3;
	public static final int VIEW_CALLTOACTION = 4;
	public static final int VIEW_LOGO = 5;
	public static final int VIEW_ADVERTISER = 6;
	public static final int TOTAL_VIEWS_FOR_CONTENT = 7;

	public static final int VIEW_ICON = VIEW_LOGO;
	public static final int VIEW_PRICE = VIEW_ADVERTISER;
	public static final int VIEW_STORE = 7;
	public static final int TOTAL_VIEWS_FOR_INSTALL = 8;

	public static final String LAYOUT_CODE_POPUP = "popup";
	public static final String LAYOUT_CODE_BANNER_LARGE = "banner-large";
	public static final String LAYOUT_CODE_BANNER = "banner";
	public static final String LAYOUT_CODE_CARD = "card";
	public static final String LAYOUT_CODE_FULLSCREEN = "fullscreen";

	/**
	 * type is one of the CONTENT_TYPE values and layoutType one of the LAYOUT_CODE strings. The
	 * colours are passed as strings, and meta is an untyped Map.
	 */
	public View[] createViews(Context context, int type, String layoutType, String fontColor, String bgColor, Map meta);

}
