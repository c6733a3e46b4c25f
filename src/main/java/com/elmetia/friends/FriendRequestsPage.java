/*
 * Shows incoming friend requests in a pull-to-load list and lets the user accept one, delete one,
 * or clear them all. On view creation it binds the list view and calls requestItems, which checks
 * login before fetching a page at the pull offset; the first page replaces the adapter and later
 * pages append to it. Accepting or deleting lowers the stored request count and removes the row by
 * key, and accepting also posts "kt.friend.accepted" with the returned Friendship. The title bar's
 * delete button asks for confirmation, clears all requests, sets the count to 0 and reloads. On
 * destroy it posts "kt.friend.requests.clear" with arg1 telling whether the list was empty.
 */
package com.elmetia.friends;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.ui.UserProfileView;
import com.elmetia.adapter.FriendRequestItem;
import com.elmetia.analytics.EventTracker;
import com.elmetia.core.FriendStatusPuller;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.LoadFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.MenuPopup.MenuParams;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.helper.TitleBarBuilder.TitleBarConfig;
import com.elmetia.topic.ui.DialogUtils;
import com.elmetia.friends.api.FriendsApi;
import com.elmetia.model.FriendStatus;
import com.elmetia.model.Friendship;
import com.elmetia.model.Paginator;
import com.elmetia.model.JsonModel;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.menu.MenuPopup;
import com.elmetia.widget.menu.MenuPopup.Callback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 好友请求列表
 */
public class FriendRequestsPage extends PullListPage implements EmojiInputListener {
    /**
     * Sent as the cursor argument of every list request.
     */
    private long cursor;
    private ListView listView;

    public FriendRequestsPage(Context context, Intent data) {
        super(context, data);
        // Clears load flag 4 as soon as the page is built.
        LoadFlags.set(4, false);
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.lanvotec_friendship_request_layout;
        config.pageName = "friends_request";
        config.trackPageView = true;
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        bindListView();
        loadRequests();
    }

    private void bindListView() {
        listView = (ListView) getView().findViewById(R.id.lanvotec_friendrequest_listview);
    }

    private void loadRequests() {
        requestItems();
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarConfig config = new TitleBarConfig();
        config.showCloseButton = true;
        config.title = SdkCore.getAppContext().getResources().getString(R.string.kt_friend_requests);
        // Throttled, so rapid taps on the delete icon open at most one confirmation at a time.
        config.addButton(R.drawable.lanvotec_icon_delete, new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                final Context context = getContext();
                DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_delete_content),
                        R.string.kt_delete, R.string.kt_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The login check runs only after the user confirms, just before
                                // the clear request is sent.
                                final boolean logged = PageUtils.ensureLoggedInWithIntent(FriendRequestsPage.this, null);
                                if (!logged) {
                                    return;
                                }

                                showLoading();
                                int requestId = FriendsApi.clearFriendRequests(new KTNetRequestAdapter() {

                                    @Override
                                    public void onNetRequestComplete(KTNetRequest req, boolean succeededOrCanceled,
                                                                     Object responseOrError, Object context) {
                                        hideLoading();
                                        if (succeededOrCanceled) {
                                            Context appContext = SdkCore.getAppContext();
                                            // Once the server has cleared everything, the stored
                                            // count is set to 0 and the list reloads from the
                                            // first page.
                                            Tools.setFriendRequestNum(appContext, 0);
                                            reloadItems();
                                        } else {
                                            // On failure the KTError comes from the fourth
                                            // callback argument, not from responseOrError.
                                            final KTError error = (KTError) context;
                                            CommonUtils.showToast(error.description);
                                        }
                                    }
                                });

                                trackRequest(requestId);
                            }
                        }, true);
            }
        });
        return TitleBarBuilder.createTitleBar(context, this, config);
    }

    @Override
    public void onDestroy(Context context) {
        // Must run before listView is nulled below; arg1 is 1 when there is no adapter or no row
        // and 0 otherwise, so any listener learns whether requests remain.
        ItemAdapter adapter = ItemAdapter.ofView(listView);
        boolean empty = adapter == null || adapter.getCount() == 0;
        NotificationEvent clearEvent = new NotificationEvent("kt.friend.requests.clear");
        clearEvent.arg1 = empty ? 1 : 0;
        NotificationCenter.postNotification(clearEvent);

        listView = null;
        // Saves the friend status query state as false while the page goes away.
        FriendStatusPuller.getInstance().saveQueryState(false);
        super.onDestroy(context);

    }

    @Override
    protected void requestItems() {
        // Nothing loads without a confirmed login; fetchFriendRequests sends the page request.
        final boolean passed = PageUtils.ensureLoggedInWithIntent(this, null);
        if (!passed) {
            return;
        }

        fetchFriendRequests();
    }

    private void fetchFriendRequests() {
        final int offset = getPullStartOffset();
        // The same value 200 is passed to onDataLoaded as the page size.
        int pageSize = 200;
        showLoading();

        KTNetRequest request = FriendsApi.listFriendRequests(offset, pageSize, cursor, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean succeededOrCanceled, Object responseOrError,
                                             Object context) {

                // Loading is hidden before the destroyed check, so the indicator stops even when
                // the rest of the response is dropped.
                hideLoading();
                if (isDestroyed()) {
                    return;
                }
                Paginator paginator = null;
                ArrayList<JsonModel> items;
                if (succeededOrCanceled) {
                    // On success the response is cast to Paginator and its items are shown at the
                    // captured offset.
                    paginator = (Paginator) responseOrError;
                    items = paginator.getItems();
                    showItems(toItems(items), offset);
                    showContent();
                } else {
                    // On failure the error toast reads KTError from the context argument and the
                    // content is shown at once.
                    KTError error = (KTError) context;
                    CommonUtils.showToast(error.description);
                    showContentImmediately();
                }
                onDataLoaded(paginator, !succeededOrCanceled, pageSize);
            }
        });

        sendRequest(request);
    }

    /**
     * A null list yields no rows; each element is cast to FriendStatus and wrapped with this page
     * as its handler.
     */
    private ArrayList<ListItem> toItems(ArrayList<JsonModel> data) {
        int len = data == null ? 0 : data.size();
        ArrayList<ListItem> adapterItems = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            FriendStatus friendStatus = (FriendStatus) data.get(i);
            adapterItems.add(new FriendRequestItem(friendStatus, this));
        }
        return adapterItems;
    }

    /**
     * The first page installs a new adapter; later pages append to the adapter already set on the
     * list view and redraw it.
     */
    private void showItems(ArrayList<ListItem> adapterItems, int start) {
        if (isFirstPage(start)) {
            ItemAdapter adapter = new ItemAdapter(getContext(), listView, adapterItems);
            listView.setAdapter(adapter);
        } else {
            ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
            adapter.addAll(adapterItems);
            adapter.notifyChanged();
        }
    }

    /**
     * Returns when the list view is gone or the request has no key; when the last row is removed,
     * the footer is set to state 3.
     */
    public void onRequestRemoved(FriendStatus status) {
        if (listView == null || status.getKey() == null) {
            return;
        }
        ItemAdapter adapter = ItemAdapter.ofView(listView);
        adapter.removeByKey(status.getKey());
        adapter.notifyChanged();
        if (adapter.getCount() <= 0) {
            setFooterState(3);
        }
    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // The pull state is reset after the base refresh, so the next load starts from the first
        // page.
        resetPull();
    }

    @Override
    public void onBoundClick(View v) {
    }

    /**
     * Deleting needs a confirmed login; on success the count kept under the app context drops by
     * one, for example 5 becomes 4, and the row is removed.
     */
    private void deleteRequest(final FriendStatus status) {
        final boolean passed = PageUtils.ensureLoggedInWithIntent(this, null);
        if (!passed) {
            return;
        }

        showLoading();
        KTNetRequest request = FriendsApi.deleteFriendRequest(status.userId, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean succeededOrCanceled, Object responseOrError,
                                             Object context) {
                hideLoading();
                if (succeededOrCanceled) {
                    Context appContext = SdkCore.getAppContext();
                    final int requestNum = Tools.getFriendRequestNum(appContext);
                    Tools.setFriendRequestNum(appContext, requestNum - 1);
                    onRequestRemoved(status);
                } else {
                    PageUtils.showError(context);
                }
            }
        });
        sendRequest(request);
    }

    private void acceptRequest(final FriendStatus status) {
        final boolean passed = PageUtils.ensureLoggedInWithIntent(this, null);
        if (!passed) {
            return;
        }
        showLoading();
        KTNetRequest request = FriendsApi.acceptFriendRequest(status.userId, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean succeededOrCanceled, Object responseOrError,
                                             Object context) {
                hideLoading();
                if (succeededOrCanceled) {
                    // Reads and writes the count through the page context, while deleteRequest
                    // uses the app context.
                    final Context appContext = getContext();
                    final int requestNum = Tools.getFriendRequestNum(appContext);
                    Tools.setFriendRequestNum(appContext, requestNum - 1);
                    onRequestRemoved(status);

                    NotificationEvent event = new NotificationEvent("kt.friend.accepted");
                    // The returned Friendship is given the requester's nickname before it is
                    // posted in "kt.friend.accepted".
                    Friendship friendship = (Friendship) responseOrError;
                    friendship.nickname = status.user.nickname;
                    event.obj = friendship;
                    NotificationCenter.postNotification(event);
                } else {
                    PageUtils.showError(context);
                }
            }
        });
        sendRequest(request);
    }

    @Override
    public void onItemEvent(ListItem item, int type, final Object data) {
        // Type 3 opens the user's profile and records a tracking event, type 1 accepts the
        // request, and type 4 shows a menu whose delete entry removes the request.
        switch (type) {
            case 3: {
                final Context context = SdkCore.getAppContext();
                HashMap<String, Object> arguments = new HashMap<String, Object>();
                EventTracker.track(SdkCore.getAppContext(), "elmetia_cross_active_users_main", null);
                arguments.put("model", data);
                UserProfileView presend = new UserProfileView(SdkCore.getAppContext(), null,
                        arguments);
                presentPage(context, presend);
            }
            break;
            case 1: {
                acceptRequest((FriendStatus) data);
                break;
            }
            case 4: {
                MenuParams params = new MenuParams();
                params.menuResId = R.menu.lanvotec_menu_friendrequests;
                params.callback = new Callback() {
                    @Override
                    public void onItemSelected(MenuPopup menu, MenuItem item) {
                        int id = item.getItemId();
                        if (id == R.id.kt_menu_delete) {
                            deleteRequest((FriendStatus) data);
                        }
                    }

                    @Override
                    public void onDismissed(MenuPopup menu) {
                    }
                };
                // The anchor rectangle is computed into params before the menu is shown at the
                // tapped row.
                computeAnchorRect(params);
                com.elmetia.core.helper.MenuPopup.showListMenu(getContext(), listView, item, params);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public int[] getBindAdapterIds() {
        return new int[]{R.id.lanvotec_friendrequest_listview};
    }

    @Override
    protected ListView findListView() {
        return listView;
    }
}
