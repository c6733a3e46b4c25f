package com.elmetia.chat;

/**
 * What KTChat.initWithConfig hands to the chat plugin: the game's chat key, which the base info
 * gives (KTBaseInfo.chatAppKey).
 */
public class KTChatConfig {

    public String appKey;
}
