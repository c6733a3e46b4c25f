package com.elmetia.core.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Full-screen, translucent dialog without a title that shows one frame view centred. Closing it
 * runs one close hook, which subclasses override under any of its names: onClose, onDismissed or
 * close.
 */
public class BaseDialog extends Dialog implements OverlayCallbacks {

	public BaseDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	/**
	 * The frame gets centred layout params here, so callers may size it through
	 * getLayoutParams() afterwards.
	 */
	public void setContent(ViewGroup frame) {
		setContentView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	public void setFrameView(ViewGroup frame) {
		setContent(frame);
	}

	public void setContentRoot(ViewGroup frame) {
		setContent(frame);
	}

	/**
	 * Runs the close hook, then dismisses the dialog.
	 */
	@Override
	public void dismissDialog(Context context) {
		onClose(context);
		dismiss();
	}

	public void dismiss(Activity activity) {
		dismissDialog(activity);
	}

	/**
	 * The close hook. The three names lead to one another, so an override of any of them runs.
	 */
	public void onClose(Context context) {
		onDismissed(context);
	}

	public void onDismissed(Context context) {
		close(context);
	}

	public void close(Context context) {
	}
}
