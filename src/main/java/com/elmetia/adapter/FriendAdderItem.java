/*
 * Shows a friend's avatar as a single image cell, with no click handling, since afterBind attaches
 * nothing. The avatar comes from the head URL at small icon size through a loader on the shared
 * thumb cache. When the URL is empty, the default head resource is used.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.Keyed;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

public class FriendAdderItem extends ListItem
{

	static class ViewHolder
	{
		ImageView avatar;
	}

	protected UserModel friend;

	/**
	 * Unlike the other rows it takes no listener, so it reports no events.
	 */
	public FriendAdderItem(UserModel friend)
	{
		this.friend = friend;

		this.ownedLifecycle = new ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
		this.ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
	}

	@Override
	public Keyed getModel()
	{
		return friend;
	}

	/**
	 * The key comes from the friend's own key, so the row follows the friend's identity.
	 */
	@Override
	public String getKey()
	{
		return friend.getKey();
	}

	@Override
	protected void afterBind(Object holderObj)
	{

	}

	protected ViewHolder createViewHolder(View root)
	{
		ViewHolder holder = new ViewHolder();
		holder.avatar = (ImageView) root.findViewById(R.id.kt_item_avatar);
		return holder;
	}

	@Override
	protected void bindHolder(Object holderObj, boolean isFlipping)
	{
		ViewHolder holder = (ViewHolder) holderObj;
		if (this.friend == null || holder == null)
			return;
		if (!TextUtils.isEmpty(this.friend.headUrl))
		{
			this.ownedLifecycle
					.load(CommonUtils.appendImageSize(this.friend.headUrl, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall),
							holder.avatar, !isFlipping);
		}
		else
		{
			// Set directly as a resource, without the circle crop used by the chat friend row.
			holder.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
		}
	}

	@Override
	public void release()
	{
		this.friend = null;
		super.release();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.lanvotec_adapter_item_friends_adder;
	}

	@Override
	protected Object createHolder(View itemView)
	{
		return createViewHolder(itemView);
	}
}
