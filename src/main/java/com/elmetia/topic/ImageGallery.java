package com.elmetia.topic;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageLoader;

/**
 * Image loader for the single content image of a topic or reply. A shown bitmap is fitted to the
 * width the content may take, keeping its aspect ratio. Without a cache the normal-size cache is
 * used.
 */
public class ImageGallery extends ImageLoader {

    private final int maxWidth;

    public ImageGallery(ImageView imageView, BitmapLoader cache, int maxWidth) {
        super(imageView, cache != null ? cache : BitmapCaches.getNormalCache());
        this.maxWidth = maxWidth;
    }

    public ImageGallery(ListItem item, BitmapLoader cache, int maxWidth) {
        super(item, cache != null ? cache : BitmapCaches.getNormalCache());
        this.maxWidth = maxWidth;
    }

    /**
     * A bitmap wider than maxWidth is shown at maxWidth; a narrower one at its own width. The
     * height follows the bitmap's ratio: a 1000x500 bitmap with maxWidth 600 gives 600x300.
     */
    @Override
    protected void showBitmap(View v, Bitmap bitmap, String url) {
        super.showBitmap(v, bitmap, url);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (bitmap == null || lp == null || maxWidth <= 0 || bitmap.getWidth() <= 0) {
            return;
        }
        int width = Math.min(maxWidth, bitmap.getWidth());
        int height = width * bitmap.getHeight() / bitmap.getWidth();
        if (lp.width != width || lp.height != height) {
            lp.width = width;
            lp.height = height;
            v.setLayoutParams(lp);
        }
    }
}
