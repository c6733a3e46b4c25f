/*
 * Binds one friend's UserModel to a list row. createHolder looks up the avatar, nickname and
 * gender views once. bindHolder fills them from the friend field, and afterBind sets the row's tap
 * handler. The avatar loads through the item's own ImageLoader on the thumbnail cache, at
 * AppConfig.iconSizeSmall for both width and height. release drops the friend reference.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

/**
 * Friend row with avatar, nickname and gender icon. A tap on the row reports event 1 with the
 * friend. Its key is the friend's id.
 */
public class FriendItem extends ListItem
{
	static class ViewHolder
	{
		View root;
		ImageView avatar;
		TextView nickname;
		ImageView gender;
	}

	/**
	 * Set to null by release; bindHolder then draws nothing and leaves the row as it was.
	 */
	protected UserModel friend;

	public FriendItem(EmojiInputListener listener, UserModel friend)
	{
		setItemListener(listener);
		this.friend = friend;

		// The loader is stored in the inherited ownedLifecycle field and shows the default head
		// while loading.
		this.ownedLifecycle = new ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
		this.ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
	}

	@Override
	public Keyed getModel()
	{
		return friend;
	}

	@Override
	public String getKey()
	{
		return friend.getKey();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.lanvotec_adapter_item_friend;
	}

	@Override
	protected Object createHolder(View root)
	{
		ViewHolder holder = new ViewHolder();
		holder.root = root;
		holder.avatar = (ImageView) root.findViewById(R.id.kt_item_avatar);
		holder.nickname = (TextView) root.findViewById(R.id.kt_item_title);
		holder.gender = (ImageView) root.findViewById(R.id.lanvotec_friend_item_gender);
		return holder;
	}

	@Override
	protected void bindHolder(Object holderObj, boolean isScrolling)
	{
		ViewHolder holder = (ViewHolder) holderObj;
		// With no friend or no holder the views keep whatever they showed last.
		if (this.friend == null || holder == null)
			return;
		if (!TextUtils.isEmpty(this.friend.headUrl))
		{
			// The small icon size is appended to the URL for both sides; the last argument is true
			// only when the list is not scrolling.
			this.ownedLifecycle.load(CommonUtils.appendImageSize(this.friend.headUrl, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall),
					holder.avatar, !isScrolling);
		}
		else
		{
			// An empty or null headUrl sets the default head directly, so a recycled row does not
			// keep another friend's avatar.
			holder.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
		}
		holder.nickname.setText(this.friend.nickname);
		// 2 female, 1 male; anything else clears the icon a recycled row may show.
		if (this.friend.gender == 2)
		{
			holder.gender.setImageResource(R.drawable.lanvotec_female);
		}
		else if (this.friend.gender == 1)
		{
			holder.gender.setImageResource(R.drawable.lanvotec_male);
		}
		else
		{
			holder.gender.setImageResource(0);
		}
	}

	@Override
	protected void afterBind(Object holderObj)
	{
		ViewHolder holder = (ViewHolder) holderObj;
		// The friend field is read at tap time, not at bind time, so after release the tap reports
		// 1 with null.
		holder.root.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onSafeClick(View view)
			{
				notifyListener(1, friend);
			}
		});
	}

	@Override
	public void release()
	{
		// The model is cleared before the base release runs.
		this.friend = null;
		super.release();
	}
}
