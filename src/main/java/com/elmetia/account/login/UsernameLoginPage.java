/*
 * Shows a username-and-password login form, prefills the last stored username or e-mail, and on
 * the login button checks the password length, then calls LoginManager.loginWithAccount. The
 * listener hides the loading state, passes a success to LoginManager.finishLogin with the page's
 * LoginSettings, and otherwise shows the error text. Error code 150202 updates lastUsername and
 * failureCount, which persist between attempts, so a repeated failure for the same username opens
 * a dialog leading to ForgotPasswordPage. The other two links open ForgotPasswordPage or
 * PhoneLoginPage with the same settings.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.core.NetworkUtil;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.account2.LoginManager;
import com.elmetia.account2.LoginSettings;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NotEmptyRule;
import com.elmetia.validation.SelectionBar;
import com.elmetia.validation.TextViewChecker;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.CustomDialog;

import java.util.HashMap;
import java.util.regex.Pattern;

public class UsernameLoginPage extends BasePage{

	/**
	 * Wraps the login button view; the username and password checkers added in onViewCreated drive
	 * its state.
	 */
	private SelectionBar loginButton;
	private EditText usernameInput;
	
	/**
	 * Username of the latest attempt that failed with code 150202. It is compared with the next
	 * such failure and cleared in onDestroy.
	 */
	private String lastUsername;
	/**
	 * Counts every 150202 failure, whatever the username. It goes back to 0 only when the
	 * retrieve-password dialog is shown.
	 */
	private int failureCount = 0;
	private boolean emailMode;
	
	private LoginSettings loginSettings;
	
	public UsernameLoginPage(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
		// Read from the "settings" entry. Pages opened from here get the same object under the key
		// "login_settings".
		loginSettings = (LoginSettings) params.get("settings");
	}
	
	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_login_with_username;
		config.pageName = "login_username";
		
		config.trackPageView = true;
	}
	
	@Override
	protected String[] getEventNames() {
		return new String[]{"kt.snslogin.request"};
	}
	
	@Override
	protected View createTitleBar(Context context) {
		// The title bar with its close button is left out only in game login mode with a page
		// count other than 1.
		boolean inSettingsMode = LoginManager.isExternalLogin() && loginSettings.pageCount != 1;
		if(!inSettingsMode) {
			TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
			config.showCloseButton = true;
			config.title = context.getString(R.string.kt_login);
			
			return TitleBarBuilder.createTitleBar(context, this, config);
		}
		return null;
	}
	
	/**
	 * Returns true when every character is a digit. The pattern also matches an empty string, so a
	 * stored value of exactly "ID" counts as digits-only. Example: "ID4821" gives "4821", the
	 * result is true and the field is cleared; "IDabc" gives false and is shown as is.
	 */
	public static boolean onSubmit(String value) {  
        return Pattern.compile("[0-9]*").matcher(value).matches();  
	}
	
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		
		// The mode is fixed when the view is built. Region 0 (China) prefills the last login
		// username and keeps the phone-login link; any other region prefills the last login e-mail
		// and hides that link.
		emailMode = NetworkUtil.getRegion() == 0;
		
		loginButton = new SelectionBar(view.findViewById(R.id.lanvotec_usernamelogin_login));
		
		// Username rules checked by the login button: not empty, and a length from 2 to 30.
		TextViewChecker username = new TextViewChecker((TextView) view.findViewById(R.id.lanvotec_usernamelogin_username));
		username.addRule(NotEmptyRule.getInstance());
		username.addRule(new LengthRule(2, 30));
		
		TextViewChecker password = new TextViewChecker((TextView) view.findViewById(R.id.lanvotec_usernamelogin_password));
		// The password checker gets no rules here, only PageUtils.showError. Password length is
		// checked on click by checkPasswordValid.
		PageUtils.showError(password);
		
		loginButton.addChecker(username);
		loginButton.addChecker(password);
		
		TextView toPhoneLogin =  ((TextView) view.findViewById(R.id.lanvotec_usernamelogin_to_phonelogin));
		
		usernameInput = (EditText) view.findViewById(R.id.lanvotec_usernamelogin_username);
		
		if(!emailMode) {
			toPhoneLogin.setVisibility(View.GONE);
			usernameInput.setHint(R.string.kt_reset_enter_username_with_email);
		}
		
		if(usernameInput != null) {
			String lastInput = emailMode ? LoginManager.getLastLoginUsername() : LoginManager.getLastLoginEmail();
			if(!TextUtils.isEmpty(lastInput)) {
				// an "ID" prefix followed by digits only is not shown
				if(lastInput.startsWith("ID")){
					String phone = lastInput.substring(2);
					boolean phoneNumber = onSubmit(phone);
					if(!phoneNumber) { 
						usernameInput.setText(lastInput);
					}else {
						usernameInput.setText("");
					}
				} else {
					usernameInput.setText(lastInput);
				}
				
			}
		}
		
		EditText passwordInput = (EditText) view.findViewById(R.id.lanvotec_usernamelogin_password);
		passwordInput.setTypeface(Typeface.DEFAULT);
		passwordInput.setTransformationMethod(new PasswordTransformationMethod());
		
		// Runs after the prefill, so the button state takes into account a username already placed
		// in the field.
		loginButton.updateState();
		
		showContent();
	}

	/**
	 * Clears the remembered username but leaves failureCount unchanged.
	 */
	@Override
	public void onDestroy(Context context) {
		
		lastUsername = null;
		
		super.onDestroy(context);
	}

	/**
	 * Accepts lengths from 6 to 18 inclusive. Otherwise it shows the rule text formatted with both
	 * limits and returns false. Example: a 5-character password fails and a 6-character one
	 * passes. The context must be an Activity because of the cast.
	 */
	private boolean checkPasswordValid(Context context, 
			String usernameValue, String passwordValue) {
		final int minLength = 6;
		final int maxLength = 18;
		
		Activity activity = (Activity) context;		
		
		if(Tools.safeLength(passwordValue) > maxLength || 
				Tools.safeLength(passwordValue) < minLength) {
			CommonUtils.showToast(CommonUtils.formatString(
					activity.getString(R.string.kt_rule_password), minLength, maxLength));
			
			return false;
		}		
		return true;
	}
	
	@Override
	public void onBoundClick(View v) {
		
		Context context = getPageContext();
		int id = v.getId();
		
		if(id == R.id.lanvotec_usernamelogin_login) {
			
			applyPadding();
			
			View content = getView();
			EditText usernameInput = (EditText) content.findViewById(R.id.lanvotec_usernamelogin_username);
			String usernameValue = usernameInput.getEditableText().toString();
			EditText passwordInput = (EditText) content.findViewById(R.id.lanvotec_usernamelogin_password);
			final String password = passwordInput.getEditableText().toString();
			// Only the password length is validated here. On false the toast has already been
			// shown and no request is sent.
			boolean valid = checkPasswordValid(context, usernameValue, password);
				
			if(valid) {
				showLoading();
				
				// Final copies let the anonymous listener compare the username with lastUsername.
				final String username = usernameValue;
				trackRequest(LoginManager.loginWithAccount(username, 
						password, new KTAccountManager.KTLoginListener() {
					
					@Override
					public void onLoginResult(boolean success, KTUser argUser,
							KTError error) {
						
						// Loading is hidden before branching, so it is cleared on success and on
						// every error path.
						UsernameLoginPage.this.hideLoading();
						
						if(success) {
							// The welcome toast appears only while ElmeTia is showing; finishLogin
							// runs either way.
							if(ElmeTia.isShowing()) {
								CommonUtils.showToast(CommonUtils.formatString(
										SdkCore.getAppContext()
										.getString(R.string.kt_login_welcome), 
										argUser.getNickname()));
								
							}
							
							LoginManager.finishLogin(UsernameLoginPage.this.getPageContext(), 
									loginSettings, UsernameLoginPage.this);						
							
						} else if (error.code == 150202){
							// Trace: "user1" fails, so the count is 1 and lastUsername is null; it
							// becomes "user1" and a toast shows. "user1" fails again, so the count
							// is 2 and the names match; the dialog opens and the count resets to
							// 0. If "user2" then "user1" fail, the count is already 2, so the next
							// "user1" failure opens the dialog.
							failureCount++; 
							if(username.equals(lastUsername)) {
								if(failureCount >= 2) {
									showRetrievePasswordDialog();
									failureCount = 0;
								}else{
									CommonUtils.showToast(error.description);
								}
							}else{
								lastUsername = username;
								CommonUtils.showToast(error.description);
							}
						}else {
							CommonUtils.showToast(error.description);
						}
					}
				}));
			}
		} else if(id == R.id.lanvotec_usernamelogin_forgetpassword) {
			
			// The typed username is added as "data" only when it is not empty, so an empty field
			// sends no "data" key.
			String data = usernameInput.getText().toString();
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("login_settings", loginSettings);
			if(!TextUtils.isEmpty(data)) {
				params.put("data", data);
			}
			
			ForgotPasswordPage page = new ForgotPasswordPage(
					getPageContext(), null, params);
			presentPage(getPageContext(), page);
			
		} else if(id == R.id.lanvotec_usernamelogin_to_phonelogin) {
			
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("login_settings", loginSettings);
			
			PhoneLoginPage page = new PhoneLoginPage(
					getPageContext(), null, params);
			presentPage(getPageContext(), page);
			pushPageSimple(getPageContext());
		}
	}
	
	/**
	 * Cancel has an empty handler. The confirm button builds the same params as the
	 * forget-password link, reading the username field at the moment it is pressed.
	 */
	private void showRetrievePasswordDialog() {
		Context context = getPageContext();
		
		CustomDialog dialog = new CustomDialog(context, R.layout.lanvotec_dialog);
		dialog.setMessage(context.getString(R.string.kt_warning_retrieve_password_after_login_failure));
		dialog.setNegativeButton(
				context.getString(R.string.kt_cancel), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.setPositiveButton(
				context.getString(R.string.kt_retrieve_password),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						String data = usernameInput.getText().toString();
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("login_settings", loginSettings);
						if(!TextUtils.isEmpty(data)) {
							params.put("data", data);
						}
						
						ForgotPasswordPage page = new ForgotPasswordPage(
								getPageContext(), null, params);
						presentPage(getPageContext(), page);
					}
				});
		dialog.show();
	}
	
	@Override
	protected int[] getClickableIds() {
		// Exactly the three ids that onBoundClick branches on.
		return new int[]{R.id.lanvotec_usernamelogin_login,
				R.id.lanvotec_usernamelogin_forgetpassword,
				R.id.lanvotec_usernamelogin_to_phonelogin};
	}
}
