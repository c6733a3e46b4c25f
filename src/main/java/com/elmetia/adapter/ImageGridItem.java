/*
 * Shows one DraftImage as a grid cell of width by width pixels. bindHolder forces the square size
 * and marks the cell selected when its URL equals the selected image's URL. It then loads the URL,
 * with that size appended, through a loader on the normal bitmap cache. A tap goes to the item
 * listener as event 50, or, with no listener set, opens the preview at this photo's place in
 * photos.
 */
package com.elmetia.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.DraftImage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Square cell, width pixels wide, of a post's image grid (PageUtils.bindImageGrid). A tap goes to
 * the listener as 50 with the image URL; without a listener it previews all the grid's photos from
 * this one. The cell of the selected image, if any, is marked selected.
 */
public class ImageGridItem extends ListItem {

	/**
	 * photo.url must not be null: bind, tap, preview and getKey all call on it.
	 */
	private DraftImage photo;
	private int width;
	/**
	 * May be null, meaning no cell is marked selected.
	 */
	private DraftImage selected;
	/**
	 * The grid's full list of photos; it may be null, and the preview then opens at position 0.
	 */
	private ArrayList<DraftImage> photos;

	public ImageGridItem(DraftImage photo, int width, DraftImage selected, ArrayList<DraftImage> photos) {
		this.photo = photo;
		this.width = width;
		this.selected = selected;
		this.photos = photos;
		this.ownedLifecycle = new ImageLoader(this, BitmapCaches.getNormalCache());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_adapter_item_image_grid;
	}

	@Override
	protected Object createHolder(View v) {
		// The holder is the ImageView itself; bindHolder and afterBind cast it back.
		return v.findViewById(R.id.lanvotec_image_grid_image);
	}

	@Override
	protected void bindHolder(Object obj, boolean scrolling) {
		ImageView imageView = (ImageView) obj;
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		// Both sides take width, so the cell stays square whatever the layout file says.
		params.width = width;
		params.height = width;
		imageView.setLayoutParams(params);
		// Selection compares URLs, not objects: another DraftImage with the same URL as selected
		// still marks this cell.
		imageView.setSelected(selected != null && photo.url.equals(selected.url));
		ownedLifecycle.load(CommonUtils.appendImageSize(photo.url, width, width), imageView, !scrolling);
	}

	@Override
	protected void afterBind(Object obj) {
		ImageView imageView = (ImageView) obj;
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// itemListener is read at tap time, so a listener set after binding still gets the
				// tap.
				if (itemListener != null) {
					notifyListener(50, photo.url);
				} else {
					showPreview();
				}
			}
		});
	}

	private void showPreview() {
		// Example: photos with URLs a, b, c and this photo's URL b gives position 1; a URL not in
		// the list, or a null list, leaves 0.
		int position = 0;
		for (int i = 0; photos != null && i < photos.size(); i++) {
			if (photo.url.equals(photos.get(i).url)) {
				position = i;
				break;
			}
		}
		Intent intent = new Intent();
		HashMap<String, Object> params = new HashMap<String, Object>();
		intent.putExtra("image_isPreview", true);
		intent.putExtra("image_postion", position);
		// The photo list travels in the params map, not the intent, as the same ArrayList of
		// DraftImage.
		params.put("image_urls", photos);
		PageUtils.showImagePreview(intent, params, null);
	}

	@Override
	public Keyed getModel() {
		return photo;
	}

	@Override
	public String getKey() {
		// The key is the URL, so two cells showing the same URL share a key.
		return photo.url;
	}
}
