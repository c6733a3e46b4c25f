/*
 * Binds one user's avatar into a list row. createHolder finds the circular image view once per
 * inflated view, and bindHolder loads the user's headUrl into it through PageUtils.loadImage,
 * passing the scrolling flag along. The ImageLoader is built on the first bind and kept in the
 * inherited ownedLifecycle field, so later binds reuse it. release drops the user before the
 * superclass release runs.
 */
package com.elmetia.adapter;

import android.view.View;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTCircleImageView;

public class HotUserItem extends ListItem {
	protected UserModel user;

	public HotUserItem(UserModel user) {
		this.user = user;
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
		return R.layout.lanvotec_hot_item_activeuser_layout;
	}

	@Override
	protected Object createHolder(View v) {
		HotUserHolder holder = new HotUserHolder();
		holder.avatar = (KTCircleImageView) v.findViewById(R.id.lanvotec_hot_item_player_iv);
		holder.avatar.setTouchFeedbackEnabled(true);
		return holder;
	}

	@Override
	protected void bindHolder(Object obj, boolean isScrolling) {
		HotUserHolder holder = (HotUserHolder) obj;
		// Skips binding once release has nulled user, or when no holder was passed.
		if (null != user && null != holder) {
			if (null == ownedLifecycle) {
				ownedLifecycle = new ImageLoader(holder.avatar, BitmapCaches.getInstance().getThumbCache());
				ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
			}
			PageUtils.loadImage(user.headUrl, ownedLifecycle, holder.avatar, isScrolling);
		}
	}

	@Override
	protected void afterBind(Object obj) {

	}

	@Override
	public void release() {
		user = null;
		super.release();
	}

	static class HotUserHolder {
		KTCircleImageView avatar;
	}
}
