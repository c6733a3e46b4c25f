package com.elmetia.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.draft.TopicImageSelectPage;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.DraftImage;
import com.elmetia.sdk.R;

/**
 * Square cell of the draft image grid, TopicImageSelectPage.columnCount to a row. It shows the
 * image's bitmap, or loads its local path (or URL) when it has none. An image with a local path
 * has a delete button. Listener codes: 0 delete, 1 a tap; both carry the DraftImage. The add tile
 * is an image with only a bitmap, so it has no delete button.
 */
public class ImageItem extends ListItem {

	static class ViewHolder {
		ImageView thumbnail;
		View delete;
	}

	private DraftImage image;

	public ImageItem(EmojiInputListener listener, DraftImage image) {
		setItemListener(listener);
		this.image = image;
		this.ownedLifecycle = new ImageLoader(this, BitmapCaches.getThumbCache());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_adapter_item_select_image;
	}

	@Override
	protected Object createHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.thumbnail = (ImageView) v.findViewById(R.id.lanvotec_select_image_thumbnail);
		holder.delete = v.findViewById(R.id.lanvotec_select_image_delete);
		return holder;
	}

	@Override
	protected void bindHolder(Object obj, boolean scrolling) {
		ViewHolder holder = (ViewHolder) obj;
		int padding = 2 * holder.thumbnail.getResources().getDimensionPixelSize(R.dimen.lanvotec_select_image_padding);
		int size = LayoutMetrics.listRect.width() / Math.max(TopicImageSelectPage.columnCount, 1) - padding;
		ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
		params.width = size;
		params.height = size;
		holder.thumbnail.setLayoutParams(params);
		if (image.bitmap != null) {
			holder.thumbnail.setImageBitmap(image.bitmap);
		} else {
			String path = image.localPath != null ? image.localPath : image.url;
			if (path != null) {
				ownedLifecycle.load(path, size, size, holder.thumbnail, !scrolling);
			}
		}
		holder.delete.setVisibility(image.localPath == null ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void afterBind(Object obj) {
		ViewHolder holder = (ViewHolder) obj;
		holder.thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyListener(1, image);
			}
		});
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyListener(0, image);
			}
		});
	}

	@Override
	public Keyed getModel() {
		return image;
	}

	@Override
	public String getKey() {
		return image.getKey();
	}
}
