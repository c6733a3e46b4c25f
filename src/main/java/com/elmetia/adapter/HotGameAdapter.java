/*
 * Binds one game row of a promoted-games list. The constructor records the row's position and sets
 * up an image loader backed by the shared thumbnail cache, findGameViews collects the row's views,
 * and bindHolder fills them from the model. afterBind attaches throttled click listeners to the
 * download button and the icon, and both call openDownload. openDownload logs a tracking event
 * carrying the row position before it opens the model's download URL.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.analytics.EventTracker;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Game;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.widget.PressDimListener;
import com.elmetia.core.AppConfig;

import java.util.HashMap;

/**
 * 游戏详情-更多游戏-热门游戏
 */
public class HotGameAdapter extends HotGameItem
{
	/**
	 * Adds the name, description and download views to the inherited icon field of the base holder
	 * type.
	 */
	class ViewHolder extends HotGameHolder
	{
		TextView name;          // 应用名
		TextView description;   // 应用描述
		ImageView downloadButton;      // 进入游戏商店下载页
		
	}

	/**
	 * Position of this row in its list, sent as the "at" parameter of the tracking event in
	 * openDownload.
	 */
	private int rowPosition;
	
	public HotGameAdapter(Game model, int position)
	{
		super(model);
		this.rowPosition = position;
		
		BitmapCaches.getInstance();
		// Stored in the inherited ownedLifecycle field, which bindHolder uses to fetch icons; the
		// default app icon is its placeholder.
		ownedLifecycle = new ImageLoader(this, BitmapCaches.getThumbCache());
		ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_app);
	}

	protected HotGameHolder findViews(View itemView)
	{
		return findGameViews(itemView);
	}

	protected int getLayoutId()
	{
		return R.layout.lanvotec_hot_item_player_store_layout;
	}

	protected ViewHolder findGameViews(View itemView)
	{
		SdkCore.getAppContext();
		
		ViewHolder vh = new ViewHolder();
		vh.icon = (ImageView) itemView.findViewById(R.id.lanvotec_hot_game_portrait);
		vh.name = (TextView) itemView.findViewById(R.id.lanvotec_hot_game_name);
        vh.description = (TextView) itemView.findViewById(R.id.lanvotec_hot_game_desc);
        vh.downloadButton = (ImageView) itemView.findViewById(R.id.lanvotec_hot_game_donwload);

        return vh;
	}

	protected Object createHolder(View itemView)
	{
		return findGameViews(itemView);
	}

	protected void bindHolder(Object holder, boolean isScrolling)
	{
		ViewHolder vh = (ViewHolder) holder;
		// vh is cast before this check; casting a null holder gives null without error, so the
		// early return still covers that case.
		if(this.model == null || holder == null)
        {
            return;
        }
        // With a null or empty icon URL, the icon view shows the default icon.
        if((this.model.iconUrl != null) && !"".equals(this.model.iconUrl))
        {
            // The small icon size is appended for both width and height, and the third load
            // argument is false while the list is scrolling.
            String url = CommonUtils.appendImageSize(this.model.iconUrl, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall);
            ownedLifecycle.load(url, vh.icon, !isScrolling);
        }
        else
        {
            vh.icon.setImageResource(R.drawable.lanvotec_default_icon_app);
        }

        // Concatenating with "" turns a null name or description into the text "null" rather than
        // passing null to setText.
        vh.name.setText(this.model.name + "");
        vh.description.setText(this.model.description + "");

	}

	protected void afterBind(Object holder)
	{
		final ViewHolder vh = (ViewHolder) holder;
		if(vh != null)
		{
			vh.downloadButton.setOnClickListener(new ThrottledClickListener()
	        {
				@Override
				public void onSafeClick(View v)
	            {
					openDownload();
	            }
	        });

	         // 特殊处理按键按下时的变暗效果
	         vh.downloadButton.setOnTouchListener(new PressDimListener());

	         vh.icon.setOnClickListener(new ThrottledClickListener()
	         {
	        	 @Override
				public void onSafeClick(View v)
	             {
	            	 openDownload();
	             }
	         });
		}
	}

	public void openDownload()
	{
		if(this.model != null)
        {
			// The parameter map holds only strings, so the position is concatenated into one;
			// position 3 gives at="3".
			HashMap<String, String> params = new HashMap<String, String>();	
			params.put("download", "browser");
			params.put("at", this.rowPosition+"");
			EventTracker.trackEvent(SdkCore.getAppContext(), "elmetia_cross_promotion_more_game", params);
	       // The tracking event is always sent before the URL is opened, and neither happens when
	       // the model is null.
	       CommonUtils.openUrl(this.model.downloadUrl);
        }
	}

}
