/*
 * Shows paged topic search results for the keyword passed in the intent, with a header above the
 * list giving the total match count. Submitting from the title-bar search field or choosing a
 * suggestion clears the shown rows, saves the keyword to SearchHistory, resets pull state and
 * loads again. loadPage fetches 15 results at the pull offset. fillSummaries then requests summary
 * states for that page's topics, copies them onto matching topics, and showItems either replaces
 * the list for the first page or appends to resultItems for later ones. Every load outcome is
 * reported to onDataLoaded with the page size.
 */
package com.elmetia.draft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.adapter.PromoItem;
import com.elmetia.adapter.SimpleTopicItem;
import com.elmetia.adapter.TopicItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.KTSharedProps;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.model.AppDetail;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.SearchRecord;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicWrapper;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.net.NetManager.RequestOptions;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicSearchResultController extends TopicListPage implements EmojiInputListener {
	private TextView resultCountView;
	private String keyword;
	private boolean suppressWatcher;
	public TopicSearchResultController(Context ctx, Intent intent, HashMap<String, Object> extras) {
		super(ctx, intent, extras);
		// keyword starts as the intent's keyword extra and is also put into the title-bar field by
		// createTitleBar.
		keyword = intent.getStringExtra("keyword");
	}

	/**
	 * The value sent never changes in this class; what varies between loads is the pull offset
	 * read in loadPage.
	 */
	public static int pageIndex = 0;

	@Override
	protected void configure(BasePage.PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_topic_layout;
		config.pageType = 0;
		config.pageName = "topic_search_result";
		config.trackPageView = true;
		config.pageName = "topic_search_result";
		config.trackPageView = true;
	}

	@Override
	protected View createView(Context context) {
		Activity activity = (Activity) getPageContext();
		View pageView = super.createView(context);
		listView = (ListView) pageView.findViewById(R.id.lanvotec_topic_listview);
		// The count header is inflated and added as a list header before any adapter is set on the
		// list.
		View topicCountView = activity.getLayoutInflater().inflate(R.layout.lanvotec_topic_search_layout, null);
		resultCountView = (TextView) topicCountView.findViewById(R.id.lanvotec_search_topic_count);
		listView.addHeaderView(topicCountView);
		PageUtils.clearFocusOnScroll(listView);
		return pageView;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.showCloseButton = true;
		config.searchText = keyword;
		config.searchTextWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				String input = s.toString();
				// Unlike TopicSearchController, emptying the field blanks keyword, so a later
				// search-key press on empty text does nothing.
				if (!TextUtils.isEmpty(input))
					keyword = input.trim();
				else
					keyword="";
				if (!suppressWatcher) {
					TopicActions.loadSearchSuggestions(getTitleBar(), TopicSearchResultController.this, input, new MenuPopup.Callback() {
						@Override
						public void onItemSelected(MenuPopup menu, MenuItem item) {
							suppressWatcher = true;
							String title = (String) item.getTitle();
							s.replace(0, s.length(), title);
							keyword = title;
							if (!TextUtils.isEmpty(keyword)) {
								clearResults();
								showLoading();
								SearchRecord record = new SearchRecord();
								record.keyword = keyword;
								SearchHistory.saveSearch(context, record);
								// resetPull runs before loadPage, which reads getPullStartOffset,
								// so the reset has to come first to affect this load.
								resetPull();
								loadPage(pageIndex);
							}
						}

						@Override
						public void onDismissed(MenuPopup menu) {
						}
					});
				}
				suppressWatcher = false;
			}
		};
		config.searchClickListener = new ThrottledClickListener() {

			@Override
			public void onSafeClick(View v) {

			}
		};
		config.searchActionListener = new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				// Only the search key submits here; IME_NULL is not handled, unlike the start
				// page.
				case EditorInfo.IME_ACTION_SEARCH:
					KTLog.i("KTTopicSearchController", "aa searchResult strSearch====" + keyword);
					if (!TextUtils.isEmpty(keyword)) {
						//清空旧数据
						clearResults();
						showLoading();
						// 发送网络请求
						SearchRecord record = new SearchRecord();
						record.keyword = keyword;
						SearchHistory.saveSearch(context, record);
						resetPull();
						loadPage(pageIndex);
					}
					break;
				default:
					break;
				}
				return false;
			}
		};

		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View pageView) {
		super.onViewCreated(context, pageView);
		setupAdapter(pageView);
		showLoading();
		reloadItems();
	}

	@Override
	protected void requestItems() {
		// Delegates to loadPage; loads differ only by the pull offset read there.
		loadPage(pageIndex);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onPause(Context context) {
		// Hides the keyboard first, so it does not stay up once this page is paused.
		KeyboardUtil.hideKeyboard(getView());
		super.onPause(context);
	}

	private void setupAdapter(View pageView) {
		Activity activity = (Activity) getPageContext();
		// Starts with an adapter over no items, so the list has one before the first response;
		// ofView in clearResults relies on an adapter being set.
		ItemAdapter adapter = new ItemAdapter(activity, listView, null);
		listView.setAdapter(adapter);
	}
	
	private void loadPage(final int pageIndex) {
		// Offset and update time are read once before sending and captured, so the callback judges
		// the first page by the offset this request used, even if pull state changes meanwhile.
		final int offset = getPullStartOffset();
		final long updateTime = getLastUpdateTime();
		final int pageSize = 15;
		showLoading();
		KTNetRequest request = TopicRequests.searchTopics(pageIndex, keyword, offset, pageSize, updateTime, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean result, Object userData, Object detail) {
				//停止自动下拉
				getPullRefreshView().stopRefreshing(); // 停止刷新动画
				//隐藏Loading动画
				hideLoading();

				// Stays null on failure; onDataLoaded below receives it together with a failure
				// flag and the page size of 15.
				Paginator paginator = null;
				if (result) {
					paginator = (Paginator) userData;
					if (paginator != null) {
						ArrayList<JsonModel> topicWrappers = paginator.getItems();
						int searchResultCount = topicWrappers.size();
						// The header shows the paginator total, not the page length. For example,
						// 15 items of 42 shows 42. An empty first page hides the header.
						if (searchResultCount > 0) {
							if (resultCountView.getVisibility() == View.GONE) {
								resultCountView.setVisibility(View.VISIBLE);
							}

							String format = getPageContext().getString(R.string.kt_topic_count);
							resultCountView.setText(CommonUtils.formatString(format, paginator.getTotal()));
						} else if (isFirstPage(offset)) {
							resultCountView.setVisibility(View.GONE);
						}

						// Rows are not shown yet; fillSummaries shows them once the summary
						// request returns, or at once for an empty page.
						fillSummaries(topicWrappers, offset);
						SearchRecord record = new SearchRecord();
						record.keyword = keyword;
						// Each successful response, including appended pages, saves the keyword to
						// history again.
						SearchHistory.saveSearch(getPageContext(), record);
					}
					showContent();
				} else {
					// With an empty keyword the failure is silent apart from showing content.
					if (!TextUtils.isEmpty(keyword)) {
						resultCountView.setVisibility(View.GONE);
						KTError error = (KTError) detail;
						KTLog.d("KTTopicSearchController", "postSearch failed, errorCode = " + error.code);
						CommonUtils.showToast(error.description);
					}
					showContentImmediately();
				}
				onDataLoaded(paginator, !result, pageSize);
			}
		});
		sendRequest(request);
	}

	private ArrayList<ListItem> resultItems;

	/**
	 * Empties the shown results (the adapter's items, which are resultItems) before a new search.
	 */
	private void clearResults() {
		ItemAdapter adapter = ItemAdapter.ofView(listView);
		adapter.clear();
		adapter.notifyChanged();
	}

	private void fillSummaries(final ArrayList<JsonModel> wrappers, final int offset) {
		final int count = wrappers == null ? 0 : wrappers.size();
		if (count == 0) {
			showItems(buildItems(wrappers), offset);
		} else {

			// Topic ids are joined with commas and the trailing one is cut off: ids 3 and 7 give
			// 3,7. Promo entries add nothing.
			String topicIds = "";
			for (int i = 0; i < count; i++) {
				TopicWrapper tw = (TopicWrapper) wrappers.get(i);
				if (tw.content instanceof Topic) {
					Topic topic = (Topic) tw.content;
					topicIds = topicIds + topic.topicId + ",";
				}
			}
			if (topicIds.length() > 0) {
				topicIds = topicIds.substring(0, topicIds.length() - 1);
			}

			// The callback reuses the final wrappers, count and offset captured here, so it builds
			// exactly this page's rows.
			int request = TopicRequests.getTopicSummaries(topicIds, (RequestOptions) null, new KTNetRequestAdapter() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean result, Object userData, Object detail) {
					hideLoading();

					Paginator paginator = null;
					if (result) {
						paginator = (Paginator) userData;
						if (paginator != null) {
							ArrayList<JsonModel> topicStates = paginator.getItems();
							for (int i = 0; i < count; i++) {
								TopicWrapper tw = (TopicWrapper) wrappers.get(i);
								if (tw.content instanceof Topic) {
									Topic topic = (Topic) tw.content;
									int size = topicStates == null ? 0 : topicStates.size();
									// For each topic the first state with the same topicId is
									// applied and the scan stops; topics with no state keep their
									// values. The nested scan costs count times the number of
									// states.
									for (int j = 0; j < size; j++) {
										if (topic.topicId == ((Topic.TopicState) topicStates.get(j)).topicId) {
											((Topic.TopicState) topicStates.get(j)).applyTo(topic);
											break;
										}
									}
								}
							}
							// Items are shown after summaries load. If that request fails,
							// this page's topics are shown without summary states.
							showItems(buildItems(wrappers), offset);
						}
						// A success with a null paginator shows content without adding any rows.
						showContent();
					} else {
						KTError error = (KTError) detail;
						KTLog.d("KTTopicSearchController", "topicSummaries failed, errorCode = " + error.code);
						CommonUtils.showToast(error.description);
						showItems(buildItems(wrappers), offset);
						showContentImmediately();
					}
				}
			});
			addRequest(request);
		}
	}

	private ArrayList<ListItem> buildItems(ArrayList<JsonModel> wrappers) {
		int size = wrappers == null ? 0 : wrappers.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < size; i++) {
			TopicWrapper tw = (TopicWrapper) wrappers.get(i);
			if (tw.content instanceof Topic) {
				// 如果item为list，载入simpletopicitem
				// 否则载入topic_item_full_layout
				if (KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY) {
					items.add(new SimpleTopicItem(this, (Topic) tw.content));
				} else {
					items.add(new TopicItem(this, (Topic) tw.content));
				}
			} else if (tw.content instanceof AppDetail) {
				// Promo rows get their position i within this page, not within the whole list.
				items.add(new PromoItem((AppDetail) tw.content, this, i));
			}
		}
		return items;
	}

	private void showItems(ArrayList<ListItem> items, int offset) {
		// Nothing happens if the list view was never created.
		if (listView != null) {
			// First page: resultItems becomes this list and a new adapter replaces the old one,
			// dropping earlier rows. Later pages: each item is tied to the current adapter and
			// appended to resultItems, which must already be that adapter's list from a first-page
			// call.
			if (isFirstPage(offset)) {
				resultItems = items;
				ItemAdapter adapter = new ItemAdapter(getPageContext(), listView, resultItems);
				listView.setAdapter(adapter);
			} else {
				ItemAdapter adapter = ItemAdapter.ofView(listView);
				final int count = items == null ? 0 : items.size();
				for (int i = 0; i < count; i++) {
					ListItem item = (ListItem) items.get(i);
					item.setAdapter(adapter);
					resultItems.add(item);
				}
				adapter.notifyChanged();
			}

		}
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { R.id.lanvotec_topic_addbutton, R.id.lanvotec_topic_addbutton_donothing };
	}

	@Override
	public void onBoundClick(View v) {
	}

	@Override
	public void onRefresh() {
		KTLog.v("KTTopicSearchController", "TopicList refresh...");
		// Reloads through reloadItems after the base refresh, and also closes the keyboard.
		super.onRefresh();
		reloadItems();
		KeyboardUtil.hideKeyboard(getView());
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
		resultItems=null;
	}

}
