/*
 * Shows a topic with an image as a tile in a two-column grid: a screenshot, the creator's avatar
 * and a text line. createHolder sizes the tile from the list width, and bindHolder fills the
 * views. afterBind adds a throttled click that reports event 3002 with the topic to the listener
 * set in the constructor. The screenshot is matched to its view through the view tag. release
 * frees both image loaders and drops the topic.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.widget.KTEmojiText;

public class HotImageItem extends ListItem {

	static class ImageItemHolder {
		public View root;
		public ImageView imageView;
		public ImageView avatar;
        public KTEmojiText content;
        public RelativeLayout layout;
	}

	private Topic image;
	private ImageLoader avatarLoader, imageLoader;
	
	public HotImageItem(Topic t, EmojiInputListener emojiHandler) {
	    // The emoji listener becomes the item's event listener, so the notifyListener call in
	    // afterBind reaches it.
	    setEventListener(emojiHandler);
		this.image = t;
		imageLoader = new ImageLoader(this, BitmapCaches.getInstance().getNormalCache());
	}

	@Override
	public Keyed getModel() {
		return this.image;
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	protected void bindHolder(Object holder0, boolean scrolling) {
		final ImageItemHolder holder = (ImageItemHolder) holder0;
		if (this.image != null) {
		    if(!TextUtils.isEmpty(this.image.url)){
		        // The screenshot loads through the normal cache with a callback. The callback
		        // writes into the holder captured at this bind only while the holder still shows
		        // this URL, and a null bitmap leaves the image unchanged.
		        final String imageUrl = CommonUtils.appendImageSize(this.image.url,AppConfig.homeScreenshotSize,AppConfig.homeScreenshotSize);
		        // Tagging the view with the URL lets the callback below tell whether a recycled
		        // view has moved on to another URL.
		        holder.imageView.setTag(imageUrl);
		        BitmapCaches.getNormalCache().load(imageUrl, new BitmapLoadCallback() {
                    
                    @Override
                    public void onLoadStarted(String url) {
                    }
                    
                    @Override
                    public void onLoadFinished(String url, Bitmap bmp) {
                        if(bmp != null && imageUrl.equals(holder.imageView.getTag())) {
                            holder.imageView.setImageBitmap(bmp);
                        }
                    }
                });
            } else {
                // With the tag cleared, imageUrl.equals(null) is false for any earlier pending
                // callback on this view, so an old screenshot cannot land on an item without one.
                holder.imageView.setTag(null);
                holder.imageView.setImageBitmap(null);
                holder.imageView.setBackgroundColor(0xFF242424);
            }
			
			// Avatars load through the thumb cache with the default head as placeholder, and
			// screenshots load through the normal cache. With no head URL, the default head is set
			// directly.
			if(!TextUtils.isEmpty(this.image.creator.headUrl)){
			    avatarLoader = new ImageLoader(holder.avatar, BitmapCaches.getInstance().getThumbCache());
			    avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
			    avatarLoader.load(CommonUtils.appendImageSize(this.image.creator.headUrl,AppConfig.iconSizeSmall,AppConfig.iconSizeSmall), holder.avatar, !scrolling);
            } else {
                holder.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
            }

            // The title is used when it is non-empty; otherwise the topic's content is shown.
            if(!TextUtils.isEmpty(this.image.title)){
                holder.content.setImageText(this.image.title);
            } else {
                holder.content.setImageText(this.image.getContent());
            }
		}
	}

	@Override
	protected void afterBind(Object holder0) {
		ImageItemHolder holder = (ImageItemHolder) holder0;
		// The handler reads the image field at click time, so a click after release reports null
		// as the data.
		holder.imageView.setOnClickListener(new ThrottledClickListener() {
		    @Override
		    public void onSafeClick(View v) {
		        notifyListener(3002, image);
		    }
		});

	}

	@Override
	public void release() {
		image = null;
		if (avatarLoader != null) {
			avatarLoader.release();
			avatarLoader = null;
		}
		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}
		super.release();
	}

    @Override
    protected int getLayoutId() {
        return R.layout.lanvotec_hot_item_image_sub_layout;
    }
   
    @Override
    protected Object createHolder(View v) {
        ImageItemHolder holder = new ImageItemHolder();
        holder.root = v;
        holder.imageView = (ImageView) v.findViewById(R.id.lanvotec_hot_item_image);
        holder.avatar = (ImageView) v.findViewById(R.id.kt_item_avatar);
        holder.content = (KTEmojiText) v.findViewById(R.id.lanvotec_hot_item_image_msg);
        holder.layout = (RelativeLayout) v.findViewById(R.id.lanvotec_hot_item_image_layout);
        // -1 for width and height means MATCH_PARENT, and both are overwritten below.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        int padding = SdkCore.getAppContext().getResources().getDimensionPixelSize(R.dimen.kt_content_padding);
        // Two columns share the list width minus three paddings. For example, a 1080 px list with
        // 24 px padding gives (1080 - 72) / 2 = 504 px.
        params.width = (LayoutMetrics.listRect.width() - padding * 3) / 2;
        boolean isLand = SdkCore.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // In landscape the height is width / 1.5; otherwise it is width / 0.6666667, about 1.5
        // times the width. A 504 px tile becomes 336 px tall in landscape and 755 px in portrait
        // after the int cast.
        params.height = (int) (params.width / (isLand?1.5f:0.6666667f));
        holder.layout.setLayoutParams(params);
        return holder;
    }
}
