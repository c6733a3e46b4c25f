package com.elmetia.model;

import com.lanvotec.plugin.KTPlugin;
import com.elmetia.core.Keyed;
import com.elmetia.core.SdkCore;

/**
 * One SNS platform offered for login or sharing: the plugin that serves it. The key is the
 * plugin's name.
 */
public class SnsInfo implements Keyed {
	public KTPlugin platform;

	@Override
	public String getKey() {
		return platform == null ? null : platform.getName(SdkCore.getAppContext());
	}
}
