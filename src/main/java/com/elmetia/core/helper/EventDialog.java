/*
 * Dialog that hands back presses to a PageNavigator and hides the soft keyboard when a
 * "kt.dismiss" notification arrives. It subscribes to that notification in onStart and posts it
 * itself when it is detached from the window. On receipt it unsubscribes and runs onDismissed.
 */
package com.elmetia.core.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.widget.PageNavigator;

import java.util.Observable;
import java.util.Observer;

public class EventDialog extends BaseDialog implements Observer {
	
	private PageNavigator helper;
	
	public EventDialog(Context context, PageNavigator helper) {
		super(context);
		this.helper = helper;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered on every start; update removes the registration once the notification has
		// been received.
		NotificationCenter.addObserver(this, "kt.dismiss");
	}
	
	@Override
	public void onBackPressed() {
		// Back presses go to the navigator, and the default dialog back handling is not called.
		helper.pauseTop(getContext());
	}
	
	@Override
	public void onDismissed(Context context) {
		KeyboardUtil.hideKeyboard(EventDialog.this);
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		NotificationCenter.postNotificationByName("kt.dismiss");
	}

	@Override
	public void update(Observable observable, Object data) {
		if(data != null && data instanceof NotificationEvent){
			if(((NotificationEvent)data).matchesName("kt.dismiss")){
				NotificationCenter.removeObserver(this);
				onDismissed(null);
			}
		}
	}
}
