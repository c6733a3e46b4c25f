/*
 * Shows a swipeable full-screen pager over a mixed list of draft images and promotion units, and
 * lets the user tick images into a selection capped at maxSelect. The constructor reads the list,
 * start page, mode flags and any earlier selection from the intent and attrs. onViewCreated then
 * finds the views, wires the buttons and attaches ImagePagerAdapter. Each image page loads its
 * bitmap from a local path, a sized network URL or raw bytes, and records successful network URLs
 * in savedPaths so the download button can save that page to external storage. Leaving the page by
 * back or OK posts the current selection as a notification before going back.
 */
package com.elmetia.core.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.SdkCore;
import com.elmetia.model.DraftImage;
import com.elmetia.page.BasePage;
import com.elmetia.promotion.KTPromoteUnit;
import com.elmetia.sdk.R;
import com.elmetia.support.v4.view.PagerAdapter;
import com.elmetia.support.v4.view.ViewPager;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.TimeFormatter;
import com.elmetia.widget.YoMoveImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ImagePreview extends BasePage {

	private ViewPager viewPager;
	private int position;
	/**
	 * Elements are DraftImage or KTPromoteUnit; the adapter gives any other type no page, and the
	 * checkbox logic skips promotion pages.
	 */
	private List<Object> items;
	/**
	 * A copy of the caller's list, so ticking and unticking here never changes the list passed in
	 * attrs.
	 */
	private ArrayList<DraftImage> selectedItems; // 被选中的图片
	private FrameLayout titleLayout;
	private FrameLayout bottomLayout;
	private TextView titleText;
	private TextView countText;
	private ImageView backButton;
	private ImageView okButton;
	private ImageView downloadButton;
	private ImageView checkBox;
	/**
	 * Upper bound on selectedItems.size(); the checkbox refuses to add once the size reaches it.
	 */
	private int maxSelect;
	/* The default number of the max select photos */
	private int defaultMaxSelect = AppConfig.topicImageMaxCount;
	/**
	 * Maps a page position to the sized URL that loaded for it; an entry exists only for network
	 * images that loaded, and destroyItem drops it when the page is removed.
	 */
	HashMap<Integer, String> savedPaths;
	private boolean promoteEnabled;
	/**
	 * True hides the OK button, the count and the bottom bar, so the pager is view-only; a tap on
	 * an image then restores only the title bar.
	 */
	private boolean isPreview;
	private boolean fromOwnTopic;

	public ImagePreview(Context context, Intent data, HashMap<String, Object> attrs) {
		super(context, data, attrs);
		items = (List<Object>) attrs.get("image_urls");
		// A negative start index is clamped to 0. It must also be below items.size(), because
		// bindControls reads items.get(position).
		position = data.getIntExtra("image_postion", 0);
		if (position < 0) {
			position = 0;
		}
		isPreview = data.getBooleanExtra("image_isPreview", true);
		fromOwnTopic = data.getBooleanExtra("image_from_own_topic", false);
		// Falls back to AppConfig.topicImageMaxCount when the intent carries no limit.
		maxSelect = data.getIntExtra("image_select_max_count", defaultMaxSelect);
		List<DraftImage> selectedImages = (List<DraftImage>) attrs.get("selected_image_urls");

		// Built even when no selection was passed, so later code can call contains, add and size
		// without null checks.
		selectedItems = new ArrayList<DraftImage>();
		if (selectedImages != null) {
			selectedItems.addAll(selectedImages);
		}
		savedPaths = new HashMap<Integer, String>();
		promoteEnabled = data.getBooleanExtra("promote_enabled", false);
	}

	@Override
	protected void configure(PageConfig inoutConfig) {
		super.configure(inoutConfig);
		inoutConfig.layoutId = R.layout.lanvotec_more_imagepreview_layout;
		inoutConfig.pageName = "image_preview";
		inoutConfig.trackPageView = true;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		initViews(view);
		bindControls();
		setupViewPager();
	}

	/**
	 * Builds one page per element of items and keeps each page's view keyed by position so
	 * destroyItem can remove exactly that view.
	 */
	class ImagePagerAdapter extends PagerAdapter {
		HashMap<Integer, View> views;
		LayoutInflater inflater;

		public ImagePagerAdapter() {
			Activity activity = (Activity) SdkCore.getAppContext();
			LayoutInflater factory = activity.getLayoutInflater();
			inflater = LayoutInflater.from(SdkCore.getAppContext());
			views = new HashMap<Integer, View>();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * instantiateItem returns the page view itself as the key object, so identity comparison
		 * is enough to match them.
		 */
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			if (arg1 instanceof DraftImage) {

			} else if (arg1 instanceof KTPromoteUnit) {

			}
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * Besides detaching the view, forgets its saved URL, so after a page is recycled the
		 * download button stays hidden until that page loads again.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
			views.remove(position);
			savedPaths.remove(position);
		}

		/**
		 * Image pages get a fresh layout and an async load; promotion pages reuse the view the
		 * unit supplies; any other element type yields null and no page.
		 */
		@Override
		public Object instantiateItem(View container, final int position) {
			Object attribute = items.get(position);
			if (attribute instanceof DraftImage) {
				View view = inflater.inflate(R.layout.lanvotec_adapter_item_more_image_preview, null);
				final YoMoveImage image = (YoMoveImage) view.findViewById(R.id.lanvotec_more_imageview);
				image.translatable = false;
				DraftImage draftImage = (DraftImage) attribute;
				loadImage(image, draftImage, position);
				((ViewPager) container).addView(view);
				views.put(position, view);
				// Tapping the image toggles the title bar, and with it the bottom bar, to give an
				// unobstructed view.
				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean isShowing = titleLayout.getVisibility() == View.VISIBLE;
						if (isShowing) {
							Animation hide = AnimationUtils.loadAnimation(SdkCore.getAppContext(), R.anim.lanvotec_preview_title_to_show);
							titleLayout.startAnimation(hide);
							titleLayout.setVisibility(View.GONE);
							bottomLayout.setVisibility(View.GONE);
						} else {
							Animation show = AnimationUtils.loadAnimation(SdkCore.getAppContext(), R.anim.lanvotec_preview_title_to_close);
							titleLayout.startAnimation(show);
							titleLayout.setVisibility(View.VISIBLE);
							// In preview mode the bottom bar stays hidden, matching initViews.
							if (!isPreview) {
								bottomLayout.setVisibility(View.VISIBLE);
							}
						}
					}

				});
				return view;
			} else if (attribute instanceof KTPromoteUnit) {
				KTPromoteUnit promoteAd = (KTPromoteUnit) attribute;
				View view = promoteAd.getView(getPageContext(), null);
				// The unit's view may still be attached to an earlier parent; a view that has a
				// parent cannot be added to the pager, so the old parent is emptied first.
				ViewGroup parent = (ViewGroup) view.getParent();
				if (parent != null) {
					parent.removeAllViews();
				}
				((ViewPager) container).addView(view);
				views.put(position, view);
				return view;
			}
			return null;
		}
	}

	private void initViews(View view) {
		viewPager = (ViewPager) view.findViewById(R.id.lanvotec_more_imagepreview_viewpager);
		backButton = (ImageView) view.findViewById(R.id.lanvotec_more_imagepreview_title_left_imageview);
		okButton = (ImageView) view.findViewById(R.id.lanvotec_more_imagepreview_title_right_imageview);
		downloadButton = (ImageView) view.findViewById(R.id.lanvotec_more_imagepreview_title_right_download);
		checkBox = (ImageView) view.findViewById(R.id.lanvotec_more_imagepreview_bottom_right_checkbox);
		titleText = (TextView) view.findViewById(R.id.lanvotec_more_imagepreview_title_textview);
		countText = (TextView) view.findViewById(R.id.lanvotec_more_imagepreview_title_right_textview);
		titleLayout = (FrameLayout) view.findViewById(R.id.lanvotec_more_imagepreview_title_layout);
		bottomLayout = (FrameLayout) view.findViewById(R.id.lanvotec_more_imagepreview_bottom_layout);
		// Preview mode removes every selection control up front.
		if (isPreview) {
			okButton.setVisibility(View.GONE);
			countText.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
		}
	}

	private void bindControls() {
		countText.setText(selectedItems.size() + "");
		// Seeds the checkbox for the start page; for example, with position 2 and 10 items the
		// title below reads "3/10".
		boolean isChecked = selectedItems.contains(items.get(position));
		if (isChecked) {
			checkBox.setSelected(true);
		} else {
			checkBox.setSelected(false);
		}
		titleText.setText((position + 1) + "/" + items.size());
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NotificationEvent event = new NotificationEvent("kt_more_image_selected_back");
				event.obj = selectedItems;
				NotificationCenter.postNotification(event);
				// The check comes after posting, so the selection is broadcast even if the page
				// was already destroyed, while goBack is skipped in that case.
				if (isDestroyed()) {
					return;
				}
				getOwner().goBack(getPageContext());
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NotificationEvent event = new NotificationEvent("kt_more_image_selected_ok");
				event.obj = selectedItems;
				NotificationCenter.postNotification(event);
				if (isDestroyed()) {
					return;
				}
				getOwner().goBack(getPageContext());
			}
		});
		checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the pager's current page, not the start position, because the user may have
				// swiped since bindControls ran.
				int curPosition = viewPager.getCurrentItem();
				// Promotion pages cannot be selected, so a tap on them changes nothing.
				if (!(items.get(curPosition) instanceof DraftImage)) {
					return;
				}
				boolean selected = selectedItems.contains(items.get(curPosition));
				if (!checkBox.isSelected()) {

					if (!selected) {

						// With maxSelect 9 and 9 images already chosen, a tenth tap shows the
						// limit toast and leaves the box unticked.
						if (maxSelect <= selectedItems.size()) {
							CommonUtils.showToast(CommonUtils.formatString(SdkCore.getAppContext().getString(R.string.kt_max_of_photos), maxSelect));
							checkBox.setSelected(false);
							return;
						}

						DraftImage draftImage = (DraftImage) items.get(curPosition);
						selectedItems.add(draftImage);
						checkBox.setSelected(true);
					}

				} else {
					// Unticking removes the image only if the list contains it; contains and
					// remove rely on DraftImage's equals.
					checkBox.setSelected(false);
					if (selected) {
						selectedItems.remove(items.get(curPosition));
					}
				}
				// Runs after both add and remove so the counter always matches selectedItems.
				countText.setText(selectedItems.size() + "");
			}
		});

		downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only pages whose network image loaded have an entry here, which is why the
				// button is hidden on the other pages.
				final String url = savedPaths.get(viewPager.getCurrentItem());
				BitmapCaches.getLargeCache().loadBitmap(url, new BitmapLoadCallback() {

					@Override
					public void onLoadStarted(String url) {

					}

					@Override
					public void onLoadFinished(String url, final Bitmap bitmap) {
						if (isDestroyed()) {
							return;
						}
						if (bitmap != null) {
							// JPEG encoding and the file write run on the bitmap thread pool, off
							// the main thread.
							BitmapUtil.getThreadPool().execute(new Runnable() {

								@Override
								public void run() {
									// Saving needs mounted external storage; otherwise the
									// unavailable toast is shown and nothing is written.
									if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
										String photoName = saveImage(BitmapUtil.bitmapToJpeg(bitmap));
										if (photoName != null) {
											CommonUtils.showToast(CommonUtils.formatString(SdkCore.getAppContext().getString(R.string.kt_saved), photoName));
										} else {
											CommonUtils.showToast(SdkCore.getAppContext().getResources().getString(R.string.kt_update_failed));
										}
									} else {
										CommonUtils.showToast(R.string.kt_sdcard_unavailable);
									}
								}
							});
						}
					}
				});
			}
		});
	}

	/**
	 * Attaches the adapter and the page listener, then moves to the start page; the listener is
	 * attached before setCurrentItem.
	 */
	private void setupViewPager() {
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.b();
		// The one-argument callback body refreshes the title counter, the checkbox, the download
		// button and the promotion impression for the given position.
		viewPager.a(new ViewPager.d() {
			@Override
			public void a(int position) {
				titleText.setText((viewPager.getCurrentItem() + 1) + "/" + items.size());
				boolean isChecked = selectedItems.contains(items.get(position));
				if (isChecked) {
					checkBox.setSelected(true);
				} else {
					checkBox.setSelected(false);
				}
				// The download button follows savedPaths, so it appears only for a page whose
				// network image has loaded.
				String url = savedPaths.get(viewPager.getCurrentItem());
				if (!TextUtils.isEmpty(url)) {
					downloadButton.setVisibility(View.VISIBLE);
				} else {
					downloadButton.setVisibility(View.GONE);
				}
				if (items.get(position) instanceof KTPromoteUnit) {
					((KTPromoteUnit) items.get(position)).logImpressed();
				}
			}

			@Override
			public void a(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void b(int position) {
			}
		});
		// Opens on the index read in the constructor instead of page 0.
		viewPager.setCurrentItem(position);
		viewPager.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Picks the first usable source in a fixed order: localPath, then url, then data; when all
	 * three are empty the image stays blank and no spinner is shown.
	 */
	private void loadImage(final YoMoveImage image, final DraftImage draftImage, final int position) {
		final byte[] data;
		final String path;
		final String url;
		data = draftImage.data;
		path = draftImage.localPath;
		url = draftImage.url;
		// Clears the view before the async load so nothing stale shows while the bitmap is
		// fetched.
		image.setImageBitmap(null);
		if (!TextUtils.isEmpty(path)) {
			showProgress();
			BitmapUtil.getThreadPool().execute(new Runnable() {

				@Override
				@TargetApi(3)
				public void run() {
					// Decodes the file on a pool thread with 1440 by 1440 passed as the size
					// limits, then posts the result to the main looper, because views may only be
					// touched on the main thread.
					final Bitmap bitmap = BitmapUtil.optimizeBitmap(path, 1440, 1440);
					Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							if (isDestroyed()) {
								return false;
							}
							hideProgress();
							Bitmap b = (Bitmap) msg.obj;
							// A failed decode shows the default album icon rather than leaving the
							// page empty.
							if (b == null) {
								Resources resources = getPageContext().getResources();
								Drawable drawable = resources.getDrawable(R.drawable.lanvotec_default_icon_album);
								image.setImageDrawable(drawable);
							} else {
								KTLog.d("LanvotecScreenshot", "Preview screenshot,size=" + b.getWidth() + "x" + b.getHeight());
								image.setImageBitmap(b);
							}
							image.setImageReady(true);
							return false;
						}
					});
					handler.obtainMessage(0, bitmap).sendToTarget();
				}
			});
		} else if (!TextUtils.isEmpty(url)) {
			showProgress();
			// Network images are requested at 720 by 1280 through appendImageSize; the same sized
			// URL is the one stored for download.
			final String sizedUrl = CommonUtils.appendImageSize(url, 720, 1280);
			BitmapCaches.getLargeCache().loadBitmap(sizedUrl, new BitmapLoadCallback() {

				@Override
				public void onLoadStarted(String url) {
				}

				@Override
				public void onLoadFinished(String url, Bitmap bitmap) {
					if (isDestroyed()) {
						return;
					}
					if (bitmap != null) {
						hideProgress();
						image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						// Recording the URL here is what later makes the download button usable
						// for this position.
						savedPaths.put(Integer.valueOf(position), sizedUrl);
						image.setImageBitmap(bitmap);
						image.setImageReady(true);
						// The button is shown only when the current page has a saved URL and this
						// draft's URL begins with "http"; otherwise it is hidden.
						String currentPath = savedPaths.get(viewPager.getCurrentItem());
						if (!TextUtils.isEmpty(currentPath)) {
							boolean isEnable = !TextUtils.isEmpty(draftImage.url) && draftImage.url.startsWith("http");
							downloadButton.setVisibility(isEnable ? View.VISIBLE : View.GONE);
						}
					} else {
						hideProgress();
						// On a failed load only a toast is shown; no savedPaths entry is made, so
						// the page never offers download.
						CommonUtils.showToast(R.string.kt_request_img_failed);
					}
				}
			});
		} else if (data != null) {
			// Raw bytes are decoded on the pool thread and handed back through a main-looper
			// Handler, as for local files.
			showProgress();
			BitmapUtil.getThreadPool().execute(new Runnable() {

				@Override
				@TargetApi(3)
				public void run() {
					final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							if (isDestroyed()) {
								return false;
							}
							hideProgress();
							Bitmap b = (Bitmap) msg.obj;
							if (b != null) {
								KTLog.d("LanvotecScreenshot", "Preview screenshot,size=" + b.getWidth() + "x" + b.getHeight());
							}
							// Unlike the local-file branch, a null decode result is set as is and
							// no fallback icon is used.
							image.setImageBitmap(b);
							image.setImageReady(true);
							return false;
						}
					});
					handler.obtainMessage(0, bitmap).sendToTarget();
				}
			});
		}
	}

	/**
	 * Shows the kt_progress view; hideProgress hides it again.
	 */
	private void showProgress() {
		View view = getView();
		View pdb = view.findViewById(R.id.kt_progress);
		pdb.setVisibility(View.VISIBLE);
	}

	/**
	 * Uses the single progress view shared by the whole page, so the first load to finish hides it
	 * even while other pages are still loading.
	 */
	private void hideProgress() {
		View view = getView();
		View pdb = view.findViewById(R.id.kt_progress);
		pdb.setVisibility(View.GONE);
	}

	/**
	 * Drops the shared state; async callbacks check isDestroyed first so they do not reach these
	 * nulled fields.
	 */
	@Override
	public void onDestroy(Context context) {
		savedPaths.clear();
		savedPaths = null;
		items = null;
		position = 0;
		selectedItems = null;
		super.onDestroy(context);
	}

	@Override
	public int[] getClickableIds() {
		return null;
	}

	@Override
	public void onBoundClick(View view) {
	}

	/**
	 * Does the same as the back button: it posts the selection, then leaves through the owner
	 * unless the page is already destroyed.
	 */
	@Override
	public void onBackPressed(Context context) {
		NotificationEvent event = new NotificationEvent("kt_more_image_selected_back");
		event.obj = selectedItems;
		NotificationCenter.postNotification(event);
		if (isDestroyed()) {
			return;
		}
		getOwner().goBack(getPageContext());
		super.onBackPressed(context);
	}

	/**
	 * Writes to <external storage>/elmetia/save/<getAppPackageName()>/elmetia_img_<time>.jpg. Returns
	 * the directory from writeFile, or null.
	 */
	private String saveImage(byte[] imageData) {
		File sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		if (sdDir == null) {
			return null;
		}
		long time = System.currentTimeMillis();
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// The file name is "elmetia_img_" plus the time formatted by TimeFormatter, so saves made
		// at different times get different names.
		String photoName = "elmetia_img_" + TimeFormatter.formatLogTime(getPageContext(), c.getTime()) + ".jpg";
		String photoPath = sdDir + "/elmetia/save/" + getAppPackageName() + "/";

		String path = writeFile(imageData, photoPath, photoName);
		return path;
	}

	/**
	 * Creates the directory if needed, writes the bytes to path plus photoName, and returns the
	 * directory path given, or null if any exception was thrown.
	 */
	private String writeFile(byte[] imageData, String path, String photoName) {
		File file;
		FileOutputStream fileOS = null;
		BufferedOutputStream Bos = null;
		try {
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
			String MFile = path + photoName;
			file = new File(MFile);
			fileOS = new FileOutputStream(file);
			Bos = new BufferedOutputStream(fileOS);
			Bos.write(imageData);
			// Asks the media scanner to index the new file so it shows up in gallery apps.
			SdkCore.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + MFile)));
		} catch (Exception e) {
			e.printStackTrace();
			path = null;
		} finally {
			// The buffered stream is closed first so its buffer is flushed into the file stream
			// before that is closed.
			if (Bos != null) {
				try {
					Bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileOS != null) {
				try {
					fileOS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return path;
	}

	/**
	 * Returns the app's package name, used as the folder name, or null if any lookup throws.
	 */
	private String getAppPackageName() {
		Context context = SdkCore.getAppContext();
		String packName;
		String versionName;
		int versionCode;
		try {
			packName = context.getPackageName();
			versionName = context.getPackageManager().getPackageInfo(packName, 0).versionName;
			versionCode = context.getPackageManager().getPackageInfo(packName, 0).versionCode;
			return packName;
		} catch (Exception e) {
			return null;
		}
	}
}
