/*
 * Shows a saved search keyword as a list row. The keyword is the row's key, the label text and the
 * payload of the tap event, and release() clears it so that later taps send nothing.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.TextView;

import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.sdk.R;

/**
 * One keyword of the local search history. A tap sends event 2 with the keyword.
 */
public class SearchHistoryItem extends ListItem {

	private String keyword;

	static class SearchHistoryHolder {
		View root;
		TextView label;
	}

	public SearchHistoryItem(EmojiInputListener listener, String keyword) {
		setItemListener(listener);
		this.keyword = keyword;
	}

	@Override
	public Keyed getModel() {
		// No model object backs a history row, so getKey alone identifies it.
		return null;
	}

	@Override
	public String getKey() {
		return keyword;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_adapter_item_search_history;
	}

	@Override
	protected boolean isViewTagValid(Object viewTag) {
		// Only a tag built by createHolder below is accepted for reuse.
		return viewTag instanceof SearchHistoryHolder;
	}

	@Override
	protected Object createHolder(View v) {
		SearchHistoryHolder h = new SearchHistoryHolder();
		h.root = v;
		h.label = (TextView) v.findViewById(R.id.kt_item_title);
		return h;
	}

	@Override
	protected void bindHolder(Object holder, boolean scrolling) {
		SearchHistoryHolder h = (SearchHistoryHolder) holder;
		if (h != null) {
			h.label.setText(keyword);
		}
	}

	@Override
	protected void afterBind(Object holder) {
		SearchHistoryHolder h = (SearchHistoryHolder) holder;
		if (h == null) {
			return;
		}
		h.root.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				// After release() the keyword is null, so a tap on a view still bound to this item
				// sends no event.
				if (keyword != null) {
					notifyListener(2, keyword);
				}
			}
		});
	}

	@Override
	public void release() {
		keyword = null;
		super.release();
	}
}
