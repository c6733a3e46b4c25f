/*
 * Shows the device's images in a grid, lets the user pick several or tap one to crop, and hands
 * the result to the listener passed in the construction map. onViewCreated starts a pool task that
 * queries the media store, builds allImages, groups them by parent folder and posts message 0, so
 * that handleMessage fills the grid on the handler's thread. The title opens a folder menu that
 * swaps currentImages. Taps and selection toggles arrive in onItemEvent, and the preview and crop
 * pages report back through notifications. The confirm button or a preview confirmation calls
 * deliverSelectedImages, which returns the selection either directly or after decoding small
 * bitmaps and posting message 3.
 */
package com.elmetia.album;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.activity.ItemListCallback;
import com.elmetia.adapter.AlbumItem;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.MenuPopup;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.SdkCore;
import com.elmetia.core.AppConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.validation.InputChecker;
import com.elmetia.validation.SelectionBar;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.DraftImage;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.widget.menu.CountryAdapter;
import com.elmetia.widget.menu.MenuConfig;
import com.elmetia.widget.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.HashMap;

// 相册页
public class AlbumPage extends BasePage implements EmojiInputListener {
    private GridView gridView;

    /**
     * Receives the final image list; it is taken from the "photoRequestListener" entry of the
     * construction map.
     */
    private ItemListCallback photoListener;

    /**
     * Rebuilt on every showImages call, so lookups by image id only reach items of the folder now
     * shown.
     */
    private ItemAdapter adapter;

    /**
     * Created only when cropping is off; the SelectionBar on the confirm button consults it after
     * each selection change.
     */
    private InputChecker selectionChecker;

    /**
     * The constructor's context, used as the presenting context when the crop page is opened.
     */
    private Context context2;

    /**
     * Static and shared by every instance: each constructor replaces it with a new list, and
     * onDestroy clears it and sets it to null.
     */
    public static ArrayList<DraftImage> selectedImages;

    /**
     * Static limit on selected images, 9 by default; a constructor given "imageMaxCount"
     * overwrites it for later instances too.
     */
    public static int maxCount = 9;

    // 是否选择图片（需要截取时不选择）
    private boolean showSelectView = true;

    /**
     * Set from the "need_crop" extra. A tap then opens the cropper instead of the preview, the
     * confirm button is not added and selection views are hidden.
     */
    private boolean needCrop;

    /**
     * Hides the close button and makes onBackPressed ignore back presses.
     */
    private boolean disableBack;
    /**
     * Makes deliverSelectedImages skip bitmap decoding and return the selected items as they are.
     */
    private boolean onlyUri;

    /**
     * Set on the loader thread after grouping; the title click checks it so the folder menu is not
     * built before allImages and imagesByFolder exist.
     */
    private boolean imagesLoaded;

    /**
     * Options are read from the map first and from the intent second, so need_crop overrides
     * isShowSelectView. The casts expect Boolean and Integer values.
     */
    public AlbumPage(Context context, Intent intent, HashMap<String, Object> hashmap) {
        super(context, intent, hashmap);
        fetchPageConfig().hideCloseButton = true;
        photoListener = (ItemListCallback) hashmap.get("photoRequestListener");
        if (hashmap.containsKey("isShowSelectView")) {
            showSelectView = (Boolean) hashmap.get("isShowSelectView");
        }

        if (hashmap.containsKey("imageMaxCount")) {
            maxCount = (Integer) hashmap.get("imageMaxCount");
        }
        if (intent != null) {
            needCrop = intent.getBooleanExtra("need_crop", false);
            if (needCrop) {
                showSelectView = false;
            }
            disableBack = intent.getBooleanExtra("disable_back", false);
            onlyUri = intent.getBooleanExtra("only_uri", false);
        }
        context2 = context;
        setPageController(OverlayController.getPanel());
        // Each new page starts with an empty selection and drops any list left by an earlier
        // instance.
        selectedImages = new ArrayList<DraftImage>();
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.lanvotec_album_layout;
        config.pageName = "image_selector";
        config.trackPageView = true;
    }

    @Override
    protected View createView(Context context) {
        return super.createView(context);
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
        config.showCloseButton = !disableBack;
        config.title = context.getResources().getString(R.string.kt_photo_select);
        config.titleClickListener = new ThrottledClickListener() {

            @Override
            public void onSafeClick(View v) {
                if (imagesLoaded) {
                    showFolderMenu();
                }
            }
        };
        if (!needCrop) {
            config.addButton(R.drawable.lanvotec_btn_title_selecter, new ThrottledClickListener() {

                @Override
                public void onSafeClick(View v) {
                    deliverSelectedImages();
                }
            }, 1000000, false);
        }
        return TitleBarBuilder.createTitleBar(context, this, config);
    }

    /**
     * In only-URI mode the selection is copied and passed to the listener on the caller's thread,
     * then pushPage runs. Otherwise a pool thread decodes each image at AppConfig.iconSizeSmall in
     * both dimensions into its bitmap field and posts message 3, and handleMessage delivers it.
     * The copy is shallow, so the bitmap fields of the DraftImage objects in selectedImages change
     * too.
     */
    protected void deliverSelectedImages() {
        int size = selectedImages.size();
        if (onlyUri) {
            ArrayList<DraftImage> list = new ArrayList<DraftImage>(size);
            list.addAll(selectedImages);
            photoListener.onItemsReceived(list);
            pushPage(getPageContext());
        } else {
            final ArrayList<DraftImage> images = new ArrayList<DraftImage>(selectedImages);
            BitmapUtil.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    int size = images.size();
                    for (int i = 0; i < size; i++) {
                        DraftImage image = images.get(i);
                        image.bitmap = BitmapUtil.optimizeBitmap(image.localPath, AppConfig.iconSizeSmall,
                                AppConfig.iconSizeSmall);
                    }
                    // A copy, as above: onDestroy clears selectedImages before the receiver reads it.
                    getHandler().obtainMessage(3, images).sendToTarget();
                }
            });
        }
    }

    /**
     * Entry 0 is the whole library, titled with the total count and using the first image as its
     * icon. Entries 1..n follow imagesByFolder keys 0..n-1, so a menu id is one more than its
     * folder key, and onFolderSelected subtracts the one again.
     */
    protected void showFolderMenu() {
        Context context2 = getPageContext();
        CountryAdapter countryAdapter = new CountryAdapter(context2);

        int pos = 0;
        MenuItemImpl item = new MenuItemImpl(context2);
        item.setItemId(pos++);
        item.setTitle(context2.getResources().getString(R.string.kt_photo_select) + " (" + allImages.size() + ")");
        if (allImages.size() > 0) {
            item.setTag(allImages.get(0).localPath);
        }
        countryAdapter.addItem(item);
        int imageSize = imagesByFolder.size();
        for (int i = 0; i < imageSize; i++) {
            item = new MenuItemImpl(context2);
            item.setItemId(pos++);
            String name = folderNames.get(i);
            item.setTitle(name + " (" + imagesByFolder.get(i).size() + ")");
            // Each folder list was created with its first image, so get(0) always exists.
            item.setTag(imagesByFolder.get(i).get(0).localPath);
            countryAdapter.addItem(item);
        }

        final MenuPopup.MenuParams params = new MenuPopup.MenuParams();
        MenuConfig menuConfig = new MenuConfig();
        menuConfig.iconSize = getPageContext().getResources().getDimensionPixelSize(R.dimen.kt_menuitem_size_large);
        menuConfig.iconBinder = new MenuConfig.IconBinder() {

            @Override
            public void bindIcon(ImageView imageView, MenuItem item) {
                MenuItemImpl itemImpl = (MenuItemImpl) item;
                // Each icon loads its tagged path through the shared thumbnail cache at the album
                // thumbnail size.
                ImageLoader loader = new ImageLoader(imageView, BitmapCaches.getThumbCache());
                loader.load((String) itemImpl.getTag(), AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize,
                        imageView, true);
            }
        };
        params.menuConfig = menuConfig;
        params.menu = countryAdapter;
        params.anchorView = getTitleBar();
        // Marks the folder picked last; the field starts at 0, the all-images entry.
        params.checkedItemIndex = selectedFolder;
        params.callback = new com.elmetia.widget.menu.MenuPopup.Callback() {

            @Override
            public void onItemSelected(com.elmetia.widget.menu.MenuPopup popup, MenuItem item) {
                // Picking the folder already shown does nothing.
                if (selectedFolder == item.getItemId()) {
                    return;
                }
                selectedFolder = item.getItemId();
                params.checkedItemIndex = selectedFolder;
                TextView titleText = (TextView) getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_title);
                String title = (String) item.getTitle();
                // Strips the count suffix at the last " (", so "Camera (12)" becomes "Camera".
                titleText.setText((String) title.subSequence(0, title.lastIndexOf(" (")));
                onFolderSelected(selectedFolder, (String) item.getTitle());
            }

            @Override
            public void onDismissed(com.elmetia.widget.menu.MenuPopup popup) {

            }
        };
        showMenu(params);
    }

    /**
     * Menu id of the folder on show: 0 for all images, k+1 for folder key k.
     */
    private int selectedFolder;

    /**
     * Sets currentImages, which the preview uses to compute positions, and rebuilds the grid. It
     * returns early if the page was destroyed while the menu was open, and an empty folder list
     * leaves the previous grid in place.
     */
    void onFolderSelected(int index, String folderTitle) {
        if (isDestroyed()) {
            return;
        }
        if (index == 0) {
            currentImages = allImages;
            showImages(allImages);
        } else {
            ArrayList<DraftImage> arrays = imagesByFolder.get(index - 1);
            if (arrays.size() > 0) {
                currentImages = arrays;
                showImages(arrays);
            }
        }
    }

    /**
     * Builds a fresh adapter each time, then replays the selection: every selected image found in
     * the new list gets event 3, the same event onItemEvent sends on selecting, so checkmarks
     * survive a folder switch. A null or empty list gives the adapter a null list.
     */
    private void showImages(ArrayList<DraftImage> images) {
        int size = images == null ? 0 : images.size();
        ArrayList<ListItem> list = null;
        if (size > 0) {
            list = new ArrayList<ListItem>();
            for (DraftImage draftImage : images) {
                list.add(new AlbumItem(this, draftImage, showSelectView));
            }
        }

        gridView.setTag("ScrollListener");
        adapter = new ItemAdapter(getPageContext(), (AdapterView) gridView, list);
        int selectedSize = selectedImages.size();
        for (int i = 0; i < selectedSize; i++) {
            DraftImage di = selectedImages.get(i);
            ListItem item = adapter.getItemByKey(di.originalId);

            if (item != null) {
                item.onEvent(3, 0, null);
            }
        }
        gridView.setAdapter(adapter);
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        setupGrid(rootView);
        showLoading();
        inflateBody(context);
        if (!needCrop) {
            // 1000000 为标题栏右侧按钮的id
            SelectionBar selectionBar = new SelectionBar(rootView.findViewById(1000000));
            selectionChecker = new InputChecker() {

                @Override
                public boolean isValid() {
                    // Valid when selection views are off or when at least one image is picked.
                    return showSelectView == false || selectedImages.size() > 0;
                }
            };

            selectionBar.setInputChecker(selectionChecker);
            selectionBar.refresh();
        }
    }

    /**
     * Every media store image in reverse cursor order. It is built on the loader thread, read on
     * the handler thread and cleared in onDestroy.
     */
    private ArrayList<DraftImage> allImages;

    /**
     * Display names that match imagesByFolder keys: entry k names folder key k.
     */
    private ArrayList<String> folderNames = new ArrayList<String>();

    /**
     * The list the grid shows now; the preview gets it along with the index of the tapped image.
     */
    private ArrayList<DraftImage> currentImages;

    /**
     * Keyed by the order in which each folder first appears in the photo list, starting at 0.
     */
    private HashMap<Integer, ArrayList<DraftImage>> imagesByFolder;

    /**
     * Each row is inserted at index 0 of three matching lists, so ids, paths and URIs stay aligned
     * and end up in reverse cursor order. An unavailable storage, a null cursor or a result with
     * no rows each post message 1. On success message 0 is posted, unless the page was destroyed
     * in the meantime.
     */
    private void inflateBody(final Context context) {
        BitmapUtil.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                if (SysUtils.isExternalStorageAvailabe(context) == false) {
                    getHandler().sendEmptyMessage(1);
                    return;
                }
                String[] thumbColumns = { ImageColumns._ID, ImageColumns.DATA };

                Cursor imageCursor = context.getContentResolver().query(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, thumbColumns, null, null, null);

                ArrayList<String> thumbnails = new ArrayList<String>();
                ArrayList<String> photos = new ArrayList<String>();
                ArrayList<Uri> uris = new ArrayList<Uri>();
                if (imageCursor != null) {
                    // Each content URI is this base plus the row id; for example id 42 gives
                    // .../images/media/42.
                    Uri u = Uri.parse("content://media/external/images/media");
                    int _id = imageCursor.getColumnIndexOrThrow(ImageColumns._ID);
                    int _data = imageCursor.getColumnIndex(ImageColumns.DATA);
                    pathToId = new HashMap<String, String>();
                    while (imageCursor.moveToNext()) {
                        String id = imageCursor.getString(_id);
                        String data = imageCursor.getString(_data);
                        thumbnails.add(0, id);
                        photos.add(0, data);
                        pathToId.put(data, id);
                        uris.add(0, Uri.withAppendedPath(u, id));
                    }
                    imageCursor.close();
                }

                if (thumbnails.size() == 0 || photos.size() == 0) {
                    getHandler().sendEmptyMessage(1);
                    return;
                }

                allImages = new ArrayList<DraftImage>();
                int size = thumbnails.size();
                for (int i = 0; i < size; i++) {
                    DraftImage di = new DraftImage();
                    di.originalId = thumbnails.get(i);
                    di.localPath = photos.get(i);
                    di.uri = uris.get(i);
                    allImages.add(di);
                }
                // Must follow the allImages loop, because grouping reads allImages.get(i) with the
                // same index it uses in photos.
                groupByFolder(photos);
                imagesLoaded = true;
                if (!isDestroyed()) {
                    getHandler().sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Path to media id, filled by the loader; a path seen twice keeps the last id read.
     */
    private HashMap<String, String> pathToId;

    /**
     * The column count follows the app orientation at view creation: 4 in landscape, 3 otherwise.
     */
    private void setupGrid(View rootView) {
        gridView = (GridView) rootView.findViewById(R.id.lanvotec_album_gv);
        int numColumns;

        if (SdkCore.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numColumns = 4;
        } else {
            numColumns = 3;
        }
        gridView.setNumColumns(numColumns);
    }

    /**
     * Example: for "/sdcard/DCIM/Camera/a.jpg", curFolder is "/sdcard/DCIM/Camera", folder is
     * "Camera", all is 0 and all_folder equals curFolder. The two only match when the folder part
     * starts with "/", so other paths are skipped here but stay in allImages. Folders are grouped
     * by full path but titled by their last segment, so two folders named Camera get two entries
     * with the same title.
     */
    private void groupByFolder(ArrayList<String> photos) {

        ArrayList<String> folders = new ArrayList<String>();
        imagesByFolder = new HashMap<Integer, ArrayList<DraftImage>>();
        for (int i = 0; i < photos.size(); i++) {
            String path = photos.get(i);
            int end = path.lastIndexOf("/");
            String curFolder = path.substring(0, end);

            int start = curFolder.lastIndexOf("/");
            int all = curFolder.indexOf("/");

            String folder = curFolder.substring(start + 1);
            String all_folder = path.substring(all, end);

            if (curFolder.equals(all_folder)) {
                if (!folders.contains(all_folder)) {
                    folderNames.add(folder);
                    folders.add(all_folder);
                }
            } else {
                continue;
            }

            // The folder's position in first-seen order becomes its map key.
            int index = folders.indexOf(all_folder);

            if (imagesByFolder.containsKey(index)) {
                ArrayList<DraftImage> images = imagesByFolder.get(index);
                images.add(allImages.get(i));
            } else {
                ArrayList<DraftImage> images = new ArrayList<DraftImage>();
                images.add(allImages.get(i));
                imagesByFolder.put(index, images);
            }
        }
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        if(selectedImages != null){
            selectedImages.clear();
            selectedImages = null;
        }
        if(allImages != null){
            allImages.clear();
            allImages = null;
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    public void onItemEvent(ListItem item, int listViewEventType, Object data) {
        DraftImage draftImage = (DraftImage) data;
        switch (listViewEventType) {
            // 点击照片：裁剪或预览
            case 0:
                // The observer is registered before the cropper is presented, so its result
                // reaches handleNotification.
                if (needCrop) {
                    NotificationCenter.addObserver(this, "kt_image_cropped");
                    Intent intent = new Intent();
                    intent.putExtra("image_path", draftImage.localPath);
                    AvatarCropper cropPage = new AvatarCropper(getPageContext(), intent, null);
                    presentPage(context2, cropPage);
                } else {

                    // The preview reports through two notifications: OK delivers its selection,
                    // and back only syncs the checkmarks.
                    NotificationCenter.addObserver(this, "kt_more_image_selected_ok");
                    NotificationCenter.addObserver(this, "kt_more_image_selected_back");

                    Intent intent = new Intent();
                    HashMap<String, Object> params = new HashMap<String, Object>();

                    intent.putExtra("image_isPreview", false);
                    // The position within the folder now shown, not within allImages.
                    int index = currentImages.indexOf(draftImage);
                    intent.putExtra("image_postion", index);
                    intent.putExtra("image_select_max_count", maxCount);
                    params.put("image_urls", currentImages);
                    // The static selection list itself is passed, not a copy.
                    params.put("selected_image_urls", selectedImages);
                    PageUtils.showImagePreview(intent, params, this);
                }
                break;
            // 选中照片
            case 1:

                // A full selection blocks adding but still allows removing. With maxCount 9 and
                // nine images picked, tapping a tenth shows the limit toast, while tapping one of
                // the nine unselects it.
                if (selectedImages.size() == maxCount && !selectedImages.contains(data)) {
                    CommonUtils.showToast(CommonUtils.formatString(SdkCore.getAppContext().getString(R.string.kt_max_of_photos),
                            new Object[] { maxCount }));
                    return;
                }
                // Events 2 and 3 set an item's unselected and selected state; the lookup returns
                // null when the image is not in the current adapter.
                if (selectedImages.contains(draftImage)) {
                    selectedImages.remove(draftImage);
                    ListItem albumItem = adapter.getItemByKey(draftImage.originalId);
                    // 检查当前项是否已经绑定item，通知该项没有选中状态
                    if (albumItem != null) {
                        albumItem.onEvent(2, 0, null);
                    }
                } else {
                    selectedImages.add(draftImage);
                    ListItem itemViewState = adapter.getItemByKey(draftImage.originalId);
                    if (itemViewState != null) {
                        itemViewState.onEvent(3, 0, null);
                    }
                }

                // Redraws the grid and re-checks the confirm button's validity.
                adapter.notifyChanged();
                selectionChecker.notifyChanged();
                break;

            default:
                break;
        }
    }

    @Override
    public void handleNotification(NotificationEvent event) {
        super.handleNotification(event);
        if (event.matchesName("kt_image_cropped")) {
            Bitmap bitmap = (Bitmap) event.obj;
            if (photoListener != null) {
                ArrayList<DraftImage> images = new ArrayList<DraftImage>();
                DraftImage image = new DraftImage();
                image.bitmap = bitmap;
                images.add(image);
                photoListener.onItemsReceived(images);
            }
            pushPage(getPageContext());
        } else if (event.matchesName("kt_more_image_selected_ok")) {
            ArrayList<DraftImage> images = (ArrayList<DraftImage>) event.obj;
            selectedImages.clear();
            selectedImages.addAll(images);
            deliverSelectedImages();
        } else if (event.matchesName("kt_more_image_selected_back")) {
            ArrayList<DraftImage> images = (ArrayList<DraftImage>) event.obj;

            // The old selection is unmarked before it is cleared, so images dropped in the preview
            // lose their checkmark.
            for (DraftImage draftImage : selectedImages) {
                ListItem item = adapter.getItemByKey(draftImage.originalId);
                // 检查当前项是否已经绑定item，通知该项没有选中状态
                if (item != null) {
                    item.onEvent(2, 0, null);
                }
            }
            selectedImages.clear();

            for (DraftImage draftImage : images) {
                ListItem item = adapter.getItemByKey(draftImage.originalId);

                if (item != null) {
                    item.onEvent(3, 0, null);
                }
            }

            selectedImages.addAll(images);
            adapter.notifyChanged();
            selectionChecker.notifyChanged();
        }
    }

    @Override
    public void onBackPressed(Context context) {
        if(!disableBack){
            super.onBackPressed(context);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case 0:
            hideLoading();
            showContent();
            if (allImages.size() > 0) {
                currentImages = allImages;
                showImages(allImages);
            }
            break;
        case 1:
            hideLoading();
            CommonUtils.showToast(R.string.kt_sdcard_unavailable);
            break;
        case 3:
            if (photoListener != null) {
                photoListener.onItemsReceived((ArrayList<DraftImage>) msg.obj);
            }
            pushPage(getPageContext());
            break;
        default:
            break;
        }
        return false;
    }
}
