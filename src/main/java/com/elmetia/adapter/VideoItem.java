/*
 * Shows a video as a square grid cell with its thumbnail, duration, size in megabytes, an optional
 * check box and an overlay for disabled videos. bindHolder sizes the thumbnail and overlay from
 * the list width, loads the thumbnail through the item's loader, and darkens it when the item is
 * selectable and selected. The selected flag changes only in onEvent, so a new state appears on
 * the next bind. Taps reach the input listener as event 0 from an enabled thumbnail or a disabled
 * overlay, and as event 1 from the check box.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.VideoModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.TimeFormatter;

public class VideoItem extends ListItem {
	public VideoItem(EmojiInputListener listener, VideoModel model, boolean selectable) {
		super();
		setInputListener(listener);
		this.model = model;
		this.selectable = selectable;
		BitmapCaches.getInstance();
		ownedLifecycle = new ImageLoader(this, BitmapCaches.getThumbCache());
		ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_album);
	}

	private VideoModel model;
	/**
	 * Set by onEvent codes 3 and 2 and read only in bindHolder.
	 */
	private boolean selected;
	/**
	 * Fixed at construction; it decides whether the check box is shown and gets a click listener.
	 */
	private boolean selectable;
	
	@Override
	public Keyed getModel() {
		return model;
	}

	public String getKey() {
		// Keyed by origId, so it needs a non-null model.
		return model.origId;
	}
	
	static class VideoHolder{
		ImageView thumbnail;
		ImageView checkBox;
		View root;
		TextView timeText;
		TextView sizeText;
		ImageView overlay;
	}
	
	protected VideoHolder findViews(View view) {
		VideoHolder holder = new VideoHolder();
		holder.root = view;
		holder.thumbnail = (ImageView) view.findViewById(R.id.kt_imageview_thumbnail);
		holder.checkBox = (ImageView) view.findViewById(R.id.kt_video_check);
		holder.timeText = (TextView) view.findViewById(R.id.kt_vodie_info_time);
		holder.sizeText = (TextView) view.findViewById(R.id.kt_vodie_info_size);
		holder.overlay = (ImageView) view.findViewById(R.id.kt_imageview_thumbnail_overlay);
		return holder;
	}
	
	@Override
	protected void bindHolder(Object holder, boolean scrolling){
		VideoHolder videoHolder = (VideoHolder) holder;
		String timeStr = TimeFormatter.formatDuration(model.duration);
		videoHolder.timeText.setText(timeStr);
		
		// Bytes are converted to mebibytes and rounded to one decimal: 3,000,000 bytes is 2.861,
		// times 10 rounds to 29, and it is shown as 2.9M.
		double mb = Math.round(model.size / 1024.0 / 1024.0 * 10) / 10.0;
		videoHolder.sizeText.setText(mb + "M");
		
		// Three columns in portrait and four in landscape.
		int nCount = 3;
		boolean landScape = SdkCore.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if(landScape){
			nCount = 4;
		}
		ViewGroup.LayoutParams lParams = videoHolder.thumbnail.getLayoutParams();
		// The int division truncates before the cast, so a 1000-pixel portrait list gives 333
		// pixels. The overlay gets the same square size below.
		int width = (int) (LayoutMetrics.listRect.width() / nCount + 0.5);
		lParams.width = width;
		lParams.height = width;
		
		lParams = videoHolder.overlay.getLayoutParams();
		lParams.width = width;
		lParams.height = width;
		
		// Both branches set check box visibility from selectable. The darkening is applied only
		// when a thumbnail URL exists.
		if(model != null && model.getThumbnailUrl() != null){
			if(!selectable){
				videoHolder.checkBox.setVisibility(View.GONE);
				ownedLifecycle.load(model.getThumbnailUrl(), AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize, videoHolder.thumbnail, !scrolling);
			}else{
				videoHolder.checkBox.setVisibility(View.VISIBLE);
				ownedLifecycle.load(model.getThumbnailUrl(), AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize, videoHolder.thumbnail, !scrolling);
				// The tint is applied to the thumbnail view, so it also covers the drawable that
				// load() sets later.
				if(selected){
					ColorMatrix cm = new ColorMatrix();
					setImageFilter(videoHolder.thumbnail, cm);
				}else{
					setImageFilter(videoHolder.thumbnail, null);
				}
				// The check box mirrors the selected flag on every bind.
				videoHolder.checkBox.setSelected(selected);
			}
		}else{
			if(selectable){
				videoHolder.checkBox.setVisibility(View.VISIBLE);
			}else{
				videoHolder.checkBox.setVisibility(View.GONE);
			}
			// The fallback is the app icon drawable's bitmap, not the album placeholder the loader
			// uses.
			Bitmap defaultBitmap = ((BitmapDrawable) SdkCore.getContext().getResources().getDrawable(R.drawable.lanvotec_default_icon_app)).getBitmap();
			videoHolder.thumbnail.setImageBitmap(defaultBitmap);
		}
		
		// Disabled videos keep the overlay visible over the thumbnail.
		if(model.enabled){
			videoHolder.overlay.setVisibility(View.GONE);
		}else{
			videoHolder.overlay.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * Passing null removes the tint. Otherwise the matrix keeps each channel and adds 255 * (0.5 -
	 * 0.5 * 1.3888888), about -49.6, to red, green and blue. This darkens the image and leaves
	 * alpha as it is.
	 */
	private void setImageFilter(ImageView image, ColorMatrix cm){
		Drawable drw = image.getDrawable();
		if(cm == null){
			image.setColorFilter(null);
		}else{
			float saturation = 1.3888888f;
			float scale = -0.5f * saturation + 0.5f;
			float disVal = 255 * scale;
			cm.set(new float[]{
			        1,0,0,0,disVal,
			        0,1,0,0,disVal,
			        0,0,1,0,disVal,
			        0,0,0,1,0});
			image.setColorFilter(new ColorMatrixColorFilter(cm));
		}
		// Invalidates the current drawable so the filter change is redrawn. This needs the image
		// view to already hold a drawable.
		drw.invalidateSelf();
	}
	@Override
	protected void afterBind(Object holder){
		final VideoHolder videoHolder = (VideoHolder) holder;
		// New listeners are created on every bind. Enabled items take taps on the thumbnail, and
		// disabled ones take them on the overlay, which is visible only in that case.
		if(model.enabled){
			videoHolder.thumbnail.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSafeClick(View v) {
					notifyListener(0, model);
				}
			});
			if(selectable){
				videoHolder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The box is unchecked at once on tap, while the item's own selected flag
						// is left for onEvent to change.
						videoHolder.checkBox.setSelected(false);
						notifyListener(1, model);
					}
				});
			}
		}else{
			videoHolder.overlay.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSafeClick(View v) {
					notifyListener(0, model);
				}
			});
		}
	}
	@Override
	public void onEvent(int event, int arg, Object extra) {
		// Only codes 2 and 3 are handled. The view is not rebound here, so the change appears on
		// the next bindHolder.
		switch(event){
		case 2:
			selected = false;
			break;
		case 3:
			selected = true;
			break;
		default:
			break;
		}
	}
	public void release() {
		super.release();
	}

	protected int getLayoutId() {
		return R.layout.kt_adapter_item_video;
	}

	@Override
	protected Object createHolder(View view) {
		return findViews(view);
	}
	
}
