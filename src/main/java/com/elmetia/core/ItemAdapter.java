/*
 * Feeds a list of ListItem rows to an AdapterView; each row inflates and binds its own view.
 * Unless told to skip, it installs a ScrollHandler: while the list flings or is touched, rows bind
 * in scrolling mode. When the list goes idle, the visible rows are rebound in full and a visible
 * promote unit logs its impression. After each add or remove, item positions are renumbered and
 * the view-type count is recomputed. Rows are found through the key of their model.
 */
package com.elmetia.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.elmetia.adapter.PromoteUnitAdapter;
import com.elmetia.promotion.KTPromoteUnit;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base adapter for multiple types of ListItems
 * 
 */
@TargetApi(5)
public class ItemAdapter extends BaseAdapter {

	/**
	 * The list passed in is stored as given, not copied, so the caller and this adapter share it.
	 */
	private List<ListItem> items;
	/**
	 * Passed to each row's bindView so rows can skip heavy work while the list moves.
	 */
	private boolean scrolling;

	private AdapterView<?> listView;
	/**
	 * True while a promote row was visible at the last idle report, so logImpressed fires once
	 * each time such a row comes into view.
	 */
	private boolean impressed = false;

	/**
	 * Cached because getViewTypeCount is asked often; every method that changes the list
	 * recomputes it.
	 */
	private int viewTypeCount;

	public static class ScrollHandler implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The list must have an ItemAdapter set, directly or inside a HeaderViewListAdapter,
			// or ofView's cast throws.
			ItemAdapter adpter = ItemAdapter.ofView((AdapterView<?>) view);
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				adpter.setScrolling(false);
				adpter.reportImpressions();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				adpter.setScrolling(true);
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	public ItemAdapter(Context context, AdapterView<?> listView, List<ListItem> items) {
		this(context, listView, items, false);
	}

	public ItemAdapter(Context context, AdapterView<?> listView, List<ListItem> items, boolean skipScrollController) {
		this.listView = listView;
		// A true tag under kt_tag_list_tounchcontroller_set means the view's scroll listener is
		// already handled, so no ScrollHandler is installed. Otherwise setOnScrollListener
		// replaces any listener that was there.
		if (!skipScrollController && listView instanceof AbsListView) {
			AbsListView absView = (AbsListView) this.listView;
			boolean rc = false;
			Object tag = absView.getTag(R.id.kt_tag_list_tounchcontroller_set);
			if (tag != null && (Boolean) tag == true) {
				rc = true;
			}
			if (!rc) {
				absView.setOnScrollListener(new ScrollHandler());
			}
		}
		this.items = items;
		initItems();
	}

	/**
	 * With no list view, refreshItemView returns at once and no scroll handler is installed;
	 * positions are set later by getItem.
	 */
	public ItemAdapter(Context context, ArrayList<ListItem> items) {
		this.items = items;
		if (this.items == null) {
			this.items = new ArrayList<ListItem>();
		}
		viewTypeCount = countViewTypes();
		bindAdapter();
	}

	/**
	 * Positions are numbered before the null check, but updateItemPositions skips a null list
	 * itself.
	 */
	private void initItems() {
		updateItemPositions();
		if (items == null) {
			items = new ArrayList<ListItem>();
		}
		viewTypeCount = countViewTypes();
		bindAdapter();
		impressed = false;
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * Numbers the items 0 to n-1 in list order, so getPosition matches the index.
	 */
	private void updateItemPositions() {
		if (items != null) {
			int pos = 0;
			Iterator<ListItem> it = items.iterator();
			while (it.hasNext()) {
				ListItem item = it.next();
				item.setPosition(pos++);
			}
		}
	}

	/**
	 * Also stamps the index on the item, so a row asked for by index knows where it sits.
	 */
	public Object getItem(int position) {
		ListItem item = items.get(position);
		item.setPosition(position);
		return item;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = ((ListItem) getItem(position)).bindView(convertView, scrolling);
		return view;
	}

	/**
	 * Rebinds one row in place, and only when it is on screen. For example, with first visible 10
	 * and one header, position 12 maps to child 12 - 10 + 1 = 3. The view that getView returns is
	 * dropped, since binding works on the existing child.
	 */
	public void refreshItemView(int position) {
		if (listView != null) {
			if (position < 0 || position >= items.size()) {
				return;
			}

			int start = listView.getFirstVisiblePosition();
			int end = listView.getLastVisiblePosition();
			if (position < start || position > end) {
				return;
			}

			int headerViewCount = 0;
			if (listView instanceof ListView) {
				headerViewCount = ((ListView) listView).getHeaderViewsCount();
			}
			int listPosition = position - start + headerViewCount;
			if (listPosition >= 0 && listPosition < listView.getChildCount()) {
				getView(position, listView.getChildAt(listPosition), listView);
			}
		}
	}

	/**
	 * Same as refreshItemView.
	 */
	public void notifyItemChanged(int position) {
		refreshItemView(position);
	}

	/**
	 * Child i maps to data index start + i - headerViewCount. With start 0 and one header, child 0
	 * gives -1 and is skipped, and child 1 gives item 0. Each row is rebound with scrolling false.
	 * If several promote rows are visible, the last one's unit is the one logged.
	 */
	public void reportImpressions() {
		int start = listView.getFirstVisiblePosition();
		int headerViewCount = 0;
		if (listView instanceof ListView) {
			headerViewCount = ((ListView) listView).getHeaderViewsCount();
		}
		int count = listView.getChildCount();
		boolean promotUnitVisible = false;
		KTPromoteUnit unit = null;
		for (int i = 0; i < count; i++) {
			View view = listView.getChildAt(i);
			int index = start + i - headerViewCount;
			if (index >= 0 && index < getCount()) {
				ListItem item = (ListItem) getItem(index);
				item.bindView(view, false);
				if (item instanceof PromoteUnitAdapter) {
					promotUnitVisible = true;
					unit = ((PromoteUnitAdapter) item).getPromoteUnit();
				}
			}
		}
		// Stays true while any promote row is visible and resets once none is, so the next
		// appearance logs again.
		if (promotUnitVisible) {
			if (!impressed) {
				if (unit != null) {
					unit.logImpressed();
				}
			}
			impressed = true;
		} else {
			impressed = false;
		}
	}

	public void resumeItems() {
		if (items != null) {
			for (ListItem item : items) {
				item.resume();
			}
		}
	}

	/**
	 * Each item is released before the list is emptied, and the type count drops back to 1.
	 */
	public void clear() {
		if (items != null) {
			for (ListItem item : items) {
				item.release();
			}
			items.clear();
		}
		viewTypeCount = countViewTypes();
	}

	public void addItem(ListItem item) {
		item.setAdapter(this);
		if (items == null) {
			items = new ArrayList<ListItem>();
		}
		items.add(item);
		viewTypeCount = countViewTypes();
		updateItemPositions();
	}

	public void addAll(List<ListItem> newItems) {
		if (items == null) {
			items = new ArrayList<ListItem>();
		}
		if (newItems != null) {
			int count = newItems.size();
			for (int i = 0; i < count; i++) {
				ListItem item = newItems.get(i);
				item.setAdapter(this);
				items.add(item);
			}
		}
		viewTypeCount = countViewTypes();
		updateItemPositions();
	}

	/**
	 * start must lie between 0 and the current size, or List.addAll throws. New items are linked
	 * to this adapter before they are inserted.
	 */
	public void addAllAt(List<ListItem> newItems, int start) {
		if (items == null) {
			items = new ArrayList<ListItem>();
		}
		if (newItems != null) {
			int count = newItems.size();
			for (int i = 0; i < count; i++) {
				ListItem item = newItems.get(i);
				item.setAdapter(this);
			}
			items.addAll(start, newItems);
		}
		viewTypeCount = countViewTypes();
		updateItemPositions();
	}

	/**
	 * The removed item is not released here; the caller still owns it.
	 */
	public void removeListItem(ListItem item) {
		items.remove(item);
		viewTypeCount = countViewTypes();
		updateItemPositions();
	}

	/**
	 * Same as removeListItem.
	 */
	public void removeItem(ListItem item) {
		removeListItem(item);
	}

	public void removeItem(Keyed modelObject) {
		removeByKey(modelObject.getKey());
	}

	/**
	 * Only the first item with a matching key is removed. Counts and positions are refreshed even
	 * when nothing matched.
	 */
	public void removeByKey(String key) {
		int index = indexOfKey(key);
		if (index >= 0) {
			items.remove(index);
		}
		viewTypeCount = countViewTypes();
		updateItemPositions();
	}

	public Keyed getModelByKey(String key) {
		int index = indexOfKey(key);
		if (index >= 0) {
			return items.get(index).getModel();
		}
		return null;
	}

	public ListItem getItemByKey(String key) {
		if (!TextUtils.isEmpty(key)) {
			int index = indexOfKey(key);
			if (index != -1) {
				return items.get(index);
			}
		}
		return null;
	}

	/**
	 * Linear scan that returns the first match. A null or empty key gives -1, and items with a
	 * null model are skipped.
	 */
	public int indexOfKey(String key) {
		if (!TextUtils.isEmpty(key)) {
			int count = items.size();
			for (int i = 0; i < count; i++) {
				Keyed obj = items.get(i).getModel();
				if (obj != null) {
					if (key.equals(obj.getKey())) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Links each item to this adapter so it can call back, for example to refresh its own row.
	 */
	private void bindAdapter() {
		int count = items.size();
		for (int i = 0; i < count; i++) {
			items.get(i).setAdapter(this);
		}
	}

	public void notifyChanged() {
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		ListItem item = (ListItem) getItem(position);
		return item.getViewType();
	}

	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	/**
	 * Never returns less than 1, because Android needs at least one view type. The count is one
	 * more than the highest id, so types 0, 2, 0 give 3.
	 */
	private int countViewTypes() {
		if (items == null || items.size() < 1) {
			return 1;
		}
		int count = 1;
		int typeId = -1;
		ArrayList<Integer> types = new ArrayList<Integer>(3);
		for (int i = 0, len = items.size(); i < len; i++) {
			ListItem item = items.get(i);
			typeId = item.getViewType();
			if (!types.contains(typeId)) {
				types.add(typeId);
				count = Math.max(count, typeId + 1);
			}
		}
		return count;
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	/**
	 * Unwraps the HeaderViewListAdapter that ListView adds once header or footer views exist.
	 */
	public static ItemAdapter ofView(AdapterView<?> listView) {
		Adapter adapter = listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			return (ItemAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		} else {
			return (ItemAdapter) adapter;
		}
	}

	/**
	 * Returns the live list, so changes made through it skip the renumbering and type recount.
	 */
	public List<ListItem> getItems() {
		return items;
	}
}
