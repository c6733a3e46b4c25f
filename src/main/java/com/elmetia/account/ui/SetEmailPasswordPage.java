/*
 * Asks for a password to go with an e-mail binding and submits both through AccountApi.bindEmail.
 * With a valid password and a result of 1, the code updates the current user's email and password
 * flag, saves the user, and presents BindEmailSuccessPage. It passes the same params map, and that
 * page's constructor then sends the binding e-mail. Validation appears in two places: a
 * SelectionBar with the password rules is attached to the field and confirm button, and the click
 * handler checks length and characters itself. The params map must be non-null and carry "email".
 */
package com.elmetia.account.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.helper.TitleBarBuilder.TitleBarConfig;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.validation.SelectionBar;
import com.elmetia.validation.TextViewChecker;

import java.util.HashMap;

import org.json.JSONObject;

public class SetEmailPasswordPage extends BasePage {
	/**
	 * @if zh-cn
	 * @note 密码文本
	 *
	 * @endif
	 */
	private EditText	passwordInput;
	private TextView	confirmButton;
	/**
	 * @if zh-cn
	 * @note 设置密码说明
	 *
	 * @endif
	 */
	private TextView	descriptionText;

	/**
	 * @if zh-cn
	 * @note 邮箱
	 *
	 * @endif
	 */
	private String					email;
	/**
	 * @if zh-cn
	 * @note 参数
	 *
	 * @endif
	 */
	private HashMap<String, Object> params;

	public SetEmailPasswordPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		email = (String) params.get("email");
		// Kept so the success page receives the same map, including "email".
		this.params = params;
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.kt_user_set_email_pwd_layout;
		config.pageName = "bind_email_reset_password";
		config.trackPageView = true;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		bindViews(view);
		showEmail();
		setupConfirmButton();
		setupInputValidation();
		showContent();
	}

	/**
	 * @if zh-cn
	 * @note 获取确认设置密码按钮事件响应，密码合法性判断成功则进入邮箱绑定成功页面，否则失败则提示错误信息
	 *
	 * @endif
	 */

	private void setupConfirmButton() {
		confirmButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				String password = passwordInput.getText().toString();
				// An invalid password only shows a toast, and no request is sent.
				if (isPasswordValid(password)) {
					int requestId = AccountApi.bindEmail(email, null, password, null,
							new KTNetRequestAdapter() {

								@Override
								public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object result,
										Object error) {
									if (succeed) {
										JSONObject json = (JSONObject) result;
										int ret = json.optInt("result");
										if (ret == 1) {
											UserModel userModel = LoginManager.getCurrentUser();
											// The local user is updated only after a result of 1
											// and is then saved with the page context.
											userModel.email = email;
											// The password field here is an int flag. The entered
											// text is never stored on the user.
											userModel.password = 1;
											LoginManager.saveCurrentUser(getPageContext());
											// Because the same params are handed over,
											// BindEmailSuccessPage's constructor sends the binding
											// e-mail for this same address.
											BindEmailSuccessPage page = new BindEmailSuccessPage(getPageContext(), null,
													params);
											presentPageFromContext(page);
										} else {
											PageUtils.showError(error);
										}
									} else {
										// On a failed request, only errors that are KTError
										// instances are shown.
										if (error instanceof KTError) {
											PageUtils.showError(error);
										}
									}
								}
							});
					trackRequest(requestId);
				}
			}
		});
	}

	private boolean isPasswordValid(String password) {
		Context context = getPageContext();
		// An empty password is rejected at once when the field is missing or hidden
		if ((passwordInput == null || passwordInput.getVisibility() == View.GONE)
				&& (password == null || password.length() < 1)) {
			// The rule toast is formatted with 6 and 18, the same bounds the next check enforces.
			CommonUtils.showToast(CommonUtils.formatString(context.getString(R.string.kt_rule_password),
					new Object[] { 6, 18 }));
			return false;
		} else if (Tools.safeLength(password) > 18
				|| Tools.safeLength(password) < 6) {
			CommonUtils.showToast(CommonUtils.formatString(context.getString(R.string.kt_rule_password),
					new Object[] { 6, 18 }));
			return false;
		}
		// For example, "abc12" (5 characters) already failed the length check. "abc_1234" (8
		// characters) passes the length check but fails here because of the underscore. "abc12345"
		// passes both checks.
		if (!password.matches("^[a-zA-Z0-9]+$")) {
			CommonUtils.showToast(R.string.kt_rule_password_character);
			return false;
		}
		return true;
	}

	private void showEmail() {
		descriptionText.setText(email);
	}

	private void bindViews(View view) {
		passwordInput = (EditText) view.findViewById(R.id.lanvotec_user_change_edit_two);
		confirmButton = (TextView) view.findViewById(R.id.lanvotec_confrim);
		descriptionText = (TextView) view.findViewById(R.id.lanvotec_title_describe);
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarConfig config = new TitleBarConfig();
		config.showCloseButton = true;
		config.title = context.getString(R.string.kt_bind_email);
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	private void setupInputValidation() {
		// The bar wraps the confirm button and takes the password checker as its rule.
		// notifyChanged runs once after the rule is added, so the field's initial content is
		// checked.
		SelectionBar bar = new SelectionBar(confirmButton);
		TextViewChecker passwordChecker = new TextViewChecker(passwordInput);
		PageUtils.addPasswordRules(passwordChecker);
		bar.addRule(passwordChecker);
		bar.notifyChanged();
	}
}
