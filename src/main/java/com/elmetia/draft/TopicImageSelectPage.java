/*
 * Collects and shows the images attached to a topic draft in a grid whose last cell is an add
 * tile. Pictures come from the picker menu or, for a shared screenshot, from a capture retried on
 * a timer. All of them pass through the page's Handler: saveAndNotifyImages appends to
 * draft.images first, and the flush message then inserts the grid tiles. Deleting or previewing a
 * tile goes through onItemEvent. The adapter and draft.images are kept in step, with the add tile
 * held outside the draft list.
 */
package com.elmetia.draft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.adapter.ImageItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.MenuPopup;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.model.DraftImage;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.ImagePicker;
import com.elmetia.topic.TopicDraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicImageSelectPage extends BasePage implements EmojiInputListener {

	/**
	 * Upper bound on draft images; the grid shows at most this many image tiles, plus the add tile
	 * until the bound is reached.
	 */
	private static final int maxImageCount =com.elmetia.core.AppConfig.topicImageMaxCount;
	private TopicDraft draft;
	private boolean isShareScreenshot;
	private boolean hasPreviewAnimation=true;
	/**
	 * Counts timed screenshot re-attempts; it only grows, so at most six retries happen over the
	 * page's life.
	 */
	private int previewRetryCount;

	private GridView imageGrid;

	private ItemAdapter imageAdapter;

	/**
	 * Kept so deletion can re-append the same tile after a full grid removed it.
	 */
	private ImageItem addImageItem;

	/**
	 * Static, so every instance sees the value set by the most recent onViewCreated: 6 in
	 * landscape, 4 otherwise.
	 */
	public static int columnCount;

	public TopicImageSelectPage(Context activity, HashMap<String,Object>params) {
		super(activity);
		// A draft must be supplied under "draft" even when the two flags are absent, since it is
		// dereferenced right after.
		if(params!=null){
			if(params.containsKey("isShareScreenshot")){
				this.isShareScreenshot=(Boolean)params.get("isShareScreenshot");
			}
			if(params.containsKey("hasPreviewImageAnimation")){
				this.hasPreviewAnimation=(Boolean)params.get("hasPreviewImageAnimation");
			}
			this.draft = (TopicDraft) params.get("draft");
		}
		// Created here so later additions can append without null checks.
		if (this.draft.images == null) {
			this.draft.images = new ArrayList<DraftImage>();
		}
	}

	@Override
	protected void configure(PageConfig conf) {
		super.configure(conf);
		conf.layoutId = R.layout.lanvotec_create_or_reply_topic_select_image_layout;
	}

	@Override
	protected void onViewCreated(Context activity,View root) {
		super.onViewCreated(activity,root);

		imageGrid = (GridView) root.findViewById(R.id.lanvotec_createtopic_image_group);
		if(getPageContext().getResources()
				.getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE){
			columnCount = 6;
		}else{
			columnCount = 4;
		}

		imageGrid .setNumColumns(columnCount);

		List<ListItem> items = new ArrayList<ListItem>();
		if (!FeatureFlags.isEnabled(4096L)
				&& !FeatureFlags.isEnabled(2048L)) {
			// do nothing
		}

		// The add tile's DraftImage carries only a bitmap; its null localPath is what onItemEvent
		// uses to tell it apart from real images.
		DraftImage img = new DraftImage();
		img.bitmap = BitmapFactory.decodeResource(getPageContext().getResources(), R.drawable.lanvotec_button_add_image_icon);
		this.addImageItem = new ImageItem(this, img);
		items.add(this.addImageItem);

		imageAdapter = new ItemAdapter(getPageContext(), imageGrid, items);
		imageGrid.setAdapter(imageAdapter);

		// Images already in the draft become tiles directly, without going back through
		// saveAndNotifyImages, so they are not added to the draft a second time.
		if (!draft.images.isEmpty()) {
			addImages(draft.images);
		}
		showContent();
		
		// Runs last so the delayed capture finds the adapter already built.
		scheduleScreenshotEdit();
	}

	


	/**
	 * 保存用户选择的图片
	 * 
	 * @param draftImage
	 */
	private void addSelectedImage(final DraftImage draftImage) {
		// Captures without a decoded bitmap are dropped silently.
		if (draftImage.bitmap != null) {
			ArrayList<DraftImage> imgs=new ArrayList<DraftImage>();
			imgs.add(draftImage);
			saveAndNotifyImages(imgs);
		} 
	}

	/**
	 * 添加新的图片
	 * 
	 * @param images
	 */
	private void addImages(List<DraftImage> images) {
		// Null entries in the list get no tile.
		int count = images == null ? 0 : images.size();
		List<ListItem> newImages = null;
		if (count > 0) {
			newImages = new ArrayList<ListItem>();
			for (int index = 0; index < count; index++) {
				DraftImage image = images.get(index);
				if (image != null) {
					ImageItem item = new ImageItem(this, image);
					newImages.add(item);
				}
			}
		}

		// Adapter count includes the add tile. With a limit of 9, count 4 (three images plus add
		// tile) and 2 new gives 6 < 10, so they go in at index 3, before the add tile. Count 4
		// plus 6 new equals 10, so the add tile is removed and the images appended, filling the
		// grid. A larger total leaves the adapter unchanged.
		if (imageAdapter.getCount() + newImages.size() < maxImageCount + 1) {
			// 还没有超过最大数量，插入倒数第二位置
			imageAdapter.addAllAt(newImages, imageAdapter.getCount() - 1);
			imageAdapter.notifyChanged();
		} else if (imageAdapter.getCount() + newImages.size() == maxImageCount + 1) {
			// 添加
			imageAdapter.removeItem((ListItem) imageAdapter
					.getItem(imageAdapter.getCount() - 1));
			imageAdapter.addAll(newImages);
			imageAdapter.notifyChanged();
		}
		showContent();
	}
	
	private void scheduleScreenshotEdit(){
		if (this.isShareScreenshot) {
			// 直接打开编辑界面
			getHandler().sendEmptyMessageDelayed(MESSAGE_EDITPHOTO,
					200);
		} 
	}


	/**
	 * Message codes handled in handleMessage; MESSAGE_ADD_IMAGE carries the tapped list item in
	 * obj.
	 */
	private final static int MESSAGE_SELECTED_PHOTO = 1; // 选择了照片
	private final static int MESSAGE_ADD_IMAGE = 2; // 添加图片
	private final static int MESSAGE_FLUSH_IMAGE_ADAPTER = 3;
	private final static int MESSAGE_EDITPHOTO = 4;// 截屏后的图片

	

	/**
	 * 保存
	 * 
	 * @param imgs
	 */
	private void saveAndNotifyImages(ArrayList<DraftImage> imgs) {
		// The draft list is updated at once, but grid tiles appear only when the Handler delivers
		// the flush message, so images is also passed along as msg.obj.
		draft.images.addAll(imgs);
		Message msg = getHandler().obtainMessage(MESSAGE_FLUSH_IMAGE_ADAPTER);
		msg.obj = imgs;
		msg.sendToTarget();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_FLUSH_IMAGE_ADAPTER: {
			// Posted before the tiles are added, on every flush, even an empty one.
			NotificationCenter.postNotification(new NotificationEvent("kt.selectedimage"));
			final ArrayList<DraftImage> imgs = (ArrayList<DraftImage>) msg.obj;
			if (imgs.size() > 0) {
				addImages(imgs);
			}
			// Ends the spinner shown when the picker callback started saving.
			hideLoading();
		}
			break;
		case MESSAGE_EDITPHOTO:{
			ImagePicker.captureScreenshot((Activity) getPageContext(), false,
					new ImagePicker.ImageCallback() {

						@Override
						public void onResult(byte requestCode,ArrayList<DraftImage> images) {
							if(isDestroyed()){
								return ;
							}
							// Only the first returned image is used.
							DraftImage result=images == null ? null : images.get(0);
							if (images != null && result!=null && result.uri!=null) {
								Handler h = getHandler();
								// Drops any pending retry so a success is not followed by another
								// capture.
								h.removeMessages(MESSAGE_EDITPHOTO);
								if(hasPreviewAnimation){
									PageUtils.showImagePreviewFromSource(getPageContext().getContentResolver(),
											result.uri);
								}
								result.needBackup=true;
								h.sendMessage(h.obtainMessage(MESSAGE_SELECTED_PHOTO,
										result));
							} else {
								// On a missing image or uri, tries again after 200 ms.
								if(previewRetryCount<6){
									getHandler().sendEmptyMessageDelayed(MESSAGE_EDITPHOTO, 200);
									previewRetryCount++;
								}
							}
						}
					});
		}
			break;
		// This case returns directly and skips super.handleMessage; the other cases fall through
		// to it.
		case MESSAGE_SELECTED_PHOTO:
			addSelectedImage((DraftImage) msg.obj);
			return true;
		case MESSAGE_ADD_IMAGE:
			// Remaining slots, e.g. limit 9 with 7 images gives 2, which caps how many the picker
			// may return; at 0 no menu opens.
			int leftNum=maxImageCount - draft.images.size();
			if (leftNum > 0) {
				MenuPopup.MenuParams menuParams = new MenuPopup.MenuParams();
				menuParams.bounds = new Rect();
				// The menu bounds come from the view two levels above the page's root.
				View wrapper = (View) getView().getParent()
						.getParent();
				wrapper.getGlobalVisibleRect(menuParams.bounds);
				KeyboardUtil.hideKeyboard(getView());
				// The menu is anchored on the grid view that shows the tapped item from msg.obj.
				ImagePicker.bindAddImageMenu(TopicImageSelectPage.this,
						(Activity) getPageContext(),
						PageUtils.findViewForItem(imageGrid, msg.obj),
						true,true, leftNum, new ImagePicker.ImageCallback() {

							@Override
							public void onResult(byte requestCode,ArrayList<DraftImage> imgs) {
								if(imgs!=null){
									showLoading();
									saveAndNotifyImages(imgs);
								}

							}

						}, menuParams);
			}
			break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onItemEvent(ListItem item, int actionId, Object param) {
		// Callers send the item's DraftImage as param.
		final DraftImage draftImage = (DraftImage) param;
		switch (actionId) {
		case 0:
			// 删除
			imageAdapter.removeItem(item);
			draft.images.remove(draftImage);
			// When the grid was full the add tile had been removed; it is appended again so a free
			// slot can be filled.
			if(imageAdapter.getItem( imageAdapter.getCount() - 1)!=addImageItem){
				imageAdapter.addItem(addImageItem);
			}
			imageAdapter.notifyChanged();
			NotificationCenter.postNotification(new NotificationEvent("kt.selectedimage"));
			return;
		case 1:
			// 小图预览
			if (draftImage.localPath == null) {
				//add 
				Message msg = Message.obtain();
				msg.obj = item;
				msg.what = MESSAGE_ADD_IMAGE;
				getHandler().sendMessage(msg);
				return;
			}
			// A real image opens the previewer at its index in draft.images, with the remaining
			// slot count; the same list is passed under both keys.
			Intent intent = new Intent();
			HashMap<String,Object>params=new HashMap<String,Object>();
			intent.putExtra("image_isPreview", true);
			intent.putExtra("image_from_own_topic", true);
			intent.putExtra("image_postion", draft.images.indexOf(draftImage));
			intent.putExtra("image_select_max_count", maxImageCount
					- draft.images.size());
			
			params.put("selected_image_urls", draft.images);
			params.put("image_urls", draft.images);
			PageUtils.showImagePreview(intent, params, TopicImageSelectPage.this);
			return;
		}
	}

}
