/*
 * Profile of a social-network user: network type, user id, nickname, screen name, avatar URLs,
 * introduction, city and a numeric gender code. JSONRepresentation turns it into JSON text using
 * the KRSNSUserKey names, and toString builds a multi-line label dump for reading. Instances made
 * by KTSNSAccount.toSNSUser fill in only userId and snsType, so the other getters return null and
 * getGender returns GENDER_UNKNOWN.
 */
package com.lanvotec.plugin.sns;

import org.json.JSONException;
import org.json.JSONObject;

public class KTSNSUser {
    /**
     * The gender codes 0, 1 and 2 match the documented values of getGender and setGender; new
     * users start at GENDER_UNKNOWN.
     */
    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    private String avatarUrl;
    private String introduction;
    private String largeAvatarUrl;
    private String nickname;
    private String screenName;
    private String city;
    private String snsType;
    private String userId;
    private int gender = GENDER_UNKNOWN;

    public String getScreenNameSpell() {
        String screenNameSpell = null;

        if (getScreenName() != null && !"".equals(getScreenName())) {}

        return screenNameSpell;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getLargeAvatarUrl() {
        return largeAvatarUrl;
    }

    public void setLargeAvatarUrl(String largeAvatarUrl) {
        this.largeAvatarUrl = largeAvatarUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSnsType() {
        return snsType;
    }

    public void setSnsType(String snsType) {
        this.snsType = snsType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 0=空，1=男，2=女
     * */
    public int getGender() {
        return gender;
    }

    /**
     * 0=空，1=男，2=女
     * */
    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * Returns JSON text rather than a JSONObject. largeAvatarUrl is not written even though
     * KRSNSUserKey defines a key for it. Null string fields are left out by org.json, while gender
     * is always present as a number. If a JSONException occurs, the text of the fields added so
     * far is returned.
     */
    public String JSONRepresentation() {
        JSONObject jSNSUser = new JSONObject();
        try {
            jSNSUser.put(KRSNSUserKey.SNSTYPE, snsType);
            jSNSUser.put(KRSNSUserKey.NICKNAME, nickname);
            jSNSUser.put(KRSNSUserKey.SCREEN_NAME, this.screenName);
            jSNSUser.put(KRSNSUserKey.USERID, userId);
            jSNSUser.put(KRSNSUserKey.AVATAR_URL, avatarUrl);
            jSNSUser.put(KRSNSUserKey.GENDER, gender);
            jSNSUser.put(KRSNSUserKey.INTRODUCTION, introduction);
            jSNSUser.put(KRSNSUserKey.CITY, city);
        } catch (JSONException e) {
        }
        return jSNSUser.toString();
    }

    /**
     * Each "label:value" pair is followed by a blank line. A null field prints as "null", and
     * largeAvatarUrl is included here, unlike in JSONRepresentation.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("snsType:");
        sb.append(getSnsType());
        sb.append("\n\n");
        sb.append("nickname:");
        sb.append(getNickname());
        sb.append("\n\n");
        sb.append("screenName:");
        sb.append(getScreenName());
        sb.append("\n\n");
        sb.append("userId:");
        sb.append(getUserId());
        sb.append("\n\n");
        sb.append("avatarUrl:");
        sb.append(getAvatarUrl());
        sb.append("\n\n");
        sb.append("largeAvatarUrl:");
        sb.append(getLargeAvatarUrl());
        sb.append("\n\n");
        sb.append("gender:");
        sb.append(getGender());
        sb.append("\n\n");
        sb.append("introduction:");
        sb.append(getIntroduction());
        sb.append("\n\n");
        sb.append("city:");
        sb.append(getCity());
        sb.append("\n\n");

        return sb.toString();
    }

    /**
     * The JSON key names that JSONRepresentation writes.
     */
    public interface KRSNSUserKey {
        public static final String SNSTYPE = "sns_type";// 社交类型
        public static final String NICKNAME = "nickname";// 昵称
        public static final String SCREEN_NAME = "screen_name";// 屏幕名
        public static final String USERID = "user_id";// 用户ID
        public static final String AVATAR_URL = "avatar_url";// 头像URL
        public static final String LARGE_AVATAR_URL = "large_avatar_url";// 大头像URL
        public static final String GENDER = "gender";// 0=空，1=男，2=女
        public static final String INTRODUCTION = "introduction";// 介绍
        public static final String CITY = "city";// 城市
    }
}
