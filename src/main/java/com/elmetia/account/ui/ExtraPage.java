package com.elmetia.account.ui;

import android.content.Context;
import android.content.Intent;

import com.elmetia.page.BasePage;

import java.util.HashMap;

/**
 * A page that shows the login pages inside its own frame: it passes itself as LoginSettings.extra,
 * and in game login mode LoginLandingPage then leaves out its own title bar.
 */
public abstract class ExtraPage extends BasePage {

	public ExtraPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
	}
}
