/*
 * Renders one profile-menu row for a MenuItem. createHolder finds the icon, title and badge views,
 * bindHolder fills them from the model and two counters set through onEvent, and afterBind makes a
 * tap on the row notify the listener.
 */
package com.elmetia.user.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.model.MenuItem;
import com.elmetia.sdk.R;

public class ProfileItem extends ListItem {
	private MenuItem model;

	private boolean showNewMessage;
	private int newMessageCount;

	public ProfileItem(EmojiInputListener listener, MenuItem model) {
		setItemListener(listener);
		this.model = model;
	}

	@Override
	public Keyed getModel() {
		return model;
	}

	@Override
	public String getKey() {
		return model.getKey();
	}

	@Override
	protected Object createHolder(View view) {
		return createViewHolder(view);
	}

	protected ViewHolder createViewHolder(View view) {
		ViewHolder h = new ViewHolder();
		h.icon = (ImageView) view.findViewById(R.id.kt_item_icon);
		h.title = (TextView) view.findViewById(R.id.kt_item_title);
		h.newMessageBadge = (ImageView) view.findViewById(R.id.kt_newmsg);
		h.rootView = view;
		return h;
	}

	@Override
	protected void bindHolder(Object viewHolder, boolean reload) {
		ViewHolder h = (ViewHolder) viewHolder;
		h.icon.setImageResource(model.iconRes);
		CharSequence title = SdkCore.getAppContext().getString(model.titleRes);
		// Example: title "Messages" with count 3 shows "Messages 3". A count of zero or less
		// leaves the plain title.
		if (newMessageCount > 0) {
			StringBuilder sb = new StringBuilder(title.length() + 6);
			sb.append(title).append(' ').append(newMessageCount);
			title = sb;
		}
		h.title.setText(title);
		h.newMessageBadge.setVisibility(showNewMessage ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void afterBind(Object viewHolder) {
		ViewHolder h = (ViewHolder) viewHolder;
		h.rootView.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onSafeClick(View v) {
				// A tap sends code 0 with the model; this is the only notification the row sends.
				notifyListener(0, model);
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_adapter_item_userprofile;
	}

	/**
	 * Event 1 sets the badge flag from param > 0, and event 2 stores the count. Both take effect
	 * only at the next bindHolder.
	 */
	@Override
	public void onEvent(int event, int param, Object object) {
		switch (event) {
		case 1:
			showNewMessage = param > 0;
			break;

		case 2:
			newMessageCount = param;
			break;
		}
	}

	@Override
	public void release() {
		// After release the model is null, so the item must not be bound or asked for its key
		// again.
		model = null;
		super.release();
	}

	static class ViewHolder {
		View rootView;
		ImageView icon;
		TextView title;
		ImageView newMessageBadge;
	}
}
