package com.elmetia.account.ui;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Second step of phone binding when the account already has a password (check result 1, as for
 * e-mail): the number checked on BindPhonePage is bound with a verification code alone.
 */
public class NewPhoneBindPage extends BindPhoneVerifyPage {

	public NewPhoneBindPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.pageName = "bind_phone_new";
	}

	@Override
	protected int getPasswordFieldId() {
		// No password field.
		return 0;
	}
}
