/*
 * Shows one key of the emoji panel and reports taps on it. The holder is the icon ImageView
 * itself: bindHolder picks its image from emoji.code, and afterBind attaches a listener that sends
 * 1000 with the item.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.model.EmojiItem;
import com.elmetia.sdk.R;
import com.elmetia.tools.EmojiHelper;

/**
 * One key of the emoji panel: the emoji's image, the delete key, or an empty "dummy" filler. A tap
 * reports 1000 with the EmojiItem.
 */
public class EmojiCellItem extends ListItem {

	private Context context;
	private EmojiItem emoji;

	public EmojiCellItem(Context context, EmojiItem emoji, EmojiInputListener listener) {
		this.context = context;
		this.emoji = emoji;
		setItemListener(listener);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_adapter_item_emoji;
	}

	@Override
	protected Object createHolder(View v) {
		// The holder is the ImageView itself rather than a holder object, so bindHolder and
		// afterBind cast it straight back.
		return v.findViewById(R.id.lanvotec_emoji_cell_icon);
	}

	@Override
	protected void bindHolder(Object obj, boolean scrolling) {
		ImageView icon = (ImageView) obj;
		// The two reserved codes are checked before any bitmap load, and every other code is
		// loaded through EmojiHelper on each bind, with no cache in this class.
		if ("delete".equals(emoji.code)) {
			icon.setImageResource(R.drawable.lanvotec_input_emoji_delete);
		} else if ("dummy".equals(emoji.code)) {
			icon.setImageDrawable(null);
		} else {
			Bitmap bitmap = EmojiHelper.loadEmojiBitmap(context, emoji.code);
			icon.setImageBitmap(bitmap);
		}
	}

	@Override
	protected void afterBind(Object obj) {
		ImageView icon = (ImageView) obj;
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete and dummy keys also report 1000, each with its own item.
				notifyListener(1000, emoji);
			}
		});
	}

	@Override
	public Keyed getModel() {
		return emoji;
	}

	@Override
	public String getKey() {
		return emoji.getKey();
	}

	@Override
	public void release() {
		super.release();
		// context is dropped after super.release, while emoji stays set, so getKey still works
		// afterwards.
		context = null;
	}
}
