/*
 * Lists friends' feed updates in a paged pull list and opens profiles, topic reply pages or image
 * previews from row events. On view creation it installs an adapter with no items, then shows
 * loading and requests the first page. The pull offset is multiplied by PAGE_SIZE to get the
 * request start, so offset 2 asks for updates 60 to 89. The first page replaces items and the
 * adapter, and later pages append their rows to items before the adapter is redrawn.
 * getFooterTexts supplies the texts for no more updates and for no updates at all.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.ui.UserProfileView;
import com.elmetia.adapter.FriendUpdateItem;
import com.elmetia.analytics.EventTracker;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.LoadFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.helper.TitleBarBuilder.TitleBarConfig;
import com.elmetia.draft.TopicActions;
import com.elmetia.draft.TopicReplyPage;
import com.elmetia.friends.api.FriendsApi;
import com.elmetia.model.FeedItem;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Topic;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.pagination.FriendsActionPagination;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

/**
 * 好友的更新列表
 */
public class FriendUpdatesPage extends PullListPage implements EmojiInputListener {

    /** 每页的个数 */
    private static final int PAGE_SIZE = 30;

    /**
     * The list the first page's adapter was built with; later pages append to it, and onDestroy
     * sets it to null.
     */
    private ArrayList<ListItem> items;
    private ListView listView;

    /**
     * Set to false by showItems; onRefresh reloads while it is false and otherwise only resets the
     * pull.
     */
    private boolean loaded;

    public FriendUpdatesPage(Context context, Intent data, HashMap<String, Object> arguments) {
        super(context, data, arguments);
        // Page control goes to the overlay panel from OverlayController.
        setPageController(OverlayController.getPanel());
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.lanvotec_friends_action_layout;
        config.pageName = "friend_updates";
        config.trackPageView = true;
    }

    @Override
    protected String[] getEventNames() {
        // The only notification name this page registers for; update ignores any data that is not
        // a NotificationEvent.
        return new String[]{"kt.loginstatus.changed"};
    }

    /**
     * init the layout
     */
    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);

        listView = (ListView) rootView.findViewById(R.id.lanvotec_topic_listview);

        // An adapter is installed before the first response arrives, so the list never lacks one.
        setupListView(rootView);
        bindList(listView);

        showLoading();
        requestItems();
    }

    @Override
    protected View createTitleBar(Context context) {
        Activity activity = (Activity) context;
        TitleBarConfig config = new TitleBarConfig();
        config.title = context.getString(R.string.kt_friend_updates);
        config.showCloseButton = true;
        return TitleBarBuilder.createTitleBar(context, this, config);
    }

    @Override
    public void onDestroy(Context context) {
        LoadFlags.set(4, false);
        items = null;
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    private void setupListView(View parent) {
        final Activity context = (Activity) getContext();
        // Starts with a null item list; one blank view is used as both header and footer around
        // it.
        ItemAdapter adapter = new ItemAdapter(context, listView, null);
        View header = new View(SdkCore.getAppContext());
        listView.addHeaderView(header);
        listView.setAdapter(adapter);
        listView.removeFooterView(header);
        listView.addFooterView(header);
        listView.setAdapter(adapter);
    }

    @Override
    protected void requestItems() {
        fetchFriendUpdates();
    }

    private void fetchFriendUpdates() {
        final Activity context = (Activity) getContext();
        final int offset = getPullStartOffset();
        // The "load more" event is tracked only past the first page and only when rows are already
        // shown.
        if (offset > 0 && items != null && !items.isEmpty()) {
            EventTracker.track(context, "elmetia_community_topic_more", null);
        }
        // Start index is offset times PAGE_SIZE, for example offset 1 gives 30 with a count of 30.
        KTNetRequest request = FriendsApi.getFriendUpdates(offset * PAGE_SIZE, PAGE_SIZE,
                new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean succeededOrCanceled, Object responseOrError,
                                                     Object context) {
                        // The pull state is reset on every response, whether it succeeded or
                        // failed.
                        resetPull();
                        hideLoading();
                        FriendsActionPagination action = null;
                        ArrayList<JsonModel> temp;
                        if (succeededOrCanceled) {
                            action = (FriendsActionPagination) responseOrError;
                            if (action != null) {
                                temp = action.getItems();
                                showItems(toItems(temp), offset);
                            }
                            showContent();
                        } else {
                            // On failure the KTError comes from the context argument, and the
                            // content is shown at once.
                            CommonUtils.showToast(((KTError) context).description);
                            showContentImmediately();
                        }

                        // action stays null on failure, and PAGE_SIZE is passed as the page size.
                        onDataLoaded(action, !succeededOrCanceled, PAGE_SIZE);
                    }
                });
        sendRequest(request);
    }

    /**
     * A null list yields no rows; each element is cast to FeedItem and wrapped with this page as
     * its owner.
     */
    private ArrayList<ListItem> toItems(ArrayList<JsonModel> data) {
        int len = data == null ? 0 : data.size();
        ArrayList<ListItem> adapterItems = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            FeedItem action = (FeedItem) data.get(i);
            adapterItems.add(new FriendUpdateItem(this, action));
        }
        return adapterItems;
    }

    private void showItems(ArrayList<ListItem> adapterItems, int start) {
        loaded = false;
        ItemAdapter adapter = null;
        if (listView != null) {
            // A first page replaces items and builds a new adapter over it; with no list view,
            // nothing is shown.
            if (isFirstPage(start)) {
                this.items = adapterItems;
                adapter = new ItemAdapter(getContext(), listView, this.items);
                listView.setAdapter(adapter);
            } else {
                adapter = ItemAdapter.ofView(listView);
                int len = adapterItems == null ? 0 : adapterItems.size();
                for (int i = 0; i < len; i++) {
                    ListItem item = adapterItems.get(i);
                    // Appended rows get the existing adapter set on them, are added to items, and
                    // the adapter is redrawn once after the loop.
                    item.setAdapter(adapter);
                    this.items.add(item);
                }
                adapter.notifyChanged();
            }
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        if (!loaded) {
            reloadItems();
        } else {
            resetPull();
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        if (data == null || !(data instanceof NotificationEvent)) {
            return;
        }

        if ("kt.loginstatus.changed".equals(((NotificationEvent) data).name)) {
        }
    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    public void onBoundClick(View v) {
    }

    @Override
    public void onItemEvent(ListItem item, int type, Object data) {
        // Type 0 opens a user profile, type 1 opens the reply page for a topic (returning on
        // null), and type 50 previews the image named by the string data.
        switch (type) {
            case 0: {
                UserModel model = (UserModel) data;
                final HashMap<String, Object> arguments = new HashMap<String, Object>();
                arguments.put("model", model);
                final UserProfileView presend = new UserProfileView(getContext(), null, arguments);
                presentPage(getContext(), presend);
            }
            break;
            case 1: {
                Topic topic = (Topic) data;
                if (topic == null) {
                    return;
                }
                HashMap<String, Object> arguments = new HashMap<String, Object>();
                arguments.put("model", topic);
                final TopicReplyPage presend = new TopicReplyPage(SdkCore.getAppContext(), null, arguments);
                presentPage(getContext(), presend);
            }
            break;
            case 50: {
                TopicActions.previewImage((String) data, findListView(), this, true);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public int[] getBindAdapterIds() {
        return new int[]{R.id.lanvotec_topic_listview};
    }

    @Override
    protected ListView findListView() {
        return listView;
    }

    @Override
    protected int[] getFooterTexts() {
        // The no-more-updates text comes first, followed by the no-updates text.
        return new int[]{R.string.kt_no_more_update_yet, R.string.kt_no_update_yet};
    }
}
