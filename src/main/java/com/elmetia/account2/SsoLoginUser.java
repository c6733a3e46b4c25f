/*
 * Holds one login's credentials and profile fields, and persists a single copy in preferences
 * under "kt_sso_login_user" as Base64 of UTF-8 JSON. save writes the current fields and the static
 * load builds a new instance from that entry, so both must use the same keys.
 */
package com.elmetia.account2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefStore;

import org.json.JSONObject;

public class SsoLoginUser {
	public int loginType;
	public String username;
	public String password;

	public String snsType;
	public String snsUserId;
	public String gameUserId;
	public String nickname;

	public String email;
	public String phone;
	public String countryCode;

	/**
	 * Returns null when nothing is stored, or when decoding or parsing throws; the exception is
	 * logged.
	 */
	public static final SsoLoginUser load(Context context) {
		try {
			String content = PrefStore.getPreferences(context).getString("kt_sso_login_user", null);
			if (TextUtils.isEmpty(content)) {
				return null;
			}
			byte[] bytes = Base64.decode(content, Base64.DEFAULT);
			content = new String(bytes, "utf-8");

			JSONObject jsonObject = new JSONObject(content);
			SsoLoginUser ssoAccount = new SsoLoginUser();
			// optString turns an absent key into an empty string and optInt turns it into 0, so a
			// field saved as null loads back as "".
			ssoAccount.loginType = jsonObject.optInt("loginType");
			ssoAccount.username = jsonObject.optString("username");
			ssoAccount.password = jsonObject.optString("password");
			ssoAccount.snsType = jsonObject.optString("snsType");
			ssoAccount.snsUserId = jsonObject.optString("snsUserId");
			ssoAccount.gameUserId = jsonObject.optString("gameUserId");
			ssoAccount.nickname = jsonObject.optString("nickname");
			ssoAccount.email = jsonObject.optString("email");
			ssoAccount.phone = jsonObject.optString("phone");
			ssoAccount.countryCode = jsonObject.optString("countryCode");

			return ssoAccount;
		} catch (Exception e) {
			KTLog.e(SsoLoginUser.class.getSimpleName(), "", e);
		}
		return null;
	}

	public final void save(Context context) {
		try {
			JSONObject jsonObject = new JSONObject();
			// org.json's put drops the key when the value is null, which is why load sees such
			// fields as absent.
			jsonObject.put("loginType", this.loginType);
			jsonObject.put("username", this.username);
			jsonObject.put("password", this.password);
			jsonObject.put("snsType", this.snsType);
			jsonObject.put("snsUserId", this.snsUserId);
			jsonObject.put("gameUserId", this.gameUserId);
			jsonObject.put("nickname", this.nickname);
			jsonObject.put("email", this.email);
			jsonObject.put("phone", this.phone);
			jsonObject.put("countryCode", this.countryCode);

			String content = jsonObject.toString();
			byte[] bytes = content.getBytes("utf-8");

			content = Base64.encodeToString(bytes, Base64.DEFAULT);
			PrefStore.putString(context, "kt_sso_login_user", content);
		} catch (Exception e) {
			KTLog.e(SsoLoginUser.class.getSimpleName(), "", e);
		}
	}
}
