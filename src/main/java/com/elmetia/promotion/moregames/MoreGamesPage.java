/*
 * Shows a pull-to-refresh, paged list of games. onViewCreated binds the list, shows loading and
 * requests the first page. The network callback turns each returned Game into a HotGameAdapter
 * row. On the first page it installs a new ItemAdapter, and on later pages it appends rows to the
 * existing list. Pull-to-refresh calls reloadItems.
 */
package com.elmetia.promotion.moregames;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.adapter.HotGameAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.model.Game;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.ArrayList;

public class MoreGamesPage extends PullListPage {

	/**
	 * This is the list handed to the ItemAdapter on the first page, and later pages append to it.
	 */
	private ArrayList<ListItem> items;

	public MoreGamesPage(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void configure(BasePage.PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_game_store_layout;
		config.pageName = "more_games";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.showCloseButton = true;
		config.title = context.getString(R.string.kt_moregames);
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	public void onBoundClick(View v) {

	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		ListView list = (ListView) view.findViewById(R.id.lanvotec_topic_listview);
		bindList(list);
		showLoading();
		requestItems();
	}

	@Override
	public void onDestroy(Context context) {
		items = null;
		super.onDestroy(context);
	}

	@Override
	protected void requestItems() {
		addRequest(com.elmetia.core.api.GameApi.loadMoreGames(getPullStartOffset(), new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest caller, boolean success, Object successObject, Object errorObject) {
				// The response can arrive after the page is gone, so this returns early before
				// touching any views.
				if (isDestroyed()) {
					return;
				}

				// The offset is read when the response arrives, not when the request was sent.
				int startOffset = getPullStartOffset();
				int pullCount = 15;
				hideLoading();
				getPullRefreshView().onRefreshComplete();
				Paginator paginator = null;
				if (success) {
					paginator = (Paginator) successObject;
					if (paginator != null) {
						ArrayList<JsonModel> models = paginator.getItems();
						renderItems(toItems(models), startOffset);
					}
					showContent();
				} else {
					PageUtils.showError(errorObject);
					showContentImmediately();
				}
				// A failure passes a null paginator with the error flag set, and 15 is the page
				// size given to the pager.
				onDataLoaded(paginator, !success, pullCount);
			}

		}));
	}

	private ArrayList<ListItem> toItems(ArrayList<JsonModel> models) {
		ArrayList<ListItem> items;
		// A null model list yields an empty list. Every model is cast to Game, and i counts from 0
		// within each page.
		int count = models == null ? 0 : models.size();
		items = new ArrayList<ListItem>();
		for (int i = 0; i < count; i++) {
			JsonModel model = models.get(i);
			HotGameAdapter item = new HotGameAdapter((Game) model, i);
			items.add(item);
		}
		return items;
	}

	private void renderItems(ArrayList<ListItem> newItems, int startOffset) {
		ListView list = (ListView) getPageView().findViewById(R.id.lanvotec_topic_listview);
		// A first page replaces both the items list and the adapter. A later page relies on items
		// already being set by an earlier first page, attaches each row to the existing adapter
		// and then calls notifyChanged.
		if (isFirstPage(startOffset)) {
			items = newItems;
			ItemAdapter adapter = new ItemAdapter(getPageContext(), list, items);
			list.setAdapter(adapter);
		} else {
			ItemAdapter adapter = ItemAdapter.ofView(list);
			int count = newItems == null ? 0 : newItems.size();
			for (int i = 0; i < count; i++) {
				ListItem item = newItems.get(i);
				item.setAdapter(adapter);
				items.add(item);
			}
			adapter.notifyChanged();
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		reloadItems();
	}

	@Override
	protected int[] getFooterTexts() {
		return new int[] { 0, 0 };
	}


	@Override
	protected ListView getListView() {
		return (ListView) getPageView().findViewById(R.id.lanvotec_topic_listview);
	}

	@Override
	public int[] getBindAdapterIds() {
		return new int[] { R.id.lanvotec_topic_listview };
	}

	@Override
	public void onBackPressed(Context context) {
		pushPageSimple(context);
	}

	@Override
	public int[] getClickableIds() {
		return null;
	}
}
