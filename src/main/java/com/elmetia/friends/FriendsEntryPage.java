package com.elmetia.friends;

import android.content.Intent;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.LoadFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EntryController;
import com.elmetia.friends.FriendRequestsViewer;
import com.elmetia.friends.api.FriendsApi;
import com.elmetia.model.Paginator;
import com.elmetia.tools.Tools;
import com.elmetia.widget.PageNavigator;

import java.util.HashMap;

/**
 * When the user is entering the my friends entry page. If the user already
 * logged in, then MyFriendsPage or FriendsSplashPage; if not, then
 * FriendsLoginPage.
 */
public class FriendsEntryPage extends EntryController {

	public FriendsEntryPage(PageNavigator owner, PageNavigator superior) {
		super(owner, superior);
		// Closing the window finishes this entry controller through handleNotification.
		NotificationCenter.addObserver(this, "elmetia.window.closed");
	}

	@Override
	protected void showFirstPage(String pageSource) {
		if (LoginManager.isLoggedIn()) {//If the user already logged in
			// The friend request viewer is disabled before the friend list loads.
			FriendRequestsViewer.setActive(false);
			sendRequest(FriendsApi.listFriends(null, new KTNetRequestAdapter() {
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object content, Object error) {
					Intent intent = new Intent();
					intent.putExtra("pageSource", pageSource);
					Paginator paginate = null;
					if (success) {
						boolean showFriendsPage = false;
						paginate = (Paginator) content;
						// MyFriendsPage is chosen if any of these holds, checked in order: the
						// list is non-empty, there are pending friend requests, or load flag 4 is
						// enabled. Otherwise the splash page is shown.
						if (paginate.getTotal() > 0) {// If the friend list is
														// not empty
							showFriendsPage = true;
						} else {
							if (Tools.getFriendRequestNum(SdkCore.getAppContext()) > 0) {// If
																							// there
																							// is
																							// new
																							// friend
																							// request
								showFriendsPage = true;
							} else {
								if (LoadFlags.isEnabled(4)) {
									showFriendsPage = true;
								}
							}
						}

						if (showFriendsPage) {//Push MyFriendsPage
							HashMap<String, Object> data = new HashMap<String, Object>();
							data.put("pagination", paginate);
							MyFriendsPage page = new MyFriendsPage(SdkCore.getAppContext(), intent, data);
							pushPage(page, null, null, 0);
						} else {//Push FriendsSplashPage
							// The splash page gets a fresh Intent, so pageSource is not passed on
							// to it.
							FriendsSplashPage splash = new FriendsSplashPage(SdkCore.getAppContext(), new Intent());
							pushPage(splash, null, null, 0);
						}
					} else {//Push MyFriendsPage if the request failed
						MyFriendsPage page = new MyFriendsPage(SdkCore.getAppContext(), intent, null);
						pushPage(page, null, null, 0);
					}
				}
			}));
		} else {//If the user is not logged in, then FriendsLoginPage
			Intent intent = new Intent();
			intent.putExtra("pageSource", pageSource);
			// Style 0 makes FriendsLoginPage show the play-with-friends slogan.
			intent.putExtra("style", 0);
			FriendsLoginPage page = new FriendsLoginPage(SdkCore.getAppContext(), intent);
			pushPage(page, null, null, 0);
		}
	}

	@Override
	protected void handleNotification(NotificationEvent notification) {
		if (notification.matchesName("elmetia.window.closed")) {
			finish();
		}
	}
}
