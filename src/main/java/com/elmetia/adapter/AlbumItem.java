/*
 * Shows one local picture as a square grid cell, three per row in portrait and four in landscape,
 * with a check icon when the list is selectable. bindHolder sizes the cell, loads the picture
 * through a loader on the shared thumb cache, and darkens the picture while it is checked.
 * afterBind reports picture clicks as code 0 and check icon clicks as code 1. onEvent codes 2 and
 * 3 set the checked state, and the next bind shows it.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.model.DraftImage;
import com.elmetia.sdk.R;

public class AlbumItem extends ListItem
{
	static class ViewHolder
	{
		View root;
		ImageView thumbnail;
		ImageView checkIcon;
	}

	private DraftImage album;
	/**
	 * Set by onEvent and read by bindHolder to darken the picture and select the check icon.
	 */
	private boolean checkedState;
	/**
	 * When false, the check icon is hidden and no check click handler is attached.
	 */
	private boolean selectable;

	public AlbumItem(EmojiInputListener listener, DraftImage album, boolean selectable)
	{
		setItemListener(listener);
		this.selectable = selectable;
		this.album = album;
		this.ownedLifecycle = new com.elmetia.image.ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
		this.ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_album);
	}

	@Override
	public Keyed getModel()
	{
		return album;
	}

	@Override
	public String getKey()
	{
		return album.originalId;
	}

	protected ViewHolder createViewHolder(View root)
	{
		ViewHolder holder = new ViewHolder();
		holder.root = root;
		holder.thumbnail = (ImageView) root.findViewById(R.id.lanvotec_imageview_thumbnail);
		holder.checkIcon = (ImageView) root.findViewById(R.id.lanvotec_album_check);
		return holder;
	}

	@Override
	protected void bindHolder(Object holderObj, boolean isFlipping)
	{
		ViewHolder holder = (ViewHolder) holderObj;

		int columnCount;
		if (SdkCore.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			columnCount = 4;
		}
		else
		{
			columnCount = 3;
		}

		ViewGroup.LayoutParams layoutParams = holder.thumbnail.getLayoutParams();
		// Cell width is the list width split across the columns, so 1080 pixels in portrait gives
		// 1080/3 = 360. Height equals width, so cells stay square.
		final int imageWidth = (int) (LayoutMetrics.listRect.width() / columnCount + 0.5);
		layoutParams.width = imageWidth;
		layoutParams.height = imageWidth;

		// With no local path there is nothing to load, so the app's default icon is drawn and the
		// checked state is not applied.
		if (this.album == null || this.album.localPath == null || TextUtils.isEmpty(this.album.localPath))
		{
			if (selectable)
			{
				holder.checkIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.checkIcon.setVisibility(View.GONE);
			}
			Bitmap bitmap = ((BitmapDrawable) SdkCore.getAppContext().getResources()
					.getDrawable(R.drawable.lanvotec_default_icon_app)).getBitmap();
			holder.thumbnail.setImageBitmap(bitmap);
			return;
		}
		if (!selectable)
		{
			holder.checkIcon.setVisibility(View.GONE);
			// The final argument is true only while the list is not flipping.
			this.ownedLifecycle.load(this.album.localPath, AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize,
					holder.thumbnail, !isFlipping);
		}
		else
		{
			holder.checkIcon.setVisibility(View.VISIBLE);
			this.ownedLifecycle.load(this.album.localPath, AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize,
					holder.thumbnail, !isFlipping);
			if (checkedState)
			{
				// A new matrix is only a container that applyGrayFilter fills. The unchecked
				// branch passes null to clear any filter left on the drawable.
				applyGrayFilter(holder.thumbnail, new ColorMatrix());
			}
			else
			{
				applyGrayFilter(holder.thumbnail, null);
			}
			holder.checkIcon.setSelected(checkedState);
		}
	}

	private void applyGrayFilter(ImageView thumbnail, ColorMatrix colorMatrix)
	{
		Drawable thumbnailDrawable = thumbnail.getDrawable();
		if (colorMatrix == null)
		{
			thumbnailDrawable.setColorFilter(null);
		}
		else
		{
			float contrast = 1.3888888f;
			// With contrast 1.3888888 this is (-0.5 * 1.3888888 + 0.5) * 255, about -49.6. The
			// matrix keeps each channel's scale at 1, subtracts about 49.6 from red, green and
			// blue, and leaves alpha as is.
			float translate = (-.5f * contrast + .5f) * 255.f;
			float mul[] = { 1f, .0f, .0f, .0f, translate, .0f, 1f, .0f, .0f, translate, .0f, .0f, 1f,
					.0f, translate, .0f, .0f, .0f, 1f, .0f };
			colorMatrix.set(mul);
			ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
			thumbnailDrawable.setColorFilter(colorFilter);
		}
		// Redraws the drawable so the filter change shows without a new bind.
		thumbnailDrawable.invalidateSelf();
	}

	@Override
	protected void afterBind(Object holderObj)
	{
		final ViewHolder holder = (ViewHolder) holderObj;

		holder.thumbnail.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onSafeClick(View v)
			{
				notifyListener(0, album);
			}
		});

		if (selectable)
		{
			holder.checkIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The icon is cleared at once, and the next bind sets it again from
					// checkedState.
					holder.checkIcon.setSelected(false);
					notifyListener(1, album);
				}
			});
		}
	}

	@Override
	public void onEvent(int what, int from, Object data)
	{
		switch (what)
		{
			case 2:
			{
				checkedState = false;
				break;
			}
			case 3:
			{
				checkedState = true;
				break;
			}
		}
	}

	@Override
	public void release()
	{
		super.release();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.lanvotec_adapter_item_album;
	}

	@Override
	protected Object createHolder(View itemView)
	{
		return createViewHolder(itemView);
	}
}
