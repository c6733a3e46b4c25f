package com.elmetia.model;

import android.content.Context;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KTLog;
import com.elmetia.account2.SsoAccountManager;

import org.json.JSONObject;

/**
 * Keeps an SSO user together with a count of security verification attempts left and the time the
 * account was disabled, and writes that state to and from JSON. Each failed verification lowers
 * the count and is saved through SsoAccountManager; when the count reaches zero the state is
 * marked disabled, saved, and a kt.sso.disabled notification is posted with this object. reset
 * restores two attempts and saves, while resetDisabled does the same in memory only.
 */
public class SsoUser implements JsonModel {
    public UserModel user;

    private int securityVerifyCount = 2;
    private long disabledTime;

    private void disable(Context context, boolean doReset) {
        // Stamps the current wall-clock time that isDisabled later compares against.
        disabledTime = System.currentTimeMillis();
        securityVerifyCount = 0;

        if (doReset) {
            persist(context);
        }

        // notify disable
        NotificationEvent notifyEvent = new NotificationEvent("kt.sso.disabled");
        notifyEvent.obj = this;
        NotificationCenter.postNotification(notifyEvent);
    }

    // true once a day has passed since disabledTime
    public boolean isDisabled() {
        return System.currentTimeMillis() > disabledTime + 86400000L;
    }

    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            if (user != null) {
                json.put("user", user.toJSON());
            }
            json.put("disabled_time", disabledTime);
            json.put("security_verify_count", securityVerifyCount);
        } catch (Exception e) {
            KTLog.d("KTSSOUser", "", e);
            json = null;
        }
        return json;
    }

    @Override
    public void fromJSON(JSONObject json, String category) {
        if (json == null) {
            return;
        }
        user = new UserModel();
        user.fromJSON(json.optJSONObject("user"), category);
        disabledTime = json.optLong("disabled_time");
        securityVerifyCount = json.optInt("security_verify_count");

        if (!isDisabled()) {
            securityVerifyCount = 0;
        }

        if (isDisabled() && securityVerifyCount == 0) {
            securityVerifyCount = 2;
        }
    }

    public void reset(Context context) {
        securityVerifyCount = 2;
        disabledTime = 0;

        persist(context);
    }

    public void onVerifyFailed(Context context) {
        // Starting from 2, the first failure leaves 1 and is saved; the second reaches 0 and goes
        // through disable.
        securityVerifyCount--;
        if (securityVerifyCount <= 0) {
            // no attempts left: disable
            disable(context, true);
        } else {
            persist(context);
        }
    }

    public int getSecurityVerifyCount() {
        return securityVerifyCount;
    }

    private void persist(Context context) {
        SsoAccountManager.saveAccount(context, this);
    }

    public void resetDisabled() {
        securityVerifyCount = 2;
        disabledTime = 0;
    }
}
