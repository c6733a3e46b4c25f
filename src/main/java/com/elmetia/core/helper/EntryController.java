package com.elmetia.core.helper;

import android.view.animation.Animation;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.core.SdkCore;
import com.elmetia.net.NetManager;
import com.elmetia.widget.LifecycleView;
import com.elmetia.widget.PageNavigator;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The entry of a section of the community window that is no page itself: each time its tab is
 * navigated to, showFirstPage decides which first page to show (often after a request) and pushes it
 * into the owner navigator. It tracks its requests and notifications until finish, which the tab's
 * release also calls.
 */
public abstract class EntryController implements TabCallback, Observer {
	private PageNavigator owner;
	private ArrayList<Integer> requestTags;
	private boolean finished;

	/**
	 * superior, which the overlay gives as the same navigator as owner, is not kept.
	 */
	public EntryController(PageNavigator owner, PageNavigator superior) {
		this.owner = owner;
	}

	/**
	 * Chooses and shows the section's first page; pageSource is the action that opened the tab.
	 */
	protected abstract void showFirstPage(String pageSource);

	@Override
	public void navigate(String action) {
		if (finished) {
			return;
		}
		showFirstPage(action);
	}

	@Override
	public void release() {
		finish();
	}

	@Override
	public void onSelect() {
	}

	@Override
	public void onDeselect() {
	}

	/**
	 * Dispatches a request an API helper built and keeps its tag, so finish cancels it.
	 */
	protected int sendRequest(KTNetRequest request) {
		int tag = NetManager.dispatch(request);
		synchronized (this) {
			if (requestTags == null) {
				requestTags = new ArrayList<Integer>();
			}
			requestTags.add(tag);
		}
		return tag;
	}

	/**
	 * Mode 0 shows the page alone in the owner navigator, as a tab's first page; any other mode
	 * pushes it over the pages the owner shows. Nothing happens once finished.
	 */
	protected void pushPage(LifecycleView page, Animation inAnim, Animation outAnim, int mode) {
		if (finished || owner == null || page == null) {
			return;
		}
		if (mode == 0) {
			owner.pushDelayed(SdkCore.getAppContext(), page, inAnim, outAnim);
		} else {
			owner.push(SdkCore.getAppContext(), page, inAnim, outAnim);
		}
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Ends the controller: its requests are cancelled, its notifications stop and it pushes no
	 * more pages.
	 */
	public void finish() {
		finished = true;
		NotificationCenter.removeObserver(this);
		synchronized (this) {
			if (requestTags != null) {
				for (int tag : requestTags) {
					NetManager.cancel(tag);
				}
				requestTags = null;
			}
		}
		owner = null;
	}

	@Override
	public void update(Observable observable, Object data) {
		if (!finished && data instanceof NotificationEvent) {
			handleNotification((NotificationEvent) data);
		}
	}

	protected void handleNotification(NotificationEvent notification) {
	}
}
