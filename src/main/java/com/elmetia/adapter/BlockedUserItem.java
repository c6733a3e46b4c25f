/*
 * Shows one blocked chat target as a list row with its display name and an unblock control.
 * Clicking unblock reports code 1 and clicking the row reports code 2, each with the target.
 * release drops the target.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.TextView;

import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.sdk.R;

public class BlockedUserItem extends ListItem
{
	static class ViewHolder
	{
		TextView title;
		TextView unblock;
		View root;
	}

	protected KTChatTarget blockedChatTarget;

	public BlockedUserItem(EmojiInputListener listener, KTChatTarget blockedChatTarget)
	{
		setItemListener(listener);
		this.blockedChatTarget = blockedChatTarget;
	}

	/**
	 * No model backs this row, and the key is the same empty string for every instance.
	 */
	@Override
	public Keyed getModel()
	{
		return null;
	}

	@Override
	public String getKey()
	{
		return "";
	}

	protected ViewHolder createViewHolder(View root)
	{
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) root.findViewById(R.id.kt_item_title);
		holder.unblock = (TextView) root.findViewById(R.id.lanvotec_chat_blocked_user_unblock);
		holder.root = root;

		return holder;
	}

	@Override
	protected void bindHolder(Object holderObj, boolean isFlipping)
	{
		ViewHolder holder = (ViewHolder) holderObj;
		// Nothing is bound once release has cleared the target.
		if (this.blockedChatTarget == null || holderObj == null)
			return;
		holder.title.setText(this.blockedChatTarget.displayName());
	}

	@Override
	protected void afterBind(Object holderObj)
	{
		final ViewHolder holder = (ViewHolder) holderObj;
		// Both handlers are throttled and read the target at click time.
		holder.unblock.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onSafeClick(View view)
			{
				notifyListener(1, blockedChatTarget);
			}
		});
		holder.root.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onSafeClick(View view)
			{
				notifyListener(2, blockedChatTarget);
			}
		});
	}

	@Override
	public void release()
	{
		// Cleared before the base release so this row no longer holds the target.
		this.blockedChatTarget = null;
		super.release();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.lanvotec_adapter_item_chat_blocked_users;
	}

	@Override
	protected Object createHolder(View itemView)
	{
		return createViewHolder(itemView);
	}
}
