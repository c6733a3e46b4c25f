/*
 * Holds one social-network account's credentials and converts them between forms: a JSON object,
 * ContentValues for the "tokens" table that KTSNSUtils writes, the query parameters of a Uri, and
 * a database Cursor row. The KRSNSAccountKey strings serve as both the JSON keys and the column
 * names; the Uri parameter names are the same literals. toSNSUser derives a minimal KTSNSUser that
 * carries only the user id and the network id.
 */
package com.lanvotec.plugin.sns;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class KTSNSAccount {
    private String snsId;
    private String accessToken;
    private String accessTokenSecret;
    private String userId;
    private String refreshToken;
    private String tokenExitTime;

    public KTSNSAccount() {
    }

    /**
     * org.json's put with a null value stores no key, so each field that is null is left out, not
     * only the access token. If a JSONException occurs, the object built up to that point is
     * returned.
     */
    public JSONObject JSONRepresentation() {
        JSONObject jSNSAccount = new JSONObject();
        try {
            jSNSAccount.put(KRSNSAccountKey.KRSNSAccountKey_snsId, snsId);
            if (accessToken != null)
                jSNSAccount.put(KRSNSAccountKey.KRSNSAccountKey_accessToken, accessToken);
            jSNSAccount.put(KRSNSAccountKey.KRSNSAccountKey_accessTokenSecret, accessTokenSecret);
            jSNSAccount.put(KRSNSAccountKey.KRSNSAccountKey_userId, userId);
            jSNSAccount.put(KRSNSAccountKey.KRSNSAccountKey_refreshToken, this.refreshToken);
            jSNSAccount.put(KRSNSAccountKey.KRSNSAccountKey_tokenExitTime, tokenExitTime);
        } catch (JSONException e) {
        }
        return jSNSAccount;
    }

    /**
     * All six columns are put, nulls included, so an update through KTSNSUtils.saveAccount
     * overwrites stored values with null for any field not set.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(KRSNSAccountKey.KRSNSAccountKey_snsId, snsId);
        values.put(KRSNSAccountKey.KRSNSAccountKey_accessToken, accessToken);
        values.put(KRSNSAccountKey.KRSNSAccountKey_accessTokenSecret, accessTokenSecret);
        values.put(KRSNSAccountKey.KRSNSAccountKey_userId, userId);
        values.put(KRSNSAccountKey.KRSNSAccountKey_refreshToken, refreshToken);
        values.put(KRSNSAccountKey.KRSNSAccountKey_tokenExitTime, tokenExitTime);
        return values;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenExitTime() {
        return tokenExitTime;
    }

    public void setTokenExitTime(String tokenExitTime) {
        this.tokenExitTime = tokenExitTime;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    public void setAccessTokenSecret(String accessTokenSecret) {
        this.accessTokenSecret = accessTokenSecret;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getSnsId() {
        return snsId;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    /**
     * A Uri carries no secret or refresh token, so those stay null; any missing parameter also
     * yields null.
     */
    private void loadFromUri(Uri uri) {
        this.accessToken = uri.getQueryParameter("access_token");
        this.userId = uri.getQueryParameter("user_id");
        this.snsId = uri.getQueryParameter("sns_id");
        this.tokenExitTime = uri.getQueryParameter("token_exittime");
    }

    public static KTSNSAccount createFromUri(Uri uri) {
        KTSNSAccount account = new KTSNSAccount();
        account.loadFromUri(uri);
        return account;
    }

    /**
     * Reads the cursor's current row without moving it, so the caller must position the cursor on
     * a row that has all six columns.
     */
    private void loadFromCursor(Cursor cur) {
        snsId = cur.getString(cur.getColumnIndex(KRSNSAccountKey.KRSNSAccountKey_snsId));
        accessToken = cur.getString(cur.getColumnIndex(KRSNSAccountKey.KRSNSAccountKey_accessToken));
        accessTokenSecret = cur.getString(cur.getColumnIndex(KRSNSAccountKey.KRSNSAccountKey_accessTokenSecret));
        userId = cur.getString(cur.getColumnIndex(KRSNSAccountKey.KRSNSAccountKey_userId));
        tokenExitTime = cur.getString(cur.getColumnIndex(KRSNSAccountKey.KRSNSAccountKey_tokenExitTime));
        refreshToken = cur.getString(cur.getColumnIndex(KRSNSAccountKey.KRSNSAccountKey_refreshToken));
    }

    public static KTSNSAccount createFromCursor(Cursor cur) {
        KTSNSAccount account = new KTSNSAccount();
        account.loadFromCursor(cur);
        return account;
    }

    /**
     * The account's snsId becomes the user's snsType; all other user fields stay unset.
     */
    public KTSNSUser toSNSUser() {
        KTSNSUser snsUser = new KTSNSUser();
        snsUser.setUserId(this.userId);
        snsUser.setSnsType(this.snsId);
        return snsUser;
    }

    /**
     * Each string equals the matching KEY_ constant in KTSNSUtils, because both name the same
     * table columns; change them together.
     */
    public interface KRSNSAccountKey {
        public static final String KRSNSAccountKey_snsId = "sns_id";// 社交类型ID
        public static final String KRSNSAccountKey_accessToken = "access_token";// 用户token
        public static final String KRSNSAccountKey_accessTokenSecret = "access_token_secret";// 用户token secret
        public static final String KRSNSAccountKey_userId = "user_id";// 用户ID
        public static final String KRSNSAccountKey_refreshToken = "refresh_token";// 刷新token
        public static final String KRSNSAccountKey_tokenExitTime = "token_exittime";// token过期时间
    }
}
