/*
 * Hosts the login pages in a dialog whose back key goes to the page navigator, and keeps
 * LoginManager.loginDialog in step with the dialog's life: the shared reference is cleared on
 * dismiss, on close and on detach. While shown it listens for the "kt.dismiss" notification, and
 * once detached from the window it posts "kt.login.dismiss".
 */
package com.elmetia.account2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.core.helper.BaseDialog;
import com.elmetia.widget.PageNavigator;

import java.util.Observable;
import java.util.Observer;

public class LoginDialog extends BaseDialog implements Observer {
	private PageNavigator widget;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered only after super.onCreate; both the dismiss listener and update unregister
		// it, so the center keeps no reference once the dialog is gone.
		NotificationCenter.addObserver(this, "kt.dismiss");
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				LoginManager.loginDialog = null;
				NotificationCenter.removeObserver(LoginDialog.this);
			}
		});
	}

	public LoginDialog(Context context, PageNavigator navigator) {
		super(context);
		this.widget = navigator;
	}

	@Override
	public void onBackPressed() {
		this.widget.pauseTop(getContext());
	}

	@Override
	public void close(Context context) {
		KeyboardUtil.hideKeyboard(this);
		LoginManager.loginDialog = null;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LoginManager.loginDialog = null;
		NotificationCenter.postNotificationByName("kt.login.dismiss");
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data != null && data instanceof NotificationEvent) {
			NotificationEvent notification = (NotificationEvent) data;
			if(notification.matchesName("kt.dismiss")) {
				NotificationCenter.removeObserver(LoginDialog.this);
				close(null);
			}
		}
	}
}
