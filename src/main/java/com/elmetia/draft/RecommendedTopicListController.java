package com.elmetia.draft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetDownloadRequest;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationEvent;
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
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.FeatureFlags.MediaUtils;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.model.AppDetail;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicWrapper;
import com.elmetia.net.NetManager.RequestOptions;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.topic.ui.ScrollLoadHelper.LoadState;
import com.elmetia.widget.KTEmojiText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class RecommendedTopicListController extends TopicListPage implements
		EmojiInputListener {

	private TextView addButton;
	private View stickLayout;
	private LoadState adapter;
	private ArrayList<ListItem> topics;
	private int totalTopicCount;
	private Paginator topicPage;
	private int categoryId = 0;
	private Hashtable<String, String> pendingLoads;

	public RecommendedTopicListController(Context context, Intent intent,
			HashMap<String, Object> extraData) {
		super(context, intent, extraData);
		setPageController(OverlayController.getPanel());

		if (intent != null) {
			intent.getIntExtra("category_id", 0);
		}

		KTLog.d("KTTopicListController",
				"showReadModelMenu KTRecommendedTopicsController====KTSharedProps.topicListDisplayType==="
						+ KTSharedProps.readMode);
	}

	@Override
	protected void configure(final PageConfig config) {
		super.configure(config);
		config.pageName = KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY ? "simple_recommended_list" :
			"topics_recommended";
		config.trackPageView = true;
	}

	@Override
	protected String[] getEventNames() {

		return concatArrays(
				new String[] { "kt.loginregister.finish",
						"kt.toppedtopics.read", "kt.deletedtopic",
						"kt.unhighlighttopicchange",
						"kt.topiclistdisplaymodechange" },
				super.getEventNames());
	}

	private String[] concatArrays(String[] arr1, String[] arr2) {
		String[] array = new String[arr1.length + arr2.length];
		System.arraycopy(arr1, 0, array, 0, arr1.length);
		System.arraycopy(arr2, 0, array, arr1.length, arr2.length);
		return array;
	}

	@Override
	protected View createView(Context context) {
		final View contentView = super.createView(context);

		addButton = (TextView) contentView.findViewById(R.id.lanvotec_topic_addbutton);
		addButton.setVisibility(View.GONE);

		PageUtils.clearFocusOnScroll(listView);

		return contentView;
	}

	@Override
	protected View createTitleBar(Context context) {
		return null;
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		stickLayout = ((Activity) getPageContext()).getLayoutInflater().inflate(
				R.layout.lanvotec_topic_stick_layout, null);
		stickLayout.findViewById(R.id.lanvotec_stick_layout)
				.setVisibility(View.GONE);
		listView.addHeaderView(stickLayout, null, false);

		setupAdapter(contentView);

		adapter = getPullState();

		// Show topics and topped topics
		showLoading();
		loadToppedTopics(categoryId, false);
		loadTopics(categoryId);
	}

	@Override
	public void onDestroy(Context context) {

		topics = null;
		adapter = null;

		super.onDestroy(context);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onPause(Context context) {
		KeyboardUtil.hideKeyboard(getContentView());

		super.onPause(context);
	}

	private void setupAdapter(View contentView) {
		final Activity activity = (Activity) getPageContext();
		final ItemAdapter adapter = new ItemAdapter(activity,
				listView, null);

		listView.setAdapter(adapter);
	}

	@Override
	protected void requestItems() {
		loadTopics(categoryId);
	}

	private void loadToppedTopics(final int categoryId, final boolean refresh) {
		final int limit = getPageSize();
		RequestOptions options = RequestOptions.obtain();
		options.refresh = refresh;
		addRequest(TopicRequests.getToppedTopics(0, 0, limit,
				options,
				new KTNetRequestAdapter() {

					@Override
					public void onNetRequestComplete(KTNetRequest req,
							boolean success, Object arg1, Object arg2) {

						getPullRefreshView().finishRefresh();
						if (isDestroyed())
							return;

						if (pendingLoads != null) {
							pendingLoads.put("topicListTopped",
									"topicListTopped");
							if (pendingLoads.size() == 2) {
								hideLoading();
								pendingLoads.clear();
								pendingLoads = null;
							}
						} else {
							hideLoading();
						}
						if (success) {
							Paginator response = (Paginator) arg1;
							if (response != null) {
								final ArrayList<JsonModel> topicList = response
										.getItems();
								updateStickLayout(topicList);
							}

						} else {

							KTError error = (KTError) arg2;
							KTLog.d("KTTopicListController",
									"getTopicTopped failed, errorCode = "
											+ error.code);
							CommonUtils.showToast(error.description);
						}
					}

				}));

	}

	private void loadTopics(final int categoryId) {

		final int offset = getPullStartOffset();
		final int limit = getPageSize();
		if (offset > 0 && topics != null && !topics.isEmpty()) {
			EventTracker.trackEvent(getPageContext(),
					"elmetia_community_topic_more", null);
		}
		RequestOptions options = RequestOptions.obtain();
		options.refresh = consumeReloadFlag();
		addRequest(TopicRequests.getRecommendedTopics(categoryId, offset, limit, options,
				new KTNetRequestAdapter() {

					@Override
					public void onNetRequestComplete(KTNetRequest req,
							boolean success, Object arg1, Object arg2) {
						getPullRefreshView().finishRefresh();
						if (isDestroyed())
							return;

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

						if (success) {
							Paginator response = (Paginator) arg1;
							topicPage = response;
							if (response != null) {
								final ArrayList<JsonModel> topicList = response
										.getItems();
								final int topicCount = response.getCount();
								totalTopicCount += topicCount;
								boolean isCacheResponse = ((KTNetDownloadRequest) req)
										.isRefresh();
								handleTopicResponse(response, topicList,
										offset, isCacheResponse);
							}
						} else {

							KTError error = (KTError) arg2;
							KTLog.d("KTTopicListController",
									"postRequestTopicData failed, errorCode = "
											+ error.code);
							CommonUtils.showToast(error.description);
						}

					}

				}));

	}

	private void handleTopicResponse(final Paginator response,
			final ArrayList<JsonModel> topicList, final int offset,
			boolean isCacheResponse) {
		final int size = topicList == null ? 0 : topicList.size();
		// If there is no topic
		boolean hasTopic = false;
		for (int i = 0; i < size; i++) {
			final TopicWrapper item = (TopicWrapper) topicList.get(i);
			if (item.content instanceof Topic) {
				hasTopic = true;
				break;
			}
		}
		if (!hasTopic) {
            onDataLoaded(response, false, 15);
			applyItems(buildItems(topicList), offset);
			showContent();
			return;
		}

		// Prepare comma separated list of topic IDs for the summaries request.
		String topicIDs = "";
		for (int i = 0; i < size; i++) {
			final TopicWrapper item = (TopicWrapper) topicList.get(i);
			if (item.content instanceof Topic) {
				final Topic topic = (Topic) item.content;
				topicIDs += topic.topicId + ",";
			}
		}
		if (topicIDs.length() > 0) {
			topicIDs = topicIDs.substring(0, topicIDs.length() - 1);
		}

		RequestOptions options = RequestOptions.obtain();
		options.refresh = isCacheResponse;
		addRequest(TopicRequests.getTopicSummaries(topicIDs, options,
				new KTNetRequestAdapter() {

					@Override
					public void onNetRequestComplete(KTNetRequest arg0,
							boolean success, Object arg1, Object arg2) {
						hideLoading();
						if (success) {

							Paginator response = (Paginator) arg1;
							if (response != null) {
								final ArrayList<JsonModel> summaries = response
										.getItems();
								for (int i = 0; i < size; i++) {
									final TopicWrapper item = (TopicWrapper) topicList
											.get(i);
									if (item.content instanceof Topic) {
										final Topic topic = (Topic) item.content;
										final int len = summaries == null ? 0
												: summaries.size();
										for (int j = 0; j < len; j++) {
											if (topic.topicId == ((Topic.TopicState) summaries
													.get(j)).topicId) {
												((Topic.TopicState) summaries
														.get(j))
														.applyTo(topic);
												break;
											}
										}
									}
								}
								final ArrayList<ListItem> items = buildItems(topicList);
								applyItems(items, offset);
							}
							showContent();

						} else {
							KTError error = (KTError) arg2;
							KTLog.d("KTTopicListController",
									"topicSummaries failed, errorCode = "
											+ error.code);
							CommonUtils.showToast(error.description);
							showContentImmediately();
						}
						onDataLoaded(response, !success, 15);
					}

				}));
	}

	private ArrayList<ListItem> buildItems(final ArrayList<JsonModel> topicList) {
		final ArrayList<ListItem> items = new ArrayList<ListItem>();
		final int size = topicList == null ? 0 : topicList.size();
		for (int i = 0; i < size; i++) {
			final TopicWrapper item = (TopicWrapper) topicList.get(i);
			if(item.content instanceof Topic) {//Topic
				if(KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY){
					items.add(new SimpleTopicItem(this, (Topic)item.content));
				}else{
					items.add(new TopicItem(this, (Topic)item.content));
				}
			} else if(item.content instanceof AppDetail) {//Ad
				items.add(new PromoItem((AppDetail)item.content, this, i));
			}
		}
		return items;
	}

	private void updateStickLayout(final ArrayList<JsonModel> topped) {

		if (topped == null || topped.size() == 0) {
			stickLayout.findViewById(R.id.lanvotec_stick_layout)
					.setVisibility(View.GONE);
			return;
		}

		stickLayout.findViewById(R.id.lanvotec_stick_layout).setVisibility(
				View.VISIBLE);
		final Topic topic = (Topic) topped.get(0);
		KTEmojiText contentText = (KTEmojiText) stickLayout
				.findViewById(R.id.lanvotec_stick_content);

		CharSequence text = topic.getContent();
		if (!TextUtils.isEmpty(topic.title)
				&& !TextUtils.isEmpty(topic.title.trim())) {
			contentText.setImageText(topic.title.trim());
		} else if (!TextUtils.isEmpty(text)) {
			contentText.setImageText(text);
		} else if (!TextUtils.isEmpty(topic.url)
				|| (topic.images != null && topic.images.size() > 0)) {
			contentText.setImageText("["
					+ SdkCore.getAppContext().getString(
							R.string.kt_tip_chattype_image) + "]");

		} else if (topic.videoStyle != null && MediaUtils.isVideoSupported()) {
			contentText.setImageText("["
					+ SdkCore.getAppContext().getString(
							R.string.kt_video) + "]");
		} else {

			contentText.setVisibility(View.INVISIBLE);
		}
		stickLayout.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onSafeClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("pageSource", "topics_recommended");
				TopicListController2 page = new TopicListController2(
						SdkCore.getAppContext(), intent, null);
				presentPage(SdkCore.getAppContext(), page);
			}

		});

		String readedTopped = getReadToppedTopicIds();
		if (TextUtils.isEmpty(readedTopped)) {
			TextView topNum = (TextView) stickLayout
					.findViewById(R.id.lanvotec_stick_unread_num);
			topNum.setText(topped.size() + "");
			stickLayout.findViewById(R.id.lanvotec_stick_unread_num)
					.setVisibility(View.VISIBLE);
		} else {
			String[] readedTopicList = readedTopped.split(",");

			int unReadedTopicNum = 0;
			for (int i = 0; i < topped.size(); i++) {
				String topicId = String.valueOf(((Topic) topped.get(i)).topicId);
				int j = 0;
				for (j = 0; j < readedTopicList.length; j++) {
					if (topicId.equals(readedTopicList[j])) {
						break;
					}
				}

				if (j == readedTopicList.length) {
					unReadedTopicNum++;
				}
			}

			if (unReadedTopicNum > 0) {
				TextView topNum = (TextView) stickLayout
						.findViewById(R.id.lanvotec_stick_unread_num);
				topNum.setText(unReadedTopicNum + "");
				stickLayout.findViewById(R.id.lanvotec_stick_unread_num)
						.setVisibility(View.VISIBLE);
			} else {
				stickLayout.findViewById(R.id.lanvotec_stick_unread_num)
						.setVisibility(View.GONE);
			}

		}

	}

	private synchronized static String getReadToppedTopicIds() {
		return PrefStore.getString(SdkCore.getAppContext(),
				null, "kt_readed_topic_topped_ids", null);
	}

	private void applyItems(final ArrayList<ListItem> items, final int offset) {
		if (listView == null) {
			return;
		}
		if (isFirstPage(offset)) {
			topics = items;
			final ItemAdapter adapter = new ItemAdapter(getPageContext(),
					listView, topics);
			listView.setAdapter(adapter);
			return;
		}

		// Paginated items are appended to the existing list.
		final ItemAdapter adapter = ItemAdapter.ofView(listView);
		final int size = items == null ? 0 : items.size();
		for (int i = 0; i < size; i++) {
			final ListItem item = items.get(i);
			item.setAdapter(adapter);
			topics.add(item);
		}
		adapter.notifyChanged();
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { R.id.lanvotec_topic_addbutton,
				R.id.lanvotec_topic_addbutton_donothing };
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
		KTLog.v("KTTopicListController", "RecommendedTopicList refresh...");
		super.onRefresh();
		totalTopicCount = 0;
		loadToppedTopics(categoryId, true);
		reloadItems();

		// Hide keyboard if visible.
		KeyboardUtil.hideKeyboard(getContentView());
	}

	@Override
	public void handleNotification(NotificationEvent notif) {
		super.handleNotification(notif);
		if (notif.matchesName("kt.toppedtopics.read")) {
			stickLayout.findViewById(R.id.lanvotec_stick_unread_num)
					.setVisibility(View.GONE);
		} else if (notif.matchesName("kt.createdreply")) {
			final TopicReplyPagination pagination = (TopicReplyPagination) notif.obj;
			RequestOptions options = RequestOptions.obtain();
			options.refresh = true;
			TopicRequests.getTopicSummaries(pagination.topicId, options,
					new KTNetRequestAdapter() {

						@Override
						public void onNetRequestComplete(KTNetRequest arg0,
								boolean success, Object arg1, Object arg2) {

							hideLoading();
							if (success) {
								Paginator response = (Paginator) arg1;
								if (response != null) {
									final ArrayList<JsonModel> summaries = response
											.getItems();
									if (pagination.topicId
											.equals(((Topic.TopicState) summaries
													.get(0)).topicId
													+ "")) {
										final ListItem item = PageUtils
												.findItemByTag(
														listView,
														String.valueOf(pagination.topicId));
										if (item != null) {
											((Topic.TopicState) summaries
													.get(0))
													.applyTo((Topic) item
															.getModel());
											item.bindAdapterView(listView);
										}
									}
								}
							}
						}

					});

		} else if (notif.matchesName("kt.deletedtopic")) {
			totalTopicCount = 0;
		} else if (notif.matchesName("kt.unhighlighttopicchange")) {
			Topic topic = (Topic) notif.obj;
			ListItem item = PageUtils.findItemByTag(listView, topic.getKey());
			if (item != null) {
				final ItemAdapter adapter = ItemAdapter
						.ofView(listView);
				adapter.removeItem(item);
				adapter.notifyChanged();
			}
		} else if (notif.matchesName("kt.topiclistdisplaymodechange")) {
			if(topics == null) {
				return;
			}
			final ArrayList<JsonModel> models = new ArrayList<JsonModel>();
			Iterator<ListItem> it = topics.iterator();
			while(it.hasNext()){
				TopicWrapper wrapper = new TopicWrapper();
				wrapper.content = it.next().getModel();
				models.add(wrapper);
			}
			topics.clear();
			topics.addAll(buildItems(models));
			applyItems(topics, 0);
			trackPageView();
			PageConfig config = getPageConfig();
			config.pageName = KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY ? "simple_recommended_list" :
				"topics_recommended";
			ensurePageSource();
		}

	}

	@Override
	protected boolean isFullScreen() {
		return true;
	}

	@Override
	public void onItemEvent(ListItem item, int eventType, Object data) {
		super.onItemEvent(item, eventType, data);
	}
}
