package com.lanvotec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdHelper {
	private static final String KEY_DEVICE_UUID = "kt_device_uuid";

	/**
	 * Returns deviceId when it is not empty. Otherwise returns a UUID that is generated once and
	 * kept in PrefStore, so later calls get the same id.
	 */
	public static String buildDeviceId(Context context, String deviceId) {
		if (!TextUtils.isEmpty(deviceId)) {
			return deviceId;
		}
		SharedPreferences prefs = PrefStore.getPrefs(context);
		String uuid = prefs.getString(KEY_DEVICE_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			PrefStore.putString(context, KEY_DEVICE_UUID, uuid);
		}
		return uuid;
	}
}
