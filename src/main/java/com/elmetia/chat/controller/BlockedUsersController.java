/*
 * Displays the list of blocked chat users and lets the user unblock one or open a profile. After
 * the view is created, the page registers for the two blocklist notifications and asks KTChat for
 * the list. On success it switches between the list and the empty placeholder, then fetches user
 * info for the targets. Once that returns, it sorts them by name and binds them to a fresh
 * ItemAdapter. Unblocking goes through a confirmation dialog, and an unblock-success notification
 * requests the whole list again rather than editing rows in place.
 */
package com.elmetia.chat.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.chat.ChatNotificationHelper;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.topic.ui.DialogUtils;
import com.elmetia.adapter.BlockedUserItem;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.SortKeyUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(5)
public class BlockedUsersController extends BasePage implements EmojiInputListener {
	/**
	 * Set in onViewCreated and cleared in onDestroy; the success branch of handleNotification
	 * checks it for null, so a blocklist result arriving after destroy is dropped.
	 */
	private ListView blockedListView;

	public BlockedUsersController(Context context, Intent data) {
		super(context, data);
	}

    @Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_chat_blocked_users_layout;
		config.pageName = "black_list";
		config.trackPageView = true;
	}

	@Override
	protected String[] getEventNames() {
		// Only the unblock results come through the page's event names; the blocklist results are
		// added as observers in onViewCreated instead.
		return new String[] { "kt.chat.user.unblock.success", "kt.chat.user.unblock.failed" };
	}

	private LinearLayout noBlockedLayout;
	private ImageView blockedLine;
	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		blockedListView = (ListView) getContentView().findViewById(R.id.lanvotec_chat_blocked_users_listview);
		PageUtils.clearFocusOnScroll(blockedListView);
		
		noBlockedLayout = (LinearLayout) getContentView().findViewById(R.id.lanvotec_chat_no_blocked_users_layout);
		blockedLine = (ImageView) getContentView().findViewById(R.id.lanvotec_chat_blocked_users_line);
		
		// Registered before refreshBlockedList issues the request, so the result notification
		// already has a listener when it is posted.
		NotificationCenter.addObserver(this, "kt.chat.blocklist.get.success");
		NotificationCenter.addObserver(this, "kt.chat.blocklist.get.failed");
		refreshBlockedList();
	}
	
	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig param = new TitleBarBuilder.TitleBarConfig();
		param.title = context.getString(R.string.kt_blocked_list);
		param.showCloseButton = true;
		return TitleBarBuilder.createTitleBar(context, this, param);
	}

	@Override
	public void onDestroy(Context context) {
		blockedListView = null;
		blockedLine = null;
		super.onDestroy(context);
	}

	/**
	 * Only issues the request; the visible list changes when kt.chat.blocklist.get.success or
	 * .failed reaches handleNotification.
	 */
	protected void refreshBlockedList() {
		KTChat.requestBlockedList(getActivityContext());
	}

	/**
	 * Sorts the caller's list in place, so the same list object ends up reordered, then wraps each
	 * target in a BlockedUserItem owned by this page.
	 */
	private ArrayList<ListItem> createItems(List<KTChatTarget> chatUsers) {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		sortByName(chatUsers);
		for (KTChatTarget invitee : chatUsers) {
			items.add(new BlockedUserItem(this, invitee));
		}
		return items;
	}

	/**
	 * Orders by the SortKeyUtils key when it is non-null, otherwise by the raw nickname, using the
	 * default-locale Collator. Every element must be a KTChatUser.
	 */
	private void sortByName(List<KTChatTarget> sessions) {
		final Collator collator = Collator.getInstance();
		Collections.sort(sessions, new Comparator<Object>() {
			@Override
			public int compare(Object object1, Object object2) {
				// A user whose sort key is null is compared by raw nickname against the other
				// user's key or nickname, so keyed and unkeyed names share one ordering.
				String name1 = SortKeyUtils.getSortKey(((KTChatUser) object1).nickname);
				String name2 = SortKeyUtils.getSortKey(((KTChatUser) object2).nickname);
				if (name1 == null) {
					name1 = ((KTChatUser) object1).nickname;
				}
				if (name2 == null) {
					name2 = ((KTChatUser) object2).nickname;
				}
				return collator.compare(name1, name2);
			}
		});
	}

	private void showList(ArrayList<ListItem> items) {
		// Each call builds a new adapter and replaces the previous one instead of updating it.
		ItemAdapter adapter = new ItemAdapter(getActivityContext(), blockedListView, items);
		blockedListView.setAdapter(adapter);
	}

	@Override
	protected void handleNotification(NotificationEvent notification) {
		super.handleNotification(notification);
		if (notification.matchesName("kt.chat.blocklist.get.success")) {
			// obj is expected to hold a List of KTChatTarget; null and an empty list both select
			// the placeholder below.
			List<KTChatTarget> list = (List<KTChatTarget>) notification.obj;
			if(blockedListView == null){
				return;
			}
			// The list view, the placeholder and the divider line are always toggled together,
			// with the list and line shown opposite to the placeholder.
			if(list == null || list.isEmpty()){
				blockedListView.setVisibility(View.GONE);
				noBlockedLayout.setVisibility(View.VISIBLE);
				blockedLine.setVisibility(View.GONE);
			}else{
				blockedListView.setVisibility(View.VISIBLE);
				noBlockedLayout.setVisibility(View.GONE);
				blockedLine.setVisibility(View.VISIBLE);
			}
			// Loading stays on until the handler below gets a reply from fetchUserInfo, for both
			// empty and non-empty lists.
			showLoading();
			// get user info
			final List<KTChatTarget> finalList = list;
			// The handler runs on the main looper so its callback can touch views; what 3 sorts
			// finalList and binds it, and what 4 carries a KTError whose description is shown as a
			// toast.
			Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					hideLoading();
					switch (msg.what) {
						case 3:
							showList(createItems(finalList));
							showContent();
							break;
						case 4:
							KTError error = (KTError) msg.obj;
							CommonUtils.showToast(error.description);
							break;
					}
					return false;
				}
			});
			// The user-info fetch is registered with the page through addRequest, and its result
			// arrives as a message on the handler above.
			addRequest(ChatNotificationHelper.fetchUserInfo(false, list, handler));
		} else if (notification.matchesName("kt.chat.blocklist.get.failed")) {
			// The failure path shows the placeholder directly, with no loading step before the
			// content.
			blockedListView.setVisibility(View.GONE);
			noBlockedLayout.setVisibility(View.VISIBLE);
			blockedLine.setVisibility(View.GONE);
			showContentImmediately();
		} else if (notification.matchesName("kt.chat.user.unblock.success")) {// unblock succeed
			// A successful unblock requests the full list again, so the removed user disappears
			// when the new blocklist result is handled.
			refreshBlockedList();
		} else if (notification.matchesName("kt.chat.user.unblock.failed")) {// unblock failed
			CommonUtils.showToast(R.string.kt_update_failed);
		}
	}

	@Override
	public int[] getBindAdapterIds() {
		return new int[] { R.id.lanvotec_chat_blocked_users_listview };
	}

	@Override
	public void onItemEvent(ListItem item, int action, Object params) {
		switch (action) {
			// params carries the row's KTChatTarget; its display name fills the warning text of
			// the confirmation dialog.
			case 1: {// unblock
				final KTChatTarget target = (KTChatTarget) params;
				String warmingMessage = CommonUtils.formatString(SdkCore.getAppContext()
						.getString(R.string.kt_warning_unblock_chatuser), new Object[] { target.displayName() });
				DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The target is cast to KTChatUser here, so only user targets can be
						// unblocked through this dialog.
						KTChat.unblockUser(getActivityContext(), (KTChatUser) target);
					}
				};
				Context c = SdkCore.getAppContext();
				DialogUtils.showConfirmDialog(getActivityContext(), c.getString(R.string.kt_unblock), warmingMessage,
						R.string.kt_confirm, R.string.kt_cancel, callback, true);
				break;
			}
			case 2: {// open user profile
				KTChatTarget user = (KTChatTarget) params;
				final UserModel userModel = new UserModel();
				// Only the id is copied into the UserModel handed to openUserProfile.
				userModel.userId = user.getId();
				PageUtils.openUserProfile(this, userModel);
				break;
			}
		}
	}

}
