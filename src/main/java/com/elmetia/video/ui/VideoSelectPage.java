/*
 * Lets the user pick a video from the device's external media store and hands the pick to a
 * listener. When the view is created, a pooled worker queries MediaStore, fills the static
 * allVideos list with disabled videos last, groups it by parent folder and reports one of message
 * codes 0 to 2 to handleMessage, which fills the grid. Grid items report taps through onItemEvent:
 * tapping the select control toggles a single selection, and opening a video shows a player with
 * VideoSelectLayer, whose OK notification replaces the selection. The title button and that
 * notification both send message 3, which passes selectedVideos to the request listener and pushes
 * the page.
 */
package com.elmetia.video.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account2.LoginManager;
import com.elmetia.activity.ProductListCallback;
import com.elmetia.adapter.VideoItem;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.MenuPopup.MenuParams;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.VideoModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.validation.InputChecker;
import com.elmetia.validation.SelectionBar;
import com.elmetia.widget.menu.CountryAdapter;
import com.elmetia.widget.menu.MenuConfig;
import com.elmetia.widget.menu.MenuItemImpl;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * selecte video from ablum
 * 
 */
public class VideoSelectPage extends BasePage implements EmojiInputListener {

	/**
	 * callback to load videos
	 */
	public static interface VideoLoadCallback {
		/**
		 * get a video
		 * @param video
		 */
		public void onVideoLoaded(VideoModel video);
	}

	/**
	 * Static, so a videoMaxCount passed to one page stays in effect for later pages that don't
	 * pass one.
	 */
	public static int maxVideoCount = 9;
	private GridView videoGrid;
	private ArrayList<String> folderNames = new ArrayList<String>();
	/**
	 * Keys are folder positions from groupByFolder; key i holds the videos of folderNames entry i.
	 */
	private HashMap<Integer, ArrayList<VideoModel>> videosByFolder;
	/**
	 * Static, recreated by each constructor, and cleared and set to null in onDestroy.
	 */
	public static ArrayList<VideoModel> selectedVideos;
	private ItemAdapter adapter;
	/**
	 * Filled only by queryVideoPaths when it is called without a callback, with enabled videos
	 * first.
	 */
	private static ArrayList<VideoModel> allVideos;
	private boolean showSelectView = true;

	private ProductListCallback requestListener;

	/**
	 * Maps each file path to its media-store ID; rebuilt on each full query.
	 */
	private static HashMap<String, String> pathToId;

	/**
	 * Menu item ID of the folder being shown: 0 for all videos, i+1 for folder i.
	 */
	private int selectedFolder;

	private boolean disableSelect;

	private SelectionBar emptyHelper;

	private InputChecker emptyChecker;

	/**
	 * Set by the loading worker once grouping is done; until then a tap on the title does nothing.
	 */
	private boolean loaded;

	public VideoSelectPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		PageConfig config = super.fetchPageConfig();
		config.hideCloseButton = true;
		// Without a videoRequestListener this stays null, and message 3 then only pushes the page.
		requestListener = (ProductListCallback) params.get("videoRequestListener");
		if (params.containsKey("isShowSelectView")) {
			showSelectView = (Boolean) params.get("isShowSelectView");
		}

		if (params.containsKey("videoMaxCount")) {
			maxVideoCount = (Integer) params.get("videoMaxCount");
		}
		setPageController(OverlayController.getPanel());
		selectedVideos = new ArrayList<VideoModel>();
	}

	@Override
	protected View createView(Context context) {
		return super.createView(context);
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.showCloseButton = !disableSelect;

		config.title = context.getResources().getString(R.string.kt_all);
		config.titleClickListener = new ThrottledClickListener() {

			@Override
			public void onSafeClick(View v) {
				if (loaded)
					showFolderMenu();
			}
		};
		config.addButton(R.drawable.lanvotec_btn_title_selecter, new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				deliverSelection();
			}
		}, 1000000, false);
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	protected void deliverSelection() {
		// Message 3 carries the live selectedVideos list itself, and handleMessage hands that list
		// to the listener.
		getHandler().obtainMessage(3, selectedVideos).sendToTarget();
	}

	/**
	 * Builds the folder menu. Item 0 is "all" and item i+1 is folder i. Titles must keep the "name
	 * (count)" form because onItemSelected cuts the label at the last " (".
	 */
	protected void showFolderMenu() {

		Context context = getPageContext();
		CountryAdapter adapter = new CountryAdapter(context);
		MenuItemImpl item = new MenuItemImpl(context);
		item.setItemId(0);
		String name = context.getResources().getString(R.string.kt_all);
		// The count covers all videos, including the disabled ones moved to the end.
		item.setTitle(name + " (" + allVideos.size() + ")");
		if (allVideos.size() > 0) {
			// The icon shows the first video's thumbnail; with no videos the item has no tag.
			item.setTag(allVideos.get(0).getThumbnailUrl());
		}
		adapter.addItem(item);

		for (int i = 0, counts = videosByFolder.size(); i < counts; i++) {
			item = new MenuItemImpl(context);
			item.setItemId(i + 1);
			String foldername = folderNames.get(i);
			item.setTitle(foldername + " (" + videosByFolder.get(i).size() + ")");
			// Every folder list holds at least one video, because groupByFolder creates a list
			// only while adding a video to it, so get(0) is in range.
			item.setTag(videosByFolder.get(i).get(0).getThumbnailUrl());
			adapter.addItem(item);
		}

		final MenuParams params = new MenuParams();

		MenuConfig menuConfig = new MenuConfig();
		menuConfig.iconSize = getPageContext().getResources().getDimensionPixelSize(R.dimen.kt_menuitem_size_large);
		final MenuConfig.IconBinder iconBinder = new MenuConfig.IconBinder() {
			@Override
			public void bindIcon(ImageView imageView, MenuItem menuItem) {
				MenuItemImpl item = (MenuItemImpl) menuItem;
				ImageLoader loader = new ImageLoader(imageView, BitmapCaches.getThumbCache());
				loader.load((String) item.getTag(), AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize, imageView, true);
			}
		};
		menuConfig.iconBinder = iconBinder;
		params.menuConfig = menuConfig;
		params.menu = adapter;
		params.anchorView = getTitleBar();
		params.checkedItemIndex = selectedFolder;
		params.callback = new MenuPopup.Callback() {

			@Override
			public void onItemSelected(MenuPopup menuPopup, MenuItem item) {
				// Picking the folder already shown does nothing, so the grid is not rebuilt.
				if (selectedFolder == item.getItemId())
					return;
				selectedFolder = item.getItemId();
				params.checkedItemIndex = selectedFolder;
				TextView title = (TextView) getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_title);
				String nameString = (String) item.getTitle();
				// For a title such as "My (old) (3)", cutting at the last " (" gives "My (old)",
				// so parentheses inside folder names survive.
				String folderName = (String) nameString.subSequence(0, nameString.lastIndexOf(" ("));
				title.setText(folderName);
				filterByFolder(selectedFolder, (String) item.getTitle());
			}

			@Override
			public void onDismissed(MenuPopup menuPopup) {

			}
		};
		showMenu(params);
	}

	void filterByFolder(int selectedFolder, String name) {
		if (isDestroyed()) {
			return;
		}

		// Item IDs are one above the folder keys, so ID 2 reads key 1; an empty list leaves the
		// grid as it was.
		if (selectedFolder == 0) {
			showVideos(allVideos);
		} else {
			ArrayList<VideoModel> videos = videosByFolder.get(selectedFolder - 1);
			if (videos.size() > 0) {
				showVideos(videos);
			}
		}
	}

	private void showVideos(ArrayList<VideoModel> allPaths) {
		ArrayList<ListItem> listItems = null;
		// A null or empty list leaves the item list null, so the adapter shows nothing.
		int count = allPaths == null ? 0 : allPaths.size();
		if (count > 0) {
			listItems = new ArrayList<ListItem>();
			for (int i = 0; i < count; i++) {
				VideoModel video = allPaths.get(i);
				listItems.add(new VideoItem(this, video, showSelectView));
			}
		}

		videoGrid.setTag("ScrollListener");
		// A new adapter is built on every call, so the selection marks have to be replayed below.
		adapter = new ItemAdapter(getPageContext(), videoGrid, listItems);
		// Selected videos are looked up by origId. When no item is found the video is skipped; the
		// others get event 3, the same code onItemEvent uses to mark an item selected.
		for (int n = 0, count2 = selectedVideos.size(); n < count2; n++) {
			ListItem item = adapter.getItemByKey(selectedVideos.get(n).origId);
			if (item != null) {
				item.onEvent(3, 0, null);
			}
		}
		videoGrid.setAdapter(adapter);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		initGrid(view);
		final Context c = context;
		// Loading is shown before the worker starts; message codes 0, 1 and 2 each hide it again.
		showLoading();
		inflateBody(c);

		// 1000000 is the same number that createTitleBar passes to config.addButton.
		emptyHelper = new SelectionBar(view.findViewById(1000000));
		emptyChecker = new InputChecker() {

			@Override
			public boolean isValid() {
				// With the select view hidden the check always passes; otherwise it needs at least
				// one selected video.
				return !showSelectView || selectedVideos.size() > 0;
			}
		};
		emptyHelper.setChecker(emptyChecker);
		emptyHelper.refresh();
	}

	private void inflateBody(final Context c) {
		BitmapUtil.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				// When external storage is not mounted, message 1 is sent and nothing is queried.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					getHandler().sendEmptyMessage(1);
					return;
				}

				ArrayList<String> allPaths = queryVideoPaths(c, null);
				int count = allPaths.size();
				if (count == 0) {
					// Message 2 reports an empty media store.
					getHandler().sendEmptyMessage(2);
					return;
				}
				groupByFolder(allPaths);
				// loaded is set before message 0 is sent, so the folder menu can open as soon as
				// the grid appears.
				loaded = true;
				getHandler().sendEmptyMessage(0);
			}
		});

	}

	/**
	 * load video info from local disk
	 * @param context
	 * @param callback
	 */
	public static void loadVideos(Context context, VideoLoadCallback callback) {
		// Only the newest video reaches the callback, because the query is sorted by descending
		// ID, or null when none exist; the static lists are left alone.
		queryVideoPaths(context, callback);
	}

	private static ArrayList<String> queryVideoPaths(Context context, VideoLoadCallback callback) {
		// When storage is unavailable this returns null without calling the callback.
		if (!SysUtils.isExternalStorageAvailabe(context)) {
			return null;
		}

		// Rows come newest first, sorted by descending _ID.
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Video.Media._ID + " DESC");
		ArrayList<String> allPaths = new ArrayList<String>();
		if (cursor == null || cursor.getCount() <= 0) {
			if (callback != null) {
				callback.onVideoLoaded(null);
				if (cursor != null) {
					cursor.close();
				}
				return null;
			}
		} else {
			// Only the full load, with no callback, rebuilds the static lists; with a callback the
			// first row is handed over and the method returns.
			if (callback == null) {
				pathToId = new HashMap<String, String>();
				allVideos = new ArrayList<VideoModel>();
			}
			while (cursor.moveToNext()) {
				final String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				final String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
				final String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
				final String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				// Duration is read as an int and widened to long; a value of 0 falls back to
				// reading the file's own metadata.
				long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
				final long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
				VideoModel video = new VideoModel();
				video.title = title;
				video.mimeType = mimeType;
				video.path = path;
				if (duration == 0 && !TextUtils.isEmpty(path)) {
					duration = readDuration(video.path);

				}
				video.duration = (int) duration;
				video.size = size;
				video.origId = id;
				video.uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
				// A video is enabled only when its size is below AppConfig.startTime and its
				// duration below AppConfig.lastSyncTime; onItemEvent shows these limits when a
				// disabled video is opened.
				video.enabled = size < AppConfig.startTime && duration < AppConfig.lastSyncTime;

				if (callback != null) {
					callback.onVideoLoaded(video);
					cursor.close();
					return null;
				}

				allVideos.add(video);
				allPaths.add(path);
				pathToId.put(path, id);
			}
			cursor.close();
			// Disabled videos move to the end while enabled ones keep their newest-first order.
			moveInvalidToEnd(allVideos);
		}
		if (cursor != null) {
			cursor.close();
		}
		// With no callback, an empty media store returns an empty list, which inflateBody reports
		// as message 2.
		return allPaths;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private static long readDuration(final String path) {

		String str;

		long duration = 0;
		// MediaMetadataRetriever gives the duration in milliseconds as a string. Any runtime
		// failure while reading yields 0, and the retriever is released either way.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		} catch (RuntimeException e) {
			str = null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}

		if (!TextUtils.isEmpty(str)) {
			duration = Long.parseLong(str);
			return duration;
		}

		return 0;
	}

	/**
	 * refresh video info
	 * @param c
	 * @param video
	 * @param callback
	 */
	public static void refreshVideoInfo(Context c, VideoModel video, VideoLoadCallback callback) {
		// Looks the video up by its exact file path and updates the given object in place from the
		// first match.
		Cursor cursor = c.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + "=?", new String[] { video.path }, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToNext()) {
				final String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				final String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
				final String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
				// Unlike queryVideoPaths, a zero duration is kept here, with no metadata fallback.
				long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
				final long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
				video.title = title;
				video.mimeType = mimeType;
				video.duration = (int) duration;
				video.size = size;
				video.origId = id;
				video.uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
				video.enabled = size < AppConfig.startTime && duration < AppConfig.lastSyncTime;

				if (callback != null) {
					callback.onVideoLoaded(video);
				}
			} else if (callback != null) {
				callback.onVideoLoaded(null);
			}
			cursor.close();
		} else if (callback != null) {
			callback.onVideoLoaded(null);
		}

	}

	private void initGrid(View view) {
		videoGrid = (GridView) view.findViewById(R.id.kt_video_gv);
		int woritent = SdkCore.getAppContext().getResources().getConfiguration().orientation;
		// Orientation is read once, when the grid is set up: four columns in landscape, three
		// otherwise.
		final int colcounts = woritent == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3;
		videoGrid.setNumColumns(colcounts);

	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.kt_video_layout;
		config.pageName = "video_selector";
		config.trackPageView = true;
	}

	private void groupByFolder(ArrayList<String> allPaths) {
		ArrayList<String> bucketPaths = new ArrayList<String>();
		videosByFolder = new HashMap<Integer, ArrayList<VideoModel>>();
		for (int i = 0; i < allPaths.size(); i++) {
			// allVideos has been reordered, so take the path from the video itself
			String path = allVideos.get(i).path;
			// For "/sdcard/DCIM/Camera/a.mp4", parent is "/sdcard/DCIM/Camera" and bucketName is
			// "Camera". Folders are keyed by the full parent path, so two "Camera" folders under
			// different parents stay separate.
			String parent = path.substring(0, path.lastIndexOf("/"));
			String bucketName = parent.substring(parent.lastIndexOf("/") + 1);
			if (!bucketPaths.contains(parent)) {
				folderNames.add(bucketName);
				bucketPaths.add(parent);
			}
			// The key is the folder's first-seen position, so the folderNames index and the
			// videosByFolder key line up.
			int key = bucketPaths.indexOf(parent);
			if (videosByFolder.containsKey(key)) {
				videosByFolder.get(key).add(allVideos.get(i));
			} else {
				ArrayList<VideoModel> bucketArrayList = new ArrayList<VideoModel>();
				bucketArrayList.add(allVideos.get(i));
				videosByFolder.put(key, bucketArrayList);
			}
		}

		// Each folder list also gets its disabled videos moved last, like allVideos.
		for (int i = 0, j = folderNames.size(); i < j; i++) {
			ArrayList<VideoModel> folderImages = videosByFolder.get(i);
			moveInvalidToEnd(folderImages);
		}
	}

	private static void moveInvalidToEnd(ArrayList<VideoModel> videos) {
		ArrayList<VideoModel> invalids = new ArrayList<VideoModel>();
		// For [A, B, C] with B disabled, B is removed at n=1 and n steps back, so C is checked
		// next and the result is [A, C, B].
		for (int n = 0; n < videos.size(); n++) {
			VideoModel video = videos.get(n);
			if (!video.enabled) {
				invalids.add(videos.remove(n));
				--n;
			}
		}
		videos.addAll(invalids);
		invalids.clear();
		invalids = null;
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
		// The static lists are emptied and dropped when the page is destroyed; pathToId and
		// maxVideoCount are kept.
		if (selectedVideos != null) {
			selectedVideos.clear();
			selectedVideos = null;
		}

		if (allVideos != null) {
			allVideos.clear();
			allVideos = null;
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
	public void onItemEvent(ListItem item, int msg, Object param) {
		VideoModel m = (VideoModel) param;
		switch (msg) {
		case 1:
			// Single selection: every selected video is removed and unmarked with event 2, then
			// the tapped one is added and marked with event 3 unless it was already selected. With
			// A selected, tapping A leaves nothing selected, and tapping B leaves only B.
			boolean exist = selectedVideos.contains(m);
			if (!selectedVideos.isEmpty()) {
				// There is no increment: removing index 0 shrinks the list until it is empty.
				for (int n = 0; n < selectedVideos.size();) {
					VideoModel video = selectedVideos.remove(n);
					ListItem l = adapter.getItemByKey(video.origId);
					if (l != null) {
						l.onEvent(2, 0, null);
					}
				}
			}
			if (!exist) {
				selectedVideos.add(m);
				ListItem l = adapter.getItemByKey(m.origId);
				if (l != null) {
					l.onEvent(3, 0, null);
				}
			}
			adapter.notifyChanged();
			// Lets the selection bar check again whether a video is selected.
			emptyChecker.notifyChanged();
			break;

		case 0:
			if (!m.enabled) {
				// The limits are shown in minutes and megabytes: a lastSyncTime of 600000 gives
				// 10, and a startTime of 52428800 gives 50.
				long time1 = AppConfig.lastSyncTime / 1000 / 60;
				long time2 = AppConfig.startTime / 1024 / 1024;
				String message = SdkCore.getAppContext().getString(R.string.kt_video_exceed);
				String cs = CommonUtils.formatString(message, new Object[] { time1, time2 });
				CommonUtils.showToast(cs);
			} else {
				// Observers are registered only when a player is opened; kt_video_selected_ok
				// comes from the OK button of VideoSelectLayer.
				NotificationCenter.addObserver(this, "kt_video_selected_ok");
				NotificationCenter.addObserver(this, "kt_more_image_selected_back");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("KTVideo", m);
				ArrayList<VideoPlayerFragment.Layer> layers = new ArrayList<VideoPlayerFragment.Layer>();
				layers.add(new VideoSelectLayer());
				params.put("layers", layers);
				params.put("creator", LoginManager.getCurrentUser());
				Intent intent = new Intent();
				PageUtils.showLayeredPage(intent, params, this);
			}
			break;
		}
	}

	@Override
	public void handleNotification(NotificationEvent event) {
		super.handleNotification(event);
		// Only the OK event is acted on here; it replaces any current selection with the played
		// video and delivers it at once.
		if (event.matchesName("kt_video_selected_ok")) {
			VideoModel m = (VideoModel) event.obj;
			selectedVideos.clear();
			selectedVideos.add(m);
			deliverSelection();
		}
	}

	@Override
	public void onBackPressed(Context context) {
		// Back presses are ignored while disableSelect is true.
		if (!disableSelect) {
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

			// allVideos has at least one entry here, since message 0 is sent only after a
			// non-empty query.
			if (allVideos.size() > 0) {
				showVideos(allVideos);
			}

			break;

		case 1:
			hideLoading();
			CommonUtils.showToast(R.string.kt_sdcard_unavailable);
			break;
		case 2:
			hideLoading();
			CommonUtils.showToast(R.string.kt_no_video);
			break;
		case 3:
			ArrayList<VideoModel> videos = (ArrayList<VideoModel>) msg.obj;
			if (requestListener != null)
				requestListener.onProductsReceived(videos);
			// The page is pushed after the listener gets the list, whether or not a listener was
			// given.
			pushPage(getPageContext());
			break;
		}
		return false;
	}
}
