package com.elmetia.core.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.page.BasePage;
import com.elmetia.topic.ui.ScrollLoadHelper;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base page for a list that loads further items when scrolled, with a loading footer.
 */
public abstract class PullListPage extends BasePage {
    /**
     * The list pull helper.
     */
    protected ScrollLoadHelper pullHelper;

    /**
     * Set when a refresh was requested and not yet consumed.
     */
    private boolean            reloadPending = false;
    private View               footerView;
    private boolean            footerVisible;

    public PullListPage(Context context, Intent intent) {
        super(context, intent);
    }

    public PullListPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
    }

    /**
     * Requests the items of the current page.
     */
    protected abstract void requestItems();

    /**
     * Gets the list view showing the items, or null. Pages implement this or getListView.
     * 
     * @return the list view.
     */
    protected ListView findListView() {
        return getListView();
    }

    /**
     * Same as findListView.
     */
    protected ListView getListView() {
        return null;
    }

    /**
     * Whether the given offset belongs to the first page.
     * 
     * @param offset The offset.
     * @return True, if is first page.
     */
    protected boolean isFirstPage(int offset) {
        // Any offset of 0 or below counts as the first page.
        return offset > 0 ? false : true;
    }

    /**
     * Bind list.
     * 
     * @param list The list.
     */
    protected void bindList(AdapterView list) {
        // Loader results drive the footer. Before the end of the list it is hidden (0); at the end
        // it shows state 3 when the list is empty and state 2 otherwise.
        pullHelper = new ScrollLoadHelper(list, new ScrollLoadHelper.OnLoadListener() {

            @Override
            public void onLoadMore() {
                PullListPage.this.onLoadMore();
            }

            @Override
            public void onLoadResult(boolean endOfList, boolean empty) {
                if (!endOfList) {
                    setFooterState(0);
                } else {
                    setFooterState(empty ? 3 : 2);
                }

            }
        });

        // The page size and first-page flag are copied once at binding. Later config changes do
        // not reach the helper.
        pullHelper.getState().pageSize = getPageConfig().maxItems;
        pullHelper.getState().firstPageFlag = getPageConfig().pageType;
        if (list instanceof ListView) {
            // The footer is added hidden, once. Later states only toggle its visibility instead of
            // changing the list's footers.
            View pv = getFooterView();
            pv.setVisibility(View.GONE);
            ((ListView) list).addFooterView(pv);
        }
    }

    /**
     * Resets the footer and the paging state, then requests the items again.
     */
    protected void reloadItems() {
        // The footer is cleared and paging reset before the request, so the request is made
        // against fresh paging state.
        setFooterState(0);
        if (pullHelper != null) {
            pullHelper.getState().reset();
        }
        requestItems();
    }

    /**
     * Shows the loading footer and requests the next items.
     */
    protected void onLoadMore() {
        // The spinner is shown and the hook runs before the request is issued.
        setFooterState(1);
        onRefreshStart();
        requestItems();
    }

    /**
     * Called before more items are requested.
     */
    protected void onRefreshStart() {

    }

    /**
     * Gets the start offset for paging.
     * 
     * @return the start offset.
     */
    protected int getPullStartOffset() {
        // Both offsets are 0 before bindList and after onDestroy.
        return pullHelper != null ? pullHelper.getState().getLoadedCount() : 0;
    }

    /**
     * Gets the end offset for paging.
     * 
     * @return the end offset.
     */
    protected int getPullEndOffset() {
        return pullHelper != null ? pullHelper.getState().getTotalCount() : 0;
    }

    /**
     * Gets the page size.
     * 
     * @return the page size.
     */
    protected int getPageSize() {
        return getPageConfig().maxItems;
    }

    /**
     * Gets the start time of this page of items.
     * 
     * @return the last update time.
     */
    protected long getLastUpdateTime() {
        return pullHelper != null ? pullHelper.getState().getStartTime() : 0;
    }

    protected void resetPull() {
        if (pullHelper != null) {
            pullHelper.getState().reset();
        }
    }

    /**
     * Called when a page of data has arrived.
     * 
     * @param paginator The paginator.
     * @param less Less.
     * @param pageCount The page count.
     */
    protected void onDataLoaded(Paginator paginator, boolean less, int pageCount) {
        // Turns loading back on after onRefresh turned it off.
        if (pullHelper != null) {
            pullHelper.setEnabled(true);
        }
        if (!less && pullHelper != null) {
            pullHelper.setRequestDone(!less);
        }
        if (pullHelper != null) {
            pullHelper.onPageResult(paginator, pageCount);
        }
    }

    /**
     * New state.
     * 
     * @return the state
     */
    protected ScrollLoadHelper.LoadState getPullState() {
        // Throws when called before bindList or after onDestroy, because pullHelper is null then.
        return pullHelper.newState();
    }

    @Override
    public void onDestroy(Context context) {
        // Releasing the helper and clearing the footer listener drops their references back to
        // this page.
        if (pullHelper != null) {
            pullHelper.release();
            pullHelper = null;
        }
        if (footerView != null) {
            footerView.setOnClickListener(null);
            footerView = null;
        }
        super.onDestroy(context);
    }

    /**
     * Gets the footer view, inflating it on first use.
     * 
     * @return footer view.
     */
    private View getFooterView() {
        // Inflated once and reused. The page context must be an Activity for this cast.
        if (footerView == null) {
            footerView = ((Activity) getPageContext()).getLayoutInflater().inflate(R.layout.lanvotec_adapterview_footer, null);
        }
        return footerView;
    }

    /**
     * Shows the footer.
     */
    private void showFooter() {
        findListView();
        View view = getFooterView();
        // Visibility changes only on a hidden-to-shown transition.
        if (!footerVisible) {
            footerVisible = true;
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the footer.
     */
    private void hideFooter() {
        View view = getFooterView();
        view.setVisibility(View.GONE);
        footerVisible = false;
    }

    /**
     * Sets the footer state.
     * 
     * @param footerState the new footer state
     */
    protected void setFooterState(int footerState) {
        View listView = findListView();
        // With no list, the footer is left unchanged.
        if (listView == null) {
            return;
        }
        View footer = getFooterView();
        View progressBar = footer.findViewById(R.id.lanvotec_pull_loadingview_progress);
        TextView footerText = (TextView) footer.findViewById(R.id.lanvotec_footerview_text);
        // States: 0 hidden, 1 loading spinner, 2 and 3 showing text res[0] and res[1]. A resource
        // id of 0 or less hides the footer instead.
        switch (footerState) {
            case 0:
                // Initialize.
                hideFooter();
                progressBar.setVisibility(View.GONE);
                footer.findViewById(R.id.lanvotec_pull_loadingview_progress).setVisibility(
                        View.GONE);
                break;
            case 1:
                // Pulling more data.
                showFooter();
                progressBar.setVisibility(View.VISIBLE);
                footerText.setVisibility(View.GONE);
                break;
            case 2:
                int[] res = getFooterTexts();
                if (res[0] > 0) {
                    showFooter();
                    progressBar.setVisibility(View.GONE);
                    footerText.setVisibility(View.VISIBLE);
                    footerText.setText(res[0]);
                } else {
                    hideFooter();
                }
                break;
            case 3:
                res = getFooterTexts();
                if (res[1] > 0) {
                    showFooter();
                    progressBar.setVisibility(View.GONE);
                    footerText.setVisibility(View.VISIBLE);
                    footerText.setText(res[1]);
                } else {
                    hideFooter();
                }
                break;
        }
    }

    /**
     * Footer text resources for footer states 2 and 3.
     */
    protected int[] getFooterTexts() {
        // Override to change the texts. Returning 0 in a slot hides the footer in that state.
        return new int[] {
            R.string.kt_no_more_reply,
            R.string.kt_no_reply_yet
        };
    }

    /**
     * Marks a reload as pending and disables loading more items.
     */
    @Override
    public void onRefresh() {
        // Loading more stays off until onDataLoaded turns it back on.
        reloadPending = true;
        if (pullHelper != null) {
            pullHelper.setEnabled(false);
        }
    }

    /**
     * Consume reload flag.
     * 
     * @return true, if successful
     */
    protected boolean consumeReloadFlag() {
        // Returns the flag and clears it, so a pending reload is seen only once.
        boolean wasPending = reloadPending;
        reloadPending = false;
        return wasPending;
    }

    /**
     * Sets the reload pending.
     * 
     * @param pending the new reload pending
     */
    protected void setReloadPending(boolean pending) {
        reloadPending = pending;
    }

    /**
     * To item.
     * 
     * @param entry The entry.
     * @return The list item.
     */
    protected ListItem toItem(Object entry) {
        // By default every entry maps to null. Subclasses that use showItems must override this.
        return null;
    }

    /**
     * Shows the loaded items, replacing the list on the first page and appending otherwise.
     * 
     * @param items The results.
     * @param from Offset.
     */
    protected void showItems(List<JsonModel> items, int from) {
        ListView list = findListView();
        // An empty items list on the first page still installs an empty adapter.
        if (list == null || items == null) {
            return;
        }
        List<ListItem> listItems = new ArrayList<ListItem>();
        for (Object e : items) {
            listItems.add(toItem(e));
        }
        // The first page replaces the adapter. Later pages append to the existing ItemAdapter, so
        // a first page must have been shown before any append.
        if (isFirstPage(from)) {
            list.setAdapter(new ItemAdapter(getPageContext(), (AdapterView) list, listItems));
        } else {
            ItemAdapter adapter = ItemAdapter.ofView((AdapterView) list);
            adapter.addAll(listItems);
            adapter.notifyChanged();
        }
    }

}
