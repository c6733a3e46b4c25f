/*
 * Lists chat sessions, both one-to-one and group, and keeps their rows in step with incoming
 * messages and content changes. Each resume requests the session list, throttled to once per
 * second. The success notification splits sessions into groups and users, requests group info for
 * each group, and fetches user info before building the list. The list is rebuilt either by the
 * user-info handler or once every group's info has arrived. Single rows are updated through
 * refreshSessionRow. The needsRefresh flag defers a full reload until onLoadingChanged reports
 * that loading is not active.
 */
package com.elmetia.chat.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.notification.NotificationEvent;
import com.elmetia.chat.ChatNotificationHelper;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatGroup;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.MenuPopup;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.item.ChatSessionItem;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(3)
public class ChatSessionsController extends BasePage implements EmojiInputListener {

    public ChatSessionsController(Context c, Intent data) {
        super(c, data);
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);

        // Full-screen layout with a title bar whose button opens friend selection for a new chat.
        config.layoutId = R.layout.lanvotec_chat_list_layout;
        config.pageName = "chat_conversations";
        config.trackPageView = true;
        config.showTitleBar = true;
    }

    @Override
    protected String[] getEventNames() {
        // kt.friend.delete is subscribed but its branch in handleNotification takes no action.
        return new String[]{"kt.chat.sessionlist.get.success", "kt.chat.sessionlist.get.failed", "kt.chat.message.receive_success", "kt.friend.delete", "kt.chat.session.content.changed",
                "kt.chat.messages.get.success", "kt.chat.user.logout.success", "kt.chat.groupinfo.request.success"};
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Every resume asks for the session list again, subject to the 1000 ms throttle in
        // refreshSessionList.
        refreshSessionList();
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarBuilder.TitleBarConfig param = new TitleBarBuilder.TitleBarConfig();
        param.title = context.getString(R.string.kt_chat);
        int createGroupResId = R.drawable.lanvotec_chat;
        // The title button presents SelectFriendsController so the user can start a new
        // conversation.
        param.addButton(createGroupResId, new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent mIntent = new Intent();
                SelectFriendsController selectPage = new SelectFriendsController(SdkCore.getAppContext(), mIntent);
                presentPage(SdkCore.getAppContext(), selectPage);
            }
        });
        return TitleBarBuilder.createTitleBar(context, this, param);
    }

    /**
     * Set in onViewCreated; refreshSessionRow and deleteSession check it for null before use.
     */
    private ListView listView;
    /**
     * groups and users hold subsets of the same objects as sessions, so a group updated in place
     * here is also updated in sessions; deleteSession removes a target from all three.
     */
    private ArrayList<KTChatGroup> groups;
    private ArrayList<KTChatTarget> users;
    private List<KTChatTarget> sessions;

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);

        listView = (ListView) getContentView().findViewById(R.id.lanvotec_chat_list_listview);
    }

    /**
     * Saved from the tapped item in onItemEvent, so the next rebuilt list restores that row
     * position.
     */
    private int scrollPosition;

    private void showList(ArrayList<ListItem> items) {
        ItemAdapter adapter = new ItemAdapter(getActivityContext(), listView, items);
        listView.setAdapter(adapter);
        // Position 0 is the adapter's default, so no selection is set for it.
        if (scrollPosition != 0) {
            listView.setSelection(scrollPosition);
        }
    }

    private long lastRefreshTime;

    private void refreshSessionList() {
        long currentTime = System.currentTimeMillis();
        // Example: a refresh at 5000 ms stores 5000; a call at 5600 returns early because 5600 <
        // 6000, and a call at 6000 goes through.
        if (currentTime < lastRefreshTime + 1000) {
            return;
        }
        lastRefreshTime = currentTime;
        KTChat.requestSessionList(getActivityContext());
    }

    private ArrayList<ListItem> createItems(List<KTChatTarget> sessions) {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (KTChatTarget session : sessions) {
            // Sessions with an empty displayName are skipped, so the list can have fewer rows than
            // sessions.
            if (!TextUtils.isEmpty(session.displayName())) {
                // The last message and unread count are read per session when the rows are built,
                // not kept on this page.
                KTChatMessage lastMessage = KTChat.lastMessage(SdkCore.getAppContext(), session);
                int unreadCount = KTChat.unreadMessageCount(SdkCore.getAppContext(), session);
                items.add(new ChatSessionItem(this, session, lastMessage, unreadCount));
            }
        }
        return items;
    }

    @Override
    public int[] getClickableIds() {
        return new int[]{R.id.lanvotec_chat_splashscreen_selectfriend_text};
    }

    /**
     * Counts group-info responses that matched an entry in groups since the last rebuild; it is
     * reset to 0 once it reaches groups.size().
     */
    private int groupUpdateCount;

    @Override
    public void handleNotification(NotificationEvent notification) {

        if (notification.matchesName("kt.chat.sessionlist.get.success")) {
            // sessions is replaced even when the payload is null; in that case groups and users
            // keep their previous contents.
            sessions = (List<KTChatTarget>) notification.obj;
            if (sessions != null) {
                // Both lists are reused and cleared, so entries from an earlier session list do
                // not stay.
                if (groups == null) {
                    groups = new ArrayList<KTChatGroup>();
                } else {
                    groups.clear();
                }

                if (users == null) {
                    users = new ArrayList<KTChatTarget>();
                } else {
                    users.clear();
                }

                KTChatTarget session;
                KTChatGroup group;
                for (int i = 0; i < sessions.size(); i++) {
                    session = sessions.get(i);
                    // A session that is neither a group nor a user goes into neither list but
                    // stays in sessions.
                    if (session instanceof KTChatGroup) {
                        group = (KTChatGroup) session;
                        groups.add(group);
                    } else if (session instanceof KTChatUser) {
                        users.add(session);
                    }
                }

                for (int i = 0; i < groups.size(); i++) {
                    // Each group's info is requested; every reply arrives as
                    // kt.chat.groupinfo.request.success and is counted in the last branch below.
                    KTChat.requestGroupInfo(getActivityContext(), groups.get(i).getId(), true);
                }
            }
            // User info is fetched only when at least one user session exists; with groups only,
            // the list is built in the group-info branch.
            if (sessions != null && users != null && users.size() > 0) {
                showLoading();
                // get user info
                Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        hideLoading();
                        switch (msg.what) {
                            // what 3 means the user info is ready, so the rows are built from the
                            // full sessions list, groups included.
                            case 3:
                                showList(createItems(sessions));
                                showContent();
                                break;
                            // what 4 carries a KTError; its description is shown and the content
                            // is revealed without the rebuilt list.
                            case 4:
                                KTError error = (KTError) msg.obj;
                                CommonUtils.showToast(error.description);
                                showContentImmediately();
                                break;
                        }
                        return false;
                    }
                });
                addRequest(ChatNotificationHelper.fetchUserInfo(false, users, handler));
            }
        } else if (notification.matchesName("kt.chat.sessionlist.get.failed")) {
            // A failed session request pushes ChatSplashPage onto the owner with a delay.
            ChatSplashPage splashPage = new ChatSplashPage(SdkCore.getAppContext(), null);
            getOwner().pushDelayed(getActivityContext(), splashPage, null, null);
        } else if (notification.matchesName("kt.chat.message.receive_success")) {
            // Updates the matching row in place and then reports the chat task as complete.
            onMessageReceived((KTChatMessage) notification.obj);
            CommonUtils.notifyIntegrateTaskComplete("chat");
        } else if (notification.matchesName("kt.friend.delete")) {
        } else if (notification.matchesName("kt.chat.session.content.changed")) {// session content changed
            // obj is the KTChatTarget whose row should be updated.
            refreshSessionRow((KTChatTarget) notification.obj);
        } else if (notification.matchesName("kt.chat.messages.get.success")) {// message get succeed
            // Only marks a pending reload; onLoadingChanged performs it.
            needsRefresh = true;
        } else if (notification.matchesName("kt.chat.user.logout.success")) {
            ChatLoginController loginPage = new ChatLoginController(getActivityContext(), null);
            presentPage(getActivityContext(), loginPage);
        } else if (notification.matchesName("kt.chat.groupinfo.request.success")) {
            // groups must already exist here; it is created by the first session-list success.
            KTChatGroup updatedGroup = (KTChatGroup) notification.obj;
            KTChatGroup group;
            for (int i = 0, size = groups.size(); i < size; i++) {
                group = groups.get(i);
                // A match copies the icon path, info and name into the stored group, which is the
                // same instance as in sessions, so the rebuilt rows show them.
                if (group.getId().equals(updatedGroup.getId())) {
                    groupUpdateCount++;
                    group.setGroupIconPath(updatedGroup.getGroupIconPath());
                    group.setGroupInfo(updatedGroup.getGroupInfo());
                    group.setGroupName(updatedGroup.getGroupName());
                    break;
                }
            }

            if (groupUpdateCount != 0) {
                // Example: with 3 groups, the first two matched replies only count up, and the
                // third rebuilds the list and resets the count; replies for unknown ids are not
                // counted.
                if (groupUpdateCount == groups.size()) {
                    showList(createItems(sessions));
                    showContent();
                    groupUpdateCount = 0;
                }
            }
        }

    }

    /**
     * Updates one row in place by sending event 2 to its item with the row's current view; a
     * target with no row marks needsRefresh instead.
     */
    private void refreshSessionRow(KTChatTarget target) {
        String id = target.getId();

        // Also returns before the first list is bound, while the list view has no adapter yet.
        if (TextUtils.isEmpty(id) || listView == null || listView.getAdapter() == null) {
            return;
        }
        ItemAdapter adapter = (ItemAdapter) listView.getAdapter();

        ListItem item = adapter.getItemByKey(id);
        if (item == null) {
            // the session is not in the list yet, reload the whole list later
            needsRefresh = true;
            return;
        }

        item.onEvent(2, 0, PageUtils.findViewForItem(listView, item));
    }

    private void onMessageReceived(KTChatMessage msg) {
        KTChatTarget qualifiedTarget = null;
        KTChatTarget receiver = msg.receiver;
        // Rows are keyed by the other party: the sender for a direct message, the group for a
        // group message; other receiver types leave the list unchanged.
        if (receiver instanceof KTChatUser) {
            qualifiedTarget = msg.sender;
        } else if (receiver instanceof KTChatGroup) {
            qualifiedTarget = receiver;
        }

        if (qualifiedTarget != null) {
            refreshSessionRow(qualifiedTarget);
        }
    }

    @Override
    public void onItemEvent(ListItem item, int action, Object params) {
        // Every item event stores the position, so the next rebuild scrolls back to this row.
        scrollPosition = item.getPosition();
        switch (action) {
            case 2: {
                Object sessionObject = params;
                HashMap<String, Object> argument = new HashMap<String, Object>();
                argument.put("target", sessionObject);
                // Only KTChatUser targets open a ChatController with chatType 1; tapping a group
                // session opens nothing from here.
                if (sessionObject instanceof KTChatUser) {
                    argument.put("chatType", 1);
                    ChatController chatController = new ChatController(getActivityContext(), null, argument);
                    presentPageFromContext(chatController);
                }
                break;
            }
            case 3: {// show menu
                final Object target = params;
                MenuPopup.MenuParams parameter = new MenuPopup.MenuParams();
                parameter.callback = new com.elmetia.widget.menu.MenuPopup.Callback() {
                    @Override
                    public void onItemSelected(com.elmetia.widget.menu.MenuPopup menu, MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.lanvotec_menuitem_chatsessions_delete) {
                            // The only menu entry handled is delete; other selections and
                            // dismissal do nothing.
                            deleteSession((KTChatTarget) target);
                        }
                    }

                    @Override
                    public void onDismissed(com.elmetia.widget.menu.MenuPopup menu) {
                    }
                };
                parameter.menuResId = R.menu.lanvotec_menu_chatsessions;
                computeAnchorRect(parameter);
                // The popup is anchored to the tapped item inside listView.
                MenuPopup.showListMenu(getActivityContext(), listView, item, parameter);
                break;
            }
        }

    }

    /**
     * Removes the session through KTChat and then locally from every list and from the adapter row
     * by id, without requesting the session list again.
     */
    private void deleteSession(KTChatTarget target) {
        KTChat.deleteSession(getActivityContext(), target, true);
        // The unread badge is refreshed after the deletion, because the deleted session's unread
        // messages no longer count.
        ChatNotificationHelper.refreshUnreadBadge(getActivityContext());
        sessions.remove(target);
        if (users != null) {
            users.remove(target);
        }

        if (groups != null) {
            groups.remove(target);
        }

        if (listView != null) {
            // The row is removed from the existing adapter and the adapter is notified, so the
            // rest of the list keeps its state.
            ItemAdapter adapter = ItemAdapter.ofView(listView);
            adapter.removeByKey(target.getId());
            adapter.notifyChanged();
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Example: when loading starts the flag is cleared; a kt.chat.messages.get.success during
        // loading sets it again; when loading ends, one refreshSessionList runs, still subject to
        // its 1000 ms throttle.
        if (isLoading) {
            // if in loading state, don't refresh. only refresh after loading complete.
            needsRefresh = false;
        }

        // a refresh was requested meanwhile, do it now
        if (needsRefresh) {
            needsRefresh = false;
            refreshSessionList();
        }
    }

    /**
     * Set by messages.get.success and by content changes for unknown rows, and consumed only in
     * onLoadingChanged.
     */
    private boolean needsRefresh;

    @Override
    protected boolean isFullScreen() {
        return true;
    }

}
