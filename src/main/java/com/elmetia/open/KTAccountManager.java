/*
 * Provides static account operations: showing the login view, logging in with the game's own user
 * id, reading the current user, logging out, and setting or fetching profile data. Almost every
 * call forwards to LoginManager; the exception is profile lookup, which goes to
 * KTAccountManagerInternal. isLoggedIn and currentAccount return their answer directly from
 * LoginManager.getCurrentUser. The other calls report back through the listener interfaces
 * declared at the end.
 */
package com.elmetia.open;

import android.text.TextUtils;

import com.elmetia.account.KTAccountManagerInternal;
import com.elmetia.account2.LoginManager;
import com.elmetia.model.UserModel;

/**
 * Lanvotec 账号管理
 *
 */
public class KTAccountManager {

	/**
	 * 显示登录view
	 */
	public static void showLoginView(boolean canCancel, KTLoginListener listener) {
		LoginManager.showLogin(canCancel, 0, listener);
	}

	/**
	 * @description    当前是否有登录用户
	 */
	public static boolean isLoggedIn() {
		UserModel user = LoginManager.getCurrentUser();
		// A user counts as logged in exactly when LoginManager has a current user object. No other
		// check is made.
		return user != null;
	}

	/**
	 * @description        获取当前登录用户
	 */
	public static KTUser currentAccount() {
		UserModel user = LoginManager.getCurrentUser();
		// Returns null when nobody is logged in; otherwise returns the UserModel converted by
		// toUser.
		return user == null ? null : user.toUser();
	}

	/**
	 * @description    使用游戏自身的用户id登录, 用户id不能为空
	 */
	public static void loginWithGameUser(String gameUserId, KTGameUserLoginListener listener) {
		// TextUtils.isEmpty treats null and "" the same way. For example, gameUserId "" makes the
		// listener receive (false, "", null, KTError(0, "param invalidate")) before the method
		// returns, and no login starts. The listener must be non-null, because it is called
		// directly here.
		if (TextUtils.isEmpty(gameUserId)) {
			listener.onLoginResult(false, gameUserId, null, new KTError(0, "param invalidate"));
			return;
		} else {
			// Switches LoginManager into external-login mode before loginGameUser runs; this is
			// the same flag the deprecated useExternalLogin sets.
			LoginManager.setExternalLogin(true);
			LoginManager.loginGameUser(gameUserId, true, listener);
		}
	}

	@Deprecated
	public static void setNickname(String nickName, OnSetNicknameListener listener) {
		LoginManager.setNickname(nickName, listener);
	}

	public static void setLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
		LoginManager.setStatusListener(listener);
	}

	@Deprecated
	public static void useExternalLogin() {
		LoginManager.setExternalLogin(true);
	}

	public static void userProfile(String ktUserId, OnGetUserInfoListener listener) {
		KTAccountManagerInternal.userProfile(ktUserId, listener);
	}

	public static void logout() {
		// Logout goes through LoginManager.logoutSns.
		LoginManager.logoutSns();
	}

	public static void updateProfile(String nickname, String imageUrl, int gender, OnUpdateProfileListener listener) {
		// The gender int is passed to LoginManager unchecked.
		LoginManager.updateProfile(nickname, imageUrl, gender, listener);
	}

	public interface KTLoginListener {
		void onLoginResult(boolean isSuccess, KTUser user, KTError error);
	}

	public interface OnSetNicknameListener {
		void onSetNicknameResult(boolean isSuccess, String gameUserId, KTUser user, KTError error);
	}

	public interface KTGameUserLoginListener {
		void onLoginResult(boolean isSuccess, String gameUserId, KTUser user, KTError error);
	}
	
	public interface OnLoginStatusChangedListener{
	    void onLoginStatusChanged(boolean isLoginIn, KTUser currentUser);
	}
	
	public interface OnGetUserInfoListener{
        void onGetUserInfoResult(boolean isSuccess, String gameUserId, KTUser user, KTError error);
	}
	
    public interface OnUpdateProfileListener{
        void onUpdateProfileResult(boolean isSuccess, KTUser user, KTError error);
    }
}
