/*
 * Holds one tab's indicator view, built once from a layout with an optional icon, and passes
 * navigation, selection and release to its TabCallback. A click on an unselected tab asks the
 * PageContainer in listener to select it; setSelectedState then updates the view and tells the
 * callback.
 */
package com.elmetia.core.helper;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.SdkCore;
import com.elmetia.sdk.R;

public class TabItem {
	private View view;
	private int iconRes;
	boolean hasNewMessage;
	private TabCallback callback;
	private int id;
	/**
	 * Set from outside; clicks do nothing while it is null.
	 */
	PageContainer listener;

	public TabItem(int iconRes, TabCallback callback) {
		this.iconRes = iconRes;
		this.callback = callback;
		createView();
	}

	public void navigate(String path) {
		if (callback != null) {
			callback.navigate(path);
		}
	}

	/**
	 * Inflates only on the first call; later calls return the same view and listener.
	 */
	View createView() {
		if (view == null) {
			Activity activity = (Activity) SdkCore.getAppContext();
			LayoutInflater factory = activity.getLayoutInflater();
			int resId = R.layout.lanvotec_tabindicator;
			view = factory.inflate(resId, null);
			if (iconRes != 0) {
				ImageView icon = (ImageView) view.findViewById(R.id.kt_icon);
				icon.setImageResource(iconRes);
			}
			View.OnClickListener listener = new ThrottledClickListener() {
				@Override
				public void onSafeClick(View v) {
					// Ignores clicks on a tab that is already selected, so reselecting does not
					// navigate again.
					if (v == view && !isSelected() && TabItem.this.listener != null) {
						TabItem.this.listener.selectPage(TabItem.this, "navigation");
					}
				}
			};
			view.setOnClickListener(listener);
		}
		return view;
	}

	public void setHasNewMessage(boolean flag) {
		hasNewMessage = flag;
		if (view != null) {
			View newmsg = view.findViewById(R.id.kt_newmsg);
			newmsg.setVisibility(flag?View.VISIBLE:View.GONE);
		}
	}

	View getView() {
		return view;
	}

	public ImageView getIconView() {
		if (view != null) {
			ImageView icon = (ImageView) view.findViewById(R.id.kt_icon);
			return icon;
		}
		return null;
	}

	public void release() {
		if (view != null) {
			view.setOnClickListener(null);
			view = null;
		}
		if(callback!=null){
			callback.release();
			callback = null;
		}
		listener = null;
	}

	void setSelectedState(boolean selected) {
		// The onSelect hook runs only on a change to selected, not when an already selected tab is
		// set again.
		if (selected && (view == null || view.isSelected() == false)) {
			onSelect();
		}
		if (view != null) {
			view.setSelected(selected);
		}
		if (callback != null) {
			if (selected) {
				callback.onSelect();
			} else {
				callback.onDeselect();
			}
		}
	}

	protected void onSelect() {

	}

	/**
	 * Reads the state from the view, so it needs createView to have run and release not yet
	 * called.
	 */
	public boolean isSelected() {
		return view.isSelected();
	}

	public void setViewId(int id) {
		this.id = id;
		if(view!=null){
			view.setId(this.id);
		}
	}

	public int getViewId() {
		return id;
	}
}
