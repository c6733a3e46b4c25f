/*
 * Lists the signed-in user's friends and, above the list, a strip of friend-request avatars with a
 * count badge. Loading runs in a fixed order through the page handler. loadFriendList either
 * reuses a paginator passed to the constructor or fetches the friends. Message 0 stores the list
 * and, unless requests are pending, calls loadFriendRequests. Message 2 binds the friend list and
 * builds the request strip, and message 4 hides loading. friendsByKey holds the friends under
 * friendListKey and is shared by updateFriendList, removeFriend, buildItems and refreshAdapter.
 * Notifications remove deleted friends and hide or show the request views.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefStore;
import com.elmetia.account2.LoginManager;
import com.elmetia.adapter.FriendAdderItem;
import com.elmetia.adapter.FriendItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.friends.FriendRequestsViewer;
import com.elmetia.friends.api.FriendsApi;
import com.elmetia.model.FriendStatus;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.PageNavigator;
import com.elmetia.widget.PressDimListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MyFriendsPage extends BasePage implements TextWatcher,
        EmojiInputListener {

    /**
     * Paginator from the constructor's data map, kept only when no friend requests are pending;
     * loadFriendList uses it once and then sets it to null.
     */
    private Paginator pagination;
    /**
     * Total from the last request fetch. It stays 0 until updateFriendRequests runs, and onResume
     * compares it with the stored count only once it is non-zero.
     */
    private int requestCount;
    private ListView listView;
    private RelativeLayout requestLayout;
    private TextView newMsgText;
    private LinearLayout newMsgLayout;
    /**
     * Created empty on every loadFriendList call and filled by updateFriendList; set to null again
     * in onDestroy.
     */
    private HashMap<String, ArrayList<JsonModel>> friendsByKey;
    private final String friendListKey = "friendlist";
    /**
     * Key that buildItems reads when it is asked for a search list.
     */
    private final String searchKey = "search";
    /**
     * Caps the number of request avatars in showRequestGallery; set to 5 in either orientation.
     */
    private int columnCount;
    private ArrayList<JsonModel> requestList;
    /**
     * Adapter of the request-avatar strip, replaced on every showRequestGallery call.
     */
    private ItemAdapter requestAdapter;

    public MyFriendsPage(Context context, Intent intent,
            HashMap<String, Object> data) {
        super(context, intent);
        // While friend requests are pending, a paginator passed in is ignored, so loadFriendList
        // fetches the friends instead.
        if (!FriendRequestsViewer.hasPendingRequests() && data != null) {
            pagination = (Paginator) data.get("pagination");
        }
        boolean vertical = SdkCore.getAppContext().getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        columnCount = vertical ? 5 : 5;

        setPageController(OverlayController.getPanel());
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.lanvotec_friendslist_layout;
        config.pageName = "friends";
        config.trackPageView = true;
    }

    @Override
    protected String[] getEventNames() {
        return new String[] { "kt.friend.delete",
                "kt.friend.requests.clear",
                "kt.newmsgstatus.changed" };
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected View createTitleBar(Context context) {
        final Activity activity = (Activity) context;
        final TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
        config.title = context.getString(R.string.kt_my_friends);
        config.showCloseButton = true;
        config.addButton(R.drawable.lanvotec_button_addfriend_icon,
                new ThrottledClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        final Context context = getPageContext();
                        AddFriendsPage page = new AddFriendsPage(context, null);
                        presentPage(context, page);
                    }
                });
        return TitleBarBuilder.createTitleBar(context, this, config);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        ((TextView) view.findViewById(R.id.lanvotec_simpletitlebar_left)).setText(R.string.kt_all_players);
        view.findViewById(R.id.lanvotec_simpletitlebar_left)
                .setOnClickListener(new ThrottledClickListener() {

                    @Override
                    public void onSafeClick(View v) {
                        if (LoginManager.isLoggedIn()) {
                            AllPlayersPage page = new AllPlayersPage(
                                    SdkCore.getAppContext(), new Intent());
                            final PageNavigator owner = getOwner();
                            owner.push(getPageContext(), page, null, null);
                            owner.remove(getPageContext(), MyFriendsPage.this);
                        } else {
                            pushPage(getPageContext());
                        }
                    }
                });
        initViews();
    }

    /**
     * Clears the pending flag before presenting AddFriendsPage, so the next resume takes the
     * normal path. Returns true when it presented the page, which lets onResume stop.
     */
    private boolean presentAddFriendsIfPending() {
        if (FriendRequestsViewer.hasPendingRequests()) {
            FriendRequestsViewer.clearPending();
            final Intent intent = new Intent();
            AddFriendsPage page = new AddFriendsPage(SdkCore.getAppContext(),
                    intent);
            presentPageFromContext(page);
            return true;
        }

        return false;
    }

    /**
     * Drops messages after destruction, since the views and friendsByKey have been released by
     * then. Handled messages still go on to the base class.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (isDestroyed()) {
            return false;
        }

        switch (msg.what) {
        // Message 0 carries the friend Paginator: the list is stored first, and the request fetch
        // that follows is what binds it to the view.
        case 0:
            updateFriendList((Paginator) msg.obj);
            if (!FriendRequestsViewer.hasPendingRequests()) {
                loadFriendRequests();
            }
            break;
        // Message 2 carries the request Paginator, posted 10 ms after the request fetch completes.
        case 2:
            updateFriendRequests((Paginator) msg.obj);
            break;
        case 4:
            hideLoading();
            break;
        }
        return super.handleMessage(msg);
    }

    /**
     * findViews must run first, because the click binding uses requestLayout and message handling
     * uses the views it finds.
     */
    private void initViews() {
        findViews();
        loadFriends();
        bindRequestClickListeners();
    }

    /**
     * Stops if AddFriendsPage was presented. Otherwise, once a request total is known, it is
     * compared with the count stored by Tools. A difference, e.g. 3 known and 5 stored, adopts the
     * stored 5 and reloads the friends.
     */
    @Override
    public void onResume(Context context) {
        super.onResume(context);
        if (presentAddFriendsIfPending()) {
            return;
        }
        if (requestCount != 0) {
            int friendRequests = Tools.getFriendRequestNum(context);
            if (requestCount != friendRequests) {
                requestCount = friendRequests;
                loadFriends();
            }
        }
    }

    /**
     * Releases the view and data references and clears the pending-requests flag held by
     * FriendRequestsViewer before the base teardown.
     */
    @Override
    public void onDestroy(Context context) {
        pagination = null;
        requestAdapter = null;
        requestList = null;
        friendsByKey = null;
        listView = null;
        newMsgLayout = null;
        requestLayout = null;
        newMsgText = null;

        FriendRequestsViewer.clearPending();
        super.onDestroy(context);
    }

    public void findViews() {
        listView = (ListView) getView().findViewById(
                R.id.lanvotec_friends_listview);
        PageUtils.clearFocusOnScroll(listView);
        newMsgLayout = (LinearLayout) getView().findViewById(
                R.id.lanvotec_tabindicator_new_msg_layout);
        requestLayout = (RelativeLayout) getView().findViewById(
                R.id.lanvotec_friendspage_friends_request_layout);
        newMsgText = (TextView) getView().findViewById(
                R.id.lanvotec_tabindicator_new_msg);
        setHeaderVisible(true);
    }

    public void loadFriends() {
        loadFriendList();
    }

    /**
     * Stores the current total as already seen before the request page opens, so the next
     * updateFriendRequests badge counts only requests beyond it.
     */
    private void openFriendRequests() {
        Tools.setFriendRequestNum(getPageContext(), requestCount);
        presentPage(SdkCore.getAppContext(),
                new FriendRequestsPage(SdkCore.getAppContext(), new Intent()));
    }

    /**
     * Both the request view and the request layout open the friend request page through one
     * throttled listener; the layout also gets a PressDimListener for touches.
     */
    public void bindRequestClickListeners() {
        final Activity activity = (Activity) getPageContext();
        final ThrottledClickListener listener = new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                openFriendRequests();
            }
        };

        getView().findViewById(
                R.id.lanvotec_friendspage_friends_request_view)
                .setOnClickListener(listener);
        requestLayout.setOnClickListener(listener);
        requestLayout.setOnTouchListener(new PressDimListener());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void setHeaderVisible(boolean visible) {
    }

    @Override
    protected void handleNotification(NotificationEvent notification) {
        super.handleNotification(notification);
        // Only arg1 is read: above 0 it hides the standalone request view, otherwise it shows it.
        if (notification.matchesName("kt.friend.requests.clear")) {
            setRequestsVisible(notification.arg1 > 0);
        } else if (notification.matchesName("kt.friend.delete")) {
            // The notification object must be the deleted friend's UserModel, or the userId read
            // fails.
            UserModel friend = (UserModel) notification.obj;
            removeFriend(friend.userId);
        } else if (notification.matchesName("kt.newmsgstatus.changed")) {
            if (notification.arg1 == 4
                    && notification.arg2 > 0) {
            }
        }

    }

    /**
     * Copies the current friend list and drops every entry with a matching userId, duplicates
     * included. It then stores the copy under the same key and rebuilds the adapter, so the
     * paginator's own list is left untouched. friendsByKey must exist, and userId must be non-null
     * because equals is called on it.
     */
    private void removeFriend(String userId) {
        ArrayList<JsonModel> list = new ArrayList<JsonModel>();
        if (friendsByKey.get(friendListKey) != null) {
            for (JsonModel item : friendsByKey.get(friendListKey)) {
                list.add(item);
            }
        }

        Iterator<JsonModel> iter = list.iterator();
        while (iter.hasNext()) {
            JsonModel item = iter.next();
            UserModel userModel = (UserModel) item;
            if (userId.equals(userModel.userId)) {
                iter.remove();
            }
        }
        friendsByKey.put(friendListKey, list);
        refreshAdapter(friendsByKey, false);
    }

    /**
     * Only stores the items; the list view is bound later by updateFriendRequests or removeFriend.
     */
    private void updateFriendList(Paginator pagination) {
        KTLog.v("YpMyFirendsPage", "updateView4FriendList");
        ArrayList<JsonModel> dataList = pagination.getItems();
        friendsByKey.put(friendListKey, dataList);
    }

    /**
     * Rebuilds the friend list, then sets the request views from the request total and the count
     * stored by Tools. When they differ, the badge shows total minus stored, or the whole total if
     * the difference is negative. For example, total 7 and stored 4 give 3; total 2 and stored 5
     * give 2; any total of 100 or more shows N. When they are equal, the strip is hidden and the
     * plain request view is shown, and with no requests both are hidden.
     */
    private void updateFriendRequests(final Paginator pagination) {
        KTLog.v("YpMyFirendsPage", "updateView4FriendRequests");
        refreshAdapter(friendsByKey, false);
        requestCount = pagination.getTotal();
        if (requestCount > 0) {
            final Context context = getPageContext();
            final int friendRequests = Tools.getFriendRequestNum(context);
            if (requestCount != friendRequests) {
                int showNum = requestCount - friendRequests;
                showNum = showNum < 0 ? requestCount : showNum;
                String showNewCountNum = String.valueOf(showNum);
                if (pagination.getTotal() >= 100) {
                    showNewCountNum = "N";
                }
                newMsgText.setText(showNewCountNum);
                requestLayout.setVisibility(View.VISIBLE);

                final List<JsonModel> active = pagination.getItems();
                final ArrayList<UserModel> users = new ArrayList<UserModel>();
                int index = 0;
                // at most five request avatars are shown
                int loopLimit = showNum < 5 ? showNum : 5;
                // showNum is at least 1 here, and the check after each add stops at loopLimit;
                // e.g. showNum 3 copies three avatars, and 8 copies five.
                for (JsonModel item : active) {
                    UserModel user = new UserModel();
                    // Each item must be a FriendStatus; only its user's headUrl goes into a fresh
                    // UserModel for the avatar.
                    user.headUrl = ((FriendStatus) item).user.headUrl;
                    users.add(user);

                    if (++index >= loopLimit) {
                        break;
                    }
                }

                showRequestGallery(users);
            } else {
                requestLayout.setVisibility(View.GONE);
                // getView can be null once the page's view is gone, so the lookup is skipped then.
                if (getView() == null) {
                    return;
                }
                View view = getView().findViewById(
                        R.id.lanvotec_friendspage_friends_request_view);
                view.setVisibility(View.VISIBLE);
                // In this branch the plain request view opens the request page without storing the
                // seen count first, unlike openFriendRequests.
                view.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        FriendRequestsPage page = new FriendRequestsPage(
                                SdkCore.getAppContext(), new Intent());
                        presentPage(SdkCore.getAppContext(), page);
                    }
                });
                view.setOnTouchListener(new PressDimListener());
            }
        } else {
            requestLayout.setVisibility(View.GONE);
            if (getView() == null) {
                return;
            }
            getView().findViewById(
                    R.id.lanvotec_friendspage_friends_request_view)
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Starts from an empty map on every call. A paginator handed in is posted as message 0 and
     * dropped, so only the first load reuses it. Otherwise the method returns early when the login
     * check fails; a successful fetch posts message 0 and a failure shows the error.
     */
    protected void loadFriendList() {
        friendsByKey = new HashMap<String, ArrayList<JsonModel>>();
        if (pagination != null) {
            getHandler()
                    .obtainMessage(0,
                            pagination).sendToTarget();
            pagination = null;
        } else {
            if (!PageUtils.ensureLoggedInWithIntent(this, null)) {
                return;
            }
            KTLog.v("YpMyFirendsPage", "getListData");
            showLoading();

            KTNetRequest get = FriendsApi
                    .listFriends(null, new KTNetRequestAdapter() {

                        @Override
                        public void onNetRequestComplete(
                                KTNetRequest request,
                                boolean success, Object successObj,
                                Object failureObj) {
                            if (isDestroyed()) {
                                return;
                            }
                            hideLoading();
                            final Handler handler = getHandler();
                            if (success) {
                                handler.sendMessage(handler
                                        .obtainMessage(
                                                0,
                                                (Paginator) successObj));
                            } else {
                                PageUtils.showError(failureObj);
                            }
                        }
                    });
            sendRequest(get);
        }
    }

    /**
     * Requests friend requests with the fixed arguments 0, 20 and 0L. Every completion posts
     * message 4 after 2 ms, before the destroyed check, and a success posts message 2 after 10 ms.
     * Loading is therefore hidden before the strip is built, and handleMessage ignores both once
     * the page is destroyed.
     */
    private void loadFriendRequests() {
        final KTNetRequest request = FriendsApi.listFriendRequests(
                0,
                20,
                0L,
                new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(
                            KTNetRequest request,
                            boolean success, Object successObj,
                            Object failureObj) {
                        final Handler handler = getHandler();
                        handler.sendEmptyMessageDelayed(
                                4, 2);
                        KTLog.v("YpMyFirendsPage",
                                "get friendrequest complete");
                        if (isDestroyed()) {
                            return;
                        }

                        if (success) {
                            KTLog.v("YpMyFirendsPage",
                                    "get friendrequest success");
                            handler.sendMessageDelayed(handler
                                    .obtainMessage(
                                            2,
                                            (Paginator) successObj), 10);
                            showContent();
                        } else {
                            PageUtils.showError(failureObj);
                            showContentImmediately();
                        }
                    }
                });
        sendRequest(request);

    }

    /**
     * Returns null when the view is gone; otherwise it wraps each UserModel of the chosen list in
     * a FriendItem. A missing or empty friend list also writes "0" to PrefStore under a per-user
     * key, which needs a logged-in current user.
     */
    private ArrayList<ListItem> buildItems(
            HashMap<String, ArrayList<JsonModel>> itemMap,
            boolean isSearchList) {
        if (getView() == null) {
            return null;
        }
        ArrayList<ListItem> items = new ArrayList<ListItem>();

        if (isSearchList) {
            ArrayList<JsonModel> source = itemMap.get(searchKey);
            if (source == null || source.size() == 0) {
                return items;
            }

            final List<JsonModel> active = source;
            for (JsonModel item : active) {
                items.add(new FriendItem(this, (UserModel) item));
            }
        } else {
            ArrayList<JsonModel> source = itemMap.get(friendListKey);
            if (source == null || source.size() == 0) {
                String CacheDataName = "rms_community_datacache_name_friendship_request_count"
                        + LoginManager.getCurrentUser().userId;
                PrefStore.putValue(getPageContext(),
                        "rms_community_datacache_type",
                        CacheDataName, "0");
                return items;
            }
            if (source != null && source.size() != 0) {
                final List<JsonModel> active = source;
                for (JsonModel item : active) {
                    items.add(new FriendItem(this, (UserModel) item));
                }
            }
        }

        return items;
    }

    /**
     * Binds a new adapter on every call; a null item list from buildItems is passed through to it.
     */
    private void refreshAdapter(
            HashMap<String, ArrayList<JsonModel>> itemMap,
            boolean isSearchList) {
        ItemAdapter adapter = new ItemAdapter(getPageContext(),
                (AdapterView<?>) listView,
                buildItems(itemMap, isSearchList));
        listView.setAdapter(adapter);
    }

    /**
     * Shows at most columnCount avatars, so 7 users give 5 items. It then selects the first
     * position and notifies the new adapter.
     */
    private void showRequestGallery(ArrayList<UserModel> list) {
        if (getView() == null) {
            return;
        }

        ArrayList<ListItem> items = new ArrayList<ListItem>();

        final int size = list == null ? 0 : list.size();
        int actualSize = size;
        if (size > columnCount) {
            actualSize = columnCount;
        }

        for (int index = 0; index < actualSize; ++index) {
            UserModel user = list.get(index);
            items.add(new FriendAdderItem(user));
        }

        HorizontalListView galleryView = (HorizontalListView) getView()
                .findViewById(R.id.lanvotec_friendrequest_listview);
        requestAdapter = new ItemAdapter(getPageContext(), galleryView, items);
        galleryView.setAdapter(requestAdapter);
        galleryView.setSelection(0);
        requestAdapter.notifyDataSetChanged();
        requestAdapter.notifyChanged();

        KTLog.d("YpMyFirendsPage", "setFriendRequestGallery size=" + list.size());
    }

    @Override
    public int[] getClickableIds() {
        return new int[] { R.id.lanvotec_friendrequest_mask, };
    }

    @Override
    public void onBoundClick(View v) {
        final int id = v.getId();
        if (R.id.lanvotec_friendrequest_mask == id) {
            openFriendRequests();
        }

    }

    /**
     * The request layout is hidden in both cases; visible true hides the standalone request view
     * and false shows it.
     */
    private void setRequestsVisible(boolean visible) {// clear friend request
        requestLayout.setVisibility(View.GONE);
        getView().findViewById(
                R.id.lanvotec_friendspage_friends_request_view)
                .setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public int[] getBindAdapterIds() {
        return new int[] { R.id.lanvotec_friends_listview };
    }

    /**
     * Only event type 1 is handled; it opens the profile for the item's data.
     */
    @Override
    public void onItemEvent(ListItem item, int eventType, Object data) {
        switch (eventType) {
        case 1:
            PageUtils.openUserProfile(this, data);
            break;
        }
    }

}
