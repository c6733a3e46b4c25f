/*
 * Shows one friend row with a single avatar taken from an AuthorizedUserModel. The constructor
 * creates the main avatar loader and up to three extra loaders, one per authorized game, and
 * release frees the extra loaders before the base release runs. bindHolder loads the head URL at
 * the small icon size or falls back to the default head icon.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.AuthorizedUserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.core.AppConfig;

/**
 * 好基友相关的列表适配器
 */
public class StrongFriendAdapter extends ListItem
{
    protected AuthorizedUserModel friendGroup; //  当前这个条目保存的group数据
    
    /**
     * Extra loaders owned by this row, freed and dropped by release.
     */
    private ImageLoader[] loaders;

    protected class ViewHolder
    {
    	ImageView avatar;
   }

    public StrongFriendAdapter(AuthorizedUserModel friendGroup)
    {
        this.friendGroup = friendGroup;
        
        BitmapCaches.getInstance();
        ownedLifecycle = new ImageLoader(this, BitmapCaches.getThumbCache());
        // The game list is read straight from friendGroup, so friendGroup must be non-null; a null
        // list counts as zero games.
        int gameCount = (friendGroup.getAuthorizedGames() == null)? 0: friendGroup.getAuthorizedGames().size();
        // Caps the count at three, so 5 games give 3 loaders and 2 games give 2.
        gameCount = (gameCount > 3)? 3: gameCount;
        this.loaders = new ImageLoader[gameCount];
        for (int i = 0; i < this.loaders.length; i++)
        {
        	BitmapCaches.getInstance();
        	this.loaders[i] = new ImageLoader(this, BitmapCaches.getThumbCache());
        }
        ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
    }

    public Keyed getModel()
    {
        return null;
    }

    public String getKey()
    {
    	return "";
	}

    protected int getLayoutId()
    {
        return R.layout.lanvotec_strong_adapter_item_friend;
    }

    protected ViewHolder findViews(View itemView)
    {
        ViewHolder vh = new ViewHolder();

        //  设置右侧内边距
        View info = itemView.findViewById(R.id.lanvotec_strong_friend_info_layout);
        // The info layout gets right padding from the small list spacing dimension, in pixels, and
        // zero padding on the other sides.
        int padding = SdkCore.getAppContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_user_listview_spacing_small);
        info.setPadding(0, 0, padding, 0);

        vh.avatar = (ImageView) itemView.findViewById(R.id.kt_item_avatar);
       
        return vh;
    }

    protected Object createHolder(View itemView)
    {
        return findViews(itemView);
    }

    // 将数据绑定到视图上
    protected void bindHolder(Object holder, boolean isScrolling)
    {
    	ViewHolder vh = (ViewHolder) holder;
        if(this.friendGroup == null || holder == null)
        {
            return;
        }

        // A null or empty head URL shows the default head icon instead of loading.
        if(friendGroup.getHeadUrl() != null && !"".equals(friendGroup.getHeadUrl()))
        {
        	String  imageUrl = CommonUtils.appendImageSize(friendGroup.getHeadUrl(), AppConfig.iconSizeSmall, AppConfig.iconSizeSmall);
        	ownedLifecycle.load(imageUrl, vh.avatar, !isScrolling);
        }
        else
        {
            // 没有就是默认头像--个人。
        	vh.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
        }
    }

    protected void afterBind(Object holder)
    {
    }

    public void release()
    {
        this.friendGroup = null;
        
        // Each extra loader is released and the array dropped before the base release.
        if(this.loaders != null)
        {
        	for (ImageLoader loader : this.loaders)
        	{
        		loader.release();
        	}
        	this.loaders = null;
        }
        super.release();
    }
}
