/*
 * Shows the search start screen: a two-column grid of hot keywords fetched from the server and,
 * below it, the locally stored search history with a footer button that clears it after
 * confirmation. Typing in the title-bar search field asks TopicActions for suggestions; choosing
 * one, pressing the search key, or tapping a hot or history item sets keyword and presents
 * TopicSearchResultController with it. requestItems loads the hot keywords and, once they arrive,
 * rebuilds the history list. onPause sets hasPendingRefresh, so onResume reloads history and hot
 * keywords, picking up searches the result page saved to SearchHistory.
 */
package com.elmetia.draft;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.adapter.SearchHistoryItem;
import com.elmetia.adapter.SearchHotItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.model.HotKeyword;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.SearchRecord;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.widget.CustomDialog;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;

/**
 * 搜索页面，结果用另外的页面显示
 * 输入框为空时，显示热门搜索+历史搜索
 */
public class TopicSearchController extends PullListPage implements EmojiInputListener {
	private TextView hotTitle;
	private TextView hotDivider;
	private TextView clearHistoryButton;
	/**
	 * Set by onPause and consumed by onResume, so data reloads only when the page comes back after
	 * a pause, not on its first showing.
	 */
	private boolean hasPendingRefresh;

	private ArrayList<SearchRecord> historyItems;

	private ListView resultList;
	/**
	 * True only while a chosen suggestion rewrites the field, so the echoed text change opens no
	 * new suggestion popup.
	 */
	private boolean suppressWatcher;
	private ArrayList<ListItem> listItems;
	/**
	 * Last non-empty trimmed text of the field, or the tapped hot or history keyword;
	 * openSearchResults reads it.
	 */
	private String keyword;

	private TextView addButton;
	private GridView hotKeywordGrid;
	/**
	 * Cleared when the history list is rebuilt; while true, a pull refresh only stops its
	 * animation instead of reloading.
	 */
	private boolean searchPending;
	ItemAdapter adapter;

	public TopicSearchController(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void configure(BasePage.PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_search_layout;
		config.pageName = "topic_search";
		config.trackPageView = true;
	}

	@Override
	protected void onViewCreated(Context context, View pageView) {
		super.onViewCreated(context, pageView);
		Activity activity = (Activity) getPageContext();
		addButton = (TextView) pageView.findViewById(R.id.lanvotec_topic_addbutton);
		if (addButton != null) {
			addButton.setVisibility(View.GONE);
		}
		hotTitle = (TextView) pageView.findViewById(R.id.lanvotec_search_hot);
		hotKeywordGrid = (GridView) pageView.findViewById(R.id.lanvotec_search_hot_gridview);
		hotDivider = (TextView) pageView.findViewById(R.id.lanvotec_topic_search_div);
		// The divider stays hidden unless stored history exists, which is checked after the
		// history loads.
		hotDivider.setVisibility(View.INVISIBLE);

		resultList = (ListView) getView().findViewById(R.id.lanvotec_topic_search_listview);
		//加载历史搜索数据和热门搜索数据
		historyItems = SearchHistory.loadSearchHistory(context);
		adapter = new ItemAdapter(context, resultList, null);
		// The footer holds the clear-history button and is added to the list before setAdapter is
		// called.
		View footerView = activity.getLayoutInflater().inflate(R.layout.lanvotec_search_footerview, null);
		clearHistoryButton = (TextView) footerView.findViewById(R.id.lanvotec_search_clear_button);
		clearHistoryButton.setText(R.string.kt_clear_search_history);
		clearHistoryButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onSafeClick(View v) {
				// Opens the confirmation dialog rather than clearing at once; context must be an
				// Activity, since inflateBody casts it.
				inflateBody(context);
			}
		});
		resultList.addFooterView(footerView);
		// With history the divider is shown; without it the clear button is hidden, since there is
		// nothing to clear.
		if (historyItems.size() > 0) {
			hotDivider.setVisibility(View.VISIBLE);
		} else {
			clearHistoryButton.setVisibility(View.INVISIBLE);
		}
		resultList.setAdapter(adapter);
		showLoading();
		requestItems();
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.showCloseButton = true;
		config.searchTextWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				String input = s.toString();
				// Empty input leaves keyword at its previous value, so clearing the field does not
				// blank it.
				if (!TextUtils.isEmpty(input))
					keyword = input.trim();
				if (!suppressWatcher) {
					TopicActions.loadSearchSuggestions(getTitleBar(), TopicSearchController.this, input, new MenuPopup.Callback() {
						@Override
						public void onItemSelected(MenuPopup menu, MenuItem item) {
							suppressWatcher = true;
							String title = (String) item.getTitle();
							// Replaces the whole field text with the chosen
							// title. This change triggers the watcher again, and suppressWatcher
							// skips that call.
							s.replace(0, s.length(), title);
							keyword = title;
							openSearchResults();
						}

						@Override
						public void onDismissed(MenuPopup menu) {
						}
					});
				}
				// Reset on every call, so the suppression covers only the one change echoed by
				// s.replace.
				suppressWatcher = false;
			}
		};
		config.searchClickListener = new ThrottledClickListener() {

			@Override
			public void onSafeClick(View v) {
				v.requestFocus();
				adjustViewPadding(v);
			}
		};
		config.searchActionListener = new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				// Both the generic enter action and the search key submit. The field text is only
				// checked for emptiness; the search uses keyword, which the watcher has already
				// set from the same text.
				case EditorInfo.IME_NULL:
				case EditorInfo.IME_ACTION_SEARCH:
					String inputText = v.getText().toString().trim();
					if (!TextUtils.isEmpty(inputText)) {
						openSearchResults();
					}
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so default editor handling still
				// runs.
				return false;
			}
		};
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	public void openSearchResults() {
		Intent intent = new Intent();
		// The result page reads the keyword from this extra in its constructor.
		intent.putExtra("keyword", keyword);
		TopicSearchResultController page = new TopicSearchResultController(SdkCore.getAppContext(), intent, null);
		presentPage(SdkCore.getAppContext(), page);
	}

	@Override
	protected void requestItems() {
		KTNetRequest request = TopicRequests.requestHotKeywords("10", new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean result, Object userData, Object detail) {
				hideLoading();
				if (result) {
					Paginator p = (Paginator) userData;
					ArrayList<JsonModel> hotWords = p.getItems();
					// The hot-keyword grid is filled first, then the history list is rebuilt from
					// historyItems, which onViewCreated or onResume loaded.
					bindHistory(hotWords);
					showSearchResults(buildHistoryItems(historyItems));
					showContent();
				} else {
					KTError error = (KTError) detail;
					CommonUtils.showToast(error.description);
					// On failure neither the grid nor the history list is rebuilt; only the error
					// toast shows.
					showContentImmediately();
				}
			}
		});
		sendRequest(request);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		if (hasPendingRefresh) {
			hasPendingRefresh = false;
			historyItems = SearchHistory.loadSearchHistory(context);
			// This only turns the clear button back on when history exists; it is not hidden here
			// when history is empty.
			if (historyItems != null && historyItems.size() > 0 && !clearHistoryButton.isShown()) {
				clearHistoryButton.setVisibility(View.VISIBLE);
			}
			requestItems();
		}
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
		hasPendingRefresh = true;
	}

	@Override
	public void onDestroy(Context context) {
		// References are dropped and the grid adapter detached before the base teardown runs.
		listItems = null;
		if (hotKeywordGrid != null) {
			hotKeywordGrid.setAdapter(null);
			hotKeywordGrid = null;
		}
		super.onDestroy(context);
	}

	private void bindHistory(ArrayList<JsonModel> hotWords) {
		// An empty list hides both the hot title and the grid instead of showing an empty grid.
		if (hotWords.size() > 0) {
			showHotGrid(hotWords);
		} else {
			hotTitle.setVisibility(View.GONE);
			hotKeywordGrid.setVisibility(View.GONE);
		}
	}

	//显示确认是否清空历史记录框
	private void inflateBody(Context context) {
		Activity activity = (Activity) context;
		CustomDialog dialog = new CustomDialog(activity, R.layout.lanvotec_dialog);
		dialog.setMessage(activity.getString(R.string.kt_confirm_clear_search));
		dialog.setPositiveButton(activity.getString(R.string.kt_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// The confirm-labelled button is registered as the negative button, and it is the one that
		// clears; the cancel-labelled one has an empty handler.
		dialog.setNegativeButton(activity.getString(R.string.kt_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearSearchHistory();
				// Only the button is hidden here; the divider keeps its visibility.
				clearHistoryButton.setVisibility(View.INVISIBLE);
			}
		});
		dialog.show();
	}

	//显示热门搜索文字
	private void showHotGrid(ArrayList<JsonModel> items) {
		int size = items == null ? 0 : items.size();
		ArrayList<ListItem> hitItems = null;
		if (size > 0) {
			hitItems = new ArrayList<ListItem>();
			for (int i = 0; i < size; i++) {
				JsonModel item = items.get(i);
				// Every hot item must be a HotKeyword, or this cast throws; the index i is passed
				// to each grid item.
				String itemText = ((HotKeyword) item).getKeyword();
				SearchHotItem searchItem = new SearchHotItem(this, itemText, i);
				hitItems.add(searchItem);
			}
		}
		hotKeywordGrid.setNumColumns(2);
		ItemAdapter adapter = new ItemAdapter(getPageContext(), hotKeywordGrid, hitItems);
		hotKeywordGrid.setAdapter(adapter);
	}

	//显示历史搜索文字
	private ArrayList<ListItem> buildHistoryItems(ArrayList<SearchRecord> items) {
		int size = items == null ? 0 : items.size();
		ArrayList<ListItem> hitItems = new ArrayList<ListItem>();

		// Walks backwards, so the last stored record is shown first: records a, b, c give rows c,
		// b, a.
		for (int i = size - 1; i >= 0; i--) {
			SearchHistoryItem pi = new SearchHistoryItem(this, items.get(i).keyword);
			hitItems.add(pi);
		}
		return hitItems;
	}

	//重置List
	private void showSearchResults(ArrayList<ListItem> items) {
		searchPending = false;
		ListView listView = (ListView) getView().findViewById(R.id.lanvotec_topic_search_listview);
		// listItems is the same list handed to this adapter, so clearSearchHistory can
		// empty it in place.
		listItems = items;
		ItemAdapter adapter = new ItemAdapter(getPageContext(), listView, listItems);
		listView.setAdapter(adapter);
		adapter.notifyChanged();
	}

	//清空历史记录
	private void clearSearchHistory() {
		ItemAdapter adapter = ItemAdapter.ofView(resultList);
		// The shown list is emptied in place before the stored history is cleared, then the same
		// adapter is told to redraw.
		removeAllItems(listItems);
		SearchHistory.clearHistory(getPageContext());
		adapter.notifyChanged();
	}

	//删除List中的数据
	private void removeAllItems(ArrayList<ListItem> items) {
		int count = items == null ? 0 : items.size();
		// Removing from the end avoids shifting the remaining elements; a null list counts as zero
		// and removes nothing.
		for (int i = count - 1; i >= 0; i--) {
			items.remove(i);
		}
	}

	@Override
	public void onBackPressed(Context context) {
		pushPageSimple(context);
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// A pending search only stops the refresh animation; otherwise reloadItems runs the usual
		// reload.
		if (!searchPending) {
			reloadItems();
		} else {
			getPullRefreshView().stopRefreshing();
		}
	}

	@Override
	public void onBoundClick(View v) {
	}

	@Override
	protected int[] getClickableIds() {
		return null;
	}

	@Override
	public void onItemEvent(ListItem item, int action, Object detail) {
		switch (action) {
		// Actions 1 and 2 both take detail's text as the keyword and open the results page at
		// once.
		case 1:
		case 2:
			keyword = detail.toString();
			openSearchResults();
			break;
		default:
			break;
		}
	}

	@Override
	public int[] getBindAdapterIds() {
		return new int[] { R.id.lanvotec_topic_search_listview };
	}

	@Override
	protected ListView getListView() {
		return null;
	}

}
