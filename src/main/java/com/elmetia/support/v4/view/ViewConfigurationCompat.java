/*
 * Returns the scaled touch slop through a strategy object; the single implementation forwards
 * directly to ViewConfiguration.getScaledTouchSlop, so the result is the platform's value
 * unchanged.
 */
package com.elmetia.support.v4.view;

import android.view.ViewConfiguration;

public class ViewConfigurationCompat {
	interface ViewConfigurationImpl {
		public int getScaledTouchSlop(ViewConfiguration config);
	}

	static class ViewConfigurationBase implements ViewConfigurationImpl {
		@Override
		public int getScaledTouchSlop(ViewConfiguration config) {
			return config.getScaledTouchSlop();
		}
	}

	static final ViewConfigurationImpl IMPL = new ViewConfigurationBase();

	public static int getScaledTouchSlop(ViewConfiguration config) {
		return IMPL.getScaledTouchSlop(config);
	}
}
