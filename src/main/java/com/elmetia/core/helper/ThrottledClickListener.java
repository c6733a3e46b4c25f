/*
 * Click listener base that forwards a click to onSafeClick unless it comes within getInterval() ms
 * (600) of this listener's last click. It also drops a click within 200 ms of any instance's last
 * click, unless ignoresInterval() returns true.
 */
package com.elmetia.core.helper;

import android.os.SystemClock;
import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {

	public boolean ignoresInterval() {
		return false;
	}

	public long getInterval() {
		return 600;
	}

	private long lastClickTime;
	private static long lastGlobalClickTime;

	@Override
	public final void onClick(View v) {
		long now = SystemClock.uptimeMillis();
		long delta = now - lastClickTime;
		long deltaGlobal = now - lastGlobalClickTime;

		// Both times are stored before the check, so dropped clicks also restart both windows.
		lastClickTime = now;
		lastGlobalClickTime = lastClickTime;

		if (delta <= getInterval() || (!ignoresInterval() && deltaGlobal <= 200)) {
			return;
		}

		onSafeClick(v);
	}

	public abstract void onSafeClick(View v);
}
