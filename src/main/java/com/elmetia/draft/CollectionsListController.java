/*
 * Shows a pull-to-refresh list of collections loaded over the network. createView looks up the
 * list view, attaches a fixed "no more collections" footer, and starts the first load through
 * requestItems and loadCollections. The request callback stops the refresh indicator, turns the
 * paginator's models into CollectionCell rows, and swaps in a new adapter. A pull calls onRefresh,
 * which hands off to the base page's reloadItems. An item event with action 1 opens a
 * CollectionDetailController for the tapped collection. The row list is held in items and dropped
 * in onDestroy.
 */
package com.elmetia.draft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.elmetia.adapter.CollectionCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.model.Collection2;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.topic.request.TopicRequests;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectionsListController extends PullListPage implements EmojiInputListener {

    /**
     * listView
     */
    private ListView listView;

    /**
     * collectionPosition
     */
    final KTPromotePosition collectionPosition = KTPromoteManager.positionById("ad_collection_list");

    /**
     * 合集列表
     */
    private ArrayList<ListItem> items;

    /**
     * Runs the base page setup with the given intent and configs, then sets the overlay panel as
     * this page's controller.
     */
    public CollectionsListController(Context context, Intent intent, HashMap<String, Object> configs) {
        super(context, intent, configs);
        setPageController(OverlayController.getPanel());
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        // The layout must contain lanvotec_topic_listview, because createView casts that view to
        // ListView.
        config.layoutId = R.layout.lanvotec_collections_layout;
        config.pageType = 1;
        config.pageName = "collections";
        config.trackPageView = true;
    }

    @Override
    protected View createView(Context context) {
        View v = super.createView(context);
        listView = (ListView) v.findViewById(R.id.lanvotec_topic_listview);
        // SdkCore.getAppContext() must return an Activity, or this cast throws ClassCastException.
        // The footer is inflated with no parent, so the list view takes ownership of it when it is
        // added.
        View footer = ((Activity) SdkCore.getAppContext()).getLayoutInflater().inflate(R.layout.lanvotec_adapterview_footer, null);
        {
            footer.setVisibility(View.VISIBLE);
            // Clearing the listener leaves the footer with no click handler.
            footer.setOnClickListener(null);
            TextView text = (TextView) footer.findViewById(R.id.lanvotec_footerview_text);
            text.setVisibility(View.VISIBLE);
            text.setText(R.string.kt_no_more_collections);
            // The footer is added before any adapter is set, which older ListView versions
            // require. It stays visible after every later setAdapter call.
            listView.addFooterView(footer);
        }
        // The first load starts only after listView is assigned, because the callback's showItems
        // uses that field.
        requestItems();

        return v;
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
        config.showCloseButton = true;
        config.title = context.getString(R.string.kt_more_collections);
        return TitleBarBuilder.createTitleBar(context, this, config);
    }

    @Override
    protected void onViewCreated(Context context, View v) {
        super.onViewCreated(context, v);
    }

    @Override
    public void onDestroy(Context context) {
        // Releases the row list so the cells, which hold a reference to this page, are not kept
        // alive after the page is destroyed.
        this.items = null;
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    protected void requestItems() {
        // 加载合集
        loadCollections();
    }

    /**
     * 加载合集
     */
    private void loadCollections() {
        getPageContext();
        // The request is registered through the base page's addRequest rather than fired directly.
        addRequest(TopicRequests.getCollections(new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean wasSuc, Object result, Object error) {
                // Runs on both success and failure, so the pull indicator always stops.
                getPullRefreshView().onRefreshComplete();
                if (wasSuc) {
                    Paginator pagination = (Paginator) result;
                    // A null paginator leaves the current rows unchanged, but showContent still
                    // runs.
                    if (pagination != null) {
                        ArrayList<JsonModel> collections = pagination.getItems();
                        showItems(buildItems(collections));
                    }
                    showContent();
                } else {
                    KTError errModel = (KTError) error;
                    KTLog.d("KTCollectionsListController", "postRequestTopicData failed, errorCode = " + errModel.code);
                    CommonUtils.showToast(errModel.description);
                    // On failure the error description is shown as a toast, and the content area
                    // is shown through the immediate variant instead of showContent.
                    showContentImmediately();
                }
            }
        }));
    }

    /**
     * A null list gives an empty result. Each model must be a Collection2, or the cast throws. For
     * example, three models produce three CollectionCell rows in the same order, each bound to
     * this page as its owner.
     */
    private ArrayList<ListItem> buildItems(ArrayList<JsonModel> collections) {
        int indexCur;
        int count = collections == null ? 0 : collections.size();
        ArrayList<ListItem> listItems = new ArrayList<ListItem>();
        for (indexCur = 0; indexCur < count; indexCur++) {
            Collection2 collection = (Collection2) collections.get(indexCur);
            listItems.add(new CollectionCell(this, collection));
        }
        return listItems;
    }

    private void showItems(ArrayList<ListItem> collections) {
        this.items = collections;
        // A new adapter is built on every load instead of updating the old one, so each refresh
        // replaces the whole row set. The adapter and the items field share the same list object.
        ItemAdapter adapter = new ItemAdapter(getPageContext(), listView, this.items);
        listView.setAdapter(adapter);
    }

    @Override
    public int[] getClickExcludeIds() {
        return new int[0];
    }

    @Override
    public void onBoundClick(View v) {
        if (v.getId() == R.id.lanvotec_topic_addbutton) {
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        reloadItems();
    }

    @Override
    public void handleNotification(NotificationEvent event) {
        super.handleNotification(event);
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected ListView findListView() {
        // Returns null until createView has run.
        return listView;
    }

    @Override
    public int[] getBindAdapterIds() {
        // Lists the one view id that the base page binds to an adapter.
        return new int[] { R.id.lanvotec_topic_listview };
    }

    @Override
    public void onItemEvent(ListItem listItem, int action, Object tag) {
        HashMap<String, Object> configs = new HashMap<String, Object>();
        switch (action) {
        // Action 1 opens the detail page. The tag is passed as "model", and "collection_list" is
        // passed as the source. Any other action is ignored.
        case 1:
            HashMap<String, Object> configsHH = new HashMap<String, Object>();
            configsHH.put("model", tag);
            configsHH.put("source", "collection_list");
            CollectionDetailController collectionsPage = new CollectionDetailController(getPageContext(), null, configsHH);
            presentPage(getPageContext(), collectionsPage);
            break;
        default:
            break;
        }
    }
}
