package com.elmetia.model;

import com.elmetia.core.Keyed;

/**
 * One entry of the profile menu: its type, which is also its key, and the icon and title resources
 * its row shows.
 */
public class MenuItem implements Keyed {
	public int type;
	public int iconRes;
	public int titleRes;

	@Override
	public String getKey() {
		return String.valueOf(type);
	}
}
