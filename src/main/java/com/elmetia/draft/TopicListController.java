/*
 * Drives a full-screen topic list page for one category, plus a header of pinned topics and a
 * floating add button. When the view is created it shows a loader and sends two requests: one for
 * pinned topics and one for a page of the category's topics. Each page of topics triggers a
 * follow-up summaries request keyed by comma-joined topic ids. Matching summaries are merged into
 * the Topic models, and the models are then wrapped as list items chosen by the read mode. A first
 * page replaces the adapter and the shared topics list, while later pages append to both.
 * Notifications animate the add button on scroll, switch category, re-wrap items when the display
 * mode changes, and refresh summaries after login or a new reply.
 */
package com.elmetia.draft;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.lanvotec.net.KTNetDownloadRequest;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.PrefStore;
import com.lanvotec.util.SysUtils;
import com.elmetia.adapter.PromoItem;
import com.elmetia.adapter.PromoteUnitAdapter;
import com.elmetia.adapter.SimpleTopicItem;
import com.elmetia.adapter.TopicCardItem;
import com.elmetia.adapter.TopicItem;
import com.elmetia.analytics.EventTracker;
import com.elmetia.topic.TopicDraft;
import com.elmetia.topic.TopicDraftManager;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.KTSharedProps;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.MenuPopup;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.model.AppDetail;
import com.elmetia.model.JsonModel;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.KTBaseInfo.TopicCategory;
import com.elmetia.model.Paginator;
import com.elmetia.model.Topic;
import com.elmetia.model.Topic.TopicState;
import com.elmetia.model.TopicWrapper;
import com.elmetia.net.NetManager.RequestOptions;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.topic.ui.ScrollLoadHelper.LoadState;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.menu.CountryAdapter;
import com.elmetia.widget.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * 
 * topic列表界面控制器
 * 
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class TopicListController extends TopicListPage implements EmojiInputListener {

	public static boolean autoRefresh = true;

	/**
	 * Category whose topics are requested. It is 0 unless the intent carries "category_id", and
	 * the "kt.selectedcategory" event replaces it before a full refresh.
	 */
	private int categoryId = 0;

	/** 置顶layout布局 */
	private View stickLayout;

	/**
	 * Backing list of the current adapter. A first page replaces it, and later pages append to it.
	 * It is null before the first bind and after onDestroy, and the display-mode branch checks for
	 * that.
	 */
	private ArrayList<ListItem> topics;

	/** 加 */
	private TextView addButton;

	/**
	 * Keys of the two initial requests that have answered. When it is non-null, the loader hides
	 * only once both keys are present, and then the table is dropped. While it is null, each
	 * callback hides the loader on its own.
	 */
	private Hashtable<String, String> pendingRequests;

	/**
	 * Running total of items reported by topic-list responses through getCount(). It is reset to 0
	 * by onRefresh and by "kt.deletedtopic".
	 */
	private int loadedCount;

	/**
	 * Pull state taken once the view exists. It is cleared on destroy together with topics.
	 */
	private LoadState loader;

	public TopicListController(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);

		// Only a non-null intent is read, so a null intent leaves categoryId at 0.
		setPageController(OverlayController.getPanel());
		if (intent != null) {
			categoryId = intent.getIntExtra("category_id", 0);
		}
	}

	/**
	 * Both ad positions are looked up once per instance. getAdPosition picks between them by read
	 * mode.
	 */
	final KTPromotePosition topicListAdPosition = KTPromoteManager.positionById("ad_topic_list");
	final KTPromotePosition simpleTopicListAdPosition = KTPromoteManager.positionById("ad_topic_simple_list");

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		// Summary read mode maps to "simple_topic_list" and every other mode to "topics". The same
		// rule fills the "pageSource" extras and is applied again after a display-mode change.
		config.pageName = KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY ? "simple_topic_list" : "topics";
		config.trackPageView = true;
	}

	@Override
	protected String[] getEventNames() {
		// This page's event names come first and the inherited ones follow. Every name here is
		// delivered to handleNotification below.
		return mergeArrays(new String[] { "kt.loginregister.finish", "kt.toppedtopics.read", "kt.scrollup", "kt.scrolldown", "kt.deletedtopic",
				"kt.selectedcategory", "kt.categorytopicchange", "kt.topiclistdisplaymodechange" }, super.getEventNames());
	}

	/**
	 * Concatenates two arrays. For example, lengths 8 and 3 give an 11-slot array, with arr2
	 * copied in starting at index 8.
	 */
	private String[] mergeArrays(String[] arr1, String[] arr2) {
		String[] dest = new String[arr1.length + arr2.length];
		System.arraycopy(arr1, 0, dest, 0, arr1.length);
		System.arraycopy(arr2, 0, dest, arr1.length, arr2.length);
		return dest;
	}

	@Override
	protected View createView(Context context) {
		View root = super.createView(context);
		addButton = (TextView) root.findViewById(R.id.lanvotec_topic_addbutton);
		addButton.setVisibility(View.VISIBLE);
		// The add button label uses size 16 when the language code is "zh-Hans" and 12 for any
		// other language.
		if (SysUtils.iOSStyleLanguage(SdkCore.getAppContext()).equals("zh-Hans")) {
			addButton.setTextSize(16);
		} else {
			addButton.setTextSize(12);
		}

		// Entry animation with overshoot. Its start callback re-enables and shows the button,
		// which undoes the disable applied when a scroll-up animation ends.
		Animation animation = AnimationUtils.loadAnimation(getPageContext(), R.anim.lanvotec_bottom_in);
		animation.setInterpolator(new OvershootInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (addButton != null) {
					addButton.setEnabled(true);
					addButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		addButton.startAnimation(animation);
		PageUtils.clearFocusOnScroll(listView);
		return root;
	}

	@Override
	protected View createTitleBar(Context context) {
		// No title bar is built for this page.
		return null;
	}

	@Override
	protected void onViewCreated(Context context, View layout) {
		super.onViewCreated(context, layout);

		// After 300 ms the handler checks for a pending share-image action and may open the
		// category menu. The handler itself returns early if the page has been destroyed by then.
		menuHandler.sendEmptyMessageDelayed(0, 300);

		LayoutInflater inflater = ((Activity) getPageContext()).getLayoutInflater();
		// Inflated without a parent. The inner pinned block stays GONE until showStickTopic
		// receives data. The header is added as non-selectable, and it is added before
		// setupAdapter installs an adapter.
		stickLayout = inflater.inflate(R.layout.lanvotec_topic_stick_layout, null);
		stickLayout.findViewById(R.id.lanvotec_stick_layout).setVisibility(View.GONE);
		listView.addHeaderView(stickLayout, null, false);

		// An empty adapter is installed first, so the list has an adapter before any data arrives.
		setupAdapter(layout);

		loader = getPullState();
		// The loader is shown before both initial requests start, and their callbacks are what
		// hide it.
		showLoading();
		requestToppedTopics(false);
		requestTopicList(categoryId);
	}

	@Override
	public void onDestroy(Context context) {
		// Dropping these references means later reads must tolerate null. The display-mode branch
		// of handleNotification does this.
		topics = null;
		loader = null;

		super.onDestroy(context);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);

		// Scroll observers are registered only while the page is resumed and are removed in
		// onPause. The add button therefore animates only while the page is visible.
		NotificationCenter.addObserver(this, "kt.scrollup");
		NotificationCenter.addObserver(this, "kt.scrolldown");
	}

	@Override
	public void onPause(Context context) {
		// The keyboard is hidden before the base pause logic runs.
		KeyboardUtil.hideKeyboard(getView());

		super.onPause(context);

		NotificationCenter.removeObserverForName(this, "kt.scrollup");
		NotificationCenter.removeObserverForName(this, "kt.scrolldown");
	}

	/**
	 * Needs a logged-in user, and otherwise returns without a menu. It builds a popup listing
	 * every topic category, anchored at the add button. Picking an entry opens a draft editor
	 * whose draft is pre-set to that category.
	 */
	private void showCategoryMenu() {
		if (!PageUtils.ensureLoggedInWithIntent(this, null))
			return;

		KeyboardUtil.hideKeyboard(getView());

		final ArrayList<TopicCategory> categories = KTBaseInfo.topicCategories;
		final Context context = getPageContext();

		CountryAdapter adapter = new CountryAdapter(context);

		int i = 0;
		for (TopicCategory category : categories) {
			MenuItemImpl menuItem = new MenuItemImpl(context);
			menuItem.setTitle(category.categoryName);
			// The item id is the index into categories, so onItemSelected can map back. For
			// example, the third category gets id 2 and is read back as categories.get(2).
			menuItem.setItemId(i);

			adapter.addItem(menuItem);
			i++;
		}

		MenuPopup.MenuParams p = new MenuPopup.MenuParams();
		p.menu = adapter;
		// The first entry is always shown as checked.
		p.checkedItemIndex = 0;
		p.anchorView = getView().findViewById(R.id.lanvotec_topic_addbutton);
		p.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		p.callback = new com.elmetia.widget.menu.MenuPopup.Callback() {

			@Override
			public void onItemSelected(com.elmetia.widget.menu.MenuPopup menu, MenuItem item) {
				TopicCategory category = categories.get(item.getItemId());

				Intent intent = new Intent();
				intent.putExtra("pageSource", KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY ? "simple_topic_list" : "topics");

				HashMap<String, Object> data = new HashMap<String, Object>();
				// A new text draft is created for each selection, with its category taken from the
				// chosen entry.
				TopicDraft draft = TopicDraftManager.createTextDraft(getPageContext());
				draft.category = category.categoryId;
				data.put("draft", draft);

				DraftEditPage replyPage = new DraftEditPage(getPageContext(), intent, data);
				presentPage(getPageContext(), replyPage);
			}

			@Override
			public void onDismissed(com.elmetia.widget.menu.MenuPopup menu) {
			}
		};

		showMenu(p);
	}

	/**
	 * Runs on the main looper, so the menu is always built on the UI thread. The isDestroyed check
	 * covers the delay between posting and delivery.
	 */
	private Handler menuHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			if (isDestroyed())
				return;
			showCategoryMenuForShareImage();
		}

	};

	private void showCategoryMenuForShareImage() {
		if (isDestroyed())
			return;
		// The menu opens only when a share-image action is pending.
		if (TopicActions.isShareImageAction())
			showCategoryMenu();
	}

	private void setupAdapter(View layout) {
		Activity activity = (Activity) getPageContext();

		// Created with null items. setTopicItems or updateTopicItems replaces this adapter on the
		// first page bind.
		ItemAdapter itemAdapter = new ItemAdapter(activity, listView, null);

		listView.setAdapter(itemAdapter);
	}

	/**
	 * Paging hook from the base page. It loads the next range for the current category, with
	 * offsets read from the pull state.
	 */
	@Override
	protected void requestItems() {
		requestTopicList(categoryId);
	}

	// ======================= 请求数据 ==============================================

	/**
	 * 
	 * 请求置顶的topic数据
	 * 
	 */
	private void requestToppedTopics(final boolean auto) {
		getPullStartOffset();
		// Pinned topics are always requested from offset 0 with a single page size, and the
		// request's first argument is 0.
		int offset = 0;
		int limit = getPageSize();
		RequestOptions options = RequestOptions.obtain();
		// The refresh flag is true when called from onRefresh and false on the first load.
		options.refresh = auto;
		KTNetRequest request = TopicRequests.getToppedTopics(0, offset, limit, options, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object m, Object m1) {
				// refreshDone runs before the destroyed check, so the pull view is released even
				// for a dead page.
				getPullRefreshView().refreshDone();
				if (isDestroyed())
					return;
				Paginator<JsonModel> model = null;
				if (pendingRequests != null) {
					pendingRequests.put("topicListTopped", "topicListTopped");
					if (pendingRequests.size() == 2) {
						hideLoading();
						pendingRequests.clear();
						pendingRequests = null;
					}
				} else {
					hideLoading();
				}
				if (success) {
					model = (Paginator<JsonModel>) m;

					// A null payload leaves the pinned header as it was.
					if (model == null)
						return;

					ArrayList<JsonModel> stickTopics = model.getItems();
					showStickTopic(stickTopics);
				} else {
					// On failure, the error code is logged and its description is shown as a
					// toast.
					KTError error = (KTError) m1;
					KTLog.d("KTTopicListController", "getTopicTopped failed, errorCode = " + error.code);
					CommonUtils.showToast(error.description);
				}
			}
		});

		addRequest(request);
	}

	/**
	 * 
	 * 请求topic列表数据
	 * 
	 */
	private void requestTopicList(int categoryId) {

		final Context context = getPageContext();

		// Both offsets are captured when the request is sent. The end offset travels to
		// updateTopicItems as its startOffset, and that value decides between replace and append.
		final int offset = getPullStartOffset();
		int limit = getPageSize();
		final int alreadyRequestedCount = getPullEndOffset();
		// The "more" event is tracked only for a page beyond offset 0 when topics are already
		// shown.
		if (offset > 0 && topics != null && !topics.isEmpty()) {
			EventTracker.trackEvent(context, "elmetia_community_topic_more", null);
		}

		RequestOptions options = RequestOptions.obtain();
		// The refresh flag comes from consumeReloadFlag. The callback later reads isRefresh() from
		// the request and hands that value on as the summaries' refresh flag.
		options.refresh = consumeReloadFlag();
		KTNetRequest request = TopicRequests.getTopicList(categoryId, offset, limit, options, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object m, Object m2) {
				getPullRefreshView().refreshDone();
				if (isDestroyed())
					return;

				if (pendingRequests != null) {
					pendingRequests.put("topicList", "topicList");
					if (pendingRequests.size() == 2) {
						hideLoading();
						pendingRequests.clear();
						pendingRequests = null;
					}
				} else {
					hideLoading();
				}

				Paginator<JsonModel> result = null;
				if (success) {
					result = (Paginator<JsonModel>) m;
					if (result == null)
						return;

					ArrayList<JsonModel> list = result.getItems();
					int count = result.getCount();
					result.getTotal();
					// count is the size reported for this page, not the running total.
					loadedCount += count;

					// The request is cast to KTNetDownloadRequest to read its refresh state.
					requestSummaryAndBind(result, list, alreadyRequestedCount, ((KTNetDownloadRequest) request).isRefresh());

				} else {
					KTError error = (KTError) m2;
					KTLog.d("KTTopicListController", "postRequestTopicData failed, errorCode = " + error.code);
					CommonUtils.showToast(error.description);
				}
			}
		});

		addRequest(request);

	}

	/**
	 * 
	 * 整合topic模型和摘要，设置items到列表中
	 * 
	 */
	private void requestTopicSummaries(final ArrayList<ListItem> items, boolean auto) {

		int listSize = items == null ? 0 : items.size();
		boolean hasTopic = false;

		for (int i = 0; i < listSize; ++i) {
			if (items.get(i) instanceof TopicItem) {
				hasTopic = true;
				break;
			}
		}

		if (!hasTopic) { // 检查是否有Topic, 有Topic 拉摘要
			return;
		}

		String topicids = "";
		for (int i = 0; i < listSize; ++i) {

			if (items.get(i) instanceof TopicItem) {
				Topic topic = (Topic) (items.get(i).getModel());
				// Builds the id list. For example, topics 5 and 9 with a promo row between them
				// give "5,9," here, and the trim below turns it into "5,9".
				topicids += topic.topicId + ",";
			}
		}
		if (topicids.length() > 0) {
			topicids = topicids.substring(0, topicids.length() - 1);
		}

		RequestOptions options = RequestOptions.obtain();
		options.refresh = auto;
		int request = TopicRequests.getTopicSummaries(topicids, options, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object m, Object m2) {
				Paginator<TopicState> result = null;

				hideLoading();

				if (success) {

					result = (Paginator<TopicState>) m;
					if (result != null) {

						ArrayList<TopicState> summaries = result.getItems();
						for (int i = 0; i < listSize; ++i) {

							if (items.get(i) instanceof TopicItem) {
								Topic displayItem = (Topic) items.get(i).getModel();

								int resultSize = summaries == null ? 0 : summaries.size();
								for (int j = 0; j < resultSize; ++j) {
									// Ids are compared with ==. The first matching summary per
									// topic is applied and the inner loop then stops.
									if (displayItem.topicId == summaries.get(j).topicId) {
										summaries.get(j).applyTo(displayItem);
										break;
									}
								}
							}
						}

						setTopicItems(items, 0);
					}

					showContent();

				} else {
					KTError error = (KTError) m2;
					KTLog.d("KTTopicListController", "topicSummaries failed, errorCode = " + error.code);
					CommonUtils.showToast(error.description);
				}
			}
		});
		addRequest(request);
	}

	/**
	 * Binds one page of topics. A page with no Topic content is reported and bound right away.
	 * Otherwise summaries are fetched first. On success they are merged into the models and the
	 * page is bound, and a null summary payload leaves the page unbound. On failure an error toast
	 * appears and content is shown without binding. onDataLoaded is always called, with the
	 * failure flag equal to !success.
	 */
	private void requestSummaryAndBind(final Paginator<JsonModel> result, final ArrayList<JsonModel> list, final int alreadyRequestedCount,
			boolean auto) {
		int listSize = list == null ? 0 : list.size();
		boolean hasTopic = false;
		for (int i = 0; i < listSize; ++i) {
			// Every element must be a TopicWrapper, or this cast throws.
			TopicWrapper tw = (TopicWrapper) list.get(i);
			if (tw.content instanceof Topic) {
				hasTopic = true;
				break;
			}
		}

		if (!hasTopic) { // 检查是否有Topic, 有Topic 拉摘要, 否则直接显示
			// Reported as not failed before binding.
			onDataLoaded(result, false, getPageSize());
			updateTopicItems(wrapTopics(list), alreadyRequestedCount);
			showContent();
			return;
		}

		String topicids = "";
		for (int i = 0; i < listSize; ++i) {
			TopicWrapper tw = (TopicWrapper) list.get(i);
			if (tw.content instanceof Topic) {
				Topic topic = (Topic) tw.content;
				topicids += topic.topicId + ",";
			}
		}
		if (topicids.length() > 0) {
			topicids = topicids.substring(0, topicids.length() - 1);
		}

		RequestOptions options = RequestOptions.obtain();
		options.refresh = auto;
		int request = TopicRequests.getTopicSummaries(topicids, options, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object m, Object m2) {
				Paginator<TopicState> summaryPage = null;

				hideLoading();

				if (success) {

					summaryPage = (Paginator<TopicState>) m;
					if (summaryPage != null) {

						ArrayList<TopicState> summaries = summaryPage.getItems();
						for (int i = 0; i < listSize; ++i) {

							TopicWrapper tw = (TopicWrapper) list.get(i);
							if (tw.content instanceof Topic) {
								Topic displayItem = (Topic) tw.content;

								int resultSize = summaries == null ? 0 : summaries.size();
								for (int j = 0; j < resultSize; ++j) {
									if (displayItem.topicId == summaries.get(j).topicId) {
										summaries.get(j).applyTo(displayItem);
										break;
									}
								}
							}
						}
						updateTopicItems(wrapTopics(list), alreadyRequestedCount);
					}

					showContent();

				} else {
					KTError error = (KTError) m2;
					KTLog.d("KTTopicListController", "topicSummaries failed, errorCode = " + error.code);
					CommonUtils.showToast(error.description);
					showContentImmediately();
				}

				// This runs for both success and failure, after any binding above.
				onDataLoaded(result, !success, getPageSize());
			}
		});
		addRequest(request);
	}

	/**
	 * Maps wrapped models to list items. Summary mode uses the simple topic and card item types,
	 * and any other mode uses the full ones. Content that is neither Topic nor AppDetail is
	 * dropped. The index given to promo items is the position in the source list, so skipped
	 * entries still count.
	 */
	private ArrayList<ListItem> wrapTopics(ArrayList<JsonModel> list) {
		int listSize = list == null ? 0 : list.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < listSize; ++i) {
			TopicWrapper tw = (TopicWrapper) list.get(i);
			if (tw.content instanceof Topic) {
				if (KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY) {
					items.add(new SimpleTopicItem(this, (Topic) tw.content));
				} else {
					items.add(new TopicItem(this, (Topic) tw.content));
				}
			} else if (tw.content instanceof AppDetail) {
				if (KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY) {
					items.add(new TopicCardItem((AppDetail) tw.content, this, i));
				} else {
					items.add(new PromoItem((AppDetail) tw.content, this, i));
				}
			}
		}
		return items;
	}

	// ----------------------------------------------------------
	// -----------------STICK------------------------------------
	// ----------------------------------------------------------

	/**
	 * 
	 * 显示置顶布局
	 * 
	 * @param data
	 *            帖子model
	 */
	private void showStickTopic(ArrayList<JsonModel> data) {
		// Null or empty data hides the pinned block and leaves the badge and click listener
		// untouched.
		if (data == null || data.size() == 0) {
			stickLayout.findViewById(R.id.lanvotec_stick_layout).setVisibility(View.GONE);
			return;
		}

		stickLayout.findViewById(R.id.lanvotec_stick_layout).setVisibility(View.VISIBLE);
		// Only the first pinned topic is previewed, and it must be a Topic.
		Topic topic = (Topic) data.get(0);
		KTEmojiText contentView = (KTEmojiText) stickLayout.findViewById(R.id.lanvotec_stick_content);
		contentView.setVisibility(View.VISIBLE);
		CharSequence contentToDisplay = topic.getDisplayContent();
		// Preview priority is: a trimmed non-blank title; else the display content, ellipsized to
		// the stick max width; else an image marker if there is a url or any image; else a video
		// marker if the topic has a video style and video is supported; otherwise the text is made
		// INVISIBLE, which keeps its space.
		if (!TextUtils.isEmpty(topic.title) && !TextUtils.isEmpty(topic.title.trim())) {
			contentView.setImageText(topic.title.trim());
		} else if (!TextUtils.isEmpty(contentToDisplay)) {
			contentView.setMaxWidth(SdkCore.getAppContext().getResources().getDimensionPixelSize(R.dimen.kt_topic_stick_max_width));
			contentView.setEllipsizedText(contentToDisplay, SdkCore.getAppContext().getResources()
					.getDimensionPixelSize(R.dimen.kt_topic_stick_max_width));
		} else if (!TextUtils.isEmpty(topic.url) || (topic.images != null && topic.images.size() > 0)) {
			contentView.setImageText("[" + SdkCore.getAppContext().getString(R.string.kt_tip_chattype_image) + "]");
		} else if (topic.videoStyle != null && FeatureFlags.MediaUtils.isVideoSupported()) {
			contentView.setImageText("[" + SdkCore.getAppContext().getString(R.string.kt_video) + "]");
		} else {
			contentView.setVisibility(View.INVISIBLE);
		}

		stickLayout.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onSafeClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("pageSource", "topics");
				// The header opens the second list controller with pageSource "topics". It is
				// built and presented with the application context rather than the page context.
				TopicListController2 controller = new TopicListController2(SdkCore.getAppContext(), intent, null);
				TopicListController.this.presentPage(SdkCore.getAppContext(), controller);
			}
		});

		// 显示未读topic数量
		String readids = getReadToppedTopicIds();
		// A null or empty stored list counts every pinned topic as unread.
		if (TextUtils.isEmpty(readids)) { // 全部未读
			((TextView) stickLayout.findViewById(R.id.lanvotec_stick_unread_num)).setText(data.size() + "");
			stickLayout.findViewById(R.id.lanvotec_stick_unread_num).setVisibility(View.VISIBLE);
		} else { // 有已读的topic
			// Stored ids are comma-separated, and each pinned id is compared as a string. For
			// example, pinned 3, 7 and 9 against stored "7,12" leaves 3 and 9 unread, so the badge
			// shows 2.
			String[] readIdArray = readids.split(",");
			int unreadNum = 0;
			for (int i = 0; i < data.size(); i++) {
				String topicId = String.valueOf(((Topic) data.get(i)).topicId);
				int j = 0;
				for (; j < readIdArray.length; j++) {
					if (topicId.equals(readIdArray[j]))
						break;
				}
				// The inner loop ran to the end without a match, so this topic has not been read.
				if (j == readIdArray.length) // 这个topic未读
					unreadNum++;
			}
			if (unreadNum > 0) {
				((TextView) stickLayout.findViewById(R.id.lanvotec_stick_unread_num)).setText(unreadNum + "");
				stickLayout.findViewById(R.id.lanvotec_stick_unread_num).setVisibility(View.VISIBLE);
			} else
				stickLayout.findViewById(R.id.lanvotec_stick_unread_num).setVisibility(View.GONE);
		}

	}

	/**
	 * 
	 * 得到已经看过的topicId列表
	 * 
	 */
	private synchronized static String getReadToppedTopicIds() {
		// Reads the comma-separated ids of pinned topics already read, from the default preference
		// store. It returns null when nothing has been saved.
		return PrefStore.getString(SdkCore.getAppContext(), null, "kt_readed_topic_topped_ids", null);
	}

	// ----------------------------------------------------------
	// -----------------ADAPTER------------------------------------
	// ----------------------------------------------------------

	/**
	 * 
	 * 设置topic item到列表中
	 * 
	 */
	private void setTopicItems(ArrayList<ListItem> items, int startOffset) {
		if (listView == null) {
			return;
		}

		if (isFirstPage(startOffset)) {
			topics = items;
			ItemAdapter adapter = new ItemAdapter(getPageContext(), listView, topics);
			listView.setAdapter(adapter);
			adapter.reportImpressions();
		} else {
			ItemAdapter itemAdapter = ItemAdapter.ofView(listView);

			int listSize = items == null ? 0 : items.size();
			for (int i = 0; i < listSize; i++) {
				ListItem item = items.get(i);
				item.setAdapter(itemAdapter);

				topics.add(item);
			}

			itemAdapter.notifyChanged();
		}
	}

	/** 根据当前显示模式选择广告位 */
	private KTPromotePosition getAdPosition() {
		// Summary mode uses the simple-list position and full-text mode the regular one. Any other
		// mode gets null.
		if (KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY) {
			return simpleTopicListAdPosition;
		}
		if (KTSharedProps.readMode == KTSharedProps.MODE_FULL_TEXT) {
			return topicListAdPosition;
		}
		return null;
	}

	/**
	 * Same replace-or-append rule as setTopicItems, but without reporting impressions. logAdLayout
	 * runs even when the list view is null, so items must not be null here.
	 */
	private void updateTopicItems(ArrayList<ListItem> items, int startOffset) {

		ItemAdapter itemAdapter = null;
		if (listView != null) {

			if (isFirstPage(startOffset)) {
				topics = items;
				itemAdapter = new ItemAdapter(getPageContext(), listView, topics);
				listView.setAdapter(itemAdapter);
			} else {
				itemAdapter = ItemAdapter.ofView(listView);

				int listSize = items == null ? 0 : items.size();
				for (int i = 0; i < listSize; i++) {
					ListItem item = items.get(i);
					item.setAdapter(itemAdapter);

					topics.add(item);
				}

				itemAdapter.notifyChanged();
			}
		}

		logAdLayout(startOffset, items.size());

		if (itemAdapter != null) {
			itemAdapter.notifyChanged();
		}
	}

	private void logAdLayout(int startOffset, int itemCount) {
		Resources resources = SdkCore.getAppContext().getResources();
		// Content width is the list width minus six card margins. For example, a 1080 px list with
		// 16 px margins gives 1080 - 96 = 984 px.
		final int contentWidth = LayoutMetrics.listRect.width() - (resources.getDimensionPixelSize(R.dimen.kt_card_hmargin) * 6);
		SysUtils.px2dip(SdkCore.getAppContext(), contentWidth);

		getAdPosition();
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { R.id.lanvotec_topic_addbutton, R.id.lanvotec_topic_addbutton_donothing };
	}

	@Override
	public void onBoundClick(View view) {
		// The add button opens an editor with an uncategorized text draft once login is ensured.
		// Login is checked with the same intent that is later passed to the editor.
		if (view.getId() == R.id.lanvotec_topic_addbutton) {

			Intent intent = new Intent();
			intent.putExtra("pageSource", KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY ? "simple_topic_list" : "topics");
			if (!PageUtils.ensureLoggedInWithIntent(this, intent))
				return;

			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("draft", TopicDraftManager.createTextDraft(getPageContext()));

			DraftEditPage reply = new DraftEditPage(getPageContext(), intent, data);
			presentPage(getPageContext(), reply);

		}
	}

	@Override
	public void onRefresh() {
		KTLog.v("KTTopicListController", "TopicList refresh...");
		super.onRefresh();

		loadedCount = 0;
		requestToppedTopics(true);

		reloadItems();

		KeyboardUtil.hideKeyboard(getView());
	}

	@Override
	public void onItemEvent(ListItem item, int index, Object converted) {
		super.onItemEvent(item, index, converted);

	}

	@Override
	public void handleNotification(NotificationEvent ev) {
		super.handleNotification(ev);
		// After login, summaries for the rows shown are fetched again, since their state may
		// depend on the user.
		if ("kt.loginregister.finish".equals(ev.name)) {
			requestTopicSummaries(topics, true);
		} else if (ev.matchesName("kt.toppedtopics.read")) {
			// Pinned topics have been read, so the badge is hidden without recounting.
			stickLayout.findViewById(R.id.lanvotec_stick_unread_num).setVisibility(View.GONE);
		} else if (ev.matchesName("kt.scrollup")) {
			Animation dismissAnimation = AnimationUtils.loadAnimation(getPageContext(), R.anim.lanvotec_bottom_out);
			// fillAfter keeps the button in its slid-out position. Disabling it when the animation
			// ends stops taps on the hidden button until a scroll-down re-enables it.
			dismissAnimation.setFillAfter(true);
			dismissAnimation.setInterpolator(new OvershootInterpolator());
			dismissAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (addButton != null) {
						addButton.setEnabled(false);
					}
				}
			});
			addButton.startAnimation(dismissAnimation);

		} else if (ev.matchesName("kt.scrolldown")) {
			Animation animation = AnimationUtils.loadAnimation(getPageContext(), R.anim.lanvotec_bottom_in);
			animation.setInterpolator(new OvershootInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					if (addButton != null) {
						addButton.setEnabled(true);
						addButton.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			addButton.startAnimation(animation);
		} else if (ev.matchesName("kt.createdreply")) {
			// The reply event carries a pagination whose topic id is a string. Only that one
			// topic's summary is re-fetched, with refresh on.
			TopicReplyPagination trp = (TopicReplyPagination) ev.obj;

			RequestOptions options = RequestOptions.obtain();
			options.refresh = true;
			TopicRequests.getTopicSummaries(trp.topicId, options, new KTNetRequestAdapter() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object m, Object m2) {
					Paginator<TopicState> result = null;

					hideLoading();

					if (success) {

						result = (Paginator<TopicState>) m;
						if (result == null)
							return;

						ArrayList<TopicState> summaries = result.getItems();
						// The summary is applied only when the first returned summary matches the
						// reply's topic. The row is then found by its tag and rebound in place,
						// with no full list reload.
						if (summaries != null && !summaries.isEmpty() && trp.topicId.equals(summaries.get(0).topicId + "")) {
							ListItem foundItem = PageUtils.findItemByTag(listView, String.valueOf(trp.topicId));
							if (foundItem != null) {
								summaries.get(0).applyTo((Topic) foundItem.getModel());
								foundItem.bindAdapterView(listView);
							}
						}

					}

				}
			});

		} else if (ev.matchesName("kt.deletedtopic")) {
			loadedCount = 0;
		} else if ("kt.selectedcategory".equals(ev.name)) {
			// arg1 carries the new category id. onRefresh then reloads pinned topics and the list
			// for it.
			categoryId = ev.arg1;
			onRefresh();
		} else if (!ev.matchesName("kt.categorytopicchange") && ev.matchesName("kt.topiclistdisplaymodechange")) {
			if (topics == null)
				return;
			ArrayList<JsonModel> modelLists = new ArrayList<JsonModel>();

			for (ListItem item : topics) {
				if (item instanceof PromoteUnitAdapter) {
					continue;
				}

				TopicWrapper tw = new TopicWrapper();
				tw.content = item.getModel();
				modelLists.add(tw);
			}

			topics.clear();
			topics.addAll(wrapTopics(modelLists));

			updateTopicItems(topics, 0);

			// tracker
			trackPageView();
			// The page view is tracked before pageName is switched to the name for the new mode.
			getPageConfig().pageName = KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY ? "simple_topic_list" : "topics";
			ensurePageSource();
		}
	}

	@Override
	protected boolean isFullScreen() {
		// The page is shown full screen, which matches createTitleBar returning no title bar.
		return true;
	}

}
