/*
 * Shows a paged grid of users fetched from the server and, when likes are enabled, a second
 * five-column grid of hot players that is loaded after each successful user page. requestItems
 * sends the user fetch at the pull list's current offset. Its callback stops the pull-refresh
 * spinner and fills or extends the user grid through updateUserGrid. It then either chains
 * loadHotPlayers or ends the loading state, and always reports to onDataLoaded. Like notifications
 * reload the hot-player grid, message-status notifications toggle the title button's indicator,
 * and tapping a user item opens that user's profile page.
 */
package com.elmetia.friends;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetDownloadRequest;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.ui.UserProfileView;
import com.elmetia.adapter.UsersItem;
import com.elmetia.adapter.UsersTop5Item;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.LoadFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.friends.FriendRequestsViewer;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.net.NetManager.RequestOptions;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class AllPlayersPage extends PullListPage implements EmojiInputListener {

    /**
     * Set to 50 at the start of every requestItems call and used both as the request's page size
     * and as the size handed to onDataLoaded.
     */
    private int pageSize;
    /**
     * Computed once in onViewCreated from the app context's orientation, so it keeps its value for
     * as long as this view exists.
     */
    private int columnCount;
    private GridView userGridView;
    /**
     * Stays null until the first successful user fetch with likes enabled looks it up;
     * handleNotification and loadHotPlayers test this null.
     */
    private GridView hotPlayerGrid;

    public AllPlayersPage(Context context, Intent args) {
        super(context, args);
        setPageController(OverlayController.getPanel());
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.lanvotec_users_layout;
        config.pageName = "users";
        config.trackPageView = true;
        config.showTitleBar = true;
    }

    /**
     * Only events whose feature flag is on are subscribed. With both flags off this returns null
     * rather than an empty array; with only likes on it returns the two like events.
     */
    @Override
    protected String[] getEventNames() {
        List<String> events = new ArrayList<String>();

        if (FeatureFlags.likesEnabled) {
            events.add("kt.likedreply");
            events.add("kt.likedtopic");
        }

        if (FeatureFlags.newMsgEnabled) {
            events.add("kt.newmsgstatus.changed");
        }

        if (events.isEmpty()) {
            return null;
        }

        final String[] ret = new String[events.size()];
        events.toArray(ret);
        return ret;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        userGridView = (GridView) view.findViewById(R.id.lanvotec_users_grieview_id);
        boolean landscape = SdkCore.getAppContext().getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Example: landscape gives 7 columns, and portrait or any other orientation value gives 5.
        columnCount = landscape ? 7 : 5;
        userGridView.setNumColumns(columnCount);
        bindList(userGridView);
        // Without the likes feature the top-five strip is removed from layout and the pull-refresh
        // area's bottom margin is set to 6 pixels.
        if (!FeatureFlags.likesEnabled) {
            view.findViewById(R.id.lanvotec_top5_rl).setVisibility(View.GONE);
            View pullRefreshView = view.findViewById(R.id.lanvotec_pull_refresh_viewgroup);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pullRefreshView.getLayoutParams();
            params.bottomMargin = 6;
            pullRefreshView.setLayoutParams(params);
        }
        if (FeatureFlags.newMsgEnabled) {
            // Sets the initial indicator for the title button that createTitleBar adds under the
            // same id 999; later changes come through handleNotification.
            PageUtils.setNewMessageVisible(this, 999, LoadFlags.isEnabled(4));
        }

        // requestItems starts the first user fetch.
        requestItems();
    }

    @Override
    protected ListView getListView() {
        // Returns null because this page's scrolling content is the user GridView handed to
        // bindList, not a ListView.
        return null;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected View createTitleBar(Context context) {
        final TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
        config.title = context.getString(R.string.kt_all_players);
        if (FeatureFlags.newMsgEnabled) {
            // The friend-requests button exists only with new-message support, and it is added
            // under id 999, the same id later passed to setNewMessageVisible.
            config.addButton(R.drawable.lanvotec_friend_title_button, new ThrottledClickListener() {

                @Override
                public void onSafeClick(View v) {
                    FriendRequestsViewer.getInstance(getOwner()).show(null);
                }
            }, 999, false);
        }
        return TitleBarBuilder.createTitleBar(context, this, config);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    protected void requestItems() {
        // The callback captures this offset to decide whether the returned users replace the grid
        // or are appended to it.
        final int offset = getPullStartOffset();
        pageSize = 50;

        showLoading();
        RequestOptions options = RequestOptions.obtain();
        // The pending reload flag is taken here and becomes the request's refresh option.
        options.refresh = consumeReloadFlag();
        KTNetRequest req = TopicRequests.fetchUsers(options,
                offset, pageSize, getLastUpdateTime(), new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request,
                            boolean isSuccess, Object successObj, Object failObj) {
                        // The request can finish after the page is destroyed; the callback stops
                        // then, before it touches any view.
                        if (isDestroyed()) {
                            return;
                        }
                        getPullRefreshView().stopRefreshing();
                        Paginator page = null;

                        if (isSuccess) {
                            page = (Paginator) successObj;
                            if (page != null) {
                                ArrayList<JsonModel> grids = page.getItems();
                                updateUserGrid(grids, offset, page.getTotal());
                                if (isFirstPage(offset)) {
                                }
                            }

                            // With likes on, hiding the loading state is left to the hot-player
                            // callback. The download request's isRefresh value decides whether hot
                            // players are refetched even when the grid is already filled.
                            if (FeatureFlags.likesEnabled) {
                                hotPlayerGrid = (GridView) getView().findViewById(R.id.lanvotec_hot_player_top5);
                                loadHotPlayers((((KTNetDownloadRequest) request).isRefresh()));
                            } else {
                                hideLoading();
                                showContent();
                            }
                        } else {
                            // On failure the error is shown and content appears at once, so the
                            // page does not stay on the loading state.
                            PageUtils.showError(failObj);
                            showContentImmediately();
                        }

                        // Runs on success and on failure; a failed fetch passes a null page with
                        // isInvalid true, and the override below also hides loading.
                        onDataLoaded(page, !isSuccess, pageSize);
                    }
                });

        sendRequest(req);
    }

    /**
     * Fetches hot players unless the grid already has children and no refresh was asked for. For
     * example, showCache false with 5 children returns early, while showCache true always
     * refetches.
     */
    private void loadHotPlayers(boolean showCache) {
        if (hotPlayerGrid == null || showCache || hotPlayerGrid.getChildCount() <= 0) {

        } else {
            return;
        }

        RequestOptions options = RequestOptions.obtain();
        // The same flag is also the request's refresh option, so a forced reload does not settle
        // for cached data.
        options.refresh = showCache;
        KTNetRequest request = TopicRequests.fetchHotPlayers(
                options, new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(
                            KTNetRequest request,
                            boolean isSuccess, Object successObj,
                            Object failObj) {
                        if (isDestroyed()) {
                            return;
                        }

                        // Ends the loading state that requestItems left open when likes are
                        // enabled.
                        hideLoading();

                        Paginator page = null;
                        if (isSuccess) {
                            page = (Paginator) successObj;
                            if (page != null) {
                                ArrayList<JsonModel> items = page.getItems();
                                updateHotPlayers(items);
                            }
                            showContent();
                        } else {
                            PageUtils.showError(failObj);
                            showContentImmediately();
                        }
                    }
                });
        sendRequest(request);
    }

    /**
     * Wraps each UserModel in a UsersItem. At the first offset a new adapter replaces the grid's
     * contents. At later offsets the items are appended to the adapter already set, so a first
     * page must have been bound before. A null or empty list leaves items null, and it is passed
     * on as is.
     */
    private void updateUserGrid(ArrayList<JsonModel> list,
            int pageOffset, int newTotal) {
        final int size = list == null ? 0 : list.size();
        ArrayList<ListItem> items = null;
        if (size > 0) {
            items = new ArrayList<ListItem>();
            for (int i = 0; i < size; i++) {
                UserModel user = (UserModel) list.get(i);
                items.add(new UsersItem(this, user));
            }
        }
        if (!isFirstPage(pageOffset)) {
            ItemAdapter adapter = (ItemAdapter) userGridView.getAdapter();
            adapter.addAll(items);
            adapter.notifyChanged();
        } else {
            ItemAdapter adapter = new ItemAdapter(getPageContext(),
                    userGridView, items);
            userGridView.setAdapter(adapter);
        }
    }

    /**
     * Rebuilds the hot-player grid from scratch in five columns on every call. Each UsersTop5Item
     * also receives its position, starting at 0.
     */
    private void updateHotPlayers(ArrayList<JsonModel> list) {
        final int size = list == null ? 0 : list.size();
        ArrayList<ListItem> items = null;
        if (size > 0) {
            items = new ArrayList<ListItem>();
            for (int i = 0; i < size; i++) {
                UserModel user = (UserModel) list.get(i);
                items.add(new UsersTop5Item(this, user, i));
            }
        }

        hotPlayerGrid.setNumColumns(5);
        ItemAdapter adapter = new ItemAdapter(getPageContext(),
                hotPlayerGrid, items);
        hotPlayerGrid.setAdapter(adapter);
    }

    @Override
    protected void onRefreshStart() {
        super.onRefreshStart();
    }

    /**
     * Hides loading after the base class handles the result, so the spinner ends on failure too.
     */
    @Override
    protected void onDataLoaded(Paginator pagination, boolean isInvalid, int pageSize) {
        super.onDataLoaded(pagination, isInvalid, pageSize);
        hideLoading();
    }

    @Override
    protected void handleNotification(NotificationEvent notification) {
        super.handleNotification(notification);
        // A liked reply or topic reloads hot players with refresh forced, but only once a
        // successful user fetch has looked up the grid.
        if (notification.matchesName("kt.likedreply")
                || notification.matchesName("kt.likedtopic")) {
            if (hotPlayerGrid != null) {
                loadHotPlayers((true));
            }
        } else if (notification.matchesName("kt.newmsgstatus.changed")
                && notification.arg1 == 4) {
            PageUtils.setNewMessageVisible(this, 999, notification.arg2 > 0);
        }
    }

    /**
     * Detaches both adapters before dropping the grid references, then lets the base class finish
     * teardown.
     */
    @Override
    public void onDestroy(Context context) {
        if (userGridView != null) {
            userGridView.setAdapter(null);
            userGridView = null;
        }
        if (FeatureFlags.likesEnabled) {
            if (hotPlayerGrid != null) {
                hotPlayerGrid.setAdapter(null);
                hotPlayerGrid = null;
            }
        }
        super.onDestroy(context);
    }

    @Override
    public int[] getClickableIds() {
        return new int[] {
                R.id.lanvotec_hot_gome_button
        };
    }

    @Override
    public void onBoundClick(View v) {
    }

    @Override
    public int[] getBindAdapterIds() {
        return new int[] {
                R.id.lanvotec_users_grieview_id,
                R.id.lanvotec_hot_player_top5
        };
    }

    /**
     * Event types 0 and 1 both open the profile of the user carried in data. The method returns
     * early when Tools.isRecentCall reports true, so a repeated event does not push a second
     * profile page.
     */
    @Override
    public void onItemEvent(ListItem item, int eventType, Object data) {
        // The cast runs before the switch, so data must be a UserModel or null for every event
        // type.
        UserModel user = (UserModel) data;
        switch (eventType) {
            case 0:
            case 1:
                if (Tools.isRecentCall()) {
                    return;
                }
                HashMap<String, Object> temp = new HashMap<String, Object>();
                temp.put("model", user);
                UserProfileView page = new UserProfileView(
                        getPageContext(), null, temp);
                presentPage(getPageContext(), page);
                break;
            default:
                break;
        }
    }

    /**
     * Extra parameters are returned only when analytics is enabled and base-info switch 1 is on;
     * otherwise the result is null.
     */
    @Override
    protected Hashtable<String, Object> getMoreGameParams() {
        Hashtable<String, Object> params = null;
        if (FeatureFlags.analyticsEnabled
                && KTBaseInfo.isSwitchOn(1)) {
            params = new Hashtable<String, Object>();
            params.put("analytics", "userlist");
        }
        return params;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A pull-to-refresh reloads the items after the base class has handled the gesture.
        reloadItems();
    }

}
