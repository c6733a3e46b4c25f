/*
 * Shows a paged, pull-to-refresh list of the topics a user has favorited, loaded from AccountApi
 * by offset and page size. Each response becomes TopicListItem rows: a first-page offset replaces
 * the adapter, and later offsets append to it. Row events open a profile or a reply page for the
 * topic. When the signed-in user owns the list, a row event can also show a menu that unfavorites
 * the topic. The "kt.unfavoritedtopic" notification then removes that topic from the adapter, so
 * the list shrinks without another request.
 */
package com.elmetia.account.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account2.LoginManager;
import com.elmetia.adapter.TopicListItem;
import com.elmetia.draft.TopicActions;
import com.elmetia.draft.TopicReplyPage;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.MenuPopup;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.helper.TitleBarBuilder.TitleBarConfig;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoritedTopicsPage extends PullListPage implements EmojiInputListener {
	/**
	 * @if zh-cn
	 * @note 帖子数组
	 *
	 * @endif
	 */
	private ArrayList<ListItem>	topicItems;
	/**
	 * @if zh-cn
	 * @note 是否为自己信息
	 *
	 * @endif
	 */
	private boolean				isMyProfile;
	/**
	 * @if zh-cn
	 * @note 用户Id
	 *
	 * @endif
	 */
	private String				userId;

	public FavoritedTopicsPage(Context context, Intent intent, String userId) {
		super(context, intent);
		this.userId = userId;
		// A null intent counts as another user's list. The flag only chooses the tracked page
		// name.
		isMyProfile = (intent != null) && intent.getBooleanExtra("is_myprofile", false);
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_liker_layout;
		config.pageName = isMyProfile ? "my_favorited_topics" : "user_favorated_topics";
		config.trackPageView = isMyProfile ? true : true;
	}

	@Override
	protected String[] getEventNames() {
		// This is the one event name that handleNotification below acts on.
		return new String[] { "kt.unfavoritedtopic" };
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		ListView favoritedTopicsView = (ListView) view.findViewById(R.id.lanvotec_topic_listview);
		Activity activity = (Activity) getPageContext();
		// An adapter with null items is set so the list has one until the first page replaces it
		// in updateListView.
		favoritedTopicsView.setAdapter(new ItemAdapter(getPageContext(), favoritedTopicsView, null));
		bindList(favoritedTopicsView);
		// The request is sent before the loading indicator is shown. The callback's hideLoading
		// clears the indicator on both success and failure.
		requestItems();
		showLoading();
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarConfig config = new TitleBarConfig();
		config.showCloseButton = true;
		config.title = SdkCore.getAppContext().getString(R.string.kt_favorite);
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	public void onDestroy(Context context) {
		// The item list is cleared before super.onDestroy. The callback's isDestroyed check keeps
		// a late reply from touching the list after this.
		topicItems = null;
		super.onDestroy(context);
	}

	@Override
	protected void requestItems() {
		loadFavoritedTopics();
	}

	private void loadFavoritedTopics() {
		Context context = getPageContext();
		final int offset = getPullStartOffset();
		final int count = getPageSize();
		sendRequest(AccountApi.getFavoritedTopics(userId, offset, count, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object result, Object error) {
				// Replies that arrive after the page is destroyed are dropped before any view or
				// state is touched.
				if (isDestroyed()) {
					return;
				}
				hideLoading();
				getPullRefreshView().finishRefresh();
				Paginator paginator = null;
				if (succeed) {
					paginator = (Paginator) result;
					ArrayList<JsonModel> models = paginator.getItems();
					// The offset captured at send time decides replace or append, even if another
					// load starts before this reply arrives.
					updateListView(convertTopics(models), offset);
					if (isFirstPage(offset)) {
					}
					showContent();
				} else {
					PageUtils.showError(error);
					showContentImmediately();
				}
				// Called on both paths. On failure, the paginator is null and the error flag is
				// true, while count is always the page size that was requested.
				onDataLoaded(paginator, !succeed, count);
			}
		}));
	}

	private ArrayList<ListItem> convertTopics(ArrayList<JsonModel> models) {
		// A null model list yields an empty item list rather than an exception. Each model is cast
		// to Topic.
		int count = (models == null) ? 0 : models.size();
		ArrayList<ListItem> topicItems = new ArrayList<ListItem>();
		for (int i = 0; i < count; i++) {
			topicItems.add(new TopicListItem(this, (Topic) models.get(i)));
		}
		return topicItems;
	}

	private void updateListView(ArrayList<ListItem> topicItems, int offset) {
		ListView topicsView = (ListView) getView().findViewById(R.id.lanvotec_topic_listview);
		// At the first-page offset, the new list becomes the field and a fresh adapter replaces
		// the old one. Otherwise, the items are appended to the adapter already attached to the
		// view.
		if (isFirstPage(offset)) {
			this.topicItems = topicItems;
			ItemAdapter adapter = new ItemAdapter(getPageContext(), topicsView, this.topicItems);
			topicsView.setAdapter(adapter);
		} else {
			ItemAdapter adapter = ItemAdapter.ofView(topicsView);
			adapter.addAll(topicItems);
			adapter.notifyChanged();
		}
	}

	@Override
	public int[] getClickableIds() {
		return null;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		reloadItems();
	}

	@Override
	public void onBoundClick(View v) {
	}

	@Override
	public void onItemEvent(ListItem item, int action, Object params) {
		// Action 0 opens a user profile from params. Action 1 opens TopicReplyPage for the topic.
		// Action 3 offers unfavoriting. Any other action is ignored.
		switch (action) {
			case 0:
				PageUtils.openUserProfile(this, params);
				break;
			case 1:
				Topic topic = (Topic) params;
				if (topic == null) {
					return;
				} else {
					HashMap<String, Object> paramMap = new HashMap<String, Object>();
					paramMap.put("model", topic);
					TopicReplyPage detailPage = new TopicReplyPage(SdkCore.getAppContext(), null, paramMap);
					presentPage(getPageContext(), detailPage);
				}
				break;
			case 3:
				// The menu appears only for a logged-in user viewing their own list. For other
				// viewers, action 3 does nothing.
				if (LoginManager.isLoggedIn()
						&& LoginManager.getCurrentUser().userId.equals(userId)) {
					MenuPopup.MenuParams mp = new MenuPopup.MenuParams();
					mp.menuResId = R.menu.lanvotec_menu_favorited;
					mp.callback = new com.elmetia.widget.menu.MenuPopup.Callback() {

						@Override
						public void onItemSelected(com.elmetia.widget.menu.MenuPopup menu, MenuItem item) {
							// Every menu selection unfavorites the row's topic, whichever menu
							// item was chosen.
							TopicActions.unfavoriteTopic(getPageContext(), (Topic) params, FavoritedTopicsPage.this);
						}

						@Override
						public void onDismissed(com.elmetia.widget.menu.MenuPopup menu) {
						}
					};
					ListView list = (ListView) getView().findViewById(R.id.lanvotec_topic_listview);
					MenuPopup.showListMenu(getPageContext(), list, item, mp);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public int[] getBindAdapterIds() {
		return new int[] { R.id.lanvotec_topic_listview };
	}

	@Override
	public void handleNotification(NotificationEvent event) {
		super.handleNotification(event);
		if (event.matchesName("kt.unfavoritedtopic")) {
			Topic topic = (Topic) event.obj;
			ListView topicsView = (ListView) getView().findViewById(R.id.lanvotec_topic_listview);
			ItemAdapter adapter = ItemAdapter.ofView(topicsView);
			// Only the notification's topic is removed locally. No new request is made.
			adapter.removeItem(topic);
			adapter.notifyChanged();
		}

	}

	@Override
	protected ListView getListView() {
		return (ListView) getView().findViewById(R.id.lanvotec_topic_listview);
	}

	@Override
	protected int[] getFooterTexts() {
		return new int[] { R.string.kt_no_more_topic, R.string.kt_no_topic_yet };
	}

}
