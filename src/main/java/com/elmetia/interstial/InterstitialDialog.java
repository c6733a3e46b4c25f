/*
 * Dialog that hosts an interstitial page and clears the static InterstitialManager.dialog
 * reference in three places: on dismiss, on close and on detach from the window. This keeps the
 * manager from holding a dialog that is gone.
 */
package com.elmetia.interstial;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.core.helper.BaseDialog;
import com.elmetia.widget.PageNavigator;

/**
 * 运营推广
 *
 */
public class InterstitialDialog extends BaseDialog {
	private PageNavigator backHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				InterstitialManager.dialog = null;
			}
		});
	}
	
	public InterstitialDialog(Context context, PageNavigator host) {
		super(context);
		backHandler = host;
	}
	
	/**
	 * The back key is handed to the PageNavigator passed to the constructor, which pauses its top
	 * page using this dialog's context.
	 */
	public void onBackPressed() {
		backHandler.pauseTop(getContext());
	}
	
	@Override
	public void onClose(Context context) {
		KTLog.v(getClass().getSimpleName(), "close");
		KeyboardUtil.hideKeyboard(this);
		InterstitialManager.dialog = null;
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		InterstitialManager.dialog = null;
	}

}
