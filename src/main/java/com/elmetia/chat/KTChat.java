package com.elmetia.chat;

import android.content.Context;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.PluginCenter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static front for the chat feature. Every call is forwarded by method name to the first plugin in
 * the "chat" category, with arguments packed into a map under fixed keys. With no plugin, calls do
 * nothing and queries return null, 0 or LOGIN_STATUS_NOTLOGIN.
 */
public class KTChat {

    /**
     * Values expected from the plugin's "loginStatus"; loginStatus() passes its Integer through
     * unchanged.
     */
    public static final int LOGIN_STATUS_OFFLINE = -1;
    public static final int LOGIN_STATUS_NOTLOGIN = 0;
    public static final int LOGIN_STATUS_ONLINE = 1;

    private static boolean available; // this property record a value whether the plugin is available.
    private static KTPlugin plugin;
    private static boolean initialized;

    /**
     * available always mirrors the latest lookup, so a rescan can also turn it back to false.
     */
    private static void refreshPlugin(Context context) {
        plugin = findPlugin(context);
        available = (plugin != null);
    }

    /**
     * Only the first entry of the category is used; a null or empty list counts as no plugin.
     */
    private static KTPlugin findPlugin(Context context) {
        ArrayList<KTPlugin> plugins = PluginCenter.getPluginsInCategory(context, "chat");
        if (plugins != null && !plugins.isEmpty()) {
            return plugins.get(0);
        }

        return null;
    }

    /**
     * Returns null without contacting anything when no plugin is known. This never rescans, so
     * calls made before isAvailable or initWithConfig found a plugin are dropped.
     */
    private static Object callPlugin(Context context, String method, HashMap<String, Object> params) {
        if (available) {
            Object ret = KTPluginExecutor.execute(context, plugin.getName(context), method, params, null);
            return ret;
        }
        return null;
    }

    /**
     * 查询chat系统是否可用
     *
     * @param context 上下文
     * @return boolean
     */
    public static boolean isAvailable(Context context) {
        // Before initWithConfig has run, every call rescans, so a plugin added later is still
        // found; afterwards the stored flag is returned as is.
        if (!initialized) {
            refreshPlugin(context);
        }
        return available;
    }

    /**
     * 用指定的配置初始化chat系统
     *
     * @param context 上下文
     * @param config  配置
     */
    public static void initWithConfig(Context context, KTChatConfig config) {
        // Rescans only while no plugin is known; a plugin already found is reused.
        if (!available) {
            refreshPlugin(context);
        }
        if (!available) {
            return;
        }
        // A null config is passed as a null map, not as an empty one.
        HashMap<String, Object> params = null;
        if (config != null) {
            params = new HashMap<String, Object>();
            params.put("config", config);
        }

        KTPluginExecutor.execute(context, plugin.getName(context), "initWithConfig", params, null);
        // Set whatever the plugin returns and never cleared; from here on isAvailable stops
        // rescanning.
        initialized = true;
    }

    /**
     * 登陆chat系统
     *
     * @param context  the context.
     * @param username account.
     * @param password password.
     */
    public static void login(Context context, String username, String password) {
        // Same guard as callPlugin, written out directly; login itself never rescans.
        if (!available) {
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        // With no password the key is left out instead of mapping to null.
        if (password != null) {
            params.put("password", password);
        }
        KTPluginExecutor.execute(context, plugin.getName(context), "login", params, null);
    }

    /**
     * 登出chat系统
     *
     * @param context 上下文
     */
    public static void logout(Context context) {
        callPlugin(context, "logout", null);
    }

    /**
     * 获取当前登录用户
     *
     * @param context 上下文
     * @return current user.
     */
    public static KTChatUser currentLoginUser(Context context) {
        Object ret = callPlugin(context, "currentLoginUser", null);
        // The plugin must return a KTChatUser or null; any other type throws ClassCastException
        // here.
        return (KTChatUser) ret;
    }

    /**
     * 发送一条消息
     *
     * @param context 上下文
     * @param message 消息
     */
    public static void sendMessage(Context context, KTChatMessage message) {
        // Map keys such as "message", "target", "user" and "group" must match the names on the
        // plugin's side exactly.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message", message);
        // The map is built even with no plugin; callPlugin then discards it and the return value
        // is ignored.
        callPlugin(context, "sendMessage", params);
    }

    /**
     * 清空和该对象所有消息记录
     *
     * @param context 上下文
     * @param target  会话对象
     */
    public static void deleteMessages(Context context, KTChatTarget target) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        callPlugin(context, "deleteMessages", params);
    }

    /**
     * 删除一条消息
     *
     * @param context 上下文
     * @param message 消息
     */
    public static void deleteMessage(Context context, KTChatMessage message) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message", message);
        callPlugin(context, "deleteMessage", params);
    }

    /**
     * 删除一个会话
     *
     * @param context        上下文
     * @param target         会话对象
     * @param removeMessages 是否删除消息记录, boolean
     */
    public static void deleteSession(Context context, KTChatTarget target, boolean removeMessages) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        params.put("removeMessages", removeMessages);
        callPlugin(context, "deleteSession", params);
    }

    /**
     * 请求会话的历史消息记录,聊天消息
     *
     * @param context 上下文
     * @param target  会话对象
     * @param more    作为 refresh 参数传给插件
     */
    public static void requestMessages(Context context, KTChatTarget target, boolean more) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        params.put("refresh", more);
        callPlugin(context, "requestMessages", params);
    }

    /**
     * 计算未读消息总量
     *
     * @param context 上下文
     * @return 未读消息总量, int
     */
    public static int totalUnreadMessageCount(Context context) {
        Object ret = callPlugin(context, "totalUnreadMessageCount", null);
        if (ret != null) {
            // The plugin must answer with an Integer; with no plugin the count is 0.
            return ((Integer) ret).intValue();
        }
        return 0;
    }

    /**
     * 返回会话中的未读消息数量
     *
     * @param context 上下文
     * @param target  会话对象
     * @return 未读消息数量, int
     */
    public static int unreadMessageCount(Context context, KTChatTarget target) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        Object ret = callPlugin(context, "unreadMessageCount", params);
        if (ret != null) {

            // Same Integer rule as totalUnreadMessageCount.
            return ((Integer) ret).intValue();
        }
        return 0;
    }

    /**
     * 返回会话里的最后一条消息
     *
     * @param context 上下文
     * @param target  会话对象
     * @return 消息
     */
    public static KTChatMessage lastMessage(Context context, KTChatTarget target) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        Object ret = callPlugin(context, "lastMessage", params);
        // Null when no plugin is present or the plugin returns nothing; any other type than
        // KTChatMessage throws here.
        return (KTChatMessage) ret;
    }

    /**
     * 请求会话列表
     *
     * @param context 上下文
     */
    public static void requestSessionList(Context context) {
        callPlugin(context, "requestSessionList", null);
    }

    /**
     * 标记消息为已读
     *
     * @param context 上下文
     * @param message 消息对象
     */
    public static void markMessageAsRead(Context context, KTChatMessage message) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message", message);
        callPlugin(context, "markMessageAsRead", params);
    }

    /**
     * 将该会话中的消息设置为已读
     *
     * @param context 上下文
     * @param target  会话对象
     */
    public static void markMessagesAsRead(Context context, KTChatTarget target) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        callPlugin(context, "markMessagesAsRead", params);
    }

    /**
     * 将会话置顶
     *
     * @param context 上下文
     * @param target  会话对象
     */
    public static void moveSessionToTop(Context context, KTChatTarget target) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        callPlugin(context, "moveSessionToTop", params);
    }

    /**
     * 取消屏蔽用户
     *
     * @param context the context.
     * @param user    user target to move out blockedList
     */
    public static void unblockUser(Context context, KTChatUser user) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("user", user);
        callPlugin(context, "unblockUser", params);
    }

    /**
     * 屏蔽用户
     *
     * @param context the context.
     * @param user    user target to add blockedList
     */
    public static void blockUser(Context context, KTChatUser user) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("user", user);
        callPlugin(context, "blockUser", params);
    }

    /**
     * 请求已被屏蔽的用户列表
     *
     * @param context the context
     */
    public static void requestBlockedList(Context context) {
        callPlugin(context, "requestBlockedList", null);
    }

    /**
     * 下载消息
     *
     * @param context 上下文
     * @param message 消息
     */
    public static void downloadMessage(Context context, KTChatMessage message) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message", message);
        callPlugin(context, "downloadMessage", params);
    }

    /**
     * 刷新用户信息
     *
     * @param context 上下文
     * @param user    the user.
     */
    public static void requestUserInfo(Context context, KTChatUser user) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("user", user);
        callPlugin(context, "requestUserInfo", params);
    }

    /**
     * 查询登录状态
     *
     * @param context 上下文
     * @return LOGIN_STATUS_OFFLINE    -1
     * LOGIN_STATUS_NOTLOGIN   0
     * LOGIN_STATUS_ONLINE     1
     */
    public static final int loginStatus(Context context) {
        Object ret = callPlugin(context, "loginStatus", null);
        if (ret != null) {
            return ((Integer) ret).intValue();
        }
        // With no plugin this reports not logged in, the same value a plugin gives for a
        // logged-out user.
        return LOGIN_STATUS_NOTLOGIN;
    }

    /**
     * 激活会话
     *
     * @param context 上下文
     * @param target  会话对象
     */
    public static final void activateSession(Context context, KTChatTarget target) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        callPlugin(context, "activateSession", params);
    }

    /**
     * 取消激活会话
     *
     * @param context 上下文
     * @param target  会话对象
     */
    public static final void deactivateSession(Context context, KTChatTarget target) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        callPlugin(context, "deactivateSession", params);
    }

    /**
     * 开始讲话
     *
     * @param context     上下文
     * @param target      会话
     * @param whineMode   whineMode
     * @param realtime    是否是实时录音
     * @param maxDuration 最大录音时间
     */
    public static final void startTalk(Context context, KTChatTarget target, int whineMode, boolean realtime,
            int maxDuration) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        // whineMode, realtime and maxDuration go into the map as boxed Integer and Boolean values.
        params.put("whineMode", whineMode);
        params.put("realtime", realtime);
        params.put("maxDuration", maxDuration);
        callPlugin(context, "startTalk", params);
    }

    /**
     * 停止讲话
     *
     * @param context 上下文
     */
    public static final void stopTalk(Context context) {
        callPlugin(context, "stopTalk", null);
    }

    /**
     * 播放语音消息
     *
     * @param context 上下文
     * @param message 语音信息
     */
    public static final void playMessage(Context context, KTChatMessage message) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message", message);
        callPlugin(context, "playMessage", params);
    }

    /**
     * 停止播放语音消息
     *
     * @param context 上下文
     */
    public static final void stopPlay(Context context) {
        callPlugin(context, "stopPlay", null);
    }

    /**
     * 返回音量
     *
     * @param context 上下文
     * @return int
     */
    public static final int talkingPower(Context context) {
        Object ret = callPlugin(context, "talkingPower", null);
        if (ret != null) {
            // The plugin must answer with an Integer; with no plugin this is 0.
            return ((Integer) ret).intValue();
        }
        return 0;
    }

    /**
     * 重置查询条件
     *
     * @param context 上下文
     */
    public static final void resetGroupSearch(Context context) {
        callPlugin(context, "resetGroupSearch", null);
    }

    /**
     * 以当前查询条件从本地查询群组
     *
     * @param context 上下文
     */
    public static final void getLocalGroupSearchList(Context context) {
        callPlugin(context, "getLocalGroupSearchList", null);
    }

    /**
     * 请求群组列表
     *
     * @param context 上下文
     */
    public static final void requestGroupList(Context context) {
        callPlugin(context, "requestGroupList", null);
    }

    /**
     * 请求群成员列表
     *
     * @param context   上下文
     * @param group     群组信息
     * @param pageIndex 从第几页开始加载
     */
    public static final void requestGroupMemberList(Context context, KTChatGroup group, int pageIndex) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("group", group);
        // pageIndex goes into the map as a boxed Integer.
        params.put("pageIndex", pageIndex);
        callPlugin(context, "requestGroupMemberList", params);
    }

    /**
     * 创建群组
     *
     * @param context 上下文
     * @param group   群组信息
     */
    public static final void createGroup(Context context, KTChatGroup group) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("group", group);
        callPlugin(context, "createGroup", params);
    }

    /**
     * 删除群组
     *
     * @param context 上下文
     * @param group   群组信息
     */
    public static final void dismissGroup(Context context, KTChatGroup group) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("group", group);
        callPlugin(context, "dismissGroup", params);
    }

    /**
     * 修改群信息
     *
     * @param context 上下文
     * @param group   群组信息
     */
    public static final void requestModifyGroupInfo(Context context, KTChatGroup group) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("group", group);
        callPlugin(context, "requestModifyGroupInfo", params);
    }

    /**
     * 申请加入群组
     *
     * @param context 上下文
     * @param group   KTChatGroup
     */
    public static final void joinGroup(Context context, KTChatGroup group) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("group", group);
        callPlugin(context, "joinGroup", params);
    }

    /**
     * 申请退出群组
     *
     * @param context Context
     * @param group   KTChatGroup
     */
    public static final void leaveGroup(Context context, KTChatGroup group) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("group", group);
        callPlugin(context, "leaveGroup", params);
    }

    /**
     * 踢出成员
     *
     * @param context 上下文
     * @param group   KTChatGroup
     * @param user    KTChatUser
     */
    public static final void kickoutUser(Context context, KTChatGroup group, KTChatUser user) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("group", group);
        params.put("user", user);
        callPlugin(context, "kickoutUser", params);
    }

    /**
     * 转移群主
     *
     * @param context 上下文
     * @param group   KTChatGroup
     * @param user    KTChatUser
     */
    public static final void changeGroupOwner(Context context, KTChatGroup group, KTChatUser user) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("group", group);
        params.put("user", user);
        callPlugin(context, "changeGroupOwner", params);
    }

    /**
     * 邀请用户进入群组
     *
     * @param context       Context
     * @param group         KTChatGroup
     * @param user          KTChatUser
     * @param inviteMessage String
     */
    public static final void inviteUserToGroup(Context context, KTChatGroup group, KTChatUser user,
            String inviteMessage) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("group", group);
        params.put("user", user);
        params.put("inviteMessage", inviteMessage);
        callPlugin(context, "inviteUserToGroup", params);
    }

    /**
     * 申请进入群组
     *
     * @param context    Context
     * @param group      KTChatGroup
     * @param reqMessage String
     */
    public static final void requestJoinGroup(Context context, KTChatGroup group, String reqMessage) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("group", group);
        params.put("reqMessage", reqMessage);
        callPlugin(context, "requestJoinGroup", params);
    }

    /**
     * 回复申请
     *
     * @param context  上下文
     * @param group    KTChatGroup
     * @param user     KTChatUser
     * @param agreeMsg String
     * @param isAgree  boolean
     */
    public static final void replyJoinGroup(Context context, KTChatGroup group, KTChatUser user,
            String agreeMsg, boolean isAgree) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("group", group);
        params.put("user", user);
        params.put("agreeMsg", agreeMsg);
        // isAgree goes into the map as a boxed Boolean.
        params.put("isAgree", isAgree);
        callPlugin(context, "replyJoinGroup", params);
    }
    /**
     * 请求一个群组信息
     *
     * @param context      上下文
     * @param groupID      groupID
     * @param forceRequest boolean
     */
    public static final void requestGroupInfo(Context context, String groupID, boolean forceRequest) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("groupID", groupID);
        // forceRequest goes into the map as a boxed Boolean.
        params.put("forceRequest", forceRequest);
        callPlugin(context, "requestGroupInfo", params);
    }

}
