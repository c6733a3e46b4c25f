/*
 * Loads a user's friends through FriendsApi and fills a pull list with FriendItem rows, opening a
 * profile when a row reports action 1. The constructor needs a non-null params map with the user
 * model and a non-null intent, since it reads both without checks. A load replaces the adapter
 * when the pull offset is the first page, appends otherwise, and then rebinds the list. Destroying
 * the page sets UserProfileView.showRedDot to true.
 */
package com.elmetia.account.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.adapter.FriendItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.helper.TitleBarBuilder.TitleBarConfig;
import com.elmetia.friends.api.FriendsApi;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Friends of the UserModel passed under "model". Each load refills or extends the list from
 * FriendsApi.
 */
public class FriendsListPage extends PullListPage implements EmojiInputListener {
	private ArrayList<ListItem>	friendItems;
	/**
	 * Set in onViewCreated. Every later method that touches the list assumes it is already set.
	 */
	private ListView			friendsListView;
	private UserModel			userModel;
	private boolean				isMyProfile;

	public FriendsListPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent);
		userModel = (UserModel) params.get("model");
		// Only chooses between the two title strings.
		isMyProfile = intent.getBooleanExtra("is_myprofile", false);
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_other_user_friends_list;
		config.pageName = "user_friends";
		config.trackPageView = true;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		friendsListView = (ListView) view.findViewById(R.id.lanvotec_other_friends_listview);
		// Loading is shown before the request, so the callback's hideLoading clears it on both
		// success and failure.
		showLoading();
		requestItems();
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarConfig config = new TitleBarConfig();
		config.showCloseButton = true;
		if (isMyProfile) {
			config.title = context.getString(R.string.kt_my_friends);
		} else {
			config.title = context.getString(R.string.kt_friends);
		}
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	public void onDestroy(Context context) {
		userModel = null;
		// Sets a static flag on UserProfileView on every destroy, whatever the load outcome.
		UserProfileView.showRedDot = true;
		friendItems = null;
		super.onDestroy(context);
	}

	@Override
	protected void requestItems() {
		loadFriends();
	}

	private void loadFriends() {
		// listFriends takes only the user key. The offset here only chooses between replacing and
		// appending.
		final int offset = getPullStartOffset();
		sendRequest(FriendsApi.listFriends(userModel.getKey(), new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object result, Object error) {
				hideLoading();
				getPullRefreshView().finishRefresh();
				Paginator paginator = null;
				if (succeed) {
					paginator = (Paginator) result;
					ArrayList<JsonModel> models = paginator.getItems();
					// The offset captured before sending decides replace or append when the reply
					// arrives.
					updateListView(convertFriends(models), offset);
					showContent();
				} else {
					PageUtils.showError(error);
					showContentImmediately();
				}
			}
		}));
	}

	private ArrayList<ListItem> convertFriends(ArrayList<JsonModel> models) {
		// A null model list gives an empty item list. Each model is cast to UserModel.
		int count = (models == null) ? 0 : models.size();
		ArrayList<ListItem> friendItems = new ArrayList<ListItem>();
		for (int i = 0; i < count; i++) {
			UserModel userModel = (UserModel) models.get(i);
			friendItems.add(new FriendItem(this, userModel));
		}
		return friendItems;
	}

	private void updateListView(ArrayList<ListItem> friendItems, int offset) {
		ItemAdapter adapter = null;
		// At a first-page offset, a fresh adapter replaces any old one. Otherwise, the current
		// adapter gets the items appended; it must be an ItemAdapter set by an earlier load.
		if (isFirstPage(offset)) {
			this.friendItems = friendItems;
			adapter = new ItemAdapter(getPageContext(), friendsListView, this.friendItems);
			friendsListView.setAdapter(adapter);
		} else {
			adapter = (ItemAdapter) friendsListView.getAdapter();
			adapter.addAll(friendItems);
			adapter.notifyChanged();
		}
		// The list is rebound after every load, first page or not.
		bindList(friendsListView);
	}

	@Override
	public int[] getClickableIds() {
		return null;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// Pull-to-refresh only stops the indicator. No new request is sent, so the list keeps the
		// rows it already has.
		getPullRefreshView().finishRefresh();
	}

	@Override
	public void onBoundClick(View v) {
	}

	@Override
	public void onItemEvent(ListItem item, int action, Object params) {
		// Only action 1 is handled. Every other item event is ignored.
		switch (action) {
			case 1:
				PageUtils.openUserProfile(this, params);
				break;
			default:
				break;
		}
	}

	@Override
	public int[] getBindAdapterIds() {
		return new int[] { R.id.lanvotec_other_friends_listview };
	}

	@Override
	protected ListView getListView() {
		return friendsListView;
	}
}
