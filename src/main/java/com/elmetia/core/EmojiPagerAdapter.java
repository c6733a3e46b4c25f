package com.elmetia.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.support.v4.view.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter whose pages are ListItems: each page is the view its item binds, such as one grid
 * page of the emoji input panel or one card row of the hot page.
 */
public class EmojiPagerAdapter extends PagerAdapter {

	private List<ListItem> items;

	public EmojiPagerAdapter(Context context, List<ListItem> items) {
		this.items = items;
		if (this.items == null) {
			this.items = new ArrayList<ListItem>();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public int getItemCount() {
		return getCount();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Binds a new view for the item at this position (not scrolling, so images load) and adds it
	 * to the pager. The view itself is the page's key object.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		ListItem item = items.get(position);
		item.setPosition(position);
		View view = item.bindView(null, false);
		((ViewGroup) container).addView(view);
		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewGroup) container).removeView((View) object);
	}

	/**
	 * Tells the pager that the pages changed, so it lays them out again.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}
}
