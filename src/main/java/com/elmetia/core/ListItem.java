/*
 * Base for one list row. A subclass supplies a layout id and holder, or builds its own view, and
 * fills the holder in bindHolder. bindView reuses a recycled view when its tag is accepted and
 * builds a new one otherwise. ItemAdapter sets the position and owning adapter. resume and release
 * drive the row's image loaders, and release also drops the listener and adapter links. Subclasses
 * must supply getModel and getKey.
 */
package com.elmetia.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.image.ImageLoader;

import java.util.Observer;

public abstract class ListItem {

	private int position;
	protected EmojiInputListener itemListener;
	protected ImageLoader ownedLifecycle;
	protected ImageLoader secondaryLifecycle;
	private ItemAdapter adapter;
	protected boolean bound;

	public int getViewType() {
		return 0;
	}

	protected int getLayoutId() {
		return 0;
	}

	public View bindView(View view, boolean scrolling) {
		Object holder = null;
		// A null tag, or a tag the subclass rejects, forces a new view. With layout id 0,
		// createView builds it and the holder stays null, so bindHolder and afterBind get null.
		if (view == null || !isViewTagValid(view.getTag()) || view.getTag() == null) {
			Context context = SdkCore.getAppContext();
			if (getLayoutId() > 0) {
				// Inflated without a parent, so the layout_* attributes of the XML root are not
				// applied.
				view = LayoutInflater.from(context).inflate(getLayoutId(), null);
				holder = createHolder(view);
				view.setTag(holder);
			} else {
				view = createView(view);
			}
		} else {
			holder = view.getTag();
		}
		bindHolder(holder, scrolling);
		afterBind(holder);
		// Set after the first bind; nothing in this class clears it, not even release.
		bound = true;
		return view;
	}

	protected View createView(View view) {
		return null;
	}

	protected Object createHolder(View holder) {
		return null;
	}

	protected boolean isViewTagValid(Object viewTag) {
		return true;
	}

	protected void bindHolder(Object holder, boolean scrolling) {
	}

	protected void afterBind(Object holder) {

	}

	public abstract Keyed getModel();

	public boolean isBound() {
		return this.bound;
	}

	public void setItemListener(EmojiInputListener listener) {
		this.itemListener = listener;
	}

	/** Same as setItemListener; rows call it under these names too. */
	public void setInputListener(EmojiInputListener listener) {
		setItemListener(listener);
	}

	public void setListener(EmojiInputListener listener) {
		setItemListener(listener);
	}

	public void setEventListener(EmojiInputListener listener) {
		setItemListener(listener);
	}

	/**
	 * Events are dropped when no listener is set, as after release.
	 */
	public void notifyListener(int event, Object data) {
		if (itemListener != null) {
			itemListener.onItemEvent(this, event, data);
		}
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * bind some view to List View if it exists in AdapterView
	 */
	public void bindAdapterView(AdapterView<?> adapterView) {
		// Rebinds without scrolling mode, and only when PageUtils finds a shown view whose tag
		// holds a holder.
		if (adapterView != null) {
			View view = PageUtils.findViewForItem(adapterView, this);
			if (view != null) {
				Object holder = view.getTag();
				if (holder != null) {
					bindHolder(holder, false);
					afterBind(holder);
				}
			}
		}
	}

	public void onEvent(int globalId, int event, Object data) {
		// to be override
	}

	/**
	 * It's necessary to call this method when release the item
	 */
	public void release() {
		// Unregisters observer rows from NotificationCenter, releases the loaders from
		// getLifecycles and then ownedLifecycle, and unlinks listener and adapter.
		// secondaryLifecycle is released only if getLifecycles returns it.
		if (this instanceof Observer) {
			NotificationCenter.removeObserver((Observer) this);
		}
		ImageLoader[] loaders = getLifecycles();
		if (loaders != null) {
			for (ImageLoader loader : loaders) {
				if (loader != null) {
					loader.release();
				}
			}
		}
		itemListener = null;
		this.adapter = null;
		if (this.ownedLifecycle != null) {
			this.ownedLifecycle.release();
			this.ownedLifecycle = null;
		}
	}

	public void resume() {
		// Cancels pending work on each loader from getLifecycles and on ownedLifecycle; the
		// loaders are kept for reuse.
		ImageLoader[] loaders = getLifecycles();
		if (loaders != null) {
			for (ImageLoader loader : loaders) {
				if (loader != null) {
					loader.cancel();
				}
			}
		}
		if (ownedLifecycle != null) {
			ownedLifecycle.cancel();
		}
	}

	/**
	 * A unique key may not be necessary for all ListItems.
	 */
	public abstract String getKey();

	/**
	 * Subclasses return the loaders that resume cancels and release frees; null, the default,
	 * means none.
	 */
	protected ImageLoader[] getLifecycles() {
		return null;
	}

	public ItemAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ItemAdapter adapter) {
		this.adapter = adapter;
	}
}
