/*
 * Registers a phone account on top of VerifyCodePage, which sets up its code button, country code
 * and submit button through the id getters at the end. Each click first stores the typed number in
 * the inherited phoneNumber and then lets the base handle the click. The register button then
 * sends AccountApi.phoneRegister with the inherited country's dialling code. The reply passes
 * through LoginManager.handleLoginResult into a login listener, which either shows a welcome toast
 * and finishes the login with the loginSettings from params, or shows the error as a toast.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account2.LoginManager;
import com.elmetia.account2.LoginSettings;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

import java.util.HashMap;

/**
 * Registers a new account with a phone number, the code sent to it by SMS and a password (the
 * register page in China); the player is then logged in and the login flow finishes. params hold
 * the LoginSettings under "login_settings".
 */
public class PhoneRegisterPage extends VerifyCodePage {
    private LoginSettings loginSettings;

    public PhoneRegisterPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        // loginSettings is null when params lacks the entry, and it is passed on unchecked to
        // LoginManager.finishLogin after a successful register.
        loginSettings = (LoginSettings) params.get("login_settings");
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.lanvotec_register_with_phone;
        config.pageName = "register_phone";
        config.trackPageView = true;
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
        config.showCloseButton = true;
        config.title = context.getString(R.string.kt_register_with_phonenumber);
        return TitleBarBuilder.createTitleBar(context, this, config);
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        showContent();
    }

    @Override
    public void onBoundClick(View view) {
        final View rootView = getView();
        // The code button sends the code to the number typed so far.
        phoneNumber = ((EditText) rootView.findViewById(R.id.lanvotec_phoneregister_number)).getEditableText().toString();
        // Order matters: the base handles the code and country clicks with the phoneNumber just
        // stored, and calling it first would use the number from the previous click.
        super.onBoundClick(view);
        if (view.getId() == R.id.lanvotec_phoneregister_register) {
            applyPadding();
            String code = ((EditText) rootView.findViewById(R.id.lanvotec_phoneregister_code)).getEditableText().toString();
            String password = ((EditText) rootView.findViewById(R.id.lanvotec_phoneregister_password)).getEditableText().toString();

            // The listener is built before the request and captured by the adapter below; it calls
            // hideLoading on both outcomes, pairing with the showLoading further down.
            final KTAccountManager.KTLoginListener listener = new KTAccountManager.KTLoginListener() {
                @Override
                public void onLoginResult(boolean success, KTUser user, KTError error) {
                    hideLoading();
                    if (success) {
                        // The welcome toast appears only while ElmeTia.isShowing() is true, but
                        // finishLogin runs either way.
                        if (ElmeTia.isShowing()) {
                            // The kt_login_welcome format is filled with the user's nickname, and
                            // the string comes from the app context rather than the page's.
                            CommonUtils.showToast(CommonUtils.formatString(SdkCore.getAppContext().getString(R.string.kt_login_welcome),
                                    user.getNickname()));
                        }
                        LoginManager.finishLogin(getPageContext(), loginSettings, PhoneRegisterPage.this);
                    } else {
                        // When success is false, error is expected to be non-null, since its
                        // description is read directly.
                        CommonUtils.showToast(error.description);
                    }
                }
            };

            showLoading();
            // country is the inherited VerifyCodePage field; its countryCode goes with the raw
            // number, code and password, none of which is trimmed here.
            trackRequest(AccountApi.phoneRegister(country.countryCode, phoneNumber, code, password, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failObj) {
                    // The adapter does no UI work itself: handleLoginResult turns the raw success
                    // and failure objects into the listener callback above.
                    LoginManager.handleLoginResult(success, successObj, failObj, listener);
                }
            }));
        }
    }

    @Override
    protected int[] getClickableIds() {
        // All three ids get click handling: the register button here, and the code and country
        // code views in the base.
        return new int[] {R.id.lanvotec_phoneregister_register,
                R.id.lanvotec_phoneregister_getcode,
                R.id.lanvotec_phoneregister_countrycode};
    }

    @Override
    protected int getCodeButtonId() {
        return R.id.lanvotec_phoneregister_getcode;
    }

    @Override
    protected int getExtraFieldId() {
        // The SMS code: digits only.
        return R.id.lanvotec_phoneregister_code;
    }

    @Override
    protected int getCountryCodeId() {
        return R.id.lanvotec_phoneregister_countrycode;
    }

    @Override
    protected int getSubmitButtonId() {
        // This id becomes VerifyCodePage's submit button.
        return R.id.lanvotec_phoneregister_register;
    }

    @Override
    protected int getPhoneFieldId() {
        return R.id.lanvotec_phoneregister_number;
    }

    @Override
    protected int getPasswordFieldId() {
        // The new account's password, under the password rules.
        return R.id.lanvotec_phoneregister_password;
    }

    @Override
    protected int getVerifyCodeType() {
        // The code is for registering (AccountApi.sendVerifyCode type 1).
        return 1;
    }
}
