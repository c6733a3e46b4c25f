package com.elmetia.core;

import com.lanvotec.notification.NotificationCenter;

/**
 * Whether the status bar shows over the top of the community window. A page that draws under it
 * (PageConfig.immersiveStatusBar) turns it on when it resumes; pages that asked for it move their
 * content below it on "kt.queuedtask.statusbar.show" and back on "kt.queuedtask.statusbar.hide".
 */
public class StatusBarManager {

	private static boolean showing;

	public static void setEnabled(boolean enabled) {
		if (showing != enabled) {
			showing = enabled;
			NotificationCenter.postNotificationByName(enabled ? "kt.queuedtask.statusbar.show" : "kt.queuedtask.statusbar.hide");
		}
	}

	public static boolean isShowing() {
		return showing;
	}
}
