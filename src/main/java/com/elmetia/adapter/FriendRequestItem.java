/*
 * Binds a FriendStatus request to a row. The sender comes from request.user, which may be null;
 * avatar and nickname then fall back to the default head and an empty name. createHolder finds the
 * views once and bindHolder fills them. afterBind wires three handlers, and each reads the request
 * field at the moment of the tap. The message line always shows the fixed request string, never
 * text from the request itself.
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
import com.elmetia.model.FriendStatus;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

/**
 * One friend request: the sender's avatar and nickname and an accept button. A tap on the row
 * reports event 3 with the sender (a UserModel), the button event 1 with the request, and a long
 * press event 4 with the request (for its menu). Its key is the sender's id.
 */
public class FriendRequestItem extends ListItem
{
	static class ViewHolder
	{
		View root;
		ImageView avatar;
		TextView nickname;
		TextView message;
		View accept;
	}

	/**
	 * Cleared by release; bindHolder checks it, while the long-press and accept handlers pass it
	 * on as it stands.
	 */
	protected FriendStatus request;

	public FriendRequestItem(FriendStatus request, EmojiInputListener listener)
	{
		setItemListener(listener);
		this.request = request;

		// Same loader setup as the friend row: thumbnail cache, default head as placeholder.
		this.ownedLifecycle = new ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
		this.ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
	}

	@Override
	public Keyed getModel()
	{
		return request;
	}

	@Override
	public String getKey()
	{
		return request.getKey();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.lanvotec_adapter_item_friend_request;
	}

	@Override
	protected Object createHolder(View root)
	{
		ViewHolder holder = new ViewHolder();
		holder.root = root;
		holder.avatar = (ImageView) root.findViewById(R.id.kt_item_avatar);
		holder.nickname = (TextView) root.findViewById(R.id.kt_item_title);
		holder.message = (TextView) root.findViewById(R.id.kt_item_content);
		holder.accept = root.findViewById(R.id.lanvotec_friendrequest_accept);
		return holder;
	}

	@Override
	protected void bindHolder(Object holderObj, boolean isScrolling)
	{
		ViewHolder holder = (ViewHolder) holderObj;
		if (this.request == null || holder == null)
			return;
		// headUrl is null when the request has no user, which takes the default-head branch below
		// just as an empty URL does.
		String headUrl = this.request.user == null ? null : this.request.user.headUrl;
		if (!TextUtils.isEmpty(headUrl))
		{
			this.ownedLifecycle.load(CommonUtils.appendImageSize(headUrl, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall),
					holder.avatar, !isScrolling);
		}
		else
		{
			holder.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
		}
		// A null nickname makes the TextView show empty text.
		holder.nickname.setText(this.request.user == null ? null : this.request.user.nickname);
		// The message is a fixed string resource, not content from the request.
		holder.message.setText(R.string.kt_friend_request_message);
	}

	@Override
	protected void afterBind(Object holderObj)
	{
		ViewHolder holder = (ViewHolder) holderObj;
		holder.root.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onSafeClick(View view)
			{
				// Only the row tap checks the request; it can still report 3 with a null user when
				// the request carries none.
				if (request != null)
				{
					notifyListener(3, request.user);
				}
			}
		});
		holder.root.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				// Returning true consumes the long press, so the row's click does not also fire
				// for it.
				notifyListener(4, request);
				return true;
			}
		});
		// The accept button has its own click listener, so a tap on it reports 1 and not the row's
		// 3.
		holder.accept.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onSafeClick(View view)
			{
				notifyListener(1, request);
			}
		});
	}

	@Override
	public void release()
	{
		// The model is cleared before the base release runs.
		this.request = null;
		super.release();
	}
}
