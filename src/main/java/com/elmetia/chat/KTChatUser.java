package com.elmetia.chat;

/**
 * A chat user. Its id is the player's community user id; nickname and avatar are filled from the
 * community's user info (ChatNotificationHelper.fillUserInfo), and isBlocked is what the chat
 * plugin reports.
 */
public class KTChatUser extends KTChatTarget {

    public String userId;
    public String nickname;
    public String headUrl;
    public boolean isBlocked;

    @Override
    public String getId() {
        return userId;
    }

    @Override
    public String displayName() {
        return nickname;
    }

    @Override
    public String avatar() {
        return headUrl;
    }
}
