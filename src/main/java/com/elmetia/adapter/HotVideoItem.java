/*
 * Shows a video topic as a grid tile: a cover image, a fallback logo, the creator's avatar, a text
 * line and a formatted play count. createViewHolder sizes the tile from the list width and an
 * integer ratio from resources, and bindHolder fills the views. afterBind sets a throttled click
 * on the cover that sends event 2002 with the topic. The cover is matched to its view through the
 * view tag. release frees the avatar and image loaders.
 */
package com.elmetia.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

public class HotVideoItem extends ListItem {

	static class VideoItemHolder {
		public View root;
		public ImageView image;
		public ImageView logo;
		public View background;
		public ImageView avatar;
        public KTEmojiText content;
        public TextView playCount;
	}

	private Topic video;
	/**
	 * imageLoader is made once in the constructor, while avatarLoader is replaced on each bind
	 * that has a head URL.
	 */
	private ImageLoader avatarLoader, imageLoader;

	public HotVideoItem(Topic t, EmojiInputListener emojiHandler) {
	    setEventListener(emojiHandler);
		this.video = t;
		imageLoader = new ImageLoader(this, BitmapCaches.getInstance().getNormalCache());
	}

	@Override
	public Keyed getModel() {
		return this.video;
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	protected void bindHolder(Object holder0, boolean scrolling) {
		final VideoItemHolder holder = (VideoItemHolder) holder0;
		if (this.video != null) {
            // A non-empty thumbnail URL hides the logo and loads the cover. Without one, the cover
            // view gets a dark background and the logo is shown.
            if (!TextUtils.isEmpty(this.video.videoStyle.getThumbnailUrl())) {
                holder.logo.setVisibility(View.GONE);
                // The cover is cleared first. The callback writes only while the holder still
                // expects this URL, and a null bitmap leaves the cover empty.
                final String coverUrl = CommonUtils.appendImageSize(
                        this.video.videoStyle.getThumbnailUrl(),
                        AppConfig.homeScreenshotSize,
                        AppConfig.homeScreenshotSize);
                holder.image.setImageBitmap(null);
                holder.image.setTag(coverUrl);
                BitmapCaches.getNormalCache()
                        .load(coverUrl,
                                new BitmapLoadCallback() {

                                    @Override
                                    public void onLoadStarted(String url) {

                                    }

                                    @Override
                                    public void onLoadFinished(String url, Bitmap bmp) {
                                        if (bmp != null && coverUrl.equals(holder.image.getTag())) {
                                            holder.image.setImageBitmap(bmp);
                                        }
                                    }
                                });
            } else {
                // A null tag makes any pending cover callback for this view fail its URL check.
                holder.image.setTag(null);
                holder.image.setImageBitmap(null);
                holder.logo.setVisibility(View.VISIBLE);
                holder.image.setBackgroundColor(0xFF242424);
            }

            if (!TextUtils.isEmpty(this.video.creator.headUrl)) {
                // Each bind with an avatar URL releases the previous loader and creates a new one.
                // release() frees the one held at that time.
                if (avatarLoader != null) {
                    avatarLoader.release();
                }
                avatarLoader = new ImageLoader(holder.avatar, BitmapCaches
                        .getInstance().getThumbCache());
                avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
                avatarLoader.load(CommonUtils.appendImageSize(this.video.creator.headUrl,
                        AppConfig.iconSizeSmall, AppConfig.iconSizeSmall), holder.avatar,
                        !scrolling);
            } else {
                holder.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
            }

            // The title is used when it is non-empty; otherwise the topic's content is shown.
            if(!TextUtils.isEmpty(this.video.title)){
                holder.content.setImageText(this.video.title);
            } else {
                holder.content.setImageText(this.video.getContent());
            }
			
			// styleValue is the number shown in the play count view, passed through
			// Tools.formatCount for display.
			holder.playCount.setText(Tools.formatCount(this.video.styleValue));
		}
	}

	@Override
	protected void afterBind(Object holder0) {
		VideoItemHolder holder = (VideoItemHolder) holder0;
		// The handler reads the video field at click time, so a click after release sends null.
		holder.image.setOnClickListener(new ThrottledClickListener() {
		    
		    @Override
		    public void onSafeClick(View v) {
		        notifyListener(2002, video);
		    }
		});

	}

	@Override
	public void release() {
		video = null;
		// Each loader is nulled after release, so a second release call skips it.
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
        return R.layout.lanvotec_hot_item_video_sub_layout;
    }

    protected VideoItemHolder createViewHolder(View v) {
        VideoItemHolder holder = new VideoItemHolder();
        holder.image = (ImageView) v.findViewById(R.id.lanvotec_hot_item_image);
        holder.logo = (ImageView) v.findViewById(R.id.lanvotec_hot_item_image_logo);
        holder.background = v.findViewById(R.id.lanvotec_hot_item_image_bg);
        holder.root = v;
        holder.avatar = (ImageView) v.findViewById(R.id.kt_item_avatar);
        holder.content = (KTEmojiText) v.findViewById(R.id.lanvotec_hot_item_image_msg);
        holder.playCount = (TextView) v.findViewById(R.id.lanvotec_hot_item_video_playnum);

		// -1 means MATCH_PARENT. The width is then set so two tiles and three paddings fill the
		// list: a 1080 px list with 30 px padding gives (1080 - 90) / 2 = 495 px.
		ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(-1, -1);
		Resources res = SdkCore.getAppContext().getResources();
		int padding = res.getDimensionPixelSize(R.dimen.lanvotec_layout_paddingLeft);
		p.width = (LayoutMetrics.listRect.width() - padding * 3) / 2;
		holder.root.setLayoutParams(p);

		// The height scales the width by the short/long integers from resources. Multiplying
		// before dividing keeps integer precision; with integers 3 and 4, a 495 px width gives 495
		// * 3 / 4 = 371.
		int height = p.width * res.getInteger(R.integer.kt_hot_image_short) / res.getInteger(R.integer.kt_hot_image_long);
		
		RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(-1, -1);
		// The cover and its background share one params object. Both are bottom-aligned and
		// shorter than the tile by the video padding, which leaves a strip free at the top of the
		// tile.
		p2.height = height - res.getDimensionPixelSize(R.dimen.lanvotec_home_hot_video_padding);
		p2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		holder.image.setLayoutParams(p2);
		holder.background.setLayoutParams(p2);
        return holder;
    }

    @Override
    protected Object createHolder(View v) {
        return createViewHolder(v);
    }
}
