package com.elmetia.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;

import java.util.ArrayList;

/**
 * One page of a pager of cells: the items added to it side by side, each keeping the size its own
 * layout gives it, with the given spacing before the first cell and after each one. The row has no
 * model of its own; its cells send their own events.
 */
public class ItemRow extends ListItem {

	private final int spacing;
	private ArrayList<ListItem> cells = new ArrayList<ListItem>();

	public ItemRow(int spacingPx) {
		this.spacing = spacingPx;
	}

	public void addItem(ListItem item) {
		cells.add(item);
	}

	@Override
	public Keyed getModel() {
		return null;
	}

	@Override
	public String getKey() {
		return null;
	}

	/**
	 * Built anew on every bind: each cell binds its own view into the row.
	 */
	@Override
	protected View createView(View view) {
		LinearLayout row = new LinearLayout(SdkCore.getAppContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.TOP);
		row.setPadding(spacing, 0, 0, 0);
		for (ListItem cell : cells) {
			View cellView = cell.bindView(null, false);
			ViewGroup.LayoutParams lp = cellView.getLayoutParams();
			LinearLayout.LayoutParams params = lp == null
					? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
					: new LinearLayout.LayoutParams(lp.width, lp.height);
			params.rightMargin = spacing;
			row.addView(cellView, params);
		}
		return row;
	}

	@Override
	public void release() {
		for (ListItem cell : cells) {
			cell.release();
		}
		cells.clear();
		super.release();
	}
}
