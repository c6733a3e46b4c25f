package com.elmetia.core.helper;

import android.content.Context;
import android.view.ViewGroup;

import com.lanvotec.util.KeyboardUtil;
import com.elmetia.widget.PageNavigator;

/**
 * The community window's dialog. It shows the OverlayWindow's root view; back goes to the top
 * page, and on the last page it closes the window.
 */
public class OverlayDialog extends OverlayCallbackHandler {
	private OverlayWindow overlay;

	public OverlayDialog(Context context, OverlayWindow overlay) {
		super(context);
		this.overlay = overlay;
		overlay.setDialog(this);
		setContent((ViewGroup) overlay.getRootView());
		overlay.layoutFrame();
	}

	@Override
	public void onBackPressed() {
		PageNavigator navigator = overlay.getNavigator();
		if (navigator != null && navigator.getSize() > 1) {
			navigator.pauseTop(getContext());
		} else {
			OverlayController.requestDismiss();
		}
	}

	@Override
	public void onClose(Context context) {
		KeyboardUtil.hideKeyboard(this);
	}
}
