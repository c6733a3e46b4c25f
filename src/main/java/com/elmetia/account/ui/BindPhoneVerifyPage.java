package com.elmetia.account.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.VerifyCodePage;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.helper.TitleBarBuilder.TitleBarConfig;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.widget.LifecycleView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Second step of phone binding when the account has no password yet (check result 2, as for
 * e-mail): a verification code is sent to the number checked on BindPhonePage, and the code and a
 * new password bind it. On success the current user is updated and "kt.phone.bind.success" is
 * posted; leaving without binding posts "kt.phone.bind.failure".
 */
public class BindPhoneVerifyPage extends VerifyCodePage {
	private String					regionCode;
	private LifecycleView			originController;
	private boolean					bound;

	public BindPhoneVerifyPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// BindPhonePage hands on its own map with "phoneNumber" and "phoneRegionCode" added.
		phoneNumber = (String) params.get("phoneNumber");
		regionCode = (String) params.get("phoneRegionCode");
		originController = (LifecycleView) params.get("originController");
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_bind_phone_verify;
		config.pageName = "bind_phone_verify";
		config.trackPageView = true;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// The code goes to the country of the checked number, not of the device locale.
		country = CountryCodes.findByCountryCode(context, regionCode);
		TextView numberView = (TextView) view.findViewById(R.id.lanvotec_phonebinding_describe);
		numberView.setText(CommonUtils.formatString(context.getString(R.string.kt_verification_code_to),
				"+" + country.countryCode + " " + phoneNumber));
		showContent();
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarConfig config = new TitleBarConfig();
		config.showCloseButton = true;
		config.title = context.getString(R.string.kt_bind_phonenumber);
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	public void onBoundClick(View v) {
		// The base sends the verification code.
		super.onBoundClick(v);
		if (v.getId() == R.id.lanvotec_phonebinding_done) {
			bindPhone();
		}
	}

	private void bindPhone() {
		String code = ((EditText) getView().findViewById(getExtraFieldId())).getText().toString();
		int passwordId = getPasswordFieldId();
		final String password = passwordId == 0 ? null
				: ((EditText) getView().findViewById(passwordId)).getText().toString();
		showLoading();
		int requestId = AccountApi.bindPhone(country.countryCode, phoneNumber, code, password, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object result, Object error) {
				hideLoading();
				if (isDestroyed()) {
					return;
				}
				if (succeed && ((JSONObject) result).optInt("result") == 1) {
					UserModel user = LoginManager.getCurrentUser();
					if (user != null) {
						user.phoneNumber = phoneNumber;
						user.phoneRegionCode = country.countryCode;
						if (password != null) {
							user.password = 1;
						}
						LoginManager.saveCurrentUser(getPageContext());
					}
					bound = true;
					// Back to the page that asked for the binding, or just off this page.
					if (originController != null) {
						returnToPage(originController);
					} else {
						pushPage(getPageContext());
					}
					NotificationCenter.postNotificationByName("kt.phone.bind.success");
				} else {
					PageUtils.showError(error);
				}
			}
		});
		onBottomVisibilityChanged(requestId);
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { R.id.lanvotec_phonebinding_done, R.id.lanvotec_phonebinding_getcode };
	}

	@Override
	protected int getCodeButtonId() {
		return R.id.lanvotec_phonebinding_getcode;
	}

	@Override
	protected int getExtraFieldId() {
		// The verification code.
		return R.id.lanvotec_phonebinding_code;
	}

	@Override
	protected int getCountryCodeId() {
		// The number was chosen on BindPhonePage and is not edited here.
		return 0;
	}

	@Override
	protected int getSubmitButtonId() {
		return R.id.lanvotec_phonebinding_done;
	}

	@Override
	protected int getPhoneFieldId() {
		return 0;
	}

	@Override
	protected int getPasswordFieldId() {
		// The new password; the layout shows it only for pages that return its id.
		return R.id.lanvotec_phonebinding_password;
	}

	@Override
	protected int getVerifyCodeType() {
		// Verification type of a code sent for binding a phone.
		return 3;
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
		if (!bound) {
			NotificationCenter.postNotificationByName("kt.phone.bind.failure");
		}
	}
}
