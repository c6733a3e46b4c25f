/*
 * Loads bitmaps through a shared BitmapLoader into either a list item or a single ImageView. load
 * asks the cache by request key: a hit is drawn at once, while a miss draws a placeholder, tags
 * the view with the URL and queues an async request whose key is kept for cancel. The callback
 * built in the constructor then refreshes the owner's adapter row or draws straight into the
 * ImageView. release must come last, since it drops every reference.
 */
package com.elmetia.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.SdkCore;
import com.elmetia.core.ListItem;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class ImageLoader {

    protected BitmapLoader cache;
    protected ImageView imageView;

    private BitmapLoadCallback listener;
    private List<Long> pendingKeys;
    protected DownloadTask loadTask;
    /**
     * Set only by release; both callback methods return early while it is true, so results
     * arriving after release touch nothing.
     */
    private boolean released;

    protected int placeholderResId;

    /**
     * Non-null only for the list-item constructor; a finished load then notifies the adapter at
     * the owner's position instead of drawing here.
     */
    private ListItem owner;
    private View.OnTouchListener touchListener;

    private boolean touchEffectEnabled;

    protected void applyPlaceholder(View v, boolean useCache) {
        if (!useCache) {
            setPlaceholderDrawable(v, null);
        }
    }

    /**
     * Clears the placeholder tag so a later load of the same URL sees a real bitmap and can skip
     * the request.
     */
    protected void showBitmap(View v, Bitmap bitmap, String url) {
        ImageView imageView = (ImageView) v;
        if (getPlaceholderResId() > 0) {
        }
        imageView.setImageBitmap(bitmap);
        imageView.setTag(R.id.kt_tag_placeholder, null);
    }

    /**
     * Draws the placeholder only for a positive resource id and tags the view, which load reads to
     * tell a placeholder from a shown image.
     */
    protected void setPlaceholderDrawable(View v, String url) {
        ImageView imageView = (ImageView) v;
        int resId = getPlaceholderResId();
        if (resId > 0) {
            imageView.setImageDrawable(SdkCore.getAppContext().getResources().getDrawable(getPlaceholderResId()));
            v.setTag(R.id.kt_tag_placeholder, true);
        }
    }

    protected ImageView asImageView(View v) {
        return (ImageView) v;
    }

    public ImageLoader(ListItem item, BitmapLoader cache) {
        owner = item;
        this.cache = cache;
        initCallback();
    }

    public ImageLoader(ImageView imageView, BitmapLoader cache) {
        this.imageView = imageView;
        this.cache = cache;
        initCallback();
    }

    public void setListener(BitmapLoadCallback listener) {
        this.listener = listener;
    }

    public void setPlaceholderResId(int resId) {
        placeholderResId = resId;
    }

    /**
     * Zero means unset: the default small icon id is stored in the field and returned from then
     * on.
     */
    protected int getPlaceholderResId() {
        if (placeholderResId == 0) {
            placeholderResId = R.drawable.lanvotec_default_icon_image_small;
        }
        return placeholderResId;
    }

    /**
     * The listener hears each event before the downloading flag changes; a null bitmap clears the
     * URL tag so the next load of that URL is not taken for one already shown.
     */
    private void initCallback() {
        loadTask = new DownloadTask();
        loadTask.setCallback(new BitmapLoadCallback() {
            @Override
            public void onLoadStarted(String url) {
                if (released) {
                    return;
                }
                if (listener != null) {
                    listener.onLoadStarted(url);
                }
                loadTask.setDownloading(true);
            }

            @Override
            public void onLoadFinished(final String url, final Bitmap bitmap) {
                if (released) {
                    return;
                }
                if (listener != null) {
                    listener.onLoadFinished(url, bitmap);
                }
                loadTask.setDownloading(false);
                if (bitmap != null) {
                    loadTask.setLoaded(true);
                    if (owner != null) {
                        if (owner.getAdapter() != null) {
                            owner.getAdapter().notifyItemChanged(owner.getPosition());
                        }
                    } else if (imageView != null) {
                        if (imageView.getAnimation() != null) {
                            imageView.setAnimation(null);
                        }
                        showBitmap(imageView, bitmap, url);
                        imageView.setTag(R.id.kt_tag_downloadingimage, null);
                    }
                } else {
                    if (imageView != null) {
                        imageView.setTag(R.id.kt_tag, null);
                        imageView.setTag(R.id.kt_tag_downloadingimage, null);
                    }
                }
            }
        });
    }

    public boolean load(String url, View view) {
        return load(url, view, true);
    }

    public boolean load(String url, View view, boolean async) {
        return load(url, 0, 0, view, async);
    }

    public boolean load(String url, int width, int height, View view, boolean async) {
        BitmapLoader.BitmapRequest request = new BitmapLoader.BitmapRequest();
        request.url = url;
        request.width = width;
        request.height = height;
        return load(request, view, async);
    }

    public boolean load(BitmapLoader.BitmapRequest request, View view, boolean async) {
        String url = request.url;

        // get bitmap from cache.
        Bitmap bitmap = cache.getCachedBitmap(request.getKey());

        // This flag is the result of load: true only when the bitmap came from the cache, false
        // when a request was queued or skipped.
        final boolean hasCache = bitmap != null;
        applyPlaceholder(view, hasCache);
        applyTouchFeedback(view);

        if (bitmap != null) {
            showBitmap(view, bitmap, url);
            if (listener != null) {
                listener.onLoadFinished(url, bitmap);
            }
        } else {
            if (null != view && view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                Boolean isPlaceHolder = (Boolean) view.getTag(R.id.kt_tag_placeholder);
                boolean isPlaceholderBitmap = isPlaceHolder != null && isPlaceHolder;
                // A view that already shows a non-placeholder bitmap tagged with this same URL is
                // only invalidated and false is returned, so a repeated call does not queue a
                // second download.
                if (!isPlaceholderBitmap && url.equals((String) (view.getTag(R.id.kt_tag)))) {
                    Drawable drawable = imageView.getDrawable();
                    if (drawable != null && drawable instanceof BitmapDrawable) {
                        if (((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
                            // this bitmap is loading.
                            view.invalidate();
                            return false;
                        }
                    }
                }
                view.setTag(R.id.kt_tag, url);
            }
            // A running view animation switches placeholderResId to the loading drawable; the
            // field keeps that value for later calls on this loader.
            Animation anim = view.getAnimation();
            if (anim != null) {
                setPlaceholderResId(R.drawable.lanvotec_loading_w);
                anim.startNow();
            }
            // image is not in cache, so apply a loading place hold.
            if (!hasCache) {
                setPlaceholderDrawable(view, url);
            }

            // start to download the img
            if (async && loadTask.isEnabled()) {
                long key = cache.loadRequest(request, loadTask.getKey());
                if (pendingKeys == null) {
                    pendingKeys = new ArrayList<Long>();
                }
                pendingKeys.add(key);
            }
        }

        return hasCache;
    }

    /**
     * Cancels every key queued so far through the cache and clears the downloading flag; the key
     * list itself is kept.
     */
    public void cancel() {
        if (pendingKeys != null) {
            if (cache != null) {
                for (long key : pendingKeys) {
                    cache.cancelTask(key);
                }
            }
        }
        if (loadTask != null) {
            loadTask.setDownloading(false);
        }
    }

    private void applyTouchFeedback(View view) {
        if (touchEffectEnabled) {
            view.setOnTouchListener(getTouchListener());
        }

    }

    /**
     * One listener is created lazily and reused; it dims the drawable to alpha 0x80 on press and
     * restores 0xFF on release, cancel or outside, returning false so the event is not consumed.
     */
    private View.OnTouchListener getTouchListener() {
        if (touchListener == null) {
            touchListener = new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageView view = asImageView(v);
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        view.getDrawable().setAlpha(0x80);
                        v.invalidate();
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                            || action == MotionEvent.ACTION_OUTSIDE) {
                        view.getDrawable().setAlpha(0xFF);
                        v.invalidate();
                    }
                    return false;
                }
            };
        }
        return touchListener;
    }

    /**
     * cancel runs before cache is nulled because it needs the cache to stop the pending keys.
     */
    public void release() {
        cancel();
        if (loadTask != null) {
            loadTask.release();
            loadTask = null;
        }
        cache = null;
        listener = null;
        owner = null;
        touchListener = null;
        imageView = null;
        released = true;
    }

}
