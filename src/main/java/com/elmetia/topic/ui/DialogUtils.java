package com.elmetia.topic.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.CustomDialog;

/**
 * Confirmation dialogs built on CustomDialog: a title, a message and an OK button, with an
 * optional cancel button.
 */
public class DialogUtils {

    /**
     * Shows the standard dialog layout. A null title is left out. The listener hears only the
     * positive button; both buttons close the dialog. Without showNegative only the positive
     * button is shown.
     */
    public static CustomDialog showConfirmDialog(Context context, String title, String message, int positiveRes,
            int negativeRes, DialogInterface.OnClickListener listener, boolean showNegative) {
        CustomDialog dialog = new CustomDialog(context, R.layout.lanvotec_dialog);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButtonRes(positiveRes, listener);
        if (showNegative) {
            dialog.setNegativeButtonRes(negativeRes, null);
        }
        dialog.show();
        return dialog;
    }

    /**
     * Same as above with "Confirm" and "Cancel" buttons.
     */
    public static CustomDialog showConfirmDialog(Context context, String title, String message,
            DialogInterface.OnClickListener listener, boolean showNegative) {
        return showConfirmDialog(context, title, message, R.string.kt_confirm, R.string.kt_cancel, listener,
                showNegative);
    }

    /**
     * Shows a message in the given layout for a page. The listener hears both buttons (with
     * BUTTON_NEGATIVE or BUTTON_POSITIVE) unless the page has been destroyed by then.
     */
    public static CustomDialog show(Context context, final BasePage page, int layoutId, int messageRes,
            int negativeRes, int positiveRes, final DialogInterface.OnClickListener listener) {
        DialogInterface.OnClickListener guarded = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null && (page == null || !page.isDestroyed())) {
                    listener.onClick(dialog, which);
                }
            }
        };
        CustomDialog dialog = new CustomDialog(context, layoutId);
        dialog.setMessageRes(messageRes);
        dialog.setNegativeButtonRes(negativeRes, guarded);
        dialog.setPositiveButtonRes(positiveRes, guarded);
        dialog.show();
        return dialog;
    }
}
