package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;

/**
 * List row for one user who liked a player's content: avatar, nickname and when the last like
 * came. On the player's own profile, a like newer than the previous visit shows the new-message
 * badge. A click reports event 1 with the user.
 */
public class UserLikeItem extends ListItem {
	private UserModel user;
	/**
	 * Server time of the previous visit, in the seconds of last_like_date; 0 marks nothing as new.
	 */
	private long lastVisitTime;
	private boolean myProfile;

	public UserLikeItem(UserModel user, EmojiInputListener listener, long lastVisitTime, boolean myProfile) {
		this.user = user;
		this.lastVisitTime = lastVisitTime;
		this.myProfile = myProfile;
		setItemListener(listener);
	}

	@Override
	public Keyed getModel() {
		return user;
	}

	@Override
	public String getKey() {
		return user.getKey();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.kt_user_like_item;
	}

	@Override
	protected Object createHolder(View view) {
		ViewHolder h = new ViewHolder();
		h.rootView = view;
		h.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
		h.title = (TextView) view.findViewById(R.id.kt_item_title);
		h.time = (TextView) view.findViewById(R.id.kt_item_time);
		h.newMessageBadge = view.findViewById(R.id.kt_newmsg);
		return h;
	}

	@Override
	protected void bindHolder(Object viewHolder, boolean scrolling) {
		ViewHolder h = (ViewHolder) viewHolder;
		// The loader is made on the first bind and reused; release() frees it.
		if (ownedLifecycle == null) {
			ownedLifecycle = new ImageLoader(h.avatar, BitmapCaches.getThumbCache());
			ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
		}
		PageUtils.loadImage(user.headUrl, ownedLifecycle, h.avatar, scrolling);
		h.title.setText(user.nickname);
		if (user.lastLikeTime > 0) {
			h.time.setVisibility(View.VISIBLE);
			h.time.setText(Tools.formatTimeAgo(SdkCore.getAppContext(), user.lastLikeTime));
		} else {
			h.time.setVisibility(View.GONE);
		}
		boolean isNew = myProfile && lastVisitTime > 0 && user.lastLikeDate > lastVisitTime;
		h.newMessageBadge.setVisibility(isNew ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void afterBind(Object viewHolder) {
		ViewHolder h = (ViewHolder) viewHolder;
		h.rootView.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				notifyListener(1, user);
			}
		});
	}

	@Override
	public void release() {
		user = null;
		super.release();
	}

	static class ViewHolder {
		View rootView;
		ImageView avatar;
		TextView title;
		TextView time;
		View newMessageBadge;
	}
}
