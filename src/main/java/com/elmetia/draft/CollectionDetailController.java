package com.elmetia.draft;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.adapter.SimpleTopicItem;
import com.elmetia.adapter.TopicItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.KTSharedProps;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.model.Collection2;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.Topic;
import com.elmetia.net.NetManager.RequestOptions;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.topic.ui.TopicDetailHeader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A collection's page: its header (cover, title, text and counts) above the rows of its topics,
 * which act as in every topic list. Opened with {"model": Collection2, "source": where from}; a
 * collection that came with only its id (from a notification) is first looked up among the
 * collections the server lists, as is every collection on pull-to-refresh.
 */
public class CollectionDetailController extends TopicListPage {

	private Collection2 collection;
	private TopicDetailHeader header;

	public CollectionDetailController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		if (params != null) {
			collection = (Collection2) params.get("model");
			// Where the page was opened from stands for the page source when the intent gives none.
			if (TextUtils.isEmpty(pageSource)) {
				pageSource = (String) params.get("source");
			}
		}
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.pageName = "collection_detail";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.showCloseButton = true;
		config.title = collection != null && !TextUtils.isEmpty(collection.title) ? collection.title
				: context.getString(R.string.kt_topiclist_collection);
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		listView.setAdapter(new ItemAdapter(context, listView, null));
		if (collection != null && collection.topics != null) {
			showCollection();
			showContent();
		} else {
			showLoading();
			requestItems();
		}
	}

	/**
	 * Loads the collections and shows the one with this page's id.
	 */
	@Override
	protected void requestItems() {
		addRequest(TopicRequests.getCollections(new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				getPullRefreshView().refreshDone();
				if (isDestroyed()) {
					return;
				}
				hideLoading();
				if (success) {
					Paginator page = (Paginator) result;
					ArrayList<JsonModel> collections = page == null ? null : page.getItems();
					int count = collections == null ? 0 : collections.size();
					for (int i = 0; i < count; i++) {
						Collection2 c = (Collection2) collections.get(i);
						if (collection != null && TextUtils.equals(c.collectionId, collection.collectionId)) {
							collection = c;
							break;
						}
					}
					if (collection != null && collection.topics != null) {
						showCollection();
					} else {
						// Not (or no longer) listed: the list shows that it has no topics.
						onDataLoaded(endPage(new ArrayList<Topic>()), false, getPageSize());
					}
					showContent();
				} else {
					PageUtils.showError(error);
					showContentImmediately();
				}
			}
		}));
	}

	/**
	 * Binds the header and a row per topic, then fetches the player's state of those topics
	 * (liked, favourited, latest replies).
	 */
	private void showCollection() {
		if (header == null) {
			header = new TopicDetailHeader(collection, this);
			listView.addHeaderView(header.getHeaderView(), null, false);
		} else {
			header.setTopic(collection);
		}
		final ArrayList<Topic> topics = collection.topics;
		final ItemAdapter adapter = new ItemAdapter(getPageContext(), listView, buildItems(topics));
		listView.setAdapter(adapter);
		// Every topic of a collection comes at once, so the list ends here.
		onDataLoaded(endPage(topics), false, getPageSize());
		if (topics.isEmpty()) {
			return;
		}
		StringBuilder ids = new StringBuilder();
		for (Topic topic : topics) {
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(topic.topicId);
		}
		RequestOptions options = RequestOptions.obtain();
		options.refresh = true;
		addRequest(TopicRequests.getTopicSummaries(ids.toString(), options, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				if (isDestroyed() || !success || result == null) {
					return;
				}
				ArrayList<Topic.TopicState> states = ((Paginator) result).getItems();
				int count = states == null ? 0 : states.size();
				for (Topic topic : topics) {
					for (int j = 0; j < count; j++) {
						if (topic.topicId == states.get(j).topicId) {
							states.get(j).applyTo(topic);
							break;
						}
					}
				}
				adapter.notifyChanged();
			}
		}));
	}

	private ArrayList<ListItem> buildItems(ArrayList<Topic> topics) {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (Topic topic : topics) {
			if (KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY) {
				items.add(new SimpleTopicItem(this, topic));
			} else {
				items.add(new TopicItem(this, topic));
			}
		}
		return items;
	}

	/**
	 * A page that holds the given topics and ends the list.
	 */
	private static Paginator<Topic> endPage(ArrayList<Topic> topics) {
		Paginator<Topic> page = new Paginator<Topic>(null, Topic.class);
		page.items = topics;
		page.total = topics.size();
		page.ended = 1;
		return page;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		reloadItems();
	}

	@Override
	protected boolean isFullScreen() {
		return false;
	}
}
