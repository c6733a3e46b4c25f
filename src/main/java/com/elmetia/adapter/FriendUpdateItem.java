package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.FeedItem;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;

import java.util.List;

/**
 * One friend's action: the friend's avatar and nickname, what they did (posted or replied to a
 * topic, liked a topic or a reply), when, the text concerned and its first image. A tap on the
 * avatar reports event 0 with the friend (a UserModel), on the row event 1 with the topic (null
 * when there is none), on the image event 50 with the image's URL.
 */
public class FriendUpdateItem extends ListItem
{
	static class ViewHolder
	{
		View root;
		ImageView avatar;
		TextView nickname;
		TextView action;
		TextView time;
		TextView content;
		ImageView image;
	}

	protected FeedItem feed;
	private ImageLoader imageLoader;

	public FriendUpdateItem(EmojiInputListener listener, FeedItem feed)
	{
		setItemListener(listener);
		this.feed = feed;

		this.ownedLifecycle = new ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
		this.ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
		this.imageLoader = new ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
	}

	@Override
	public Keyed getModel()
	{
		return feed;
	}

	@Override
	public String getKey()
	{
		return feed.getKey();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.lanvotec_adapter_item_friend_update;
	}

	@Override
	protected ImageLoader[] getLifecycles()
	{
		return new ImageLoader[] { imageLoader };
	}

	@Override
	protected Object createHolder(View root)
	{
		ViewHolder holder = new ViewHolder();
		holder.root = root;
		holder.avatar = (ImageView) root.findViewById(R.id.kt_item_avatar);
		holder.nickname = (TextView) root.findViewById(R.id.kt_item_title);
		holder.action = (TextView) root.findViewById(R.id.kt_action);
		holder.time = (TextView) root.findViewById(R.id.kt_item_time);
		holder.content = (TextView) root.findViewById(R.id.kt_item_content);
		holder.image = (ImageView) root.findViewById(R.id.kt_item_image);
		return holder;
	}

	/**
	 * The first image of the topic or reply, or null.
	 */
	private String getFirstImage()
	{
		List<String> images = feed.getImages();
		return images == null || images.isEmpty() ? null : images.get(0);
	}

	@Override
	protected void bindHolder(Object holderObj, boolean isScrolling)
	{
		ViewHolder holder = (ViewHolder) holderObj;
		if (this.feed == null || holder == null)
			return;
		Context context = SdkCore.getAppContext();
		String headUrl = feed.actor == null ? null : feed.actor.headUrl;
		if (!TextUtils.isEmpty(headUrl))
		{
			this.ownedLifecycle.load(CommonUtils.appendImageSize(headUrl, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall),
					holder.avatar, !isScrolling);
		}
		else
		{
			holder.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
		}
		holder.nickname.setText(feed.actor == null ? null : feed.actor.nickname);

		// feedType: 1 topic, 2 reply, 3 liked topic, 4 liked reply; 0 says nothing.
		int actionRes = 0;
		switch (feed.feedType)
		{
			case 1:
				actionRes = R.string.kt_updates_created_topic;
				break;
			case 2:
				actionRes = R.string.kt_updates_replied_topic;
				break;
			case 3:
				actionRes = R.string.kt_friend_update_like_topic;
				break;
			case 4:
				actionRes = R.string.kt_friend_update_like_reply;
				break;
		}
		holder.action.setText(actionRes == 0 ? "" : context.getString(actionRes));

		// create_time is in seconds; an empty or non-numeric one shows no time.
		if (!TextUtils.isEmpty(feed.createTime) && TextUtils.isDigitsOnly(feed.createTime))
		{
			holder.time.setText(Tools.formatTimeAgo(context, Long.parseLong(feed.createTime) * 1000L));
		}
		else
		{
			holder.time.setText(null);
		}

		// Replies and liked replies show the reply, the others the topic's title or text.
		String content = null;
		if ((feed.feedType == 2 || feed.feedType == 4) && feed.reply != null)
		{
			content = feed.reply.getContent();
		}
		else if (feed.topic != null)
		{
			content = TextUtils.isEmpty(feed.topic.getTitle()) ? feed.topic.getContent() : feed.topic.getTitle();
		}
		holder.content.setText(content);

		String image = getFirstImage();
		if (TextUtils.isEmpty(image))
		{
			holder.image.setVisibility(View.GONE);
		}
		else
		{
			holder.image.setVisibility(View.VISIBLE);
			imageLoader.load(CommonUtils.appendImageSize(image, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall),
					holder.image, !isScrolling);
		}
	}

	@Override
	protected void afterBind(Object holderObj)
	{
		ViewHolder holder = (ViewHolder) holderObj;
		holder.avatar.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onSafeClick(View view)
			{
				if (feed != null && feed.actor != null)
				{
					notifyListener(0, feed.actor);
				}
			}
		});
		holder.root.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onSafeClick(View view)
			{
				notifyListener(1, feed == null ? null : feed.topic);
			}
		});
		holder.image.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onSafeClick(View view)
			{
				if (feed != null)
				{
					notifyListener(50, getFirstImage());
				}
			}
		});
	}

	@Override
	public void release()
	{
		this.feed = null;
		super.release();
	}
}
