/*
 * Lets the user pick a friend to start a one-to-one chat, with an in-page search by nickname. On
 * view creation it checks login, requests the friend list, and passes a successful result to the
 * page handler. The handler keeps only chat-active friends, sorts them by name and stores them
 * under the friend-list key of listsByKey. Search builds a separate map under the search key from
 * substring matches, and clearing the search binds the stored friend list again. Choosing a friend
 * builds a KTChatUser and presents ChatController with it.
 */
package com.elmetia.chat.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.friends.api.FriendsApi;
import com.elmetia.chat.ChatNotificationHelper;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.adapter.ChatFriendItem;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.SortKeyUtils;
import com.elmetia.widget.KTClearableEditText;
import com.elmetia.widget.KTEmojiText;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SelectFriendsController extends BasePage implements EmojiInputListener {
	/**
	 * The two keys select which entry of a list map buildItems reads, depending on its isSearch
	 * flag.
	 */
	private final String FRIEND_LIST_KEY = "friendlist";
	private final String SEARCH_LIST_KEY = "searchlist";

    public SelectFriendsController(Context context, Intent data) {
        super(context, data);
        // The page is run by the overlay panel controller instead of the default one.
        setPageController(OverlayController.getPanel());
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.lanvotec_chat_selectfriends_layout;
        config.pageName = "chat_select_friend";
        config.trackPageView = true;
    }

    @Override
    protected String[] getEventNames() {
        // Only logout and friend deletion are handled in handleNotification; the other two
        // subscribed events have no branch.
        return new String[]{"kt.friend.requests.clear",
                "kt.friend.delete", "kt.newmsgstatus.changed", "kt.chat.user.logout.success"};
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        bindViewsAndLoadFriends();

        // Inflated with no parent; the footer shows the selection tip below the friend rows.
        View footerView = ((Activity) getActivityContext()).getLayoutInflater().inflate(R.layout.lanvotec_adapterview_footer_normal, null);
        ((KTEmojiText) footerView.findViewById(R.id.lanvotec_footerview_text)).setText(context.getString(R.string.kt_tip_select_chat_friend));
        friendListView.addFooterView(footerView);
    }

    private ListView friendListView;

    @Override
    protected View createTitleBar(Context context) {
        TitleBarBuilder.TitleBarConfig param = new TitleBarBuilder.TitleBarConfig();
        param.title = context.getString(R.string.kt_select_friend);
        param.showCloseButton = true;
        // Text changes run a search on every edit, and the clear button restores the stored friend
        // list.
        param.addSearchButton();

        param.searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters again from the full friend list on every edit; deleting back to an empty
                // string matches every nickname, since indexOf("") returns 0.
                searchFriends(s.toString());
            }
        };
        param.searchClearListener = new KTClearableEditText.OnClearListener() {
            @Override
            public void onClear(KTClearableEditText editText) {
                // Rebinds the stored friend list, not the last search result.
                showItems(listsByKey, false);
            }
        };
        return TitleBarBuilder.createTitleBar(context, this, param);
    }

    /**
     * Created in loadFriendList and set to null in onDestroy; between those it holds at most the
     * sorted friend list under FRIEND_LIST_KEY.
     */
    private HashMap<String, ArrayList<JsonModel>> listsByKey;
    private final int ACTION_GET_FRIEND_LIST = 0;

    @Override
    public boolean handleMessage(Message msg) {
        // A message that arrives after the page is destroyed is dropped before any view is
        // touched.
        if (isDestroyed()) {
            return false;
        }
        switch (msg.what) {
            case ACTION_GET_FRIEND_LIST:
                // msg.obj is the Paginator from the successful listFriends request.
                updateFriendList((Paginator) msg.obj);
                // hasFriends here reports whether the friend list has entries. The list
                // and the placeholder are always shown opposite to each other.
                friendListView.setVisibility(hasFriends() ? View.VISIBLE : View.GONE);
                showItems(listsByKey, false);
                noFriendLayout.setVisibility(hasFriends() ? View.GONE : View.VISIBLE);
                break;
        }
        // Passes every message on to the base page after handling it here.
        return super.handleMessage(msg);
    }

    /**
     * False when the map is null, the key is absent, or the stored list is empty.
     */
    protected boolean hasFriends() {
        if (listsByKey != null) {
            ArrayList<JsonModel> list = listsByKey.get(FRIEND_LIST_KEY);
            return list != null && !list.isEmpty();
        }
        return false;
    }

    private LinearLayout noFriendLayout;
    private void bindViewsAndLoadFriends() {
        friendListView = (ListView) getContentView().findViewById(R.id.lanvotec_friends_listview);
        PageUtils.clearFocusOnScroll(friendListView);
        noFriendLayout = (LinearLayout) getContentView().findViewById(R.id.lanvotec_chat_selectfriends_nofriend_layout);
        // Called again on kt.friend.delete, which looks up the views once more and reloads the
        // list from the start.
        loadFriendList();
    }

    @Override
    public void onDestroy(Context context) {
        // Clearing these releases the list data and the view when the page is destroyed.
        listsByKey = null;
        friendListView = null;
        super.onDestroy(context);
    }

    private void searchFriends(String key) {
        HashMap<String, ArrayList<JsonModel>> searchLists = new HashMap<String, ArrayList<JsonModel>>();
        ArrayList<JsonModel> friends = new ArrayList<JsonModel>();
        if (listsByKey.get(FRIEND_LIST_KEY) != null) {
            ArrayList<JsonModel> list = listsByKey.get(FRIEND_LIST_KEY);
            UserModel user;
            for (JsonModel j : list) {
                user = (UserModel) j;
                // Case-sensitive substring match on nickname, and each entry is cast to UserModel.
                if (user.nickname.indexOf(key) != -1) {
                    friends.add(user);
                }
            }
        }

        if (friends.size() == 0) {
            // The toast is shown and the empty search list is still bound, so the list becomes
            // blank.
            CommonUtils.showToast(R.string.kt_search_friend_noresults);
        }

        searchLists.put(SEARCH_LIST_KEY, friends);
        showItems(searchLists, true);
    }

    private void updateFriendList(Paginator p) {
        KTLog.v("KTChatSelectFriendController", "updateView4FriendList");

        ArrayList<JsonModel> listItems = p.getItems();
        if (listItems != null && !listItems.isEmpty()) {

            ArrayList<JsonModel> chatAvailableItems = new ArrayList<JsonModel>();
            for (JsonModel j : listItems) {
                UserModel user = (UserModel) j;
                // Only friends with chatActive set can be chosen for a chat.
                if (user.chatActive) {
                    chatAvailableItems.add(j);
                }
            }

            // If no friend is chat-active, nothing is stored, so hasFriends stays false and the
            // placeholder is shown.
            if (chatAvailableItems == null || chatAvailableItems.isEmpty()) {
                return;
            }
            sortByName(chatAvailableItems);
            // Replaces any earlier friend list stored under the key.
            listsByKey.put(FRIEND_LIST_KEY, chatAvailableItems);
        }
    }

    protected void loadFriendList() {
        // The map is created before the login check, so later lookups in searchFriends and
        // hasFriends still find a map when the user is not logged in.
        listsByKey = new HashMap<String, ArrayList<JsonModel>>();

        // When the user is not logged in, the method returns without requesting friends or showing
        // loading.
        boolean preLogin = PageUtils.ensureLoggedInWithIntent(this, null);
        if (!preLogin) {
            return;
        }

        KTLog.v("KTChatSelectFriendController", "getListData");
        showLoading();
        addRequest(FriendsApi.listFriends(null, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object data) {
                if (isDestroyed()) {
                    return;
                }
                hideLoading();
                Handler h = getHandler();
                if (success) {
                    // The result is handed to handleMessage on the page handler instead of being
                    // processed inside this callback.
                    h.sendMessage(h.obtainMessage(ACTION_GET_FRIEND_LIST, (Paginator) (result)));
                    showContent();
                } else {
                    PageUtils.showError(data);
                    // On failure, the error is shown and the content is revealed without any list
                    // being bound.
                    showContentImmediately();
                }
            }
        }));
    }

    private ArrayList<ListItem> buildItems(HashMap<String, ArrayList<JsonModel>> lists, boolean isSearch) {
        // Returns null once the content view is gone; otherwise returns a list that may be empty.
        if (getContentView() == null) {
            return null;
        }
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        // Search mode reads only the search entry, and normal mode reads only the friend entry, so
        // one map never mixes both.
        if (isSearch) {
            ArrayList<JsonModel> userList = lists.get(SEARCH_LIST_KEY);
            if (userList == null || userList.size() == 0) {
                // no search result
            } else {
                for (JsonModel json : userList) {
                    items.add(new ChatFriendItem(this, (UserModel) json));
                }
            }
        } else {
            ArrayList<JsonModel> userList = lists.get(FRIEND_LIST_KEY);
            if (userList == null || userList.size() == 0) {
                // no friend
            } else {
                for (JsonModel json : userList) {
                    items.add(new ChatFriendItem(this, (UserModel) json));
                }
            }
        }
        return items;
    }

    /**
     * Orders by the SortKeyUtils key when it is non-null, otherwise by the raw nickname, using the
     * default-locale Collator.
     */
    private void sortByName(final ArrayList<JsonModel> friendList) {
        final Collator collator = Collator.getInstance();
        Collections.sort(friendList, new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {
                String name1 = SortKeyUtils.getSortKey(((UserModel) object1).nickname);
                String name2 = SortKeyUtils.getSortKey(((UserModel) object2).nickname);
                if (name1 == null) {
                    name1 = ((UserModel) object1).nickname;
                }
                if (name2 == null) {
                    name2 = ((UserModel) object2).nickname;
                }
                return collator.compare(name1, name2);
            }
        });
    }

    private void showItems(HashMap<String, ArrayList<JsonModel>> userList, boolean isSearch) {
        // A new adapter is created on each call and replaces the current one.
        ItemAdapter adapter = new ItemAdapter(getActivityContext(), friendListView, buildItems(userList, isSearch));
        friendListView.setAdapter(adapter);
    }

    @Override
    protected void handleNotification(NotificationEvent notification) {
        if (notification.matchesName("kt.chat.user.logout.success")) {
            // Logging out of chat presents the chat login page.
            ChatLoginController loginPage = new ChatLoginController(getActivityContext(), null);
            presentPage(getActivityContext(), loginPage);
        } else if (notification.matchesName("kt.friend.delete")) {
            bindViewsAndLoadFriends();
        }
    }

    @Override
    public int[] getBindAdapterIds() {
        return new int[]{R.id.lanvotec_friends_listview};
    }

    @Override
    public void onItemEvent(ListItem item, int action, Object params) {
        switch (action) {
            case 1: {
                // params is passed on to openUserProfile unchanged.
                PageUtils.openUserProfile(this, params);
                break;
            }
            case 2: {
                HashMap<String, Object> argument = new HashMap<String, Object>();
                UserModel userModel = (UserModel) params;
                KTChatUser chatUser = new KTChatUser();
                // The selected UserModel's details are copied into a new KTChatUser, which becomes
                // the chat target with chatType 1.
                ChatNotificationHelper.fillUserInfo(userModel, chatUser);
                argument.put("target", chatUser);
                argument.put("chatType", 1);
                ChatController chatController = new ChatController(getActivityContext(), null, argument);
                presentPageFromContext(chatController);
                open(getActivityContext(), null, null);
                break;
            }
        }
    }
}
