/*
 * Holds process-wide settings in mutable static fields: image sizes and quality, cache lifetimes,
 * refresh intervals and slide parameters. loadConfig reads integer resources and caps each one at
 * a fixed maximum. On wifi it also cuts both cache lifetimes to five minutes. getRefreshInterval
 * picks the shorter interval on wifi. Until loadConfig runs with a non-null context, the fields
 * keep the defaults written here.
 */
package com.elmetia.core;

import android.content.Context;
import android.content.res.Resources;

import com.elmetia.sdk.R;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class AppConfig {

	/**
	 * Filled by SlideParams.parse, which turns the JSON seconds into milliseconds.
	 */
	public static SlideParams slideParams = new SlideParams();

	public static boolean enabled = true;

	public static int homeScreenshotSize = 480;

	public static int imageQuality = 60;

	public static int iconSizeLarge = 120;

	public static int iconSizeSmall = 60;

	public static int albumThumbnailSize = 240;

	public static int topicImageWidth = 320;

	public static int topicImageHeight = 480;

	public static long lastSyncTime;

	public static long startTime;

	public static int topicImageMaxCount = 9;

	/**
	 * Sizes asked of the image server for images shared to SNS, their app icon and its thumbnail.
	 */
	public static int imageMaxWidth = 720;

	public static int imageMaxHeight = 1280;

	public static int shareIconSize = 200;

	public static int thumbSize = 120;

	public static final String[] defaultPages = new String[] { "game/mainpage" };

	/**
	 * 1-hour expire by default
	 */
	public static long cacheExpire = 60 * 60 * 1000;

	/**
	 * 10 minutes expire by default
	 */
	public static long cacheExpireShort = 10 * 60 * 1000;

	/**
	 * The default interval for data refresh, shorter for wifi usage
	 */
	public static long fastRefreshInterval = 20 * 1000;
	public static long refreshInterval = 5 * 60 * 1000;

	public static List<String> preservedKeys = Collections.singletonList("kt_login_user");

	/**
	 * The network is checked on each call, so the result follows the current connection: 20
	 * seconds on wifi, 5 minutes otherwise.
	 */
	public static long getRefreshInterval() {
		if (NetworkUtil.isWifi(SdkCore.getAppContext())) {
			return fastRefreshInterval;
		}
		return refreshInterval;
	}

	public static String getVersion(Context context) {
		// A non-positive id means the id is not yet known, so it is looked up by name at runtime
		// and stored back in the field for later calls.
		if (R.string.kt_version <= 0) {
			R.string.kt_version = context.getResources().getIdentifier("kt_version", "string", context.getPackageName());
		}
		// the release type of this build is fixed to 0
		switch (0) {
		case 0: {
			return context.getString(R.string.kt_version);
		}
		case 1: {
			return context.getString(R.string.kt_version) + "L";
		}
		default: {
			return "1.0.0";
		}
		}
	}

	public static void loadConfig(Context context) {
		if (context == null) {
			return;
		}
		Resources resource = context.getResources();
		// Each value is the resource integer capped at a maximum with no lower bound: a resource
		// of 2000 gives 1440 here, while 300 stays 300.
		homeScreenshotSize = Math.min(resource.getInteger(R.integer.kt_home_screenshot_size), 1440);
		imageQuality = Math.min(resource.getInteger(R.integer.kt_image_quality), 90);
		iconSizeSmall = Math.min(resource.getInteger(R.integer.kt_iconsize_samll), 120);
		iconSizeLarge = Math.min(resource.getInteger(R.integer.kt_iconsize_large), 180);
		topicImageWidth = Math.min(resource.getInteger(R.integer.kt_topicdetail_imagewidth), 480);
		topicImageHeight = Math.min(resource.getInteger(R.integer.kt_topicdetail_imageheight), 640);
		albumThumbnailSize = Math.min(resource.getInteger(R.integer.kt_album_thumbnail_size), 1440);
		topicImageMaxCount = Math.min(resource.getInteger(R.integer.kt_topic_image_maxcount), 9);
		// Only this method lowers the lifetimes, from one hour and ten minutes to five minutes
		// each, and they stay lowered if the device later leaves wifi.
		if (NetworkUtil.isWifi(context)) {
			cacheExpire = 5 * 60 * 1000;
			cacheExpireShort = 5 * 60 * 1000;
		}
	}

	public static class SlideParams {
		public int showPosition;
		public int duration;
		public int horizontalMargin;
		public int bottomMargin;

		/**
		 * A null object leaves every field as it was, and missing keys give 0 through optInt. For
		 * example "start": 3 gives showPosition 3000.
		 */
		public void parse(JSONObject object) {
			if (object != null) {
				showPosition = object.optInt("start") * 1000;
				horizontalMargin = object.optInt("to_left");
				bottomMargin = object.optInt("to_bottom");
				duration = object.optInt("duration_min") * 1000;
			}
		}
	}
}
