/*
 * Ties an email field and a password field to validation checkers, which gate the register button
 * through a SelectionBar. A click posts a registration through LoginManager.register with the text
 * of both fields. The listener hides the loading indicator and then takes one of two paths. On
 * success it shows a welcome toast, only while the community window is showing, and hands the page
 * to LoginManager.finishLogin; on failure it shows the error's description. The SelectionBar is
 * created in onViewCreated and released in onDestroy.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.account2.LoginManager;
import com.elmetia.account2.LoginSettings;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.validation.NotEmptyRule;
import com.elmetia.validation.SelectionBar;
import com.elmetia.validation.TextViewChecker;

import java.util.HashMap;

/**
 * Registers a new account with an email and a password (the register page outside China); the
 * player is then logged in and the login flow finishes. params hold the LoginSettings under
 * "login_settings".
 */
public class EmailRegisterPage extends BasePage {
	private LoginSettings loginSettings;
	private SelectionBar registerButton;

	public EmailRegisterPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		loginSettings = (LoginSettings) params.get("login_settings");
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_register_with_email;
		config.pageName = "register_email";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		// Unlike AccountPage, the close button shows whatever the value of
		// loginSettings.pageCount.
		config.showCloseButton = true;
		config.title = context.getString(R.string.kt_register);
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		registerButton = new SelectionBar(view.findViewById(R.id.lanvotec_emailregister_register));

		TextViewChecker email = new TextViewChecker((TextView) view.findViewById(R.id.lanvotec_emailregister_email));
		// The only rule on the email is that it is not empty.
		email.addRule(NotEmptyRule.getInstance());
		TextViewChecker password = new TextViewChecker((TextView) view.findViewById(R.id.lanvotec_emailregister_password));
		// PageUtils supplies the password rules, so they are not listed on this page.
		PageUtils.addPasswordRules(password);

		registerButton.addChecker(email);
		registerButton.addChecker(password);
		// refresh runs only after both checkers are added, so the button's first state reflects
		// the fields as they start.
		registerButton.refresh();

		showContent();
	}

	@Override
	public void onDestroy(Context context) {
		// Releasing the bar here pairs with its creation in onViewCreated.
		registerButton.release();
		super.onDestroy(context);
	}

	@Override
	public void onBoundClick(View v) {
		if (v.getId() == R.id.lanvotec_emailregister_register) {
			applyPadding();
			View content = getView();
			// Both values are sent exactly as typed, with no trimming.
			String email = ((EditText) content.findViewById(R.id.lanvotec_emailregister_email)).getEditableText().toString();
			String password = ((EditText) content.findViewById(R.id.lanvotec_emailregister_password)).getEditableText().toString();

			// showLoading is matched by the hideLoading call at the start of the listener, which
			// runs before either outcome is handled.
			showLoading();
			// LoginManager.register returns the value trackRequest takes, which ties the request
			// to this page.
			trackRequest(LoginManager.register(email, password, new KTAccountManager.KTLoginListener() {
				@Override
				public void onLoginResult(boolean success, KTUser user, KTError error) {
					hideLoading();
					if (success) {
						if (ElmeTia.isShowing()) {
							CommonUtils.showToast(CommonUtils.formatString(SdkCore.getAppContext().getString(R.string.kt_login_welcome),
									user.getNickname()));
						}
						LoginManager.finishLogin(getPageContext(), loginSettings, EmailRegisterPage.this);
					} else {
						CommonUtils.showToast(error.description);
					}
				}
			}));
		}
	}

	@Override
	protected int[] getClickableIds() {
		return new int[]{R.id.lanvotec_emailregister_register};
	}
}
