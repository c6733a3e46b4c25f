/*
 * Converts dp to pixels and shows or hides the soft keyboard through InputMethodManager. Several
 * methods are plain aliases that delegate to hideKeyboard, showKeyboard or dipToPx.
 */
package com.lanvotec.util;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

	public static int dipToPx(Context context, float dip) {
		// The float result is truncated: at density 1.5, 10.3 dp is 15.45 and gives 15.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics());
	}

	public static int dpToPx(Context context, float dp) {
		return dipToPx(context, dp);
	}

	public static void hideKeyboard(View view) {
		// A null view does nothing, which also covers a dialog with no focus and no window.
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void hideKeyboard(Dialog dialog) {
		View view = dialog.getCurrentFocus();
		// With nothing focused the decor view still supplies a window token.
		if (view == null && dialog.getWindow() != null) {
			view = dialog.getWindow().getDecorView();
		}
		hideKeyboard(view);
	}

	public static void hide(View view) {
		hideKeyboard(view);
	}

	public static void hideSoftInput(View view) {
		hideKeyboard(view);
	}

	public static void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void showKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput toggles, so if the keyboard is already shown this call can hide it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public static void showSoftInput(View view) {
		showKeyboard(view);
	}

	/**
	 * Hides the keyboard of the dialog, then dismisses it.
	 */
	public static void dismissDialog(Dialog dialog) {
		// Hiding comes first, while the dialog's window still exists to supply a focused view or
		// decor view.
		hideKeyboard(dialog);
		dialog.dismiss();
	}
}
