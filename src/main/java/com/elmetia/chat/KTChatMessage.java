package com.elmetia.chat;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat message model. Optional extra fields live in one JSONObject, created on first put and
 * exchanged as UTF-8 JSON bytes.
 */
public class KTChatMessage {

    // status field:
    public static final int STATUS_CREATE = 0x00;  // host local create, not send to server yet.
    public static final int STATUS_ACK_UNREAD = 0x01;    // ack the message has been unread. server received the message..
    public static final int STATUS_ACK_READ = 0x02;    // ack the message has been read. server received and the receiver has already read the message.
    public static final int STATUS_SENDING = 0x03;    // Setting a message which is sending.
    public static final int STATUS_SENT = 0x04;    // Setting a message is sent success.
    public static final int STATUS_SENDFAILED = 0x05;    // Setting a message is sent failed.

    public static final int MESSAGETYPE_AUDIO = 0x01; //audio type
    public static final int MESSAGETYPE_IMAGE = 0x02; //image type.
    public static final int MESSAGETYPE_TEXT = 0x03; //char type
    public static final int MESSAGETYPE_USERDATA = 0x04; //userdata to send
    public int type;                        //type of this message
    public String text;                        //content in text
    public byte[] userData;                //content in userData
    public KTChatTarget sender;                // sender information
    public KTChatTarget receiver;            // receiver information
    public int status;                        // 标记消息的状态
    public String messageId;                // 消息id
    public long time;                        // 消息时间
    public String recordId;                // 本地数据库recordid


    public KTChatMedia media;
    private JSONObject extra;
    public boolean isPlaying = false;

    public int getIntExtra(String key, int defaultValue) {
        return extra == null ? defaultValue : extra.optInt(key, defaultValue);
    }

    public long getLongExtra(String key, long defaultValue) {
        return extra == null ? defaultValue : extra.optLong(key, defaultValue);
    }

    public String getStringExtra(String key, String defaultValue) {
        return extra == null ? defaultValue : extra.optString(key, defaultValue);
    }

    public boolean getBooleanExtra(String key, boolean defaultValue) {
        return extra == null ? defaultValue : extra.optBoolean(key, defaultValue);
    }

    /**
     * Created lazily, so the getters keep returning their defaults until the first put.
     */
    private JSONObject extras() {
        if (extra == null) {
            extra = new JSONObject();
        }
        return extra;
    }

    /**
     * A JSONException is dropped and the extra is left as it was.
     */
    public void putIntExtra(String key, int value) {
        try {
            extras().put(key, value);
        } catch (JSONException e) {
        }
    }

    public void putLongExtra(String key, long value) {
        try {
            extras().put(key, value);
        } catch (JSONException e) {
        }
    }

    public void putStringExtra(String key, String value) {
        try {
            extras().put(key, value);
        } catch (JSONException e) {
        }
    }

    public void putBooleanExtra(String key, boolean value) {
        try {
            extras().put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Null data, or bytes that are not valid UTF-8 JSON, leave the current extra unchanged.
     */
    public void setExtra(byte[] data) {
        if (data != null) {
            try {
                this.extra = new JSONObject(new String(data, "utf-8"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Null when no extra has been set.
     */
    public byte[] getExtra() {
        if (extra != null) {
            try {
                byte[] bytes = extra.toString().getBytes("utf-8");
                return bytes;
            } catch (UnsupportedEncodingException e) {
            }
        }
        return null;
    }

    /**
     * Copies only status and identity fields (record id, message id, time); content, type, sender,
     * receiver, media and extras stay as they are. A null src changes nothing.
     */
    public void copyValues(KTChatMessage src) {
        if (src != null) {
            status = src.status;
            recordId = src.recordId;
            messageId = src.messageId;
            time = src.time;
        }

    }


}
