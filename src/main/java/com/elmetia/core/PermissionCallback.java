package com.elmetia.core;

/**
 * Asks for one Android permission through CommonUtils.requestPermission and hears the player's
 * answer: granted, and when it was denied, whether the system would still explain and ask again.
 */
public abstract class PermissionCallback {

	private final String permission;

	public PermissionCallback(String permission) {
		this.permission = permission;
	}

	public String getPermission() {
		return permission;
	}

	public abstract void onResult(boolean granted, boolean showRationale);
}
