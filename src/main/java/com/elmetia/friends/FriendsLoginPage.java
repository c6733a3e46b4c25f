/*
 * Prompts a user who is not logged in to log in before the friends pages open, with a slogan
 * picked by the intent's "style" extra. The action button records that login was requested and
 * opens the login page. When the "kt.loginregister.finish" notification arrives, the
 * friend-request viewer is reset and then this page removes itself from its owner. Resuming after
 * a requested login that succeeded only shows the loading state and clears the request flag.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.NotificationEvent;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.friends.FriendRequestsViewer;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

/**
 * Asks the user to log in before the friends pages can be shown.
 */
public class FriendsLoginPage extends BasePage {
	/*
	 * The style of the page: 0=play with friends prompt, 1=friends updates prompt
	 */
	private int style;
	/*
	 * Whether the user has clicked the login button.
	 */
	private boolean loginRequested;

	public FriendsLoginPage(Context context, Intent intent) {
		super(context, intent);
		// A missing extra falls back to 0, the play-with-friends slogan.
		this.style = intent.getIntExtra("style", 0);

		setPageController(OverlayController.getPanel());
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_login_splash;
		config.pageName = "friends_login";
		config.trackPageView = true;
	}

	@Override
	protected String[] getEventNames() {
		return new String[] { "kt.loginregister.finish" };
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);

		TextView slogan = (TextView) contentView.findViewById(R.id.kt_login_slogan);

		// Any style other than 0 or 1 leaves the slogan text from the layout.
		switch (style) {
		case 0:
			slogan.setText(context.getResources().getString(R.string.kt_login_to_play_with_friends));
			break;
		case 1:
			slogan.setText(context.getResources().getString(R.string.kt_login_to_get_friends_updates));
			break;
		}
		showContent();
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// The flag keeps ordinary resumes from showing loading. Only a return from the login page
		// that ends logged in does so, and clearing the flag makes that happen once.
		if (loginRequested) {
			// If the user already logged in
			if (LoginManager.isLoggedIn()) {
				showLoading();
				loginRequested = false;
			}
		}
	}

	@Override
	public void onBoundClick(View v) {
		if (v.getId() == R.id.kt_action) {// Click the submit button of login
			loginRequested = true;
			PageUtils.openLoginPage(this, null);
		}
	}

	@Override
	protected View createTitleBar(Context context) {
		Activity activitySupport = (Activity) context;
		TitleBarBuilder.TitleBarConfig tc = new TitleBarBuilder.TitleBarConfig();
		tc.title = context.getString(R.string.kt_my_friends);
		tc.showCloseButton = true;
		return TitleBarBuilder.createTitleBar(context, this, tc);
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { R.id.kt_action };
	}

	@Override
	protected void handleNotification(NotificationEvent notification) {
		if (notification.matchesName("kt.loginregister.finish")) {// After login
			FriendRequestsViewer.getInstance(getOwner()).reset(null);
			getOwner().remove(getPageContext(), this);
		}
	}
}
