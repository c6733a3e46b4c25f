/*
 * Shows one friend as a row with avatar, nickname and gender icon. bindHolder loads the avatar
 * from the friend's head URL at small icon size, or draws a circle-cropped default head when there
 * is no URL. afterBind reports avatar clicks as code 1 and row clicks as code 2, each with the
 * friend. release drops the friend, after which bind does nothing.
 */
package com.elmetia.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

public class ChatFriendItem extends ListItem
{
	static class ViewHolder
	{
		ImageView avatar;
		ImageView gender;
		TextView nickname;
		View root;
	}

	protected UserModel friend;

	public ChatFriendItem(EmojiInputListener listener, UserModel friend)
	{
		setItemListener(listener);
		this.friend = friend;

		// The loader is made only if the base class has not already set one.
		if (ownedLifecycle == null)
		{
			this.ownedLifecycle = new com.elmetia.image.ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
			this.ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
		}
	}

	/**
	 * No model backs this row, and every instance returns the same empty key.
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
		holder.avatar = (ImageView) root.findViewById(R.id.kt_item_avatar);
		holder.gender = (ImageView) root.findViewById(R.id.lanvotec_chat_friend_info_genderImage);
		holder.nickname = (TextView) root.findViewById(R.id.lanvotec_chat_friend_info_nickname);
		holder.root = root;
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
			// The URL passes through appendImageSize with the small icon size before loading. The
			// final argument is true only when the list is not flipping.
			this.ownedLifecycle
					.load(CommonUtils.appendImageSize(this.friend.headUrl, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall),
							holder.avatar, !isFlipping);

		}
		else
		{
			// The default head is decoded and circle-cropped again on every bind of a friend
			// without a head URL.
			Bitmap bitmap = BitmapUtil.createCircleBitmap(BitmapFactory.decodeResource(SdkCore.getAppContext().getResources(),
					R.drawable.lanvotec_default_icon_head));
			holder.avatar.setImageBitmap(bitmap);
		}
		holder.nickname.setText(this.friend.nickname);

		// Gender 2 shows the female icon and 1 the male icon. Any other value clears the image,
		// since resource id 0 sets no drawable.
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

		final ViewHolder holder = (ViewHolder) holderObj;
		holder.avatar.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onSafeClick(View view)
			{
				notifyListener(1, friend);

			}
		});
		holder.root.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onSafeClick(View view)
			{
				notifyListener(2, friend);
			}
		});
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
		return R.layout.lanvotec_adapter_item_chat_friend;
	}

	@Override
	protected Object createHolder(View itemView)
	{
		return createViewHolder(itemView);
	}

}
