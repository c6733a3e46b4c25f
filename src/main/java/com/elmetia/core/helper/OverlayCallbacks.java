package com.elmetia.core.helper;

import android.content.Context;

/**
 * A window that hosts pages and can be closed from them, such as the login dialog.
 */
public interface OverlayCallbacks {
	void dismissDialog(Context context);
}
