/*
 * Shows one user in a top list with a large avatar and the user's like count, and reports taps as
 * event 1 with the model. The constructor gives the item its own image loader with a default head
 * placeholder. bindHolder fills in the count and the avatar. afterBind wires one shared throttled
 * listener to both the avatar and the row. release() frees the loader before the base cleanup.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

public class UsersTop5Item extends ListItem{
	public UsersTop5Item(EmojiInputListener listener, UserModel model, int rank) {
		super();
		setInputListener(listener);
		this.model = model;
		ownedLifecycle = new ImageLoader(this, BitmapCaches.getThumbCache());
		ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
	}
	
	private UserModel model;
	private View.OnClickListener clickListener;
	
	@Override
	public Keyed getModel() {
		return model;
	}
	
	public String getKey() {
		// Keyed by user id, so it needs a non-null model.
		return model.userId;
	}
	
	static class UsersTop5Holder{
		View root;
		ImageView avatar;
		TextView likeText;
	}
	
	protected UsersTop5Holder findViews(View view) {
		UsersTop5Holder holder = new UsersTop5Holder();
		holder.root = view;
		holder.avatar = (ImageView) view.findViewById(R.id.lanvotec_users_head_id);
		holder.likeText = (TextView) view.findViewById(R.id.kt_like);
		return holder;
	}
	
	@Override
	protected void bindHolder(Object holder, boolean scrolling){
		UsersTop5Holder usersTopHolder = (UsersTop5Holder) holder;
		if(model != null){
			String username = model.city;
			if(username == null || "".equals(username)){
				username = " ";
			}
			
			// The like count is shown as plain decimal text built by string concatenation.
			usersTopHolder.likeText.setText(model.beLikedCount+"");
			if(!TextUtils.isEmpty(model.headUrl)){
				// Asks for the large icon size for both sides, where the plain user grid uses the
				// small size.
				ownedLifecycle.load(CommonUtils.appendImageSize(model.headUrl, AppConfig.iconSizeLarge, AppConfig.iconSizeLarge)
						, usersTopHolder.avatar
						, !scrolling);	
			}else{
				usersTopHolder.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
			}
		}
	}
	@Override
	protected void afterBind(Object holder){
		UsersTop5Holder usersTopHolder = (UsersTop5Holder) holder;
		View.OnClickListener clickListener = getClickListener();
		usersTopHolder.avatar.setOnClickListener(clickListener);
		// The avatar and the whole row share one listener, so a tap anywhere on the row sends the
		// same event.
		usersTopHolder.root.setOnClickListener(clickListener);
	}
	private View.OnClickListener getClickListener() {
		// Created on first use and kept, so every bind reuses one throttled listener.
		if(clickListener == null){
			clickListener = new ThrottledClickListener() {
				@Override
				public void onSafeClick(View v) {
					notifyListener(1, model);
				}
			};
		}
		return clickListener;
	}
	
	@Override
	public void release() {
		model = null;
		// The loader is released and nulled before super.release(). The null check keeps a second
		// release() call from touching it again.
		if(ownedLifecycle != null){
			ownedLifecycle.release();
			ownedLifecycle =  null;
		}
		super.release();
	}
	
	protected int getLayoutId() {
		return R.layout.lanvotec_users_top5_item_layout;
	}

	@Override
	protected Object createHolder(View view) {
		return findViews(view);
	}
}
