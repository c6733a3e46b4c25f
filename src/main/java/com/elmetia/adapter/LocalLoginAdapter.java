/*
 * Shows one saved local account in a login picker with avatar, nickname and a check box. A tap on
 * an unchecked row sets checked and sends code 0 with the SsoUser to the listener. onEvent event 3
 * clears checked, which lets the owner uncheck rows other than the chosen one. The check box shows
 * the flag only at the next bindHolder.
 */
package com.elmetia.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.SsoUser;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.core.AppConfig;

public class LocalLoginAdapter extends ListItem
{
	/**
	 * Its user field supplies avatar URL, nickname, model and key, so getModel and getKey need it
	 * non-null until release clears it.
	 */
	private SsoUser localInfo;
	
	/**
	 * The default avatar is decoded on first need and reused by later binds of this row until
	 * release drops it.
	 */
	private Bitmap defaultBitmap; 
	
	private boolean checked;
	
	static class ViewHolder
	{
		View itemView;
		TextView title;
		ImageView avatar;
		CheckBox checkBox;
		
	}
	
	public LocalLoginAdapter(EmojiInputListener listener, SsoUser localInfo, boolean checked)
	{ 
		setInputListener(listener);
		this.localInfo = localInfo;
		// A loader is created only if the base class has not already set one.
		if(ownedLifecycle==null)
		{
			ownedLifecycle = new ImageLoader(this, 
					       BitmapCaches.getThumbCache());			
			ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_app);
		}
		
		this.checked = checked;
	}

	protected void afterBind(Object holder)
	{
		ViewHolder vh = (ViewHolder) holder;
		vh.itemView.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onSafeClick(View v)
			{
				// Taps on a row that is already checked are ignored, so code 0 is sent once per
				// check until event 3 clears the flag.
				if(!checked)
	            {
	            	checked = true;
	            	notifyListener(0, localInfo);
	            }
	                
			}
		});
	}

	protected void bindHolder(Object holder, boolean isScrolling)
	{
		ViewHolder vh = (ViewHolder) holder;
		if((this.localInfo == null) || (holder == null))
        {
            return;
        }
		if(!TextUtils.isEmpty(this.localInfo.user.headUrl))
        {
            // Uses the large icon size for both dimensions and the two-argument load, unlike the
            // other rows, which pass a scrolling flag.
            String iconUrl = CommonUtils.appendImageSize(this.localInfo.user.headUrl, AppConfig.iconSizeLarge, AppConfig.iconSizeLarge);
            ownedLifecycle.load(iconUrl, vh.avatar);
        }
        else
        { 
            if (defaultBitmap == null)
            {
            	defaultBitmap = BitmapFactory.decodeResource(SdkCore.getAppContext().getResources(), 
            			R.drawable.lanvotec_default_icon_head );			
            }

            vh.avatar.setImageBitmap(defaultBitmap);
        }
		
		vh.title.setText(this.localInfo.user.nickname);
		
		vh.checkBox.setChecked(this.checked);
		
	}

	protected ViewHolder findViews(View itemView)
	{
		ViewHolder vh = new ViewHolder();
		vh.avatar = (ImageView) itemView.findViewById(R.id.kt_item_avatar);
		vh.title = (TextView) itemView.findViewById(R.id.kt_item_title);
		vh.checkBox = (CheckBox) itemView.findViewById(R.id.lanvotec_login_check);
		vh.itemView = itemView;
		return vh;
	}

	protected Object createHolder(View itemView)
	{
		return findViews(itemView);
	}

	protected int getLayoutId()
	{
		return R.layout.lanvotec_adapter_item_login_by_local_info;
	}
	
	public Keyed getModel()
	{
		return this.localInfo.user;
	}

	public String getKey()
	{
		return this.localInfo.user.userId;
	}
	
	public void onEvent(int event, int msg,  Object data)
	{
		// Base handling runs first, then event 3 unchecks the row.
		super.onEvent(event, msg, data);
		switch(event)
		{
		case 3:
			this.checked = false;
			break;	
		default:
			break;
		}
	}
	
	public void release()
	{
		defaultBitmap = null;
		
		this.localInfo = null;
		
		super.release();
	}

}
