package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

import java.util.HashMap;

/**
 * Sets a new password for a phone account with a code sent to the phone by SMS, then goes back to
 * the phone login. params may hold the dialling code under "countryCode" and the number under
 * "cellPhoneNumber" to start from.
 */
public class RetrievePasswordPage extends VerifyCodePage {
    private String areaCode;
    private String cellPhoneNumber;

    public RetrievePasswordPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        areaCode = (String) params.get("countryCode");
        cellPhoneNumber = (String) params.get("cellPhoneNumber");
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.lanvotec_retrieve_password;
        config.pageName = "retrieve_password_phone";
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
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        // The country of the login page replaces the locale's; refreshCountry clears the number,
        // so it is filled in afterwards.
        if (!TextUtils.isEmpty(areaCode)) {
            this.country = CountryCodes.findByAreaCode(context, areaCode);
            refreshCountry();
        }
        if (cellPhoneNumber != null) {
            ((EditText) rootView.findViewById(R.id.lanvotec_retrievepassword_number)).setText(cellPhoneNumber);
        }
        showContent();
    }

    @Override
    public void onBoundClick(View view) {
        final View rootView = getView();
        // The code button sends the code to the number typed so far.
        phoneNumber = ((EditText) rootView.findViewById(R.id.lanvotec_retrievepassword_number)).getEditableText().toString();
        super.onBoundClick(view);
        if (view.getId() == R.id.lanvotec_retrievepassword_submit) {
            applyPadding();
            String code = ((EditText) rootView.findViewById(R.id.lanvotec_retrievepassword_code)).getEditableText().toString();
            String password = ((EditText) rootView.findViewById(R.id.lanvotec_retrievepassword_password)).getEditableText().toString();

            showLoading();
            trackRequest(AccountApi.resetPasswordByPhone(country.countryCode, phoneNumber, code, password,
                    new KTNetRequestAdapter() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                            hideLoading();
                            if (success) {
                                CommonUtils.showToast(R.string.kt_password_reset_success);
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
        return new int[] {R.id.lanvotec_retrievepassword_submit,
                R.id.lanvotec_retrievepassword_getcode,
                R.id.lanvotec_retrievepassword_countrycode};
    }

    @Override
    protected int getCodeButtonId() {
        return R.id.lanvotec_retrievepassword_getcode;
    }

    @Override
    protected int getExtraFieldId() {
        // The SMS code: digits only.
        return R.id.lanvotec_retrievepassword_code;
    }

    @Override
    protected int getCountryCodeId() {
        return R.id.lanvotec_retrievepassword_countrycode;
    }

    @Override
    protected int getSubmitButtonId() {
        // This id becomes VerifyCodePage's submit button.
        return R.id.lanvotec_retrievepassword_submit;
    }

    @Override
    protected int getPhoneFieldId() {
        return R.id.lanvotec_retrievepassword_number;
    }

    @Override
    protected int getPasswordFieldId() {
        // The new password, under the password rules.
        return R.id.lanvotec_retrievepassword_password;
    }

    @Override
    protected int getVerifyCodeType() {
        // The code is for a password reset (AccountApi.sendVerifyCode type 2).
        return 2;
    }
}
