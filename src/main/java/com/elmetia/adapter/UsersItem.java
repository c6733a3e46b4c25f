/*
 * Shows a user's avatar as a square grid cell that reports taps to the input listener. findViews
 * sizes the cell from the list width and the orientation. bindHolder loads the small-sized head
 * image through the item's own loader, or shows the default head bitmap. afterBind attaches one
 * lazily created throttled click listener, so a tap sends event 0 with the current model.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

public class UsersItem extends ListItem{

	public UsersItem(EmojiInputListener listener, UserModel model) {
		super();
		setInputListener(listener);
		this.model = model;
		BitmapCaches.getInstance();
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
	
	static class UsersHolder{
		ImageView avatar;
	}
	
	protected UsersHolder findViews(View view) {
		UsersHolder holder = new UsersHolder();
		holder.avatar = (ImageView) view.findViewById(R.id.lanvotec_users_head_id);
		
		// Cells share the list width, 7 per row in landscape and 5 in portrait, after the gaps
		// between cells and the padding on both sides are removed. For example, a 1080-pixel
		// portrait list with a 10-pixel gap and 20-pixel padding gives (1080 - 4*10 - 2*20) / 5 =
		// 200 pixels.
		int width = LayoutMetrics.listRect.width();
		Resources res = SdkCore.getContext().getResources();
		boolean landScape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		int nCount = landScape?7:5;
		int padding = res.getDimensionPixelSize(R.dimen.kt_content_padding);
		int space = res.getDimensionPixelSize(R.dimen.kt_default_grid_space);
		int itemWidth = (width - (nCount-1) * space - (2*padding))/nCount;
		
		// Width and height are the same value, so the avatar cell is square.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, itemWidth);
		holder.avatar.setLayoutParams(params);
		return holder;
	}
	
	@Override
	protected void bindHolder(Object holder, boolean scrolling){
		UsersHolder usersHolder = (UsersHolder) holder;
		if(model != null){
			if(!TextUtils.isEmpty(model.headUrl)){
				ownedLifecycle.load(CommonUtils.appendImageSize(model.headUrl, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall)
						, usersHolder.avatar
						, !scrolling);	
			}else{
				// Without a head URL, the default head drawable's bitmap is set directly and the
				// loader is not used.
				Bitmap defaultBitmap = ((BitmapDrawable) SdkCore.getContext().getResources().getDrawable(R.drawable.lanvotec_default_icon_head)).getBitmap();
				usersHolder.avatar.setImageBitmap(defaultBitmap);
			}
		}
	}
	@Override
	protected void afterBind(Object holder){
		UsersHolder usersHolder = (UsersHolder) holder;
		View.OnClickListener clickListener = getClickListener();
		usersHolder.avatar.setOnClickListener(clickListener);
	}
	private View.OnClickListener getClickListener() {
		// The listener is created once and reused, so repeated afterBind calls attach the same
		// instance.
		if(clickListener == null){
			clickListener = new ThrottledClickListener() {
				@Override
				public void onSafeClick(View v) {
					// Reads the model field at tap time, so a tap after release() sends null.
					notifyListener(0, model);
				}
			};
		}
		return clickListener;
	}
	
	@Override
	public void release() {
		model = null;
		super.release();
	}
	
	protected int getLayoutId() {
		return R.layout.lanvotec_users_item_layout;
	}

	@Override
	protected Object createHolder(View view) {
		return findViews(view);
	}
}
