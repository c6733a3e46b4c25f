package com.elmetia.promotion;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Something set up from one JSON object of a position's promotion config: a display strategy or
 * an ad network entry. "code" names it; the object's other keys are its params.
 */
public class KTPromoteConfigurable {

	public String code;
	private JSONObject params;

	public KTPromoteConfigurable() {
	}

	/**
	 * A null object counts as an empty one, so code is never null.
	 */
	public void fromJSON(JSONObject json) {
		params = json != null ? json : new JSONObject();
		code = params.optString("code");
		onParamsLoaded();
	}

	/**
	 * Called once the params are in; subclasses read theirs here.
	 */
	protected void onParamsLoaded() {
	}

	public int param(String name, int defaultValue) {
		return params != null ? params.optInt(name, defaultValue) : defaultValue;
	}

	public String param(String name, String defaultValue) {
		return params != null && params.has(name) && !params.isNull(name) ? params.optString(name) : defaultValue;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(code);
	}
}
