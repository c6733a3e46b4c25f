/*
 * Entry points gated by a signature check. Every method except lastGameLeaderboard first verifies
 * ua with isSignatureValid. A failed check does nothing, or returns null from currentAccountToken;
 * a passing check delegates to LoginManager, LeaderboardApi, CommunityManager or
 * FriendshipService. The three login paths log out of any SNS session and set the login flag
 * before starting.
 */
package com.elmetia.core;

import android.os.Handler;
import android.text.TextUtils;

import com.lanvotec.util.RSA;
import com.elmetia.account2.LoginManager;
import com.elmetia.friends.FriendshipService;
import com.elmetia.leaderboard.LeaderboardApi;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTLeaderboard;

public class ElmeTiaAPIInternal {
    public static void registerWithUsername(String ua, String username, String password,
            KTAccountManager.KTLoginListener handler) {
        if (!isSignatureValid(ua)) {
            return;
        }

        // The SNS session is dropped and the login flag set before registration starts; logout
        // checks ua again.
        logout(ua);
        LoginManager.setLoginFlag(true);
        LoginManager.register(username, password, handler);
    }

    public static void loginWithUsername(String ua, String username, String password,
            KTAccountManager.KTLoginListener handler) {
        if (!isSignatureValid(ua)) {
            return;
        }

        logout(ua);
        LoginManager.setLoginFlag(true);
        LoginManager.loginWithUsername(username, password, handler);
    }

    public static void quickLogin(String ua) {
        if (!isSignatureValid(ua)) {
            return;
        }

        logout(ua);
        LoginManager.setLoginFlag(true);
        LoginManager.quickLogin();
    }

    public static void logout(String ua) {
        if (!isSignatureValid(ua)) {
            return;
        }

        LoginManager.logoutSns();
    }

    /**
     * Returns null when the signature fails or no user is logged in.
     */
    public static final String currentAccountToken(String ua) {
        if (isSignatureValid(ua)) {
            UserModel user = LoginManager.getCurrentUser();
            if (user != null) {
                return user.userToken;
            }
        }

        return null;
    }

    public static final void presetNickname(String ua, String nickname) {
        if (isSignatureValid(ua)) {
            LoginManager.setNickname(nickname, null);
        }
    }

    public interface OnResetPasswordListener {
        void onResetPasswordResult(boolean success, String message, KTError error);
    }

    public static final void resetPassword(String ua, String email, OnResetPasswordListener handler) {
        if (isSignatureValid(ua)) {
            LoginManager.resetPassword(email, handler);
        }
    }

    public static final void lastFriendLeaderboard(String ua, String leaderboardId, int startRank, int count,
            KTLeaderboard.OnGetFriendsLeaderboardListener handler) {
        if (isSignatureValid(ua)) {
            LeaderboardApi.getFriendsLeaderboard(leaderboardId, startRank, count, handler);
        }
    }

    public static final void lastGameLeaderboard(String ua, String leaderboardId, int startRank, int count,
            KTLeaderboard.OnGetGameLeaderboardListener handler) {
        // Delegates directly, without checking ua.
        LeaderboardApi.getGameLeaderboard(leaderboardId, startRank, count, handler);
    }

    /**
     * A null or empty ua is rejected without verification. Otherwise ua must verify as an RSA
     * signature over the fixed author id "elmetia" under the embedded public key, using UTF-8.
     */
    public static boolean isSignatureValid(String ua) {
        if (!TextUtils.isEmpty(ua)) {
            String authorId = "elmetia";
            String pubkey =  "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBANBVHU11EZ+qjkDBXRoSp1xqRLMjS2KcPxlq+UXHXwmskGhs8s6cjlaYikAk9jcGZkMyJDSGweSx6/9JyKoV3GMCAwEAAQ==";
            return RSA.verifySign(authorId, ua, pubkey, "utf-8");
        }
        return false;
    }

    public static void setOnUserActionListener(String ua, Handler handler) {
        if (isSignatureValid(ua)) {
            // The handler gets message 0 on a user action, but only while flags added through
            // CommunityManager.addFlags are pending.
            CommunityManager.setUserActionHandler(handler);
        }
    }

    public static void setOnFriendsChangedListener(String ua, Handler handler) {
        if (isSignatureValid(ua)) {
            FriendshipService.setFriendsChangedHandler(handler);
        }
    }
}
