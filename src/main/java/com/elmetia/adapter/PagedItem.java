package com.elmetia.adapter;

import android.view.View;
import android.widget.GridView;

import com.elmetia.core.ItemAdapter;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.sdk.R;

/**
 * One page of a pager (EmojiPagerAdapter): a grid that shows the items of its own adapter,
 * columns to a row.
 */
public class PagedItem extends ListItem {

	private ItemAdapter adapter;
	private int columns;

	/**
	 * EmojiInputPage passes its "rows" value here; its callers give it the cells per grid row
	 * (DraftEditPage: 9 in portrait, 14 in landscape), so it sets the grid's column count.
	 */
	public PagedItem(ItemAdapter adapter, int columns) {
		this.adapter = adapter;
		this.columns = columns;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_adapter_item_paged_grid;
	}

	@Override
	protected Object createHolder(View v) {
		return v.findViewById(R.id.lanvotec_paged_grid);
	}

	@Override
	protected void bindHolder(Object obj, boolean scrolling) {
		GridView grid = (GridView) obj;
		grid.setNumColumns(columns);
		if (grid.getAdapter() != adapter) {
			grid.setAdapter(adapter);
		}
	}

	@Override
	public Keyed getModel() {
		return null;
	}

	@Override
	public String getKey() {
		return null;
	}
}
