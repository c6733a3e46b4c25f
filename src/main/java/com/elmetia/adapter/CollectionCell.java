/*
 * Binds one Collection2 to a row view through a cached holder. createHolder looks up the row's
 * views once. bindHolder fills them from the collection and loads the icon through an ImageLoader
 * that the cell owns. afterBind attaches a throttled tap handler that reports the collection to
 * the item listener. release clears the collection, after which both binding and taps return
 * early.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Collection2;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

/**
 * Row of a collection (a set of topics chosen by the game): its icon, title, text, and view and
 * like counts. A tap sends event 1 with the collection.
 */
public class CollectionCell extends ListItem {

	private Collection2 collection;

	/**
	 * Caches the row's views so that a bind needs no findViewById; isViewTagValid accepts a view
	 * tag only if it is one of these.
	 */
	static class CollectionHolder {
		View root;
		ImageView icon;
		KTEmojiText title;
		TextView content;
		TextView value;
	}

	public CollectionCell(EmojiInputListener listener, Collection2 collection) {
		setItemListener(listener);
		this.collection = collection;
		// The loader goes into the inherited ownedLifecycle, and its placeholder is the same
		// drawable bindHolder sets when there is no URL.
		ownedLifecycle = new ImageLoader(this, BitmapCaches.getInstance().getNormalCache());
		ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_image_small);
	}

	@Override
	public Keyed getModel() {
		return collection;
	}

	@Override
	public String getKey() {
		return collection == null ? null : collection.getKey();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_collection_item_layout;
	}

	@Override
	protected boolean isViewTagValid(Object viewTag) {
		return viewTag instanceof CollectionHolder;
	}

	@Override
	protected Object createHolder(View v) {
		CollectionHolder h = new CollectionHolder();
		h.root = v;
		h.icon = (ImageView) v.findViewById(R.id.kt_item_image);
		h.title = (KTEmojiText) v.findViewById(R.id.kt_item_title);
		h.content = (TextView) v.findViewById(R.id.kt_item_content);
		h.value = (TextView) v.findViewById(R.id.kt_item_value);
		return h;
	}

	@Override
	protected void bindHolder(Object holder, boolean scrolling) {
		CollectionHolder h = (CollectionHolder) holder;
		if (collection == null || h == null) {
			return;
		}
		Context context = SdkCore.getAppContext();
		// The icon, else the cover, else the placeholder.
		String iconUrl = !TextUtils.isEmpty(collection.iconUrl) ? collection.iconUrl : collection.coverIconUrl;
		if (!TextUtils.isEmpty(iconUrl)) {
			// The small icon size is appended to the URL as both width and height, and the third
			// argument is false while the list is scrolling.
			ownedLifecycle.load(CommonUtils.appendImageSize(iconUrl, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall), h.icon, !scrolling);
		} else {
			h.icon.setImageResource(R.drawable.lanvotec_default_icon_image_small);
		}
		// A null title becomes "" and any other title is trimmed, so "  Tips " shows as "Tips".
		h.title.setImageText(collection.title == null ? "" : collection.title.trim());
		h.content.setText(collection.content);
		// Both counts go through Tools.formatCount and are joined as "<views label> N · <likes
		// label> M".
		h.value.setText(context.getString(R.string.kt_views) + " " + Tools.formatCount(collection.viewCount) + " · "
				+ context.getString(R.string.kt_likes) + " " + Tools.formatCount(collection.likeCount));
	}

	@Override
	protected void afterBind(Object holder) {
		CollectionHolder h = (CollectionHolder) holder;
		if (h == null) {
			return;
		}
		// A new listener is set on each bind, replacing the old one, and it reads collection at
		// tap time, so a released cell reports nothing.
		h.root.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (collection != null) {
					notifyListener(1, collection);
				}
			}
		});
	}

	@Override
	public void release() {
		// collection is cleared before super.release, so a late bind or tap sees null and returns
		// early.
		collection = null;
		super.release();
	}
}
