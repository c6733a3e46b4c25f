/*
 * Shows one game's icon, sized to the small icon size, plus a progress indicator whose visibility
 * is driven by events. onEvent with sub-item type 1 sets barVisible from whether eventType is
 * positive. The next bindHolder applies that flag as VISIBLE or INVISIBLE. Each bind creates its
 * own ImageLoader on the thumbnail cache and loads the icon URL with the size appended by
 * CommonUtils.appendImageSize.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Game;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

/**
 * 二次登录游戏列表item
 */
public class SecureAuthItem extends ListItem {
	private Game authInfo;
	private boolean barVisible;
	
	public SecureAuthItem(Game info) {
		this.authInfo = info;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_secure_authentication_item_layout;
	}

	@Override
	protected Object createHolder(View v) {
		SecureAuthHolder holder = new SecureAuthHolder();
		holder.gameIcon = (ImageView)v.findViewById(R.id.lanvotec_secure_authentication_gameicon);
		holder.progressBar = (ImageView)v.findViewById(R.id.lanvotec_secure_authentication_bar);
		return holder;
	}

	@Override
	protected void bindHolder(Object obj, boolean isScrolling) {
		SecureAuthHolder holder = (SecureAuthHolder)obj;
		ImageLoader imageLoader = new ImageLoader(holder.gameIcon, BitmapCaches.getThumbCache());
		imageLoader.load(CommonUtils.appendImageSize(authInfo.iconUrl, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall), holder.gameIcon);
		holder.progressBar.setVisibility(barVisible?View.VISIBLE:View.INVISIBLE);
	}

	@Override
	protected void afterBind(Object obj) {
		
	}

	@Override
	public Keyed getModel() {
		return authInfo;
	}

	@Override
	public String getKey() {
		return authInfo.getKey();
	}

	@Override
	public void onEvent(int subItemType, int eventType, Object obj) {
		super.onEvent(subItemType, eventType, obj);
		switch (subItemType) {
		case 1:
			// Example: eventType 1 shows the bar, while 0 or any negative value hides it.
			// INVISIBLE keeps the bar's space, so the row does not change size.
			barVisible = eventType>0;
			break;

		default:
			break;
		}
	}

	class SecureAuthHolder {
		ImageView gameIcon;
		ImageView progressBar;
	}
}
