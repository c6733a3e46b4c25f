/*
 * Lets the player ask for a password reset by username or e-mail. The constructor reads a
 * pre-filled name from params. onViewCreated puts that name into the field and ties the submit bar
 * to a not-empty check on it. A submit click reads the field and sends AccountApi.resetPassword
 * under a loading state: success shows a toast and pushes the page, and failure shows the error.
 * submitButton is created in onViewCreated and released in onDestroy, so onDestroy expects the
 * view to have been created first.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.validation.NotEmptyRule;
import com.elmetia.validation.SelectionBar;
import com.elmetia.validation.TextViewChecker;

import java.util.HashMap;

/**
 * Asks the server to mail a password reset for a username or email, then goes back to the login
 * page. params may hold the name typed on the login page under "data".
 */
public class ForgotPasswordPage extends BasePage {
	private String account;
	private SelectionBar submitButton;

	public ForgotPasswordPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// A missing "data" entry leaves account null and the field stays empty; a value that is
		// not a String fails this cast.
		account = (String) params.get("data");
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_forgot_password;
		config.pageName = "retrieve_password";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.showCloseButton = true;
		config.title = context.getString(R.string.kt_retrieve_password);
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		EditText accountInput = (EditText) view.findViewById(R.id.lanvotec_forgotpassword_account);
		if (account != null) {
			accountInput.setText(account);
		}
		// The checker applies NotEmptyRule to the account field, and refresh runs after the field
		// may have been filled from account, so the bar starts from the pre-filled text rather
		// than an empty field.
		submitButton = new SelectionBar(view.findViewById(R.id.lanvotec_forgotpassword_submit));
		TextViewChecker checker = new TextViewChecker(accountInput);
		checker.addRule(NotEmptyRule.getInstance());
		submitButton.addChecker(checker);
		submitButton.refresh();

		showContent();
	}

	@Override
	public void onDestroy(Context context) {
		// submitButton is only assigned in onViewCreated, so this release relies on the view
		// having been created; it runs before super.onDestroy.
		submitButton.release();
		super.onDestroy(context);
	}

	@Override
	public void onBoundClick(View v) {
		if (v.getId() == R.id.lanvotec_forgotpassword_submit) {
			applyPadding();
			// The field is looked up again at click time, so the last text typed is sent as it
			// stands, untrimmed.
			String identifier = ((EditText) getView().findViewById(R.id.lanvotec_forgotpassword_account))
					.getEditableText().toString();

			showLoading();
			trackRequest(AccountApi.resetPassword(identifier, new KTNetRequestAdapter() {
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
					// hideLoading runs first on both outcomes, so the loading state from
					// showLoading ends with every reply.
					hideLoading();
					if (success) {
						CommonUtils.showToast(R.string.kt_reset_password_mail_sent);
						pushPageSimple(getPageContext());
					} else {
						PageUtils.showError(error);
					}
				}
			}));
		}
	}

	@Override
	protected int[] getClickableIds() {
		// Only the submit id is bound, so onBoundClick receives no other view.
		return new int[]{R.id.lanvotec_forgotpassword_submit};
	}
}
