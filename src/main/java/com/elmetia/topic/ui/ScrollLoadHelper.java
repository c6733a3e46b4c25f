/*
 * Adds load-more paging to an AdapterView by hooking its selection or scroll callbacks, deciding
 * when the user is near the end, and asking an OnLoadListener for the next page. The caller
 * reports each fetch back through onPageResult. That call advances the page counter in the current
 * LoadState, records whether the list has ended, reports whether it is empty, and clears the
 * loading flag. A new fetch starts only when the helper is enabled, not already loading, marked
 * finished through setRequestDone, has no recorded end of list, and no failed fetch happened
 * within the last second. For list views it also tracks scroll direction and whether the first
 * item is showing, and posts a "kt.scrolltop" notification each time the latter changes.
 */
package com.elmetia.topic.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.model.Paginator;
import com.elmetia.sdk.R;

/**
 * Load more support for list views.
 */
public class ScrollLoadHelper {
    /**
     * The LoadState built at construction; initState points currentState at this same object.
     */
    private LoadState pageState;
    private AdapterView adapterView;
    private OnLoadListener listener;
    /**
     * Set by tryLoadMore just before onLoadMore and cleared at the end of onPageResult, so a
     * second onLoadMore cannot start while a page is outstanding.
     */
    private boolean loading;
    /**
     * Turning this off through setEnabled stops new loads without detaching the view listeners.
     */
    private boolean enabled = true;
    private LoadState currentState;

    public interface OnLoadListener {
        public void onLoadMore();

        /**
         * endOfList is true when the page just received ended the list; empty is true when the
         * first page had no content under the firstPageFlag rules in onPageResult.
         */
        public void onLoadResult(boolean endOfList, boolean empty);
    }

    /**
     * Paging bookkeeping for one list: the count of pages received, the time of the first page,
     * the end-of-list mark, and the time of the last failed fetch.
     */
    public class LoadState {
        private boolean requesting;
        private boolean finished;
        private long startTime;
        private boolean hasMore;
        /**
         * Number of pages received through onPageResult, so it is 1 right after the first page
         * arrives; reset sets it back to zero.
         */
        private int pageIndex = 0;
        public int pageSize = 20;
        /**
         * Chooses how getLoadedCount and the empty check in onPageResult read the data: 0 and 1
         * have their own rules, and any other value makes empty always false.
         */
        public int firstPageFlag = 0;
        /**
         * Stamped only when onPageResult gets null data; isRequestRecent uses it to hold back the
         * next load for one second.
         */
        private long lastRequestTime;

        /**
         * With firstPageFlag 0 this returns the page counter itself; otherwise pages times
         * pageSize, so 3 pages of 20 give 60.
         */
        public int getLoadedCount() {
            return (this.firstPageFlag == 0) ? pageIndex : pageIndex * pageSize;
        }

        /**
         * Always pages times pageSize, regardless of firstPageFlag; 2 pages of 20 give 40.
         */
        public int getTotalCount() {
            return pageIndex * pageSize;
        }

        public long getStartTime() {
            return this.startTime;
        }

        private void nextPage() {
            this.pageIndex++;
        }

        /**
         * Keeps the time of the first page: once startTime is positive later results leave it
         * alone, and only reset lets the next result set it again.
         */
        private void recordStartTime(long curTime) {
            if (this.startTime <= 0) {
                this.startTime = curTime;
            }
        }

        /**
         * Leaves requesting, finished, lastRequestTime, pageSize and firstPageFlag as they are, so
         * a list that was marked finished can load again straight after a reset.
         */
        public void reset() {
            this.pageIndex = 0;
            this.startTime = 0;
            this.hasMore = false;
        }

        private void markHasMore() {
            this.hasMore = true;
        }

        private void markRequestTime() {
            this.lastRequestTime = System.currentTimeMillis();
        }

        /**
         * True for 1000 ms after markRequestTime; since lastRequestTime starts at zero, it is
         * false until the first failed fetch.
         */
        private boolean isRequestRecent() {
            return System.currentTimeMillis() - lastRequestTime < 1000;
        }
    }

    /**
     * Afterwards getState returns null and canLoadMore returns false, so the listeners still
     * installed on the view no longer start loads or track scrolling.
     */
    public void release() {
        this.adapterView = null;
        this.pageState = null;
        this.listener = null;
        this.currentState = null;
    }

    /**
     * The view hook is installed only when listener is non-null; with a null listener the helper
     * never reacts to scrolling.
     */
    public ScrollLoadHelper(AdapterView av, OnLoadListener listener) {
        this.adapterView = av;
        this.listener = listener;
        this.initState();
    }

    private void initState() {
        this.pageState = new LoadState();
        this.currentState = this.pageState;
        this.attachScrollListener();
    }

    /**
     * Scroll-tracking memory: lastFirstVisible and lastTop hold the previous first visible
     * position and that child's screen y, lastScrollTop the last direction passed to
     * onScrollDirection, and lastScrollTopSent the last atTop value posted.
     */
    private int lastFirstVisible = 0;
    private int lastTop = 0;
    private boolean lastScrollTop = false;
    boolean scrollDown = false;
    private boolean lastScrollTopSent = false;

    /**
     * True once the first item is visible; it is cleared only after the first visible index passes
     * 1, so index 1 keeps whatever value was there before.
     */
    boolean atTop = false;

    /**
     * A Gallery keeps its existing selection listener, which is chained inside the new one; an
     * AbsListView has its scroll listener replaced. Other AdapterView types get no hook.
     */
    private void attachScrollListener() {
        if (this.listener != null) {
            if (this.adapterView instanceof Gallery) {
                final Gallery gallery = (Gallery) this.adapterView;
                final AdapterView.OnItemSelectedListener previousListener = gallery.getOnItemSelectedListener();
                gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (previousListener != null) {
                            previousListener.onItemSelected(parent, view, position, id);
                        }
                        // Loads when the selection is within three of the end; with 10 items,
                        // selecting position 7 gives 3 and triggers a load.
                        int last = gallery.getCount() - position;
                        if (last <= 3) {
                            tryLoadMore();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        if (previousListener != null) {
                            previousListener.onNothingSelected(parent);
                        }
                    }
                });
            } else if (this.adapterView instanceof AbsListView) {
                AbsListView absList = (AbsListView) this.adapterView;
                absList.setOnScrollListener(new ItemAdapter.ScrollHandler() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Calls to super keep the ItemAdapter.ScrollHandler behaviour before the
                        // paging logic runs.
                        super.onScrollStateChanged(view, scrollState);
                        switch (scrollState) {
                            case SCROLL_STATE_TOUCH_SCROLL:
                                PageUtils.clearChildFocus((ViewGroup) view);
                                break;
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                        // Loads when fewer than two items lie below the visible window: total 20,
                        // first 15 and visible 4 give 20 - 19 = 1. Lists of two items or fewer
                        // never trigger a load.
                        if (totalItemCount > 2 && (totalItemCount - (firstVisibleItem + visibleItemCount) < 2)) {
                            tryLoadMore();
                        }
                        // Skips direction tracking after release nulls adapterView, or while the
                        // list has no children.
                        if ((adapterView != null) && adapterView.getChildCount()>0) {
                            View childView = view.getChildAt(0);
                            int[] location = new int[2];
                            // The top child's screen y detects movement within the same first
                            // item, where the position alone does not change.
                            childView.getLocationOnScreen(location);

                            // A new first position decides the direction on its own; otherwise a
                            // smaller y than before means the content moved up, which counts as
                            // scrolling down. Equal y keeps the previous direction.
                            if (firstVisibleItem != lastFirstVisible) {
                                if (firstVisibleItem > lastFirstVisible) {
                                    scrollDown = true;
                                } else {
                                    scrollDown = false;
                                }
                                lastFirstVisible = firstVisibleItem;
                                lastTop = location[1];
                            } else {
                                if (lastTop > location[1]) {
                                    scrollDown = true;
                                } else if (lastTop < location[1]) {
                                    scrollDown = false;
                                }
                                lastTop = location[1];
                            }

                            // Showing the first item always counts as not scrolling down.
                            if (firstVisibleItem == 0) {
                                scrollDown = false;
                                atTop = true;
                            } else if (firstVisibleItem > 1) {
                                atTop = false;
                            }
                            // Posts only when atTop changes; since both flags start false, the
                            // first post is true when the top is first reached.
                            if (atTop != lastScrollTopSent) {
                                lastScrollTopSent = atTop;
                                NotificationEvent notification = new NotificationEvent("kt.scrolltop");
                                notification.obj = atTop;
                                NotificationCenter.postNotification(notification);
                            }

                            // Only changes of direction reach onScrollDirection, not every scroll
                            // callback.
                            if (lastScrollTop != scrollDown) {
                                lastScrollTop = scrollDown;
                                onScrollDirection(scrollDown);
                            }
                        }
                    }

                });
                absList.setTag(R.id.kt_tag_list_tounchcontroller_set, true);
            }
        }
    }

    /**
     * Receives each change of scrollDown; its body is empty here.
     */
    private void onScrollDirection(boolean scrollDown_) {
    }


    /**
     * Does not stop a load already in progress; only the next tryLoadMore sees the new value.
     */
    synchronized public void setEnabled(boolean enabled_) {
        this.enabled = enabled_;
    }


    /**
     * All six conditions must hold. hasMore is set by markHasMore when onPageResult detects the
     * end of the list, so once the end is reached loading stops until reset. finished stays false
     * until setRequestDone(true), so no load starts before then.
     */
    @SuppressWarnings("all")
    public boolean canLoadMore() {
        boolean flag_ = this.enabled
                && this.currentState != null
                && !this.loading
                && !this.currentState.hasMore
                && !this.currentState.isRequestRecent()
                && this.currentState.finished;
        return flag_;
    }


    private void tryLoadMore() {
        if (this.canLoadMore()) {
            // The flag is set before calling the listener, so a scroll callback fired during
            // onLoadMore finds loading true and does not start another request.
            this.setLoading(true);
            if (this.listener != null) {
                this.listener.onLoadMore();
            }
        }
    }

    /**
     * Null data counts as a failed fetch: the page is not advanced, the request time is stamped so
     * loads pause for one second, and onLoadResult is not called. In every case loading is cleared
     * at the end. currentState must be non-null, so this is not for use after release.
     */
    public void onPageResult(Paginator data, final int pageSize) {
        if (data != null) {
            this.currentState.nextPage();
            this.currentState.recordStartTime(data.getTime());
            this.currentState.requesting = false;
            // End of list when ended is 1, or when ended is -10 and count is 0, total is 0, or
            // total fits in one page. For example, ended -10 with total 15 and pageSize 20 ends
            // the list. Any other ended value never ends it.
            boolean endOfList_ = (data.ended == 1) || ((data.ended == -10) && (data.getCount() == 0 || data.getTotal() == 0 || data.getTotal() <= pageSize));
            if (endOfList_) {
                this.currentState.markHasMore();
            }

            if (this.listener != null) {
                boolean empty_ = false;
                // pageIndex has already been advanced by nextPage, so pageIndex <= 1 means this
                // was the first page. Flag 0 needs both total and count to be zero. Flag 1 checks
                // count when ended is 1 and total otherwise.
                if (this.currentState.firstPageFlag == 0) {
                    empty_ = (data.getTotal() == 0 && data.getCount() == 0) && (this.getState().pageIndex <= 1);
                } else if (this.currentState.firstPageFlag == 1) {
                    if (data.ended == 1) {
                        empty_ = (data.getCount() == 0 && this.getState().pageIndex <= 1);
                    } else {
                        empty_ = (data.getTotal() == 0 && this.getState().pageIndex <= 1);
                    }
                }
                this.listener.onLoadResult(endOfList_, empty_);
            }
        } else {
            this.currentState.markRequestTime();
        }
        this.setLoading(false);
    }


    /**
     * false does nothing, and no shown code clears finished again, so canLoadMore stays false
     * until the first call with true.
     */
    public void setRequestDone(boolean done_) {
        if (done_) {
            this.currentState.finished = true;
            this.currentState.requesting = false;
        }
    }

    public LoadState getState() {
        return this.currentState;
    }

    synchronized private void setLoading(boolean loading_) {
        this.loading = loading_;
    }

    /**
     * The ItemAdapter of the bound list; null after release.
     */
    public ItemAdapter getAdapter() {
        return this.adapterView == null ? null : ItemAdapter.ofView(this.adapterView);
    }

    /**
     * Returns a detached LoadState; currentState is not changed.
     */
    public LoadState newState() {
        return new LoadState();
    }

}
