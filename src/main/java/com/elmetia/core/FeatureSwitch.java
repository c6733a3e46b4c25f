package com.elmetia.core;

/**
 * A feature that the server or the device can switch off. Each switch says why it is off through
 * getBlockedKey: "server" (the server's switch is off), "osVersion" (the system is too old),
 * "plugin" (the plugin it needs is not in the app) or "off" (switched off in the SDK).
 */
public abstract class FeatureSwitch {

	/**
	 * The state of a switch at the time it was asked: blockedKey is null when enabled.
	 */
	public static class SwitchState {
		public boolean enabled;
		public String blockedKey;
	}

	/**
	 * Why the feature is off, or null when it is on.
	 */
	protected abstract String getBlockedKey();

	public SwitchState getState() {
		SwitchState state = new SwitchState();
		state.blockedKey = getBlockedKey();
		state.enabled = state.blockedKey == null;
		return state;
	}

	public boolean isEnabled() {
		return getBlockedKey() == null;
	}

	public boolean isFeatureAllowed() {
		return isEnabled();
	}

	public boolean isOn() {
		return isEnabled();
	}
}
