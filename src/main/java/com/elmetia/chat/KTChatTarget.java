package com.elmetia.chat;

/**
 * Whom a chat session is held with: a user (KTChatUser) or a group (KTChatGroup). The chat plugin
 * knows it by its id; the chat pages show its display name and avatar.
 */
public abstract class KTChatTarget {

    public abstract String getId();

    public abstract String displayName();

    /**
     * The avatar's URL, or null or empty when there is none.
     */
    public abstract String avatar();
}
