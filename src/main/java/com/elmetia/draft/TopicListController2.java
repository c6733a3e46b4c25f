/*
 * Shows a list of topped topics in two chained requests. On view creation it binds an empty
 * adapter, shows a loading state and fetches a page of topped topics. Only a successful, non-null
 * page leads to a second request for summaries of those topic ids, which reuses the first
 * request's refresh flag. Each summary is merged into its matching topic before the topics become
 * rows. Building rows also stores the batch's joined ids in preferences and posts a read
 * notification, and the pull start offset decides whether rows replace the adapter or are
 * appended.
 */
package com.elmetia.draft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetDownloadRequest;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.PrefStore;
import com.elmetia.adapter.SimpleTopicItem;
import com.elmetia.adapter.TopicItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.KTSharedProps;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.Topic;
import com.elmetia.net.NetManager.RequestOptions;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.topic.request.TopicRequests;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicListController2 extends TopicListPage implements EmojiInputListener {


    public TopicListController2(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
    }

    /**
     * Public and static, so one value is shared by every instance; it is passed as the offset
     * argument of each topped-topics request.
     */
    public static int offset = 0;


    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.pageName = "topics_topped";
        config.trackPageView = true;
    }

    @Override
    protected View createView(Context context) {
        View view = super.createView(context);
        PageUtils.clearFocusOnScroll(listView);
        return view;
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
        config.showCloseButton = true;
        config.title = context.getString(R.string.kt_on_top);
        return TitleBarBuilder.createTitleBar(context, this, config);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        Activity context2 = (Activity) getPageContext();
        // The empty adapter is installed before the request, so later pages can find it through
        // ItemAdapter.ofView in updateList.
        bindAdapter(contentView);
        showLoading();
        requestToppedTopics(offset);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    /**
     * Hides the keyboard before the base page pauses.
     */
    @Override
    public void onPause(Context context) {
        // dismiss keyboard
        KeyboardUtil.hideKeyboard(getView());
        super.onPause(context);
    }


    /**
     * Installs an adapter with no items so the list has an adapter while the first page loads;
     * contentView is not read.
     */
    private void bindAdapter(View contentView) {

        Activity context = (Activity) getPageContext();
        ItemAdapter adapter = new ItemAdapter(context, listView,
                null);
        listView.setAdapter(adapter);
    }

    /**
     * Base-class loading hook, also reached through reloadItems in onRefresh; it uses the same
     * static offset as the first load.
     */
    @Override
    protected void requestItems() {
        requestToppedTopics(offset);
    }

    /**
     * The parameter shadows the static field. The start offset and page size come from the base
     * page, and options.refresh takes the value returned by consumeReloadFlag.
     */
    private void requestToppedTopics(final int offset) {
        final int start = getPullStartOffset();
        final int pageSize = getPageSize();

        RequestOptions options = RequestOptions.obtain();
        options.refresh = consumeReloadFlag();

        addRequest(TopicRequests.getToppedTopics(offset, start, pageSize, options, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean isSuccess,
                                             Object obj, Object eobj) {
                // Runs first in the callback, so the pull indicator stops whether the request
                // succeeded or failed.
                getPullRefreshView().stopRefreshing();
                Object entity = null;
                hideLoading();
                if (isSuccess) {
                    // A successful but null result hides the loading state and does nothing else:
                    // the list is not updated and onDataLoaded is not called.
                    Paginator result = (Paginator) obj;
                    if (result != null) {
                        // The cache flag of this request decides refresh for the follow-up
                        // summaries request.
                        boolean refresh = ((KTNetDownloadRequest) req).isRefresh();
                        loadTopicSummaries(result, start, refresh);
                    }

                } else {
                    // On failure the error is logged and shown as a toast, and the content is
                    // shown without waiting for summaries.
                    KTError error = (KTError) eobj;
                    KTLog.d("KTTopicListController", "getTopicTopped failed, errorCode = " + error.code);
                    CommonUtils.showToast(error.description);
                    showContentImmediately();
                }
            }
        }));

    }

    /**
     * An empty page skips the summaries request and reports the page directly with the error flag
     * set to false.
     */
    private void loadTopicSummaries(final Paginator paginator, final int start, final boolean refresh) {
        final int count = paginator == null ? 0 : paginator.items.size();
        if (count == 0) {
            onDataLoaded(paginator, false, 15);
            updateList(convertToItems(paginator.items), start);
            return;
        }
        // Joins ids with commas: topics 7, 9 and 12 give "7,9,12," here, and the trailing comma is
        // trimmed below to "7,9,12".
        String ids = "";
        for (int i = 0; i < count; i++) {
            final Topic topic = (Topic) paginator.items.get(i);
            ids += topic.topicId + ",";
        }

        if (ids.length() > 0) {
            ids = ids.substring(0, ids.length() - 1);
        }
        final String topicIds = ids;
        RequestOptions options = RequestOptions.obtain();
        options.refresh = refresh;
        addRequest(TopicRequests.getTopicSummaries(topicIds, options, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean isSuccess,
                                             Object obj, Object eobj) {
                Paginator result = null;
                hideLoading();
                if (isSuccess) {
                    result = (Paginator) obj;
                    if (result != null) {

                        ArrayList<Topic.TopicState> items = result.getItems();
                        // For each topic, scans the returned states for the first equal topicId,
                        // applies that state and stops scanning. With three topics and two states,
                        // the topic with no matching state keeps its original fields.
                        for (int i = 0; i < count; i++) {
                            final Topic topic = (Topic) paginator.items.get(i);
                            int itemsNo = items == null ? 0 : items.size();
                            for (int j = 0; j < itemsNo; j++) {
                                if (topic.topicId == items.get(j).topicId) {
                                    items.get(j).applyTo(topic);
                                    break;
                                }
                            }
                        }
                        // The rows are built from the original paginator's topics, now updated in
                        // place, not from the summaries result.
                        updateList(convertToItems(paginator.items), start);
                    }
                    // Called for every success, including a null result, which leaves the list
                    // unchanged.
                    showContent();
                } else {
                    KTError error = (KTError) eobj;
                    KTLog.d("KTTopicListController", "topicSummaries failed, errorCode = " + error.code);
                    CommonUtils.showToast(error.description);
                }
                // Runs for both outcomes, passing the original paginator with an error flag that
                // is true only on failure.
                onDataLoaded(paginator, !isSuccess, 15);
            }
        }));
    }

    /**
     * The row type is chosen per topic from KTSharedProps.readMode, read on each pass of the loop.
     */
    private ArrayList<ListItem> convertToItems(ArrayList<JsonModel> items) {
        ArrayList<ListItem> result = null;
        int no = items == null ? 0 : items.size();
        result = new ArrayList<ListItem>();
        String topicIds = "";
        for (int i = 0; i < no; i++) {
            final Topic topic = (Topic) items.get(i);
            if (KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY) {
                result.add(new SimpleTopicItem(this, topic));
            } else {
                result.add(new TopicItem(this, topic));
            }

            topicIds += topic.topicId + ",";
        }

        if (topicIds.length() > 0) {
            topicIds = topicIds.substring(0, topicIds.length() - 1);
        }


        // Every conversion stores only this batch's ids and posts the read event, so appending a
        // later page passes that page's ids alone.
        saveReadTopicIds(topicIds);
        NotificationEvent msg = new NotificationEvent("kt.toppedtopics.read");
        NotificationCenter.postNotification(msg);

        return result;
    }

    /**
     * Being static and synchronized, it locks on the class, so calls from any instance run one at
     * a time.
     */
    private static synchronized void saveReadTopicIds(String ids) {
        PrefStore.putString(SdkCore.getAppContext(), "kt_readed_topic_topped_ids", ids);
    }


    /**
     * Does nothing when listView is null. On the first page it replaces the adapter with a new one
     * holding the items. Otherwise it appends each item to the adapter already attached to the
     * view and notifies it once.
     */
    private void updateList(ArrayList<ListItem> items,
                            final int start) {
        if (listView != null) {
            if (isFirstPage(start)) {
                ItemAdapter adapter = new ItemAdapter(getPageContext(),
                        listView, items);
                listView.setAdapter(adapter);
            } else {
                ItemAdapter adapter = ItemAdapter
                        .ofView(listView);
                int no = items == null ? 0 : items.size();
                for (int i = 0; i < no; i++) {
                    adapter.addItem(items.get(i));
                }
                adapter.notifyChanged();
            }
        }
    }


    @Override
    public int[] getClickableIds() {
        // Both add-button ids are reported as clickable, while onBoundClick below leaves their
        // clicks unhandled.
        return new int[]{R.id.lanvotec_topic_addbutton,R.id.lanvotec_topic_addbutton_donothing};
    }


    @Override
    public void onRefresh() {
        // Lets the base page react first, then reloads through requestItems and hides the
        // keyboard.
        KTLog.v("KTTopicListController", "TopicList refresh...");
        super.onRefresh();
        reloadItems();
        KeyboardUtil.hideKeyboard(getView());
    }

    @Override
    public void handleNotification(NotificationEvent msg) {
        super.handleNotification(msg);
    }

    @Override
    public void onBoundClick(View v) {

    }

    @Override
    public void onItemEvent(ListItem item, int action, Object entity) {
        super.onItemEvent(item, action, entity);

    }


}
