/*
 * Pages come from a PagerAdapter and sit side by side, page n at n client widths, so the
 * horizontal scroll offset alone decides what is visible. The items list holds the pages currently
 * instantiated, sorted by position. populate creates and destroys pages around curItem and the
 * page on screen. A touch moves from onInterceptTouchEvent through checkStartDrag and performDrag
 * while dragging; on release, determineTargetPage picks a page and setCurrentItemInternal settles
 * there through smoothScrollTo and computeScroll. The listener hears page selections, scroll
 * offsets and state changes; the observer re-runs dataSetChanged whenever the adapter reports a
 * change.
 */
package com.elmetia.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.elmetia.support.v4.edge.EdgeEffectCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows one page of a PagerAdapter at a time and pages horizontally by swipe, fling, the arrow
 * keys or setCurrentItem. The pages next to the current one are kept instantiated, so a swipe
 * shows them at once. Callers use short names: a(d) sets the page-change listener, a(int, boolean)
 * moves to a page with or without animation, and b() instantiates the pages right away.
 */
public class ViewPager extends ViewGroup {

    /**
     * Page-change listener: a(int) a page was selected, a(int, float, int) the pages scrolled
     * (left page, fraction and pixels of the next page shown), b(int) the scroll state changed
     * (0 idle, 1 dragging, 2 settling).
     */
    public interface d {
        void a(int position);

        void a(int position, float positionOffset, int positionOffsetPixels);

        void b(int state);
    }

    /**
     * These values are the ones passed to the listener's b(int).
     */
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Values the adapter's getItemPosition returns; dataSetChanged keeps the page in place for the
     * first and destroys it for the second.
     */
    private static final int POSITION_UNCHANGED = -1;
    private static final int POSITION_NONE = -2;

    /**
     * Upper bound in milliseconds for any settle animation in smoothScrollTo.
     */
    private static final int MAX_SETTLE_DURATION = 600;
    /**
     * Converted to pixels in init; at density 2 a fling must cover at least 50 px.
     */
    private static final int MIN_FLING_DISTANCE_DIP = 25;

    /**
     * A page the adapter instantiated: its key object and its position.
     */
    private static class ItemInfo {
        Object object;
        int position;
    }

    /**
     * Kept in ascending position order: populate inserts in order and dataSetChanged re-sorts
     * after moving pages.
     */
    private final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();

    private PagerAdapter adapter;
    /**
     * The selected page; during an animation it can differ from the page on screen.
     */
    private int curItem;
    private d listener;
    private int scrollState = SCROLL_STATE_IDLE;
    /**
     * True until the first onLayout; until then setCurrentItem jumps without animation and
     * onLayout scrolls to curItem once the width is known.
     */
    private boolean firstLayout = true;

    private Scroller scroller;
    private int touchSlop;
    private int minimumVelocity;
    private int maximumVelocity;
    private int flingDistance;

    /**
     * isBeingDragged means this pager owns the gesture; isUnableToDrag means a vertical move gave
     * it away. endDrag clears both.
     */
    private boolean isBeingDragged;
    private boolean isUnableToDrag;
    /**
     * The x already applied to the scroll by performDrag; initialMotionX is where the press began.
     */
    private float lastMotionX;
    private float initialMotionX;
    private float initialMotionY;
    /**
     * -1 means no pointer is being tracked.
     */
    private int activePointerId = -1;
    private VelocityTracker velocityTracker;

    private EdgeEffectCompat leftEdge;
    private EdgeEffectCompat rightEdge;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataSetChanged();
        }
    };

    public ViewPager(Context context) {
        super(context);
        init(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Needed so draw runs and paints the edge effects.
        setWillNotDraw(false);
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        scroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = ViewConfigurationCompat.getScaledTouchSlop(configuration);
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // The minimum fling distance in pixels, e.g. 25 dip at density 3 gives 75 px.
        flingDistance = (int) (MIN_FLING_DISTANCE_DIP * context.getResources().getDisplayMetrics().density);
        leftEdge = new EdgeEffectCompat(context);
        rightEdge = new EdgeEffectCompat(context);
    }

    /**
     * Replaces the adapter: the old adapter's pages are destroyed and the new one starts at page
     * 0.
     */
    public void setAdapter(PagerAdapter newAdapter) {
        // The old pages are destroyed inside one startUpdate/finishUpdate pair.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.startUpdate(this);
            for (ItemInfo ii : items) {
                adapter.destroyItem(this, ii.position, ii.object);
            }
            adapter.finishUpdate(this);
            items.clear();
            removeAllViews();
        }
        // Stops a running settle first, so computeScroll does not keep moving toward an old page.
        scroller.abortAnimation();
        setScrollState(SCROLL_STATE_IDLE);
        curItem = 0;
        scrollTo(0, 0);
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Sets the page-change listener; null removes it.
     */
    public void a(d listener) {
        this.listener = listener;
    }

    /**
     * Instantiates the current page and its neighbours now instead of waiting for a scroll.
     */
    public void b() {
        populate();
    }

    /**
     * Moves to the page, animated once the pager has been laid out.
     */
    public void setCurrentItem(int item) {
        // Before the first layout the width is 0, so the move is always a jump.
        setCurrentItemInternal(item, !firstLayout, false, 0);
    }

    /**
     * Moves to the page, animated when smooth is true.
     */
    public void a(int item, boolean smooth) {
        setCurrentItemInternal(item, smooth, false, 0);
    }

    public int getCurrentItem() {
        return curItem;
    }

    private int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getPageCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Selecting another page reports a(int) once the move has started, before an animation ends.
     */
    private void setCurrentItemInternal(int item, boolean smooth, boolean always, int velocity) {
        int count = getPageCount();
        if (count <= 0) {
            return;
        }
        // The same page is a no-op unless always is set (touch release must re-settle) or no page
        // exists yet.
        if (!always && curItem == item && !items.isEmpty()) {
            return;
        }
        // Clamps into range: with 5 pages, 9 becomes 4 and -2 becomes 0.
        item = Math.max(0, Math.min(item, count - 1));
        boolean changed = curItem != item;
        curItem = item;
        // With a client width of 1080, page 2 is at x 2160.
        int destX = getClientWidth() * item;
        // An animation needs a known width; otherwise the move is a jump.
        if (smooth && getClientWidth() > 0) {
            // The pages on the way are instantiated first, so the animation shows them.
            populate();
            smoothScrollTo(destX, velocity);
        } else {
            scroller.abortAnimation();
            scrollTo(destX, 0);
            populate();
            // After a jump the listener sees offset 0 at the new page.
            pageScrolled(destX);
            setScrollState(SCROLL_STATE_IDLE);
        }
        // Reported last, so a listener that moves to another page from here is not overridden.
        if (changed && listener != null) {
            listener.a(item);
        }
    }

    private void smoothScrollTo(int x, int velocity) {
        int sx = getScrollX();
        int dx = x - sx;
        if (dx == 0) {
            scroller.abortAnimation();
            setScrollState(SCROLL_STATE_IDLE);
            populate();
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        // At least 1, so the division below never divides by zero.
        int width = Math.max(1, getClientWidth());
        int duration;
        velocity = Math.abs(velocity);
        if (velocity > 0) {
            // From a fling: 540 px at 2700 px/s is 200 ms, times 4 gives 800 ms, which the cap
            // cuts to 600.
            duration = 4 * Math.round(1000 * Math.abs((float) dx / velocity));
        } else {
            // Without velocity the duration grows with pages crossed: half a page at width 1080
            // takes 150 ms, two pages take 300 ms.
            duration = (int) (((float) Math.abs(dx) / width + 1) * 100);
        }
        scroller.startScroll(sx, 0, dx, 0, Math.min(duration, MAX_SETTLE_DURATION));
        // Starts the frame loop that drives computeScroll.
        invalidate();
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, each frame scrolls, reports the offset and asks for the next
        // frame.
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            if (getScrollX() != x) {
                scrollTo(x, 0);
                pageScrolled(x);
            }
            invalidate();
            return;
        }
        // When a settle ends, the state goes idle and populate trims the pages kept during the
        // animation.
        if (scrollState == SCROLL_STATE_SETTLING) {
            setScrollState(SCROLL_STATE_IDLE);
            populate();
        }
    }

    private void pageScrolled(int xpos) {
        int width = getClientWidth();
        if (width <= 0 || listener == null) {
            return;
        }
        // With width 1080 and x 1350 the listener gets page 1, offset 0.25 and 270 px.
        int position = xpos / width;
        int offsetPixels = xpos - position * width;
        listener.a(position, (float) offsetPixels / width, offsetPixels);
    }

    private void setScrollState(int state) {
        // Only real changes reach the listener.
        if (scrollState == state) {
            return;
        }
        scrollState = state;
        if (listener != null) {
            listener.b(state);
        }
    }

    /**
     * Keeps the pages from one before to one after the current page, and every page between it
     * and the one on screen while an animation crosses several pages; the rest are destroyed.
     */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int width = getClientWidth();
        // Before measuring, the width is 0 and curItem stands in for the page on screen.
        int visible = width > 0 ? getScrollX() / width : curItem;
        // A partly scrolled screen also shows the next page: width 1080, scroll 1350 gives pages 1
        // and 2.
        int visibleEnd = width > 0 && getScrollX() % width != 0 ? visible + 1 : visible;
        // With curItem 4, pages 1 and 2 on screen and 6 pages, pages 0 to 5 are kept.
        int start = Math.max(0, Math.min(curItem, visible) - 1);
        int end = Math.min(count - 1, Math.max(curItem, visibleEnd) + 1);

        adapter.startUpdate(this);
        // Walks backwards so removing entries does not shift the ones not yet checked.
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            if (ii.position < start || ii.position > end) {
                items.remove(i);
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = start; pos <= end; pos++) {
            if (infoForPosition(pos) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                ii.object = adapter.instantiateItem(this, pos);
                int index = 0;
                // Finds the insertion index that keeps items sorted by position.
                while (index < items.size() && items.get(index).position < pos) {
                    index++;
                }
                items.add(index, ii);
            }
        }
        ItemInfo current = infoForPosition(curItem);
        // With no page at curItem (e.g. an empty adapter) the primary item is null.
        adapter.setPrimaryItem(this, curItem, current != null ? current.object : null);
        adapter.finishUpdate(this);
        // New pages need a layout to be placed at their positions.
        requestLayout();
    }

    /**
     * Follows the adapter's getItemPosition: POSITION_NONE pages and pages past the new count are
     * destroyed, moved pages take their new position, and the current page follows its page.
     */
    private void dataSetChanged() {
        int count = adapter.getCount();
        int newCurItem = curItem;
        adapter.startUpdate(this);
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            int newPos = adapter.getItemPosition(ii.object);
            // An unchanged page is kept only while its position is still within the new count.
            if (newPos == POSITION_UNCHANGED && ii.position < count) {
                continue;
            }
            // An unchanged page past the new count is destroyed like a removed one.
            if (newPos == POSITION_NONE || newPos == POSITION_UNCHANGED) {
                items.remove(i);
                adapter.destroyItem(this, ii.position, ii.object);
            } else if (ii.position != newPos) {
                if (ii.position == curItem) {
                    newCurItem = newPos;
                }
                ii.position = newPos;
            }
        }
        adapter.finishUpdate(this);
        // Moved positions can break the order that populate and onLayout rely on.
        Collections.sort(items, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo lhs, ItemInfo rhs) {
                return lhs.position - rhs.position;
            }
        });
        // With no pages left, the clamp gives 0.
        newCurItem = Math.max(0, Math.min(newCurItem, count - 1));
        boolean changed = newCurItem != curItem;
        curItem = newCurItem;
        populate();
        // During a drag the scroll stays under the finger; otherwise it jumps to the current page.
        if (scrollState != SCROLL_STATE_DRAGGING) {
            scroller.abortAnimation();
            setScrollState(SCROLL_STATE_IDLE);
            scrollTo(curItem * getClientWidth(), 0);
        }
        if (changed && listener != null) {
            listener.a(curItem);
        }
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) {
            // The adapter decides which item a child view belongs to.
            if (adapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Every page gets the pager's size less its padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        // Padding larger than the pager gives pages of size 0, never negative.
        int childWidth = Math.max(0, getClientWidth());
        int childHeight = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        int widthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(widthSpec, heightSpec);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Page offsets scale with the width, so the scroll is recomputed and any settle toward old
        // coordinates is dropped.
        if (w != oldw) {
            scroller.abortAnimation();
            scrollTo(curItem * getClientWidth(), 0);
        }
    }

    /**
     * Page n sits n client widths to the right of the first; the scroll position picks the one
     * shown.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getClientWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || adapter == null) {
                continue;
            }
            ItemInfo ii = infoForChild(child);
            if (ii != null) {
                // With no padding and width 1080, page 3 starts at x 3240.
                int left = getPaddingLeft() + ii.position * width;
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }
        if (firstLayout) {
            scrollTo(curItem * width, 0);
            pageScrolled(curItem * width);
        }
        firstLayout = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        // Up or cancel ends the gesture without stealing it.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            endDrag();
            return false;
        }
        // After a drag is decided, every later event is intercepted; after a vertical move, none
        // are.
        if (action != MotionEvent.ACTION_DOWN) {
            if (isBeingDragged) {
                return true;
            }
            if (isUnableToDrag) {
                return false;
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            lastMotionX = initialMotionX = ev.getX();
            initialMotionY = ev.getY();
            activePointerId = MotionEventCompat.getPointerId(ev, 0);
            isUnableToDrag = false;
            // A settling page is caught only when it is more than the touch slop from its target.
            if (scrollState == SCROLL_STATE_SETTLING
                    && Math.abs(scroller.getFinalX() - scroller.getCurrX()) > touchSlop) {
                // Catching a settling page: the drag goes on from where it is.
                scroller.abortAnimation();
                startDrag();
            } else {
                isBeingDragged = false;
            }
        } else if (action == MotionEvent.ACTION_MOVE && activePointerId != -1) {
            checkStartDrag(ev);
        }
        // Velocity is tracked while deciding, so a fling that starts at once is still measured.
        trackVelocity(ev);
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages, touches are left to other views.
        if (getPageCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            scroller.abortAnimation();
            lastMotionX = initialMotionX = ev.getX();
            initialMotionY = ev.getY();
            activePointerId = MotionEventCompat.getPointerId(ev, 0);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (!isBeingDragged && activePointerId != -1) {
                checkStartDrag(ev);
            } else if (isBeingDragged) {
                int index = MotionEventCompat.getPointerIndex(ev, activePointerId);
                performDrag(MotionEventCompat.getX(ev, index));
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (isBeingDragged) {
                // Pixels per second, capped at the system maximum.
                velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                int velocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker, activePointerId);
                int width = Math.max(1, getClientWidth());
                int scrollX = getScrollX();
                // With width 1080 and scroll 1350 this is page 1 with offset 0.25.
                int currentPage = scrollX / width;
                float pageOffset = (float) (scrollX - currentPage * width) / width;
                int index = MotionEventCompat.getPointerIndex(ev, activePointerId);
                // Measured from the press, so the fling test uses the whole gesture.
                int totalDelta = (int) (MotionEventCompat.getX(ev, index) - initialMotionX);
                int nextPage = determineTargetPage(currentPage, pageOffset, velocity, totalDelta);
                // always is true, so a release that stays on the same page still settles back into
                // place.
                setCurrentItemInternal(nextPage, true, true, velocity);
            }
            endDrag();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            if (isBeingDragged) {
                // A cancelled drag settles back to the selected page.
                setCurrentItemInternal(curItem, true, true, 0);
            }
            endDrag();
        }
        return true;
    }

    /**
     * A drag starts once the finger moves more than the touch slop sideways and twice as far
     * sideways as up or down; a mostly vertical move leaves the gesture to the parent.
     */
    private void checkStartDrag(MotionEvent ev) {
        int index = MotionEventCompat.getPointerIndex(ev, activePointerId);
        float x = MotionEventCompat.getX(ev, index);
        float dx = x - lastMotionX;
        float xDiff = Math.abs(dx);
        float yDiff = Math.abs(MotionEventCompat.getY(ev, index) - initialMotionY);
        // With a slop of 16: 30 px sideways and 10 down starts a drag; 30 sideways and 20 down
        // does not, and marks the gesture vertical.
        if (xDiff > touchSlop && xDiff * 0.5f > yDiff) {
            startDrag();
            // Moves the start point by the slop, so the page moves only by the distance past it:
            // press at 100, finger at 130 scrolls 14 px.
            lastMotionX = dx > 0 ? initialMotionX + touchSlop : initialMotionX - touchSlop;
            performDrag(x);
        } else if (yDiff > touchSlop) {
            isUnableToDrag = true;
        }
    }

    private void startDrag() {
        isBeingDragged = true;
        ViewParent parent = getParent();
        if (parent != null) {
            // Keeps parents such as a scrolling list from taking the gesture once dragging has
            // begun.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
        // The neighbours must exist before the finger reveals them.
        populate();
    }

    private void endDrag() {
        isBeingDragged = false;
        isUnableToDrag = false;
        activePointerId = -1;
        if (velocityTracker != null) {
            // The tracker is pooled and must be returned; trackVelocity obtains a new one for the
            // next gesture.
            velocityTracker.recycle();
            velocityTracker = null;
        }
        // Lets any stretched edge glow fade out.
        leftEdge.onRelease();
        rightEdge.onRelease();
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    /**
     * Scrolls with the finger, no further than the pages next to the current one; pulling past
     * the first or last page feeds the edge effect.
     */
    private void performDrag(float x) {
        // Moving the finger left gives a positive delta and scrolls toward later pages.
        float deltaX = lastMotionX - x;
        lastMotionX = x;
        int width = getClientWidth();
        int count = getPageCount();
        float scrollX = getScrollX() + deltaX;
        // With curItem 2, 5 pages and width 1080 the scroll stays between 1080 and 3240.
        float leftBound = Math.max(0, curItem - 1) * width;
        float rightBound = Math.min(curItem + 1, count - 1) * width;
        if (scrollX < leftBound) {
            // The glow shows only when the bound is the first page; the pull is the overshoot as a
            // fraction of a page.
            if (leftBound == 0 && width > 0) {
                leftEdge.onPull((leftBound - scrollX) / width);
            }
            scrollX = leftBound;
        } else if (scrollX > rightBound) {
            // Likewise only when the bound is the last page.
            if (rightBound == (count - 1) * width && width > 0) {
                rightEdge.onPull((scrollX - rightBound) / width);
            }
            scrollX = rightBound;
        }
        // Keeps the fraction that a whole-pixel scroll drops.
        lastMotionX += scrollX - (int) scrollX;
        scrollTo((int) scrollX, getScrollY());
        pageScrolled((int) scrollX);
    }

    /**
     * A fling goes to the page it points at; a slow release goes to the page that shows more.
     */
    private int determineTargetPage(int currentPage, float pageOffset, int velocity, int deltaX) {
        int target;
        // currentPage is the left page of the pair on screen, so a rightward fling (positive
        // velocity) picks it and a leftward one the next page.
        if (Math.abs(deltaX) > flingDistance && Math.abs(velocity) > minimumVelocity) {
            target = velocity > 0 ? currentPage : currentPage + 1;
        } else {
            // Rounds to the page showing more: 1.25 gives page 1, 1.6 gives page 2.
            target = (int) (currentPage + pageOffset + 0.5f);
        }
        return Math.max(0, Math.min(target, getPageCount() - 1));
    }

    /**
     * The left and right arrow keys move one page when the pages themselves do not use them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The focused page gets the key first; the pager pages only when it was not handled.
        return super.dispatchKeyEvent(event) || executeKeyEvent(event);
    }

    private boolean executeKeyEvent(KeyEvent event) {
        // Only key presses without modifiers move pages.
        if (event.getAction() != KeyEvent.ACTION_DOWN || !KeyEventCompat.hasNoModifiers(event)) {
            return false;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && curItem > 0) {
            setCurrentItemInternal(curItem - 1, true, false, 0);
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && curItem < getPageCount() - 1) {
            setCurrentItemInternal(curItem + 1, true, false, 0);
            return true;
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        boolean needsInvalidate = false;
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (!leftEdge.isFinished()) {
            int restoreCount = canvas.save();
            // Rotates so the effect runs down the left edge of the content.
            canvas.rotate(270);
            canvas.translate(-height - getPaddingTop(), 0);
            needsInvalidate = leftEdge.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        if (!rightEdge.isFinished()) {
            int restoreCount = canvas.save();
            canvas.rotate(90);
            // Places the right effect past the right side of the last page, using at least one
            // page width.
            canvas.translate(-getPaddingTop(), -Math.max(1, getPageCount()) * getClientWidth() - getPaddingLeft());
            needsInvalidate |= rightEdge.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        // A running glow keeps requesting frames until it finishes.
        if (needsInvalidate) {
            invalidate();
        }
    }
}
