/*
 * Shows one game as a rounded icon in a list row. The ListItem base gets the layout from
 * getLayoutId, builds a GameItemHolder through createHolder, then calls bindHolder with that
 * holder. The item keeps one ImageLoader in the inherited ownedLifecycle field. It is made on the
 * first bind and reused on later binds.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;

import com.lanvotec.util.SysUtils;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Game;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.widget.KTRoundRectImageView;

public class HotGameItem2 extends ListItem {

	static class GameItemHolder {
		KTRoundRectImageView icon;
	}

	protected Game game;

	public HotGameItem2(Game game) {
		this.game = game;
	}

	@Override
	public Keyed getModel() {
		return game;
	}

	@Override	
	public String getKey() {
		return game.getKey();
	}

	protected GameItemHolder createViewHolder(View v) {
		GameItemHolder holder = new GameItemHolder();
		holder.icon = (KTRoundRectImageView) v
				.findViewById(R.id.lanvotec_hot_item_player_iv);
		// The 4 dp radius is turned into pixels for the screen density, so the rounding keeps the
		// same physical size across screens.
		holder.icon.setRadius(SysUtils.dip2px(SdkCore
				.getAppContext(), 4.0f));
		return holder;
	}

	@Override
	protected void bindHolder(Object holder0, boolean scrolling) {
		GameItemHolder holder = (GameItemHolder) holder0;
	
		// After release the game is null, so binding the item again draws nothing instead of
		// throwing.
		if(game == null || holder == null) {
		    return;
		}
		
		if (ownedLifecycle == null) {
			// The loader is built around the first holder's icon, but each load call passes the
			// current holder's icon explicitly. Its last argument is true only when the list is
			// not scrolling.
			ownedLifecycle = new ImageLoader(holder.icon, BitmapCaches.getInstance().getThumbCache());
			ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_app);
		}
		// With an empty icon URL no load starts, and the icon view shows the default icon.
		if(!TextUtils.isEmpty(game.iconUrl)){
		    ownedLifecycle.load(CommonUtils.appendImageSize(game.iconUrl,AppConfig.iconSizeSmall,AppConfig.iconSizeSmall), holder.icon, !scrolling);
		} else {
		    holder.icon.setImageResource(R.drawable.lanvotec_default_icon_app);
		}
	}

	@Override
	protected void afterBind(Object holder0) {

	}
	
	@Override
	public void release() {
	    // Clearing game before super.release() makes any later bindHolder return early.
	    this.game = null;
		super.release();
	}

   @Override
   protected int getLayoutId() {
        return R.layout.lanvotec_hot_item_game_layout;
    }
   
    @Override
    protected Object createHolder(View v) {
        return createViewHolder(v);
    }
}
