/*
 * Shows one game as a list row that holds only its icon. The constructor gives the item its own
 * image loader over the shared thumbnail cache, with the default app icon as placeholder and a
 * rounding step applied to each bitmap before display. bindHolder either loads a sized icon URL
 * through that loader or shows the default icon, and release() drops the model before the base
 * class cleanup.
 */
package com.elmetia.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Game;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

public class HotGameItem extends ListItem {
	public HotGameItem(Game model) {
		super();
		this.model = model;
		SdkCore.getContext();
		BitmapCaches.getInstance();
		// Rounding happens in showBitmap, so each bitmap this loader displays gets corners of
		// radius 7 before the base display step runs.
		ownedLifecycle = new ImageLoader(this, BitmapCaches.getThumbCache()) {
			@Override
			protected void showBitmap(View view, Bitmap bitmap, String key) {
				bitmap = BitmapUtil.getRoundedCornerBitmap(bitmap, 7.0f);
				super.showBitmap(view, bitmap, key);
			}
		};
		ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_app);
	}

	protected Game model;

	public Keyed getModel() {
		return model;
	}

	public String getKey() {
		// Requires a non-null model, so it cannot be used after release() has cleared it.
		return model.getKey();
	}

	protected HotGameHolder findViews(View view) {
		HotGameHolder holder = new HotGameHolder();
		holder.icon = (ImageView) view.findViewById(R.id.lanvotec_hot_item_player_iv);
		return holder;
	}

	protected void afterBind(Object holder) {
	}

	@Override
	protected void bindHolder(Object holder, boolean scrolling) {
        HotGameHolder hgHolder = (HotGameHolder) holder;
		// A null or empty icon URL loads nothing and shows the default icon.
		if(model != null && hgHolder != null && model.iconUrl != null && !"".equals(model.iconUrl)){
			// The small icon size is appended to the URL for both width and height; the last flag
			// is true only when the list is not scrolling.
			ownedLifecycle.load(CommonUtils.appendImageSize(model.iconUrl, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall), hgHolder.icon, !scrolling);			
		} else if(model != null && hgHolder != null){
			hgHolder.icon.setImageResource(R.drawable.lanvotec_default_icon_app);
		}
	}

	public void release() {
		// Clearing the model first means a later bind of this item matches neither branch and
		// leaves the view unchanged.
		this.model = null;
		super.release();
	}

	protected int getLayoutId() {
		return R.layout.lanvotec_hot_item_game_layout;
	}

	static class HotGameHolder {
		ImageView icon;
	}

	@Override
	protected Object createHolder(View view) {
		return findViews(view);
	}

}
