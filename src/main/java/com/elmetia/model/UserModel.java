/*
 * Holds one user's profile, counters, login data and linked social accounts, and converts between
 * JSON and this model and from this model to a KTUser. merge folds another model into this one,
 * using the overwrite flag that chooseString and chooseInt read to choose between the two values.
 * getAvatar lazily loads the avatar bitmap for the logged-in user only. A finished load caches the
 * bitmap and posts a "kt.avatar.changed" notification carrying it. copy and clone produce shallow
 * copies through Object.clone.
 */
package com.elmetia.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.account2.LoginManager;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.open.KTUser;
import com.elmetia.tools.CommonUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModel implements Keyed, JsonModel, Cloneable {
    public String userId;
    public String loginUserId;
    public String username;
    public String userToken;
    /**
     * Maps each social account type to its value. fromJSON keeps only non-empty values, and
     * snsCount mirrors the map size after parsing.
     */
    public Hashtable<String, String> snsList = new Hashtable<String, String>();
    public int snsCount;
    public String nickname;
    public String birthday;
    public String email;
    public String phoneNumber;
    public String phoneRegionCode;
    public String snsType = null;
    public String platformLoginCode;
    public int topicCount;
    public int replyCount;
    public int topicFollowCount;
    public int favoriteCount;
    public int friendCount;
    public int videoWaitingCount;

    public long lastLikeDate;
    /**
     * Derived in fromJSON as lastLikeDate times 1000, so a date of 1500 gives 1500000.
     */
    public long lastLikeTime;
    public String newUsername;
    public String headUrl;
    public String city;
    // -1: unactive, 0: unverified, 1: verified
    public int emailActive;
    /**
     * True whenever emailActive is not -1, so a missing "email_active", which reads as 0, still
     * counts as known.
     */
    public boolean emailActiveKnown;
    public boolean emailVerified;
    public int beLikedCount;
    /**
     * Stored as an integer flag. hasPassword treats any positive value as having a password.
     */
    public int password;
    public boolean requireNickname;
    public int requireUsername;
    public int gender = 0;
    public boolean newRegistered;
    public boolean chatActive;
    public int role;
    /**
     * True only while merge runs with overwrite requested. merge resets it to false before
     * returning.
     */
    public boolean overwrite;
    public boolean official;

    public UserModel() {
        this.gender = 0;
    }

    /**
     * A null json gives a model with default values, because fromJSON ignores null input.
     */
    public static final UserModel createFromJSON(JSONObject json) {
        UserModel model = new UserModel();
        model.fromJSON(json, null);
        return model;
    }

    /**
     * Most keys mirror the ones fromJSON reads, so parsing the output restores those fields.
     * friendCount is written as top-level "count" while fromJSON reads "friends.count", so it is
     * not restored that way. official and newRegistered are not written. requireNickname and
     * chatActive are written as 1 or 0 to match fromJSON's "greater than 0" reads.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_token", userToken);
            json.put("user_id", userId);
            json.put("nickname", nickname);
            json.put("require_username", requireUsername);
            json.put("email_active", emailActive);
            json.put("newusername", newUsername);
            json.put("birthday", birthday);
            json.put("username", username);
            json.put("gender", gender);
            json.put("email", email);
            json.put("head_url", headUrl);
            json.put("city", city);
            json.put("reply_count", replyCount);
            json.put("topic_count", topicCount);
            json.put("topic_follow_count", topicFollowCount);
            json.put("be_liked_count", beLikedCount);
            json.put("favorite_count", favoriteCount);
            json.put("password", password);
            json.put("last_like_date", lastLikeDate);
            json.put("login_user_id", loginUserId);
            json.put("count", friendCount);
            json.put("require_nickname", (requireNickname ? 1 : 0));
            json.put("phone_number", phoneNumber);
            json.put("phone_regioncode", phoneRegionCode);
            json.put("platform_login_code", platformLoginCode);
            json.put("chat_active", (chatActive ? 1 : 0));
            json.put("video_waiting_count", videoWaitingCount);
            JSONObject sns = new JSONObject();
            Enumeration<String> keys = snsList.keys();
            while (keys.hasMoreElements()) {
                String type = keys.nextElement();
                sns.put(type, snsList.get(type));
            }
            json.put("sns_list", sns);
            json.put("sns_type", snsType);
            json.put("role", role);
        } catch (JSONException e) {
            // If a put fails, the object filled up to that point is still returned.
            KTLog.e("UserModel", "toJson failed", e);
        }
        return json;
    }

    /**
     * Returns a new list of the map's keys in the Hashtable's iteration order. The list is empty
     * when no accounts are linked.
     */
    public ArrayList<String> getSnsTypes() {
        Set<String> set = snsList.keySet();
        ArrayList<String> list = new ArrayList<String>();
        if (set != null) {
            for (Object key : set) {
                list.add((String) key);
            }
        }
        return list;
    }

    @Override
    public String getKey() {
        return userId;
    }

    public UserModel copy() {
        UserModel model;
        try {
            // Object.clone copies field references, so the copy shares snsList and the cached
            // avatar with this model. Adding an account to one copy's map changes both. Since the
            // class implements Cloneable, the catch exists only for the checked exception.
            model = (UserModel) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            model = null;
        }
        return model;
    }

    /**
     * Only a subset is carried over. loginUserId becomes the game user id, and requireNickname
     * decides whether a nickname must be presented.
     */
    public KTUser toUser() {
        KTUser user = new KTUser();
        user.setCity(city);
        user.setGender(gender);
        user.setHeaderUrl(headUrl);
        user.setNickname(nickname);
        user.setBirthday(birthday);
        user.setUserId(userId);
        user.setGameUserId(loginUserId);
        user.setNeedPresentNickname(requireNickname);
        return user;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    @Override
    public void fromJSON(JSONObject jsonObj, String jsonObjStr) {
        // Null input leaves every field unchanged. Absent text keys become empty strings and
        // absent numbers become 0.
        if (jsonObj != null) {
            this.userId = jsonObj.optString("user_id");
            this.official = jsonObj.optInt("official") > 0;
            this.role = jsonObj.optInt("role");
            this.requireUsername = jsonObj.optInt("require_username");
            this.emailActive = jsonObj.optInt("email_active");
            this.emailVerified = this.emailActive == 1;
            this.emailActiveKnown = this.emailActive != -1;
            this.nickname = jsonObj.optString("nickname");
            if (!TextUtils.isEmpty(this.nickname)) {
                this.nickname = this.nickname.trim();
            }
            this.birthday = jsonObj.optString("birthday");
            if (!TextUtils.isEmpty(this.birthday)) {
                this.birthday = this.birthday.trim();
            }
            this.username = jsonObj.optString("username");
            this.gender = jsonObj.optInt("gender");
            // Gender values of 3 or more reset to 0, so 5 becomes 0. Values 0 to 2 and negative
            // values are kept.
            if (this.gender >= 3) {
                this.gender = 0;
            }
            this.email = jsonObj.optString("email");
            this.newUsername = jsonObj.optString("newusername");
            this.headUrl = jsonObj.optString("head_url");
            this.requireNickname = jsonObj.optInt("require_nickname") > 0;
            this.city = jsonObj.optString("city");
            this.replyCount = jsonObj.optInt("reply_count");
            this.topicCount = jsonObj.optInt("topic_count");
            this.topicFollowCount = jsonObj.optInt("topic_follow_count");
            this.beLikedCount = jsonObj.optInt("be_liked_count");
            this.favoriteCount = jsonObj.optInt("favorite_count");
            this.lastLikeDate = jsonObj.optLong("last_like_date");
            this.lastLikeTime = this.lastLikeDate * 1000;
            this.userToken = jsonObj.optString("user_token");
            this.password = jsonObj.optInt("password");
            this.loginUserId = jsonObj.optString("login_user_id");
            this.phoneNumber = jsonObj.optString("phone_number");
            this.phoneRegionCode = jsonObj.optString("phone_regioncode");
            this.newRegistered = jsonObj.optInt("new_registered") > 0;
            this.platformLoginCode = jsonObj.optString("platform_login_code");
            this.chatActive = jsonObj.optInt("chat_active") > 0;
            this.videoWaitingCount = jsonObj.optInt("video_waiting_count");

            JSONObject friends = (JSONObject) jsonObj.opt("friends");
            // friendCount changes only when a "friends" object is present. Otherwise it keeps its
            // earlier value.
            if (friends != null) {
                this.friendCount = friends.optInt("count");
            }
            // The map is cleared first so accounts dropped by the server disappear. snsType is set
            // even when the list ends up empty.
            this.snsList.clear();
            this.snsType = jsonObj.optString("sns_type");
            JSONObject snsMap = jsonObj.optJSONObject("sns_list");
            if (snsMap != null && snsMap.length() > 0) {
                Iterator<String> iter = snsMap.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = snsMap.optString(key);
                    if (!TextUtils.isEmpty(value)) {
                        this.snsList.put(key, value);
                    }
                }
            }
            this.snsCount = snsList.size();
        }
    }

    public boolean isCurrentUser() {
        if (LoginManager.isLoggedIn()) {
            // Compares against the logged-in user's id and returns false whenever nobody is logged
            // in.
            return LoginManager.getCurrentUser().userId.equals(userId);
        }
        return false;
    }

    private Bitmap avatar;

    public Bitmap getAvatar() {
        // For the current user, the first call starts a load and returns null. Once the load
        // delivers a bitmap, later calls return the cached one. Other users always get null.
        if (isCurrentUser()) {
            if (avatar != null) {
                return avatar;
            } else {
                loadAvatar();
            }
        }
        return null;
    }

    /**
     * Without overwrite, a value from mainUser wins only when non-empty (text) or positive
     * (numbers); otherwise this model's value stays. With overwrite, mainUser's values always win,
     * even empty or zero. The three booleans are always copied. Fields not handled here, such as
     * userToken, loginUserId, snsList and role, are left as they are.
     */
    public synchronized void merge(UserModel mainUser, boolean overwrite) {
        this.overwrite = overwrite;
        if (mainUser != null) {
            // headUrl is replaced only when ours is empty or mainUser's is non-empty. So with
            // overwrite, ours "a" and theirs "" keeps "a" instead of erasing it.
            if (TextUtils.isEmpty(this.headUrl) || !TextUtils.isEmpty(mainUser.headUrl)) {
                this.headUrl = chooseString(mainUser.headUrl, this.headUrl);
            }
            this.nickname = chooseString(mainUser.nickname, this.nickname);
            this.emailActive = chooseInt(mainUser.emailActive, this.emailActive);
            this.birthday = chooseString(mainUser.birthday, this.birthday);
            this.beLikedCount = chooseInt(mainUser.beLikedCount, this.beLikedCount);
            this.favoriteCount = chooseInt(mainUser.favoriteCount, this.favoriteCount);
            this.topicCount = chooseInt(mainUser.topicCount, this.topicCount);
            this.city = chooseString(mainUser.city, this.city);
            this.replyCount = chooseInt(mainUser.replyCount, this.replyCount);
            this.email = chooseString(mainUser.email, this.email);
            this.newUsername = chooseString(mainUser.newUsername, this.newUsername);
            this.friendCount = chooseInt(mainUser.friendCount, this.friendCount);
            this.gender = chooseInt(mainUser.gender, this.gender);
            this.password = chooseInt(mainUser.password, this.password);
            this.snsCount = chooseInt(mainUser.snsCount, this.snsCount);
            this.username = chooseString(mainUser.username, this.username);
            this.topicFollowCount = chooseInt(mainUser.topicFollowCount, this.topicFollowCount);
            this.userId = chooseString(mainUser.userId, this.userId);
            this.requireNickname = mainUser.requireNickname;
            this.newRegistered = mainUser.newRegistered;
            this.chatActive = mainUser.chatActive;
            this.platformLoginCode = chooseString(mainUser.platformLoginCode, this.platformLoginCode);
            this.videoWaitingCount = chooseInt(mainUser.videoWaitingCount, this.videoWaitingCount);
        }
        // Reset so the flag affects only this call's choices.
        this.overwrite = false;
    }

    public synchronized void merge(UserModel main) {
        this.merge(main, false);
    }

    private String chooseString(String mainString, String deputyString) {
        String ret;
        // With overwrite true, mainString is returned even when null or empty.
        if (overwrite) {
            ret = mainString;
        } else if (!TextUtils.isEmpty(mainString)) {
            ret = mainString;
        } else {
            ret = deputyString;
        }
        return ret;
    }

    private synchronized int chooseInt(int mainInt, int deputyInt) {
        int ret = 0;
        if (overwrite) {
            ret = mainInt;
        } else if (mainInt > 0) {
            ret = mainInt;
        } else {
            ret = deputyInt;
        }
        return ret;
    }

    public void clearAvatar() {
        // Drops the cached bitmap so the next getAvatar call for the current user starts a new
        // load.
        avatar = null;
    }

    private boolean avatarLoading;

    private synchronized void loadAvatar() {
        // avatarLoading blocks duplicate requests while one is in flight. An empty headUrl means
        // there is nothing to load.
        if (avatarLoading) {
            return;
        }
        if (TextUtils.isEmpty(headUrl)) {
            return;
        }
        avatarLoading = true;
        // Requests the head image at the large icon size in both dimensions through the shared
        // thumbnail cache.
        BitmapCaches.getThumbCache().loadBitmap(CommonUtils.appendImageSize(headUrl, AppConfig.iconSizeLarge, AppConfig.iconSizeLarge), new BitmapLoadCallback() {
            @Override
            public void onLoadStarted(String imageUrl) {
            }

            @Override
            public void onLoadFinished(String imageUrl, Bitmap bitmap) {
                if (bitmap != null) {
                    avatar = bitmap;
                    NotificationEvent e = new NotificationEvent("kt.avatar.changed");
                    e.obj = bitmap;
                    NotificationCenter.postNotification(e);
                }
                // The flag is cleared whether or not a bitmap arrived, so a failed load can be
                // retried by the next getAvatar call.
                avatarLoading = false;
            }
        });
    }

    public boolean hasPassword() {
        return password > 0;
    }

    @Override
    public Object clone() {
        // Delegates to copy, so the result is the same shallow copy.
        return copy();
    }
}
