/*
 * Shows the current user's account values and sends each row tap to its edit page, the binding
 * request or the logout confirmation. bindUser fills the views from LoginManager.getCurrentUser in
 * onViewCreated, and again on each subscribed change event. A login-status change closes the page
 * once the user is logged out. The edits happen on other pages, so this page only reads the model
 * and depends on their notifications to refresh.
 */
package com.elmetia.account.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.NotificationEvent;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.NetworkUtil;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.helper.TitleBarBuilder.TitleBarConfig;
import com.elmetia.model.UserModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.ui.DialogUtils;

/**
 * The logged-in player's account settings, opened from the own profile: nickname, username,
 * password, e-mail or phone binding, each edited on its own page, and logging out.
 */
public class SettingsPage extends BasePage {
	/**
	 * The four value views are found once in onViewCreated, and bindUser needs them set, so it
	 * must not run before that.
	 */
	private TextView	nicknameView;
	private TextView	usernameView;
	private TextView	bindingTitleView;
	private TextView	bindingView;

	public SettingsPage(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_settings_layout;
		config.pageName = "settings";
		config.trackPageView = true;
	}

	@Override
	protected String[] getEventNames() {
		// Each name here except kt.loginstatus.changed re-runs bindUser in handleNotification, so
		// a new kind of change must be added here to refresh the page.
		return new String[] { "kt.loginstatus.changed", "kt.nickname.changed", "kt.username.changed",
				"kt.email.bind.success", "kt.phone.bind.success" };
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		nicknameView = (TextView) view.findViewById(R.id.lanvotec_settings_nickname_value);
		usernameView = (TextView) view.findViewById(R.id.lanvotec_settings_username_value);
		bindingTitleView = (TextView) view.findViewById(R.id.lanvotec_settings_binding_title);
		bindingView = (TextView) view.findViewById(R.id.lanvotec_settings_binding_value);
		bindUser();
		showContent();
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarConfig config = new TitleBarConfig();
		config.showCloseButton = true;
		config.title = context.getString(R.string.kt_app_settings);
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	/**
	 * Shows the current user's values. The password row is there only when the account has a
	 * password to change; the binding row is for e-mail or phone, as the server region decides.
	 */
	private void bindUser() {
		UserModel user = LoginManager.getCurrentUser();
		if (user == null) {
			// With no current user the views keep whatever they showed before, such as the
			// layout's own text on the first bind.
			return;
		}
		nicknameView.setText(user.nickname);
		// A non-empty newUsername wins: with username "u123" and newUsername "" the row shows
		// "u123", and once newUsername is "hero" it shows "hero".
		usernameView.setText(TextUtils.isEmpty(user.newUsername) ? user.username : user.newUsername);
		// GONE hides the password row without leaving space and keeps it from being tapped, even
		// though its id stays in getClickableIds.
		getView().findViewById(R.id.lanvotec_settings_password).setVisibility(
				user.hasPassword() ? View.VISIBLE : View.GONE);
		String bound;
		if (NetworkUtil.isEmailMode()) {
			bindingTitleView.setText(R.string.kt_bind_email);
			bound = user.email;
		} else {
			bindingTitleView.setText(R.string.kt_bind_phonenumber);
			bound = user.phoneNumber;
		}
		// A null or empty binding shows kt_not_bound instead of a blank value.
		if (TextUtils.isEmpty(bound)) {
			bindingView.setText(R.string.kt_not_bound);
		} else {
			bindingView.setText(bound);
		}
	}

	/**
	 * Opens ChangeUserInfoFragment for the given type: 0 password, 1 nickname, 4 username.
	 */
	private void openChangeUserInfo(int type) {
		Intent intent = new Intent();
		intent.putExtra("type", type);
		// The page gets a null params map, so the edit type travels only in the Intent extra
		// "type".
		ChangeUserInfoFragment page = new ChangeUserInfoFragment(getPageContext(), intent, null);
		presentPage(getPageContext(), page);
	}

	private void confirmLogout() {
		Context context = getPageContext();
		// Logout happens only inside the listener passed here, so closing the dialog any other way
		// leaves the user logged in.
		DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_logout),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The logout's "kt.loginstatus.changed" closes this page.
						LoginManager.logoutSns();
					}
				}, true);
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { R.id.lanvotec_settings_nickname, R.id.lanvotec_settings_username,
				R.id.lanvotec_settings_password, R.id.lanvotec_settings_binding, R.id.lanvotec_settings_logout };
	}

	@Override
	public void onBoundClick(View v) {
		int id = v.getId();
		if (id == R.id.lanvotec_settings_nickname) {
			openChangeUserInfo(1);
		} else if (id == R.id.lanvotec_settings_username) {
			openChangeUserInfo(4);
		} else if (id == R.id.lanvotec_settings_password) {
			openChangeUserInfo(0);
		} else if (id == R.id.lanvotec_settings_binding) {
			// Type 1 is a plain binding: neither the reward (2) nor the feature (3) entry.
			PageUtils.requestAccountBinding(this, 1);
		} else if (id == R.id.lanvotec_settings_logout) {
			confirmLogout();
		}
	}

	@Override
	protected void handleNotification(NotificationEvent event) {
		super.handleNotification(event);
		if (event.matchesName("kt.loginstatus.changed")) {
			// This event also fires on login, so the page closes only when the new state is logged
			// out.
			if (!LoginManager.isLoggedIn()) {
				pushPage(getPageContext());
			}
		} else {
			// Nickname, username and binding events all land here and redraw every row, not just
			// the one that changed.
			bindUser();
		}
	}
}
