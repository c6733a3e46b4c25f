package com.elmetia.friends;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.widget.PageNavigator;

/**
 * Shows the view for sending friend requests (AddFriendsPage) when the game asks for it
 * (KTFriendship.showFriendRequestsView): show() marks the request pending and opens the community
 * window on the friends tab (1002), where MyFriendsPage presents AddFriendsPage and clears the
 * request. An instance bound to a PageNavigator shows the friends tab's first page there, chosen as
 * the tab chooses it: getInstance(navigator).show(pageSource), or .reset(pageSource) after a login.
 * <p>
 * The active flag (setActive) is true while show() has to open the window: the window
 * sets it when it closes and the friends tab clears it when it loads; while it is clear, show()
 * sends the open window's friends tab a new "show" action instead.
 */
public class FriendRequestsViewer {
	private static boolean pending;
	private static boolean active = true;
	private static FriendRequestsViewer instance;

	private PageNavigator navigator;
	private FriendsEntryPage entry;

	public static void setActive(boolean isActive) {
		active = isActive;
	}

	public static boolean hasPendingRequests() {
		return pending;
	}

	public static void clearPending() {
		pending = false;
	}

	/**
	 * May be called from any thread; the window is opened on the main thread.
	 */
	public static void show() {
		pending = true;
		final boolean openWindow = active;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (openWindow) {
					Intent intent = new Intent();
					intent.putExtra("target-module", 1002);
					OverlayController.showWithIntent(intent);
				} else {
					OverlayController.sendAction(1002, "show");
				}
			}
		});
	}

	/**
	 * The one viewer, bound to navigator from now on.
	 */
	public static synchronized FriendRequestsViewer getInstance(PageNavigator navigator) {
		if (instance == null) {
			instance = new FriendRequestsViewer();
		}
		if (instance.navigator != navigator && instance.entry != null) {
			instance.entry.finish();
			instance.entry = null;
		}
		instance.navigator = navigator;
		return instance;
	}

	/**
	 * Shows the friends tab's first page alone in the bound navigator.
	 */
	public void show(String pageSource) {
		if (navigator == null) {
			return;
		}
		if (entry == null || entry.isFinished()) {
			entry = new FriendsEntryPage(navigator, navigator);
		}
		entry.navigate(pageSource);
	}

	/**
	 * Drops what the viewer was loading, then shows the first page again, which after a login is
	 * the logged-in one.
	 */
	public void reset(String pageSource) {
		if (entry != null) {
			entry.finish();
			entry = null;
		}
		show(pageSource);
	}
}
