/*
 * Lists the player's phone contacts as matched by the server, lets the player invite one by SMS or
 * send a friend request, and narrows the list by the title bar's search text. On each resume the
 * page either shows a consent prompt or, once the current user has agreed, binds the list view and
 * loads contacts. Loading goes to the server only while the static needsFetch flag is set. The
 * reply is merged into the static contactCache, which later pages and every search read. Row
 * events come back through onItemEvent, which starts the SMS screen or the friend request.
 */
package com.elmetia.friends;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.PrefStore;
import com.elmetia.account2.LoginManager;
import com.elmetia.adapter.InviteContactAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.friends.api.FriendsApi;
import com.elmetia.model.ContactInfo;
import com.elmetia.model.JsonModel;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.Paginator;
import com.elmetia.open.KTError;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.PinyinHelper;
import com.elmetia.topic.ui.DialogUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

@SuppressLint("NewApi")
public class ContactsInvitePage extends PullListPage implements EmojiInputListener {

	public ContactsInvitePage(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_invite_contacts_layout;
		config.pageName = "friends_add_contacts";
		config.trackPageView = true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 1 repeats the bind-and-load sequence used on resume, and message 2 hands over to
		// the base class's reloadItems. Any other value only reaches the base handler, which also
		// runs after both cases.
		switch (msg.what) {//Handle the specific message
		case 1:
			bindAndLoadContacts();
			break;
		case 2:
			reloadItems();
			break;
		}
		return super.handleMessage(msg);
	}

	@Override
	protected View createView(Context context) {
		return super.createView(context);
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
	}

	/**
	 * The order matters because fetchContacts may call setListAdapter straight away from the
	 * cache, and that needs contactListView already found.
	 */
	private void bindAndLoadContacts() {
		bindContactListView();
		loadContacts();
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// The consent flag is stored per user id, so a player who switches accounts is asked
		// again. Since this runs on every resume, contacts are rebound and reloaded each time the
		// page comes back once consent exists. Until then the prompt reappears, because only the
		// positive button stores the flag.
		if (!PrefStore.getPrefs(getPageContext()).getBoolean("kt_friend_CONTACTS_IS_ENABLE" + LoginManager.getCurrentUser().userId, false)) {//Alert about the user's authorization to access contacts
			DialogUtils.show(getPageContext(), this, R.layout.lanvotec_dialog, R.string.kt_contacts_players_prompt, R.string.kt_cancel, R.string.kt_confirm, createPromptClickListener());
		} else {
			bindAndLoadContacts();
		}
	}

	/**
	 * The contacts prompt's buttons: confirm saves the player's consent, so the prompt is not
	 * shown again, and loads the contacts; cancel leaves the list empty.
	 */
	private DialogInterface.OnClickListener createPromptClickListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					PrefStore.putBoolean(getPageContext(), "kt_friend_CONTACTS_IS_ENABLE" + LoginManager.getCurrentUser().userId, true);
					bindAndLoadContacts();
				}
			}
		};
	}

	public void bindContactListView() {
		// This binds contactListView. It must run before setListAdapter or refreshAdapter, which
		// dereference it; bindAndLoadContacts keeps that order.
		contactListView = (ListView) getView().findViewById(R.id.lanvotec_invite_contacts_listview);
		PageUtils.clearFocusOnScroll(contactListView);
	}

	/**
	 * Load the contact list.
	 */
	private void loadContacts() {
		fetchContacts();
	}

	@Override
	public void onBackPressed(Context context) {
		super.onBackPressed(context);
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig tc = new TitleBarBuilder.TitleBarConfig();
		tc.title = context.getResources().getString(R.string.kt_contacts_friends);
		tc.showCloseButton = true;
		tc.addSearchButton();
		// Tapping search only gives the field focus and adjusts its padding; the filtering itself
		// comes from the two listeners below.
		tc.searchClickListener = new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				v.requestFocus();
				adjustViewPadding(v);
			}
		};
		tc.searchActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action filters, while send and done do nothing here.
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				switch (actionId) {// Click search button
				case EditorInfo.IME_ACTION_SEND:
					break;
				case EditorInfo.IME_ACTION_SEARCH:
					filterContacts(v.getText());//Filter contacts by user's input text.
					break;
				case EditorInfo.IME_ACTION_DONE:
					break;
				}
				return false;
			}
		};
		tc.searchTextWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Filtering on every edit means that clearing the field restores the full cached
				// list, since filterContacts treats empty text as no filter.
				filterContacts(s);
			}
		};
		return TitleBarBuilder.createTitleBar(context, this, tc);
	}

	/**
	 * Static, so the merged contact list outlives this page and is shared by every instance;
	 * mergeContacts replaces it and the search filters read it.
	 */
	private static ArrayList<JsonModel> contactCache = new ArrayList<JsonModel>();
	/**
	 * Reused between searches: it is cleared rather than reallocated once it exists.
	 */
	private static ArrayList<JsonModel> filteredContacts;
	/**
	 * Starts true, so the first load asks the server. It is set false after a successful merge,
	 * after which fetchContacts rebuilds the list from contactCache alone. Because it is public
	 * and static, other code can set it back to true to force a new match.
	 */
	public static boolean needsFetch = true;

	/**
	 * Null until bindContactListView runs; refreshAdapter checks for that, but setListAdapter does
	 * not.
	 */
	private ListView contactListView;

	@Override
	protected int[] getBindAdapterIds() {
		return null;
	}

	@Override
	protected ListView getListView() {
		return null;
	}

	/*
	 * Get the search query.
	 */
	private String getSearchQuery() {
		return null;
	}

	/**
	 * Sort the specified contacts by their name.
	 * 
	 * @param items
	 *            The contacts to sort
	 */
	private void sortByName(ArrayList<JsonModel> items) {
		// Collator.getInstance() uses the default locale, so the order follows that locale's
		// collation rules rather than raw character codes.
		final Collator usCollator = Collator.getInstance();
		Collections.sort(items, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				ContactInfo li = (ContactInfo) lhs;
				ContactInfo ri = (ContactInfo) rhs;
				return usCollator.compare(li.name, ri.name);
			}
		});
	}

	protected void fetchContacts() {
		// Server path: the request is issued from the work executor and its id is registered with
		// trackRequest. On success the reply is merged and the flag cleared; on failure the error
		// description is shown as a toast and the list is left as it was. Loading is hidden in
		// both cases.
		if (needsFetch) {
			showLoading();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// getSearchQuery returns null, so the match request carries a null query.
					int requestID = FriendsApi.matchContacts(getSearchQuery(), new KTNetRequestAdapter() {
						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean success, Object content, Object error) {
							Paginator pageContent = null;
							if (success) {
								pageContent = (Paginator) content;
								ArrayList<JsonModel> list = pageContent.getItems();
								setListAdapter(toContactItems(mergeContacts(list)), 0);// Response
																						// the
																						// server
																						// get
																						// data
																						// successfully,
																						// and
																						// re-arrange
																						// the
																						// contact
																						// list
								needsFetch = false;
								showContent();
							} else {
								KTError err = (KTError) error;
								CommonUtils.showToast(err.description);
								showContentImmediately();
							}

							hideLoading();
						}
					});
					trackRequest(requestID);
				}
			};
			CommonUtils.getWorkExecutor().execute(runnable);
		} else { // has loaded before
			// Cached path: no request is made, and the list is rebuilt from contactCache as the
			// last merge left it.
			setListAdapter(toContactItems(contactCache), 0);
			showContent();
		}

	}

	/**
	 * Merge the contacts returned by the server with the cached contacts and
	 * sort them by name.
	 * 
	 * @param received The contacts returned by the server
	 */
	private ArrayList<JsonModel> mergeContacts(ArrayList<JsonModel> received) {
		ArrayList<JsonModel> contacts = new ArrayList<JsonModel>();
		// Both loops run backwards so that removing an entry at i or j does not shift the entries
		// still to be visited. A phone match with friendStatus 1 drops the contact from both
		// lists. Any other match drops the cached entry and keeps the server one under the locally
		// stored name. Example: cache [A 111, B 222] and received [X 222, friendStatus 0] give
		// received [X named as B] and cache [A].
		for (int i = contactCache.size() - 1; i >= 0; i--) {
			ContactInfo localC = (ContactInfo) contactCache.get(i);
			for (int j = received.size() - 1; j >= 0; j--) {
				ContactInfo serverC = (ContactInfo) received.get(j);
				// Marking happens inside the cache loop, so server entries get matchStatus 1 only
				// when the cache was not empty.
				serverC.matchStatus = 1;
				if (localC.phoneNumber.equals(serverC.phoneNumber)) {
					if (serverC.friendStatus == 1) {
						contactCache.remove(i);
						received.remove(j);
					} else {
						contactCache.remove(i);
						serverC.name = localC.name;
						received.set(j, serverC);
					}
				}
			}
		}
		// Only server-matched contacts are sorted. The unmatched local ones are appended after
		// them in their cached order, so the example above ends as [X named as B, A], which
		// becomes the new cache.
		sortByName(received);
		for (int i = 0; i < contactCache.size(); i++) {
			received.add(contactCache.get(i));
		}
		contactCache = received;
		return contactCache;
	}

	/**
	 * Wrap the JsonModel to the contact items.
	 * 
	 * @param models The models need to wrap
	 */
	private ArrayList<ListItem> toContactItems(ArrayList<JsonModel> models) {
		int count = 0;
		// A null list yields an empty item list rather than an error; each element must be a
		// ContactInfo or the cast fails.
		if (models != null) {
			count = models.size();
		}
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < count; i++) {
			InviteContactAdapter ifda = new InviteContactAdapter(this, (ContactInfo) models.get(i), true);
			items.add(ifda);
		}
		return items;
	}

	/**
	 * Set the list adapter.
	 * 
	 * @param items The items need to be set
	 */
	private void setListAdapter(ArrayList<ListItem> items, int type) {
		// A fresh adapter replaces whatever the list showed; refreshAdapter later asks
		// ItemAdapter.ofView for this adapter to swap its items.
		ItemAdapter adapter = new ItemAdapter(getPageContext(), contactListView, items);
		contactListView.setAdapter(adapter);
	}

	@Override
	protected void requestItems() {
	}

	/**
	 * Process the friend request.
	 * 
	 * @param listItem The instance of the specified contact
	 * @param contact The contact need to send friend request
	 */
	private void sendFriendRequest(final ListItem listItem, final ContactInfo contact) {
		// Returns without a request when ensureLoggedInWithIntent reports false.
		if (!PageUtils.ensureLoggedInWithIntent(this, null)) {
			return;
		}
		showLoading();
		trackRequest(FriendsApi.sendFriendRequests(contact.user.userId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object content, Object error) {
				hideLoading();
				// On success the contact is marked requested, and the row is told through event 2
				// with the contact as data. After that, the "kt.friendrec.complete" notification
				// is posted.
				if (success) {// If post the friend request successfully, set the request to true
					contact.requested = true;
					listItem.onEvent(2, 0, contact);
					NotificationCenter.postNotification(new NotificationEvent("kt.friendrec.complete"));
				} else {
					PageUtils.showError(error);
				}
			}
		}));
	}

	@Override
	public void onBoundClick(View view) {
		switch (view.getId()) {//Switch by the button's id

		}
	}

	private void filterContacts(CharSequence s) {
		// Empty text shows the whole cache again. Non-empty text with an empty cache returns early
		// and leaves the list unchanged.
		if (TextUtils.isEmpty(s)) {
			ArrayList<ListItem> initData = toContactItems(contactCache);
			refreshAdapter(initData);
		} else {
			if (null == contactCache || contactCache.size() == 0) {// If contactCache is null or empty, then return
				return;
			}
			if (null != filteredContacts) {
				filteredContacts.clear();
			} else {
				filteredContacts = new ArrayList<JsonModel>();
			}
			String searchStr = null;
			String name = null;
			String phone = null;
			int len = contactCache.size();
			for (int i = 0; i < len; i++) {
				ContactInfo ci = (ContactInfo) contactCache.get(i);
				name = ci.name;
				phone = ci.phoneNumber;
				searchStr = s.toString();
				// Name match | phone match
				if (matchesQuery(name, searchStr) || phone.contains(s)) {
					filteredContacts.add(ci);
				}
			}
			ArrayList<ListItem> toList = toContactItems(filteredContacts);
			refreshAdapter(toList);
		}
	}

	private void refreshAdapter(ArrayList<ListItem> items) {
		// Without a bound list view or an adapter on it, the call does nothing, so a search typed
		// before contacts load has no effect.
		ItemAdapter adapter = contactListView == null ? null : ItemAdapter.ofView(contactListView);
		if (adapter == null) {
			return;
		}
		adapter.clear();
		adapter.addAll(items);
		adapter.notifyChanged();
	}

	/**
	 * Check the matches of the query and source.
	 * 
	 * @param source The source to check
	 * @param query The query to check
	 * @return True if match, false otherwise
	 */
	private boolean matchesQuery(String source, String query) {
		boolean isMatch = false;
		String pyStr = PinyinHelper.toPinyin(source);// Get the pinyin
		// The query is uppercased with Locale.ROOT before it is compared with the pinyin string,
		// so "li" is looked up as "LI"; the plain name check stays case-sensitive.
		if (source.contains(query) || (pyStr != null && pyStr.contains(query.toUpperCase(Locale.ROOT)))) {
			isMatch = true;
		}
		return isMatch;
	}

	@Override
	public void onItemEvent(ListItem item, int eventId, Object data) {
		switch (eventId) {
		case 0://Invite the specified contact by SMS
			ContactInfo info = (ContactInfo) data;
			String downloadURL = KTBaseInfo.appDownloadUrl;
			String appName = KTBaseInfo.appName;
			// The SMS body fills the placeholder string with the app name, download URL and
			// current user's nickname, and the smsto URI addresses it to the contact's number.
			String content = CommonUtils.formatString(SdkCore.getAppContext().getString(R.string.kt_sms_invitation_placeholder), appName, downloadURL, LoginManager.getCurrentUser().nickname);
			Uri uri = Uri.parse("smsto:" + info.phoneNumber + "");
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", content);
			// The activity is started from the application context rather than an Activity, which
			// is why FLAG_ACTIVITY_NEW_TASK is added.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SdkCore.getAppContext().startActivity(it);
			break;
		case 1://Post the friend request
			sendFriendRequest(item, (ContactInfo) data);
			break;
		}
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { R.id.lanvotec_hot_item_player_iv };
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}
}
