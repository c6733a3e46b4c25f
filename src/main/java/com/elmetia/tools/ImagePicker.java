package com.elmetia.tools;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.activity.ItemListCallback;
import com.elmetia.album.AlbumPage;
import com.elmetia.core.AppConfig;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.MenuPopup;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.model.DraftImage;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.menu.CountryAdapter;
import com.elmetia.widget.menu.MenuItemImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gets images for drafts and chat: the game screenshot taken when the community opened, or
 * photos picked in the album page, chosen from a small menu.
 */
public class ImagePicker {

    public static final byte REQUEST_SCREENSHOT = 1;
    public static final byte REQUEST_ALBUM = 2;

    private static final int ITEM_SCREENSHOT = 0;
    private static final int ITEM_ALBUM = 1;

    /**
     * Receives the picked images on the main thread, with the request they answer; null when
     * nothing was picked or the screenshot is not ready yet.
     */
    public interface ImageCallback {
        void onResult(byte requestCode, ArrayList<DraftImage> images);
    }

    /**
     * Turns the screenshot Tools captured into a JPEG on a pool thread and delivers it as one
     * DraftImage with its path, file URI and a small thumbnail bitmap. With showPreview the
     * screenshot preview is shown as well.
     */
    public static void captureScreenshot(final Activity activity, final boolean showPreview,
            final ImageCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        BitmapUtil.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<DraftImage> result = null;
                if (Tools.convertScreenshotToJpeg(activity)) {
                    // The file convertScreenshotToJpeg writes.
                    File file = new File(activity.getFilesDir(), "ElmeTia_screenshot.jpg");
                    DraftImage image = new DraftImage();
                    image.localPath = file.getAbsolutePath();
                    image.originalId = image.localPath;
                    image.uri = Uri.fromFile(file);
                    image.bitmap = BitmapUtil.optimizeBitmap(image.localPath, AppConfig.iconSizeSmall,
                            AppConfig.iconSizeSmall);
                    result = new ArrayList<DraftImage>();
                    result.add(image);
                }
                final ArrayList<DraftImage> images = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (showPreview && images != null) {
                            PageUtils.showImagePreviewFromSource(activity.getContentResolver(), images.get(0).uri);
                        }
                        if (callback != null) {
                            callback.onResult(REQUEST_SCREENSHOT, images);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the add-image menu at anchor with the screenshot and/or album entries. The album
     * page opens on the window's panel and lets the player pick up to maxCount photos.
     */
    public static void bindAddImageMenu(final BasePage page, final Activity activity, View anchor,
            boolean allowScreenshot, boolean allowAlbum, final int maxCount, final ImageCallback callback,
            MenuPopup.MenuParams params) {
        CountryAdapter menu = new CountryAdapter(activity);
        if (allowScreenshot) {
            MenuItemImpl item = new MenuItemImpl(activity);
            item.setItemId(ITEM_SCREENSHOT);
            item.setTitle(activity.getString(R.string.kt_image_picker_screenshot));
            menu.addItem(item);
        }
        if (allowAlbum) {
            MenuItemImpl item = new MenuItemImpl(activity);
            item.setItemId(ITEM_ALBUM);
            item.setTitle(activity.getString(R.string.kt_image_picker_album));
            menu.addItem(item);
        }
        params.anchorView = anchor;
        params.menu = menu;
        params.callback = new com.elmetia.widget.menu.MenuPopup.Callback() {
            @Override
            public void onItemSelected(com.elmetia.widget.menu.MenuPopup popup, MenuItem item) {
                if (item.getItemId() == ITEM_SCREENSHOT) {
                    captureScreenshot(activity, false, callback);
                } else if (item.getItemId() == ITEM_ALBUM) {
                    pickFromAlbum(page, activity, maxCount, callback);
                }
            }

            @Override
            public void onDismissed(com.elmetia.widget.menu.MenuPopup popup) {
            }
        };
        MenuPopup.showMenu(activity, params);
    }

    private static void pickFromAlbum(BasePage page, Activity activity, int maxCount, final ImageCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("imageMaxCount", maxCount);
        params.put("photoRequestListener", new ItemListCallback() {
            @Override
            public void onItemsReceived(ArrayList<DraftImage> items) {
                if (callback != null) {
                    callback.onResult(REQUEST_ALBUM, items);
                }
            }
        });
        AlbumPage album = new AlbumPage(SdkCore.getAppContext(), null, params);
        // A full page on the window's panel, where the album's own controller is set.
        OverlayController.getPanel().push(activity, album, null, null);
    }
}
