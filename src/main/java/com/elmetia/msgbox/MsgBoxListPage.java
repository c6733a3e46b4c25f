/*
 * Shows the user's inbox as a pull-to-refresh list of push messages and handles the actions taken
 * on each row. Loading starts in onViewCreated. The first page (cursor 0) first syncs from the
 * last stored message id through InboxManager, then fetches the list; later pages fetch directly.
 * Each response becomes MsgBoxAdapter rows that replace or extend the list, unread ones are
 * reported as read, and nextCursor moves forward. Rows send numeric action ids to onItemEvent,
 * which handles preview, delete, link, reward claim, deep link, popup menu, topic page and
 * collection page. The title bar has a clear-all button when FeatureFlags.enabled is set, and
 * otherwise a settings button.
 */
package com.elmetia.msgbox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefStore;
import com.elmetia.account2.LoginManager;
import com.elmetia.adapter.MsgBoxAdapter;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.InboxManager;
import com.elmetia.core.LoadFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.api.MessageApi;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.MenuPopup.MenuParams;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.topic.ui.DialogUtils;
import com.elmetia.draft.CollectionDetailController;
import com.elmetia.draft.TopicReplyPage;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.model.Collection2;
import com.elmetia.model.DraftImage;
import com.elmetia.model.JsonModel;
import com.elmetia.model.PushMessage;
import com.elmetia.model.Topic;
import com.elmetia.notice.NoticeArrayStack;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.pagination.MessageListResponse;
import com.elmetia.reward.RewardClaim;
import com.elmetia.sdk.R;
import com.elmetia.account.ui.SettingsPage;
import com.elmetia.tools.CommonUtils;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 消息列表页
 */
public class MsgBoxListPage extends PullListPage implements EmojiInputListener {

	/**
	 * Zero means the next request is for the first page. It is set from each response's cursor
	 * string and reset by onRefresh.
	 */
	private int nextCursor = 0;
	/**
	 * The list given to the ItemAdapter on the first page; later pages are appended to it.
	 */
	private ArrayList<ListItem> messages;
	private ListView listView;
	/**
	 * While true, a pull-to-refresh only ends the spinner and does not reload. showItems clears it
	 * whenever a page arrives.
	 */
	private boolean reloadPending;
	
	private boolean standaloneMode;

	public MsgBoxListPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		NoticeArrayStack.getInstance().handleEvent(1);
		LoadFlags.set(1, false);
	
		// A null intent or a missing extra gives false, and so no back button.
		standaloneMode = intent != null && intent.getBooleanExtra("standalone-mode", false);
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_msgbox_layout;
		config.pageName = "inbox";
		config.trackPageView = true;
	}

	@Override
	protected String[] getEventNames() {
		// With the feature off, the only event this page listens to is a login change, which
		// handleNotification turns into a reload.
		if (!FeatureFlags.enabled) {
			return new String[] { "kt.loginstatus.changed" };
		}
		return super.getEventNames();
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		OverlayController.markActionHandled("action-open-msgbox");

		listView = (ListView) view.findViewById(R.id.lanvotec_msgbox_listview);
		bindList(listView);
		// The loading state must be showing before the first request starts. That request is
		// issued by requestItems below.
		showLoading();
		requestItems();
	}

	@Override
	protected View createTitleBar(final Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.title = context.getString(R.string.kt_inbox);
		config.showBackButton = standaloneMode;

		if (FeatureFlags.enabled) {
			if (FeatureFlags.closeButtonEnabled) {
				config.showCloseButton = true;
			}
			config.addButton(R.drawable.lanvotec_icon_delete, new ThrottledClickListener() {

				@Override
				public void onSafeClick(View v) {
					final ListView messageListView = (ListView) getView().findViewById(R.id.lanvotec_msgbox_listview);
					String warning = context.getString(R.string.kt_warning_clear_all_messages);
					// An empty or missing list returns before the confirm dialog, so nothing is
					// sent to the server.
					if (messageListView == null || ItemAdapter.ofView(messageListView) == null || ItemAdapter.ofView(messageListView).getCount() <= 0) {
						return;
					}
					DialogUtils.showConfirmDialog(context, null, warning, R.string.kt_clear, R.string.kt_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The confirm callback can fire after the page is gone.
							if (isDestroyed()) {
								return;
							}
							if (!PageUtils.ensureLoggedInWithIntent(MsgBoxListPage.this, null)) {
								return;
							}

							showLoading();
							int requestId = MessageApi.clearAllMessages(new KTNetRequestAdapter() {
								@Override
								public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object userData) {
									hideLoading();
									if (success) {
										// On success the rows are cleared locally, with no
										// refetch, and the empty list's text shows.
										ItemAdapter adapter = ItemAdapter.ofView(messageListView);
										adapter.clear();
										adapter.notifyChanged();
										setFooterState(3);
									}
									else {
										PageUtils.showError(userData);
									}
								}
							});
							trackRequest(requestId);
						}
					}, true);
				}
			});
		} else {
			// Login is checked only when the title bar is built, so the settings button does not
			// appear or vanish later on its own.
			if (LoginManager.isLoggedIn()) {
				config.addButton(R.drawable.lanvotec_setting_btn_icon, new ThrottledClickListener() {

					@Override
					public void onSafeClick(View v) {
						SettingsPage accountPage = new SettingsPage(context, null);
						presentPage(context, accountPage);
					}
				});
			}
		}

		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onDestroy(Context context) {
		// Clears the shared CommunityManager queues and the row list. Network callbacks arriving
		// later return early through isDestroyed.
		LoadFlags.set(1, false);
		messages = null;
		CommunityManager.chatMessages.clear();
		CommunityManager.notificationQueue.clear();
		super.onDestroy(context);
	}

	@Override
	protected void requestItems() {
		// The first page uses the stored last message id, or "0" if none is stored, to sync new
		// messages before listing.
		if (nextCursor == 0) {
			// 首页先按上次的消息ID同步，再拉取列表
			int requestId = MessageApi.queryNewMessages(PrefStore.getPreferences(SdkCore.getAppContext()).getString("kt_query_last_msgid", "0"), new KTNetRequestAdapter() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object userData) {
					// The sync result is passed on whether it succeeded or not, and the list fetch
					// always follows.
					InboxManager.getInstance().handleQueryResult(success, data, userData);
					fetchMessages();
				}

			});
			trackRequest(requestId);
		}
		else {
			fetchMessages();
		}
	}

	private void fetchMessages() {
		// Kept final so that onDataLoaded gets the same page size this request used.
		final int pageSize = getPageSize();
		int requestId = MessageApi.getMessages(nextCursor, pageSize, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object userData) {
				if (isDestroyed()) {
					return;
				}
				// The offset read here decides, through isFirstPage in showItems, whether the rows
				// replace the list or are appended to it.
				int offset = getPullEndOffset();
				hideLoading();
				getPullRefreshView().onRefreshComplete();
				MessageListResponse response = null;

				if (success) {
					response = (MessageListResponse) data;

					if (response != null) {
						ArrayList<JsonModel> messages = (ArrayList<JsonModel>) response.getItems();
						// A null or non-numeric cursor string throws NumberFormatException here,
						// before any rows are shown.
						nextCursor = Integer.parseInt(response.nextCursorStr);
						ArrayList<ListItem> items = toItems(messages);
						showItems(items, offset);
						markRead(messages);
					}
					// Runs on every success, even when the response is null and no rows were
					// added.
					showContent();
				}
				else {
					KTError error = (KTError) userData;
					KTLog.d("YpMsgBoxListPage", "postRequestStoreData failed, errorCode = " + error.code);
					CommonUtils.showToast(error.description);
					showContentImmediately();
				}
				// On failure the response is null and the flag is true, along with the page size
				// that was requested.
				onDataLoaded(response, !success, pageSize);
			}

		});
		trackRequest(requestId);
	}

	/**
	 * A null list gives an empty result. Every element is cast to PushMessage, so any other model
	 * type throws ClassCastException.
	 */
	private ArrayList<ListItem> toItems(ArrayList<JsonModel> messages) {
		int messageCount = messages == null ? 0 : messages.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < messageCount; i++) {
			PushMessage msgModel = (PushMessage) messages.get(i);
			MsgBoxAdapter item = new MsgBoxAdapter(this, msgModel);
			items.add(item);
		}
		return items;
	}

	/**
	 * Removes the row and refreshes locally with no refetch. It does nothing if the list view
	 * cannot be found.
	 */
	public void removeItem(MsgBoxAdapter item) {
		ListView view = (ListView) getView().findViewById(R.id.lanvotec_msgbox_listview);
		if (view != null) {
			ItemAdapter adapter = ItemAdapter.ofView(view);
			adapter.removeListItem(item);
			adapter.notifyChanged();
		}
	}

	/**
	 * A first page gets a new ItemAdapter over the new list. A later page attaches each row to the
	 * existing adapter before adding it to messages, then refreshes once.
	 */
	private void showItems(ArrayList<ListItem> items, int offset) {

		reloadPending = false;

		ListView view = (ListView) getView().findViewById(R.id.lanvotec_msgbox_listview);
		if (isFirstPage(offset)) {
			messages = (ArrayList<ListItem>) items;
			ItemAdapter itemAdapter = new ItemAdapter(getPageContext(), view, messages);
			view.setAdapter(itemAdapter);
		}
		else {
			ItemAdapter adapter = ItemAdapter.ofView(view);
			int count = items == null ? 0 : items.size();
			for (int i = 0; i < count; i++) {
				ListItem item = items.get(i);
				item.setAdapter(adapter);
				messages.add(item);
			}
			adapter.notifyChanged();
		}

		// toItems never returns null, so size() is safe here even for an empty page.
		onLoadFinished(offset, items.size());
	}

	private void onLoadFinished(int offset, int count) {
	}

	/**
	 * Only messages with status "0" and a non-null id count. Ids 11 and 12 build ",11,12", with a
	 * leading comma. No request is sent when none qualify, and its result is not handled.
	 */
	private void markRead(ArrayList<JsonModel> messages) {
		int msgCount = messages.size();
		String ids = "";
		for (int i = 0; i < msgCount; i++) {
			PushMessage msg = (PushMessage) messages.get(i);
			String status = msg.status;
			String postId = msg.msgId;
			if (status != null && postId != null) {
				if (status.equals("0")) {
					ids += ("," + postId);
				}
			}
		}

		if (!TextUtils.isEmpty(ids)) {
			MessageApi.markMessagesRead(ids, null);
		}
	}

	@Override
	public void onBackPressed(Context context) {
		pushPageSimple(context);
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// Setting the cursor to 0 makes the reload start again from the first page and its sync
		// step.
		if (!reloadPending) {
			nextCursor = 0;
			reloadItems();
		}
		else {

			getPullRefreshView().onRefreshComplete();
		}
	}

	@Override
	public void onBoundClick(View v) {

	}

	@Override
	protected int[] getClickExcludeIds() {
		return null;
	}

	/**
	 * Requires login. On success the row is removed locally with no refetch.
	 */
	private void deleteMessage(final ListItem listItem, PushMessage message) {
		if (!PageUtils.ensureLoggedInWithIntent(this, null)) {
			return;
		}

		showLoading();
		int requestId = MessageApi.deleteMessage(message.msgId, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object userData) {
				hideLoading();
				if (success) {
					removeItem((MsgBoxAdapter) listItem);
				}
				else {
					PageUtils.showError(userData);
				}
			}
		});
		trackRequest(requestId);
	}

	private void acceptInvite(final ListItem listItem, PushMessage message) {
		RewardClaim.startRewardClaim(this, message.msgId, true, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object userData) {
				if (isDestroyed()) {
					return;
				}

				if (success) {
					// On a successful claim the row is told through its own onEvent, and the list
					// is not reloaded.
					listItem.onEvent(1, 0, null);
				}

			}

		});
	}

	@Override
	public void onItemEvent(final ListItem listItem, int actionId, Object actionParam) {
		// The cast comes before the switch, so every action, even one with no case, needs a
		// PushMessage parameter. Unlisted ids such as 1 do nothing.
		final PushMessage message = (PushMessage) actionParam;

		switch (actionId) {
		case 0: {
			// The message icon URL is wrapped in a DraftImage so the shared image preview can show
			// it.
			DraftImage model = new DraftImage();
			model.url = message.iconUrl;
			Intent intent = new Intent();
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			intent.putExtra("image_isPreview", true);
			hashMap.put("image_single_url", model);
			PageUtils.showImagePreview(intent, hashMap, this);
		}
			break;
		case 2: {
			deleteMessage(listItem, message);
		}
			break;
		case 3: {
			// The action is reported without waiting for the result, and the download URL opens at
			// once.
			int freshShareRequest = MessageApi.reportMessageAction(message.msgId, null);
			trackRequest(freshShareRequest);
			String url = message.downloadUrl;
			CommonUtils.openUrl(url);
		}
			break;
		case 4: {
			acceptInvite(listItem, message);
		}
			break;
		case 5: {
			openFromNotification(message);
		}
			break;
		case 6: {
			MenuParams params = new MenuParams();
			params.menuResId = R.menu.lanvotec_menu_inbox;
			params.callback = new MenuPopup.Callback() {
				
				@Override
				public void onItemSelected(MenuPopup menu, MenuItem item) {
					int id = item.getItemId();
					if (id == R.id.kt_menu_delete) {
						// Both the menu and action 2 delete through the same path, with the same
						// login check.
						deleteMessage(listItem, message);
					}
				}
				
				@Override
				public void onDismissed(MenuPopup menu) {
					
				}
			};
			computeAnchorRect(params);
			// Fully qualified because the imported MenuPopup is a different class from the helper
			// that shows the menu.
			com.elmetia.core.helper.MenuPopup.showListMenu(getPageContext(), listView, listItem, params);
		}
			break;
		case 7:
			openUserProfile(message);
			break;
		case 8:
			openDetail(message);
			break;
		}
	}

	/**
	 * Opens a TopicReplyPage for the topic id parsed from clickValue. An empty value returns
	 * before any page or request, and a non-numeric value throws NumberFormatException.
	 */
	private void openUserProfile(PushMessage message) {

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		Topic topic = new Topic();

		if (TextUtils.isEmpty(message.clickValue)) {
			return;
		}

		topic.topicId = Long.parseLong(message.clickValue);
		hashMap.put("model", topic);
		TopicReplyPage topicReplyPage = new TopicReplyPage(SdkCore.getAppContext(), null, hashMap);
		presentPage(getPageContext(), topicReplyPage);

		MessageApi.markMessageTapped(message.msgId, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object userData) {
			}
		});

		// 已读
		MessageApi.markMessagesRead(message.msgId, null);

		// Sets the local copy to "1" and rebinds the row, so it shows as read without a refetch.
		ListItem item = PageUtils.findItemByTag(listView, message.getKey());
		if (item != null) {
			PushMessage msg = (PushMessage) item.getModel();
			msg.status = "1";
			item.bindAdapterView(listView);
		}

	}
	
	/**
	 * Same flow as openUserProfile, but opens a CollectionDetailController. The clickValue string
	 * is used as the collection id, and the source is "msgbox".
	 */
	private void openDetail(PushMessage message) {

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		Collection2 collection = new Collection2();

		if (TextUtils.isEmpty(message.clickValue)) {
			return;
		}

		collection.collectionId = message.clickValue;
		hashMap.put("model", collection);
		hashMap.put("source", "msgbox");
		CollectionDetailController topicReplyPage = new CollectionDetailController(SdkCore.getAppContext(), null, hashMap);
		presentPage(getPageContext(), topicReplyPage);

		MessageApi.markMessageTapped(message.msgId, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object userData) {
			}
		});

		// 已读
		MessageApi.markMessagesRead(message.msgId, null);

		ListItem item = PageUtils.findItemByTag(listView, message.getKey());
		if (item != null) {
			PushMessage msg = (PushMessage) item.getModel();
			msg.status = "1";
			item.bindAdapterView(listView);
		}
	}

	public void openFromNotification(PushMessage message) {
		// The deep link is handled before the ElmeTia UI is dismissed. The tap report's result is
		// ignored.
		CommunityManager.getInstance().handleDeepLink(message.clickValue);

		ElmeTia.dismiss();

		KTNetRequestAdapter requestAdapter = new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object userData) {
			}
		};

		MessageApi.markMessageTapped(message.msgId, requestAdapter);
	}

	@Override
	protected void handleNotification(NotificationEvent notification) {
		// Any login change reloads the list, because the messages belong to the logged-in account.
		if ("kt.loginstatus.changed".equals(notification.name)) {
			reloadItems();
		}
	}

	@Override
	public int[] getBindAdapterIds() {
		return new int[] { R.id.lanvotec_msgbox_listview };
	}

	@Override
	public boolean isFullScreen() {
		return !FeatureFlags.restricted;
	}

	@Override
	protected ListView getListView() {
		return listView;
	}

	@Override
	protected int[] getFooterTexts() {
		int[] types = new int[] { 0, R.string.kt_no_messages };
		return types;
	}
}
