/*
 * Logs a user in with country code, phone number and password, building on VerifyCodePage for the
 * country picker, the field checkers and the submit button. onViewCreated restores the last used
 * region and phone number, and the login button sends them to LoginManager.loginWithPhone.
 * Repeated 150202 failures on the same phone open a dialog that offers password retrieval. The
 * forgot-password and username-login buttons open other pages and pass the LoginSettings on.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.elmetia.account2.LoginManager;
import com.elmetia.account2.LoginSettings;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.SdkCore;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.widget.CustomDialog;
import com.elmetia.core.helper.TitleBarBuilder;

import java.util.HashMap;

/**
 * The page shown when the user wants to log in with a phone number and password.
 */
public class PhoneLoginPage extends VerifyCodePage {
    private LoginSettings loginSettings;
    /**
     * Phone number of the latest 150202 failure. Together with failedLoginCount it decides when to
     * offer password retrieval; onDestroy clears it.
     */
    private String lastFailedAccount;
    /**
     * Counts 150202 failures on this page across all phone numbers; it is reset only when the
     * retrieval dialog is shown.
     */
    private int failedLoginCount = 0;
    private EditText phoneNumberInput;
    final boolean isHoneycombOrLater = Build.VERSION.SDK_INT >= 12;

    public PhoneLoginPage(Context context, Intent intent, HashMap<String, Object> params){
        super(context, intent, params);
        // Expects the settings under "login_settings", the key LoginLandingPage and the retrieval
        // paths here use.
        loginSettings = (LoginSettings) params.get("login_settings");
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.lanvotec_login_with_phone;
        config.pageName = "login_phone";
        config.trackPageView = true;
    }

    @Override
    protected String[] getEventNames() {
        return new String[]{
                "kt.snslogin.request",
        };
    }

    @Override
    protected View createTitleBar(Context context) {
        View titleBarView = null;

        boolean showTitleBar = true;
        // The bar is left out only for external login on a page other than the first. Otherwise it
        // has a close button and the phone login title.
        if (LoginManager.isExternalLogin() && loginSettings.pageCount != 1) {
            showTitleBar = false;
        }

        if (showTitleBar) {
            TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
            config.showCloseButton = true;
            config.title = context.getString(R.string.kt_login_with_phonenumber);

            titleBarView = TitleBarBuilder.createTitleBar(context, this, config);
        }
        return titleBarView;
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);

        // superclass onViewCreated will set the country prefix, override forced to
        // match the previous country area code
        String customAreaCode = LoginManager.getLastLoginRegionCode();
        // super already set the locale country and ran refreshCountry, which empties the fields.
        // The saved region replaces that country and refreshes again. The last phone number must
        // be filled in after this, or the refresh would erase it.
        if (!TextUtils.isEmpty(customAreaCode)) {
        	this.country = CountryCodes.findByAreaCode(context, customAreaCode);
            refreshCountry();
        }

        String lastPhoneNumber = LoginManager.lastPhoneNumber();
        phoneNumberInput = (EditText) rootView.findViewById(R.id.lanvotec_phonelogin_number);
        if (lastPhoneNumber != null) {
            phoneNumberInput.setText(lastPhoneNumber);
            if (isHoneycombOrLater){
            }
        }
        
        showContent();
    }

    @Override
    public void onDestroy(Context context) {
        lastFailedAccount = null;
        super.onDestroy(context);
    }

    @Override
    public void onBoundClick(View view) {
        // super handles the country code click; this method handles login, forgot password and
        // username login.
        super.onBoundClick(view);
        int id = view.getId();
        if (id == R.id.lanvotec_phonelogin_login) {
            applyPadding();
            final View rootView = getView();
            // Phone and password are read at click time, and country is the base class field, so
            // the current picker choice is what gets sent.
            final String phone = ((EditText) rootView.findViewById(
                    R.id.lanvotec_phonelogin_number)).getEditableText().toString();
            String password = ((EditText) rootView.findViewById(
                    R.id.lanvotec_phonelogin_password)).getEditableText().toString();

            showLoading();
            LoginManager.loginWithPhone(country, phone, password, new KTAccountManager.KTLoginListener() {
				@Override
				public void onLoginResult(boolean success, KTUser user, KTError error) {
					hideLoading();
					if (success) {
						if (ElmeTia.isShowing()) {
							CommonUtils.showToast(CommonUtils.formatString(SdkCore.getAppContext().getString(R.string.kt_login_welcome),
		                                    user.getNickname()));
		                }
						LoginManager.finishLogin(getPageContext(), loginSettings, PhoneLoginPage.this);
					}else {
		                // check the failed times
		                switch (error.code) {

		                // Trace: phone A fails, so the count is 1, A is stored and a toast shows.
		                // A fails again, the count reaches 2 and matches A, so the dialog shows
		                // and the count resets to 0. Because the count is not reset when the phone
		                // changes, A then B then B reaches 3 and shows the dialog on B's second
		                // failure.
		                case 150202:
		                {
		                    failedLoginCount++;
		                    if (phone.equals(lastFailedAccount)) {
		                        if (failedLoginCount >= 2) {
		                            failedLoginCount = 0;
		                            showRetrievePasswordDialog();
		                        } else {
		                            CommonUtils.showToast(error.description);
		                        }
		                    } else {
		                        lastFailedAccount = phone;
		                        CommonUtils.showToast(error.description);
		                    }
		                }
		                    break;
		                default:
		                    CommonUtils.showToast(error.description);
		                    break;
		                }
					}
				}
			});
        } else if (id == R.id.lanvotec_phonelogin_forgetpassword) {
            // The country code, and the typed phone when it is not empty, go to
            // RetrievePasswordPage.
            String phone = phoneNumberInput.getText().toString();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("login_settings", loginSettings);
            params.put("countryCode", country.countryCode);
            if (!TextUtils.isEmpty(phone)) {
                params.put("cellPhoneNumber", phone);
            }
            RetrievePasswordPage page = new RetrievePasswordPage(getPageContext(), null, params);
            presentPage(this.getPageContext(), page);
        } else if (id == R.id.lanvotec_phonelogin_usernamelogin) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("settings", loginSettings);
            UsernameLoginPage page = new UsernameLoginPage(getPageContext(), null, params);
            presentPage(this.getPageContext(), page);

            // Remove the current phone page from the stack
            pushPageSimple(this.getPageContext());
        }
    }

    /**
     * The cancel button has an empty handler. The positive button opens RetrievePasswordPage with
     * the same params as the forgot-password button.
     */
    private void showRetrievePasswordDialog() {
        Context context = getPageContext();
        CustomDialog customDialog = new CustomDialog(context, R.layout.lanvotec_dialog);
        customDialog.setMessage(context.getString(
                R.string.kt_warning_retrieve_password_after_login_failure));
        customDialog.setNegativeButton(context.getString(R.string.kt_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The phone is read when the dialog is built, not when its button is pressed.
        final String phone = phoneNumberInput.getText().toString();
        customDialog.setPositiveButton(context.getString(R.string.kt_retrieve_password), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("login_settings", loginSettings);
                params.put("countryCode", country.countryCode);
                if (!TextUtils.isEmpty(phone)) {
                    params.put("cellPhoneNumber", phone);
                }
                RetrievePasswordPage page = new RetrievePasswordPage(getPageContext(), null, params);
                presentPage(PhoneLoginPage.this.getPageContext(), page);
            }
        });
        customDialog.show();
    }

    @Override
    protected int[] getClickableIds() {
        // The country code id is listed so that VerifyCodePage.onBoundClick can open the picker.
        return new int[] {R.id.lanvotec_phonelogin_login,
        		R.id.lanvotec_phonelogin_forgetpassword,
        		R.id.lanvotec_phonelogin_usernamelogin,
        		R.id.lanvotec_phonelogin_countrycode};
    }

    @Override
    protected int getCodeButtonId() {
        // No get code button for this page
        return 0;
    }

    @Override
    protected int getExtraFieldId() {
        //No extra field for this page
        return 0;
    }

    @Override
    protected int getCountryCodeId() {
        return R.id.lanvotec_phonelogin_countrycode;
    }

    @Override
    protected int getSubmitButtonId() {
        return R.id.lanvotec_phonelogin_login;
    }

    @Override
    protected int getPhoneFieldId() {
        return R.id.lanvotec_phonelogin_number;
    }

    @Override
    protected int getPasswordFieldId() {
        // Password field: configured through PageUtils.addPasswordRules and also cleared on
        // country change.
        return R.id.lanvotec_phonelogin_password;
    }

    @Override
    protected int getVerifyCodeType() {
        // Only the verification code request reads this value, and that request needs a code
        // button this page does not have.
        return 0;
    }
}
