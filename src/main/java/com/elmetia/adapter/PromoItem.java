/*
 * Binds a promoted AppDetail into a list row. The item keeps two loaders. The owned one loads the
 * icon through PageUtils.loadImage, with the default app icon as placeholder. An ImageGallery
 * sized to the card width loads the screenshots and is the one getLifecycles returns.
 * isViewTagValid accepts a recycled holder only if it was built for the same layout id. bindHolder
 * skips screenshots when the layout lacks either image view.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.AppDetail;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.topic.ImageGallery;
import com.elmetia.widget.KTNoScrollGridView;

/**
 * Row of an app promoted among the topics of a list in full-text mode: its icon, title,
 * description and screenshots, with a download button. The icon and the button open the app's
 * download url; a screenshot sends event 50 with its url, as a topic's image does.
 */
public class PromoItem extends ListItem {

	/**
	 * Set to null by release; bindHolder and the open handler both check for that.
	 */
	protected AppDetail app;
	/** The promotion's place in the page of the list it came with. */
	protected int index;
	/**
	 * Screenshot loader, created as an ImageGallery with a null cache argument.
	 */
	protected ImageLoader imageLoader;

	static class PromoHolder {
		/**
		 * The layout this holder was built from, compared by isViewTagValid before a recycled view
		 * is reused.
		 */
		int layoutId;
		ImageView icon;
		TextView title;
		TextView description;
		ImageView singleImage;
		KTNoScrollGridView imageGrid;
		View download;
	}

	public PromoItem(AppDetail app, EmojiInputListener listener, int index) {
		setItemListener(listener);
		this.app = app;
		this.index = index;
		ownedLifecycle = new ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
		ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_app);
		// The width given here matches the one passed to bindImageGrid, so screenshots are sized
		// to the card.
		imageLoader = new ImageGallery(this, null, LayoutMetrics.cardWidth);
		imageLoader.setPlaceholderResId(-1);
	}

	@Override
	public Keyed getModel() {
		return app;
	}

	@Override
	public String getKey() {
		// The key comes from index, not the app, so two promotions at the same index share a key.
		return "promo_" + index;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_topic_item_promo_layout;
	}

	@Override
	protected boolean isViewTagValid(Object viewTag) {
		// Returns false for a tag of another type and for a PromoHolder whose layoutId differs
		// from the current layout.
		return viewTag instanceof PromoHolder && ((PromoHolder) viewTag).layoutId == getLayoutId();
	}

	@Override
	protected Object createHolder(View v) {
		PromoHolder h = new PromoHolder();
		h.layoutId = getLayoutId();
		h.icon = (ImageView) v.findViewById(R.id.kt_item_avatar);
		h.title = (TextView) v.findViewById(R.id.kt_item_title);
		h.description = (TextView) v.findViewById(R.id.kt_item_content);
		h.singleImage = (ImageView) v.findViewById(R.id.kt_item_image);
		h.imageGrid = (KTNoScrollGridView) v.findViewById(R.id.kt_item_images);
		h.download = v.findViewById(R.id.kt_item_action);
		return h;
	}

	@Override
	protected void bindHolder(Object holder, boolean scrolling) {
		PromoHolder h = (PromoHolder) holder;
		// After release app is null, and the row keeps its old content.
		if (app == null || h == null) {
			return;
		}
		if (!TextUtils.isEmpty(app.iconUrl)) {
			// The icon URL is passed to PageUtils.loadImage unchanged, with no size appended.
			PageUtils.loadImage(app.iconUrl, ownedLifecycle, h.icon, scrolling);
		} else {
			h.icon.setImageResource(R.drawable.lanvotec_default_icon_app);
		}
		h.title.setText(app.title);
		h.description.setText(app.description);
		// The card of the summary mode has no room for screenshots.
		if (h.singleImage != null && h.imageGrid != null) {
			// The item listener is passed along so a tap on a screenshot reaches it, as a tap on a
			// topic's image does.
			PageUtils.bindImageGrid(app.screenshots, h.singleImage, h.imageGrid, scrolling, LayoutMetrics.cardWidth,
					imageLoader, itemListener);
		}
	}

	@Override
	protected void afterBind(Object holder) {
		PromoHolder h = (PromoHolder) holder;
		if (h == null) {
			return;
		}
		// One listener serves both the icon and the button; it reads app at tap time and does
		// nothing once released or when the download URL is empty.
		ThrottledClickListener open = new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (app != null && !TextUtils.isEmpty(app.downloadUrl)) {
					CommonUtils.openUrl(app.downloadUrl);
				}
			}
		};
		h.icon.setOnClickListener(open);
		h.download.setOnClickListener(open);
	}

	@Override
	protected ImageLoader[] getLifecycles() {
		// Only the screenshot gallery is listed; the icon loader lives in ownedLifecycle.
		return new ImageLoader[] { imageLoader };
	}

	@Override
	public void release() {
		// The model is cleared before the base release runs.
		app = null;
		super.release();
	}
}
