package com.elmetia.core.helper;

import android.content.Context;

/**
 * A BaseDialog that is the overlay's callbacks while it is on screen, so the pages it hosts reach
 * their window through OverlayController.getCurrentPage().
 */
public class OverlayCallbackHandler extends BaseDialog {

	public OverlayCallbackHandler(Context context) {
		super(context);
	}

	@Override
	public void show() {
		OverlayController.setCallbacks(this);
		super.show();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (OverlayController.getCurrentPage() == this) {
			OverlayController.setCallbacks(null);
		}
	}
}
