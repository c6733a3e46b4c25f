package com.elmetia.draft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetDownloadRequest;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.PrefStore;
import com.elmetia.adapter.PromoItem;
import com.elmetia.adapter.SimpleTopicItem;
import com.elmetia.adapter.TopicItem;
import com.elmetia.analytics.EventTracker;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.KTSharedProps;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.FeatureFlags.MediaUtils;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.model.AppDetail;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicWrapper;
import com.elmetia.net.NetManager.RequestOptions;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.topic.ui.ScrollLoadHelper.LoadState;
import com.elmetia.widget.KTEmojiText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Full-screen topic list page with a pinned header showing the topped topics. It starts the
 * topped-topic load and the first list page together, and re-renders its rows when the list
 * display mode changes.
 */
public class VideoTopicsController extends TopicListPage implements EmojiInputListener {

    private static final int TOPIC_PAGE_SIZE = 15;

    /**
     * 当前页
     */
    private int page = 0;

    /**
     * 话题列表
     */
    private ArrayList<ListItem> topicItems;

    /**
     * 加载状况的控制器
     */
    private LoadState listProvider;


    /**
     * While non-null, this records which of the two loads, "topicListTopped" and "topicList", have
     * finished. The loading view is hidden only when both keys are present (size 2), and then the
     * table is dropped; while null, each load hides it on its own.
     */
    private Hashtable<String, String> pendingLoads;

    /**
     * add button
     */
    private TextView addButton;

    /**
     * 头部的话题
     */
    private View stickHeader;

    /**
     * Running sum of Paginator.getCount() over the loaded pages. It is reset to 0 on refresh and
     * on "kt.deletedtopic".
     */
    private int totalLoaded;

    private Paginator lastResponse;
    public VideoTopicsController(Context context, Intent intent, HashMap<String, Object> configs) {
        super(context, intent, configs);

        setPageController(OverlayController.getPanel());

        if (intent != null) {
            intent.getIntExtra("category_id", 0);
        }

        KTLog.d("KTVideoTopicsController", "showReadModelMenu KTRecommendedTopicsController====KTSharedProps.topicListDisplayType===" + KTSharedProps.readMode);
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        // Page name follows the display mode; handleNotification repeats this expression on
        // "kt.topiclistdisplaymodechange", so keep the two in step.
        config.pageName = KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY ? "simple_video_list" : "topics_video";
        config.trackPageView = true;
    }

    @Override
    protected String[] getEventNames() {
        // These names are put ahead of the superclass events. Each one checked in
        // handleNotification must be subscribed for that branch to run.
        return concat(new String[] { "kt.loginregister.finish", "kt.toppedtopics.read", "kt.deletedtopic",
                "kt.unhighlighttopicchange", "kt.topiclistdisplaymodechange" }, super.getEventNames());
    }

    /**
     * Returns a new array with a's elements followed by b's, so lengths 5 and 3 give 8. Neither
     * input is changed, and a null array throws NullPointerException.
     */
    private String[] concat(String a[], String b[]) {
        String c[] = new String[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Override
    protected View createView(Context context) {
        View v = super.createView(context);
        addButton = (TextView) v.findViewById(R.id.lanvotec_topic_addbutton);
        // The add button stays hidden on this page, and its ids are still excluded from click
        // handling in getClickExcludeIds().
        addButton.setVisibility(View.GONE);
        PageUtils.clearFocusOnScroll(listView);
        return v;
    }

    @Override
    protected View createTitleBar(Context context) {
        return null;
    }

    @Override
    protected void onViewCreated(Context context, View v) {
        super.onViewCreated(context, v);
        // getPageContext() must be an Activity, or this cast throws ClassCastException.
        stickHeader = ((Activity) getPageContext()).getLayoutInflater().inflate(R.layout.lanvotec_topic_stick_layout, null);
        stickHeader.findViewById(R.id.lanvotec_stick_layout).setVisibility(View.GONE);
        // The header is added before bindAdapter sets an adapter, because older ListView versions
        // reject addHeaderView after setAdapter. It is not selectable.
        listView.addHeaderView(stickHeader, null, false);
        bindAdapter(v);
        listProvider = getPullState();
        showLoading();
        // Both requests start at once with page 0; each one hides the loading view when it
        // completes.
        loadToppedTopics(page, false);
        loadTopicList(page);
    }

    @Override
    public void onDestroy(Context context) {
        // Late request callbacks return early on isDestroyed(), so they never reach these nulled
        // fields.
        topicItems = null;
        listProvider = null;
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public void onPause(Context context) {
        KeyboardUtil.hideKeyboard(getView());
        super.onPause(context);
    }

    private void bindAdapter(View v) {
        Activity activity = (Activity) getPageContext();
        // Starts with no items; the first page installs a new adapter in showItems.
        ItemAdapter adapter = new ItemAdapter(activity, listView, null);
        listView.setAdapter(adapter);
    }

    /**
     * The next page's offset comes from getPullStartOffset(), not from page.
     */
    @Override
    protected void requestItems() {
        // 加载数据
        loadTopicList(page);
    }

    /**
     * 加载置顶的话题
     */
    private void loadToppedTopics(int page, boolean refresh) {
        // The page size, not the page number, goes into the request.
        final int offset = getPageSize();
        RequestOptions options = RequestOptions.obtain();
        options.refresh = refresh;
        addRequest(TopicRequests.getToppedTopics(0, 0, offset, options, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean wasSuc, Object result, Object error) {
                // Runs before the isDestroyed check, so the pull indicator always stops.
                getPullRefreshView().onRefreshComplete();
                if (isDestroyed()) {
                    return;
                }
                if (pendingLoads != null) {
                    pendingLoads.put("topicListTopped", "topicListTopped");
                    if (pendingLoads.size() == 2) {
                        hideLoading();
                        pendingLoads.clear();
                        pendingLoads = null;
                    }
                } else {
                    hideLoading();
                }
                // The whole topped list is passed on; the header shows the first topic and counts
                // unread ones over all of them.
                if (wasSuc) {
                    Paginator pagination = (Paginator) result;
                    if (pagination != null) {
                        ArrayList<JsonModel> topics = pagination.getItems();
                        showStickTopic(topics);
                    }
                } else {
                    // On failure the error is expected to be a KTError.
                    KTError errModel = (KTError) error;
                    KTLog.d("KTVideoTopicsController", "getTopicTopped failed, errorCode = " + errModel.code);
                    CommonUtils.showToast(errModel.description);
                }
            }
        }));
    }

    /**
     * 加载话题
     */
    private void loadTopicList(int page) {
        final int startOffset = getPullStartOffset();
        int count = getPageSize();
        int type = 0;
        // The "more" event is tracked only when loading past offset 0 with rows already shown.
        if (startOffset > 0 && topicItems != null && !topicItems.isEmpty()) {
            EventTracker.trackEvent(getPageContext(), "elmetia_community_topic_more", null);
        }
        RequestOptions options = RequestOptions.obtain();
        options.refresh = consumeReloadFlag();
        addRequest(TopicRequests.getVideoTopics(options, startOffset, count, type, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean wasSuc, Object result, Object error) {
                getPullRefreshView().onRefreshComplete();
                if (isDestroyed()) {
                    return;
                }
                if (pendingLoads != null) {
                    pendingLoads.put("topicList", "topicList");
                    if (pendingLoads.size() == 2) {
                        hideLoading();
                        pendingLoads.clear();
                        pendingLoads = null;
                    }
                } else {
                    hideLoading();
                }
                if (wasSuc) {
                    Paginator pagination = (Paginator) result;
                    lastResponse = pagination;
                    if (pagination != null) {
                        ArrayList<JsonModel> topics = pagination.getItems();

                        int curnum = pagination.getCount();
                        totalLoaded += curnum;
                        // The request's cache-enabled state becomes the refresh option of the
                        // summaries request.
                        boolean refresh = ((KTNetDownloadRequest) req).isRefresh();
                        // startOffset serves as loadStageId, which decides between replacing the
                        // rows and appending to them.
                        attachSummaries(refresh, pagination, topics, startOffset);
                    }
                } else {
                    KTError errModel = (KTError) error;
                    KTLog.d("KTVideoTopicsController", "postRequestTopicData failed, errorCode = " + errModel.code);
                    CommonUtils.showToast(errModel.description);
                }
            }
        }));
    }

    /**
     * Shows a page of TopicWrapper items. When none holds a Topic, it shows them at once.
     * Otherwise it first fetches summaries for all Topic ids and applies them. Ids 12 and 7 give
     * "12,7".
     */
    private void attachSummaries(boolean refresh, final Paginator pagination, final ArrayList<JsonModel> topics, final int loadStageId) {
        final int size = topics == null ? 0 : topics.size();
        boolean foundTopic = false;
        for (int i = 0; i < size; ++i) {
            // Every item must be a TopicWrapper, or this throws ClassCastException.
            if (((TopicWrapper) topics.get(i)).content instanceof Topic) {
                foundTopic = true;
                break;
            }
        }
        if (!foundTopic) {
            onDataLoaded(pagination, false, TOPIC_PAGE_SIZE);
            showItems(buildItems(topics), loadStageId);
            showContent();
            return;
        }
        String idsString = "";
        int i;
        for (i = 0; i < size; ++i) {
            TopicWrapper topicWrapper = (TopicWrapper) topics.get(i);
            if (topicWrapper.content instanceof Topic) {
                Topic topic = (Topic) topicWrapper.content;
                idsString += topic.topicId + ",";
            }
        }
        if (idsString.length() > 0) {
            // Drops the trailing comma left by the loop.
            idsString = idsString.substring(0, idsString.length() - 1);
        }
        {
            RequestOptions options = RequestOptions.obtain();
            options.refresh = refresh;
            addRequest(TopicRequests.getTopicSummaries(idsString, options, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest req, boolean wasSuc, Object result, Object error) {
                    hideLoading();
                    if (wasSuc) {
                        Paginator pagination = (Paginator) result;
                        if (pagination != null) {
                            ArrayList<JsonModel> newtopics = pagination.getItems();
                            // Each topic takes the first summary whose topicId matches; topics
                            // with no match keep their current data.
                            for (int i = 0; i < size; ++i) {
                                TopicWrapper topicWrapper = (TopicWrapper) topics.get(i);
                                if (topicWrapper.content instanceof Topic) {
                                    Topic topic = (Topic) topicWrapper.content;
                                    int curSize = newtopics == null ? 0 : newtopics.size();
                                    for (int j = 0; j < curSize; ++j) {
                                        if (topic.topicId == ((Topic.TopicState) newtopics.get(j)).topicId) {
                                            ((Topic.TopicState) newtopics.get(j)).applyTo(topic);
                                            break;
                                        }
                                    }
                                }
                            }

                            showItems(buildItems(topics), loadStageId);
                        }
                        // Rows are only shown on success; after a failed summaries call this
                        // page's items are not added.
                        showContent();
                    } else {
                        KTError errModel = (KTError) error;
                        KTLog.d("KTVideoTopicsController", "topicSummaries failed, errorCode = " + errModel.code);
                        CommonUtils.showToast(errModel.description);
                        showContentImmediately();
                    }
                    // This pagination is the list page passed in, not the summaries result
                    // declared inside the if block.
                    onDataLoaded(pagination, !wasSuc, TOPIC_PAGE_SIZE);
                }
            }));
        }
    }

    /**
     * Topic content becomes SimpleTopicItem or TopicItem depending on the display mode, and
     * AppDetail becomes PromoItem. Any other content is dropped, so the result can be shorter than
     * the input.
     */
    private ArrayList<ListItem> buildItems(ArrayList<JsonModel> topics) {
        int indexCur;
        int count = topics == null ? 0 : topics.size();
        ArrayList<ListItem> listItems = new ArrayList<ListItem>();
        for (indexCur = 0; indexCur < count; indexCur++) {
            TopicWrapper topicimage = (TopicWrapper) topics.get(indexCur);
            if (topicimage.content instanceof Topic) {
                if(KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY){
                    listItems.add(new SimpleTopicItem(this, (Topic) topicimage.content));
                }else{
                    listItems.add(new TopicItem(this, (Topic) topicimage.content));
                }
            } else if (topicimage.content instanceof AppDetail) {
                // The index is the position in the source list, not in listItems.
                listItems.add(new PromoItem((AppDetail) topicimage.content, this, indexCur));
            }
        }
        return listItems;
    }

    /**
     * 显示置顶话题
     */
    private void showStickTopic(ArrayList<JsonModel> list) {
        // An empty or null topped list hides the whole header block.
        if (list == null || list.size() == 0) {
            stickHeader.findViewById(R.id.lanvotec_stick_layout).setVisibility(View.GONE);
            return;
        }
        stickHeader.findViewById(R.id.lanvotec_stick_layout).setVisibility(View.VISIBLE);
        // Topped items are Topic objects directly, unlike the main list's TopicWrapper items.
        Topic data = (Topic) list.get(0);
        KTEmojiText stickImage = (KTEmojiText) stickHeader.findViewById(R.id.lanvotec_stick_content);
        CharSequence textContent = data.getContent();
        // 如果设置了标题，用标题作为置顶显示
        if (!TextUtils.isEmpty(data.title) && !TextUtils.isEmpty(data.title.trim())) {
            stickImage.setImageText(data.title.trim());
        } else {
            if (!TextUtils.isEmpty(textContent)) {
                stickImage.setImageText(textContent);
            } else {
                if (!TextUtils.isEmpty(data.url) || (data.images != null && data.images.size() > 0)) {
                    stickImage.setImageText("[" + SdkCore.getAppContext().getString(R.string.kt_tip_chattype_image) + "]");
                } else if (data.videoStyle != null && MediaUtils.isVideoSupported()) {
                    stickImage.setImageText("[" + SdkCore.getAppContext().getString(R.string.kt_video) + "]");
                } else {
                    stickImage.setVisibility(View.INVISIBLE);
                }
            }
        }

        stickHeader.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("pageSource", "topics_video");
                TopicListController2 tlh = new TopicListController2(SdkCore.getAppContext(), intent, null);
                VideoTopicsController.this.presentPage(SdkCore.getAppContext(), tlh);
            }
        });

        // A topped id counts as unread when it is absent from the stored read list. Stored "3,5"
        // with topped ids 3, 8 and 9 gives 2. With nothing stored, every topped topic counts.
        String str = getReadToppedTopicIds();
        if (!TextUtils.isEmpty(str)) {
            String lastTopicIds[] = str.split(",");
            int unreadTopicCount = 0;
            for (int index = 0; index < list.size(); index++) {
                String currentId = String.valueOf((((Topic) list.get(index))).topicId);
                int count = 0;
                // Ids are compared as decimal strings, so stored entries must be written in
                // String.valueOf form.
                while (count < lastTopicIds.length && !currentId.equals(lastTopicIds[count])) {
                    ++count;
                }
                if (count == lastTopicIds.length) {
                    ++unreadTopicCount;
                }
            }
            if (unreadTopicCount > 0) {
                ((TextView) stickHeader.findViewById(R.id.lanvotec_stick_unread_num)).setText(unreadTopicCount + "");
                stickHeader.findViewById(R.id.lanvotec_stick_unread_num).setVisibility(View.VISIBLE);
            } else {
                stickHeader.findViewById(R.id.lanvotec_stick_unread_num).setVisibility(View.GONE);
            }
        } else {
            ((TextView) stickHeader.findViewById(R.id.lanvotec_stick_unread_num)).setText(list.size() + "");
            stickHeader.findViewById(R.id.lanvotec_stick_unread_num).setVisibility(View.VISIBLE);
        }
    }

    private static final String KT_READED_TOPIC_TOPPED_IDS = "kt_readed_topic_topped_ids";

    /**
     * 读取已读过的置顶话题 id（以逗号分隔）
     */
    private static synchronized String getReadToppedTopicIds() {
        return PrefStore.getString(SdkCore.getAppContext(), null, KT_READED_TOPIC_TOPPED_IDS, null);
    }

    /**
     * 显示话题列表
     */
    private void showItems(ArrayList<ListItem> topics, int startOffset) {
        if (listView == null) {
            return;
        }
        // The first page replaces topicItems and the adapter. Later pages append, which needs
        // topicItems from an earlier first page.
        if (isFirstPage(startOffset)) {
            topicItems = topics;
            ItemAdapter adapter = new ItemAdapter(getPageContext(), listView, topicItems);
            listView.setAdapter(adapter);
        } else {
            ItemAdapter adapter = ItemAdapter.ofView(listView);
            int count = topics == null ? 0 : topics.size();
            for (int indexCur = 0; indexCur < count; ++indexCur) {
                ListItem item = topics.get(indexCur);
                // Appended items must be attached to the current adapter before it is notified.
                item.setAdapter(adapter);
                topicItems.add(item);
            }
            adapter.notifyChanged();
        }
    }

    @Override
    public int[] getClickExcludeIds() {
        return new int[] { R.id.lanvotec_topic_addbutton, R.id.lanvotec_topic_addbutton_donothing };
    }

    @Override
    public void onBoundClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        KTLog.v("KTVideoTopicsController", "VideoTopicList refresh...");
        // The superclass refresh runs first; then the counter is reset and topped topics reload
        // with refresh on.
        super.onRefresh();
        totalLoaded = 0;
        loadToppedTopics(page, true);
        reloadItems();
        KeyboardUtil.hideKeyboard(getView());
    }

    @Override
    public void handleNotification(NotificationEvent event) {
        super.handleNotification(event);
        if (event.matchesName("kt.toppedtopics.read")) {
            stickHeader.findViewById(R.id.lanvotec_stick_unread_num).setVisibility(View.GONE);
        } else if (event.matchesName("kt.createdreply")) {
            final TopicReplyPagination object = (TopicReplyPagination) event.obj;
            RequestOptions options = RequestOptions.obtain();
            options.refresh = true;
            // The topicId here is a string and is compared with the first summary's numeric id as
            // text.
            TopicRequests.getTopicSummaries(object.topicId, options, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest req, boolean wasSuc, Object result, Object error) {
                    hideLoading();
                    if (wasSuc) {
                        Paginator pagination = (Paginator) result;
                        if (pagination != null) {
                            ArrayList<JsonModel> objects = pagination.getItems();
                            if (object.topicId.equals(((Topic.TopicState) objects.get(0)).topicId + "")) {
                                ListItem item = PageUtils.findItemByTag(listView, String.valueOf(object.topicId));
                                if (item != null) {
                                    ((Topic.TopicState) objects.get(0)).applyTo((Topic) item.getModel());
                                    // Only the matching row is rebound; the rest of the list is
                                    // not redrawn.
                                    item.bindAdapterView(listView);
                                }
                            }
                        }
                    }
                }
            });
        } else if (event.matchesName("kt.deletedtopic")) {
            totalLoaded = 0;
        } else if (event.matchesName("kt.unhighlighttopicchange")) {
            Topic topic = (Topic) event.obj;
            ListItem item = PageUtils.findItemByTag(listView, topic.getKey());
            if (item != null) {
                ItemAdapter adapter = ItemAdapter.ofView(listView);
                adapter.removeItem(item);
                adapter.notifyChanged();
            }
        } else if (event.matchesName("kt.topiclistdisplaymodechange")) {
            if (topicItems == null) {
                return;
            }
            // The current models are wrapped again so buildItems can rebuild them in the new
            // display style. PromoItem indexes become positions in topicItems.
            ArrayList<JsonModel> topicWrappers = new ArrayList<JsonModel>();
            for (ListItem listItem : topicItems) {
                TopicWrapper tWrapper = new TopicWrapper();
                tWrapper.content = listItem.getModel();
                topicWrappers.add(tWrapper);
            }

            topicItems.clear();
            topicItems.addAll(buildItems(topicWrappers));
            // Start offset 0 is passed so the rebuilt rows go through the first-page path.
            showItems(topicItems, 0);
            trackPageView();
            getPageConfig().pageName = KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY ? "simple_video_list" : "topics_video";
            ensurePageSource();
        }
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    public void onItemEvent(ListItem listItem, int action, Object tag) {
        super.onItemEvent(listItem, action, tag);
    }

}
