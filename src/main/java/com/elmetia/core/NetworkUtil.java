package com.elmetia.core;

import android.content.Context;

import com.lanvotec.util.SysUtils;
import com.elmetia.model.KTBaseInfo;

import java.util.Locale;

/**
 * The network and region the SDK runs in. Region 0 is China (phone numbers, the "China" plugin
 * set); 1 is anywhere else (email, the "International" plugin set), from the device's locale.
 */
public class NetworkUtil {

	public static boolean isWifi(Context context) {
		return "wifi".equals(SysUtils.getConnectionType(context));
	}

	public static int getRegion() {
		return "CN".equalsIgnoreCase(Locale.getDefault().getCountry()) ? 0 : 1;
	}

	public static int getRegionCode() {
		return getRegion();
	}

	/**
	 * Accounts are bound and verified by email outside China, by phone inside.
	 */
	public static boolean isEmailMode() {
		return getRegion() != 0;
	}

	public static boolean prefersEmail() {
		return isEmailMode();
	}

	/**
	 * The server runs the app in test mode (the base info's test_mode).
	 */
	public static boolean isTestServer(Context context) {
		return KTBaseInfo.testMode;
	}
}
