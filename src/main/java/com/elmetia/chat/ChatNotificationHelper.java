package com.elmetia.chat;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.CommunityManager;
import com.elmetia.model.UserModel;
import com.elmetia.net.NetManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the chat pages share: whose chat is open, the community user info of chat users, whether a
 * message is the player's own, the cache of voice messages already played and the unread count.
 */
public class ChatNotificationHelper {

    private static String currentUserId;
    private static JSONObject readedAudioCache;

    /**
     * Remembers whose chat is open now; null when no chat is open.
     */
    public static void setCurrentUserId(String userId) {
        currentUserId = userId;
    }

    /**
     * Copies the player's community id, nickname and avatar into the chat user. Either being null
     * changes nothing; isBlocked is left as it is.
     */
    public static void fillUserInfo(UserModel user, KTChatUser chatUser) {
        if (user == null || chatUser == null) {
            return;
        }
        chatUser.userId = user.userId;
        chatUser.nickname = user.nickname;
        chatUser.headUrl = user.headUrl;
    }

    /**
     * True when the message was sent by the logged-in player, whose community id is also the chat
     * id.
     */
    public static boolean isSelfMessage(KTChatMessage msg) {
        UserModel me = LoginManager.getCurrentUser();
        if (msg == null || msg.sender == null || me == null) {
            return false;
        }
        return TextUtils.equals(msg.sender.getId(), me.userId);
    }

    /**
     * The ids of the received voice messages already played, each mapped to the message time. The
     * pages add and remove entries in place; the rows show an unplayed voice message with a dot.
     * It lives as long as the process.
     */
    public static synchronized JSONObject getReadedAudioCache() {
        if (readedAudioCache == null) {
            readedAudioCache = new JSONObject();
        }
        return readedAudioCache;
    }

    /**
     * Reads the total of unread chat messages from the chat plugin into
     * CommunityManager.unreadTotal.
     */
    public static void refreshUnreadBadge(Context context) {
        CommunityManager.unreadTotal = KTChat.totalUnreadMessageCount(context);
    }

    /**
     * Fills the nickname and avatar of each chat user among targets from the community profile
     * request (account/user/info), one request per user, all under one tag. When every answer has
     * come, handler gets message 3; the first failure sends message 4 with its KTError in obj
     * instead. Groups and users without an id are skipped; with nobody to look up, message 3 is
     * sent at once and 0 is returned.
     *
     * @param forceRefresh true fetches from the server again, false may use cached answers
     * @return the tag of the requests, for BasePage.addRequest
     */
    public static int fetchUserInfo(boolean forceRefresh, List<KTChatTarget> targets, final Handler handler) {
        ArrayList<KTChatUser> users = new ArrayList<KTChatUser>();
        if (targets != null) {
            for (KTChatTarget target : targets) {
                if (target instanceof KTChatUser && !TextUtils.isEmpty(target.getId())) {
                    users.add((KTChatUser) target);
                }
            }
        }
        if (users.isEmpty()) {
            handler.sendEmptyMessage(3);
            return 0;
        }

        final AtomicInteger pending = new AtomicInteger(users.size());
        final AtomicBoolean failed = new AtomicBoolean(false);
        int tag = 0;
        for (final KTChatUser user : users) {
            NetManager.RequestOptions options = NetManager.RequestOptions.obtain();
            options.refresh = forceRefresh;
            KTNetRequest request = NetManager.createRequest(AccountApi.getRequestPrefix(), options, true, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
                    if (success && result instanceof UserModel) {
                        UserModel info = (UserModel) result;
                        user.nickname = info.nickname;
                        user.headUrl = info.headUrl;
                    } else if (failed.compareAndSet(false, true)) {
                        handler.sendMessage(handler.obtainMessage(4, error));
                    }
                    if (pending.decrementAndGet() == 0 && !failed.get()) {
                        handler.sendEmptyMessage(3);
                    }
                }
            });
            request.addParameter("user_id", user.userId);
            request.setSuccessObject(new UserModel());
            if (tag != 0) {
                request.setTag(tag);
            }
            tag = NetManager.dispatch(request);
        }
        return tag;
    }
}
