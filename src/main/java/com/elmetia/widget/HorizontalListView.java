/*
 * Scrolling is one integer offset: drags in onScroll and flings or scrollTo steps in computeScroll
 * pass it through setOffset, which clamps it to [0, maxOffset] and requests a layout. layoutRows
 * then measures each row once into widths, sums them to find maxOffset and the visible range,
 * detaches rows that left it into the recycled pool by view type and attaches the new ones from
 * that pool. Child i always shows adapter position firstPosition + i, and clicks and recycling
 * depend on that. A data change only sets a flag; the next onLayout drops every row and every
 * cached width.
 */
package com.elmetia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list that lays its rows out side by side and scrolls horizontally with drag and fling. Each
 * row keeps the width it measures to and fills the list's height. Only the rows in view are
 * attached; the others are kept for reuse by view type. A tap on a row reports an item click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;

    /**
     * Horizontal scroll position in pixels, from 0 to maxOffset.
     */
    private int offset;
    /**
     * Total row width minus the inner width, never below 0, recomputed in each layoutRows pass.
     * Example: rows 100, 150 and 200 wide in a 300 px list give 450 - 300 = 150.
     */
    private int maxOffset;

    /**
     * Measured width of each row, or -1 while not yet measured.
     */
    private int[] widths = new int[0];

    /**
     * Adapter position of child 0; 0 when no rows are attached.
     */
    private int firstPosition;
    /**
     * Detached rows keyed by adapter view type; obtainView takes the most recently added one as
     * the convertView.
     */
    private final SparseArray<List<View>> recycled = new SparseArray<List<View>>();

    /**
     * -1 means none; it waits for layoutRows because a row's start is only known once the widths
     * before it are measured.
     */
    private int pendingSelection = -1;
    private boolean dataChanged;
    /**
     * True from the first mostly horizontal scroll until ACTION_UP or ACTION_CANCEL, and it makes
     * onInterceptTouchEvent take the gesture.
     */
    private boolean dragging;
    /**
     * Fractional pixels carried between scroll events so slow drags still add up: distances 0.4,
     * 0.4, 0.4 give whole steps 0, 0, 1 with 0.2 left over.
     */
    private float dragRemainder;

    private Scroller scroller;
    private GestureDetector gestureDetector;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Both callbacks only mark the data stale; the rows are rebuilt in the next onLayout.
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so a touch holds the list still; returning true lets the
                // detector go on to report scroll, fling and tap for this gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only a mostly horizontal drag scrolls the list; a vertical one is left to the
                // parent.
                if (!dragging && e1 != null
                        && Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    dragging = true;
                    dragRemainder = 0;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    // distanceX is positive when the finger moves left, so adding it to offset
                    // moves the content with the finger.
                    float distance = distanceX + dragRemainder;
                    int whole = (int) distance;
                    dragRemainder = distance - whole;
                    setOffset(offset + whole);
                }
                return dragging;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!dragging) {
                    return false;
                }
                // The velocity is negated because offset grows as the content moves left; the
                // fling is bounded to [0, maxOffset] and computeScroll applies its positions.
                scroller.fling(offset, 0, (int) -velocityX, 0, 0, maxOffset, 0, 0);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children are laid out in the list's own coordinates, so the event position can
                // be compared with their bounds unchanged.
                int index = childIndexAt((int) e.getX(), (int) e.getY());
                if (index >= 0 && adapter != null) {
                    int position = firstPosition + index;
                    // Reaches the OnItemClickListener set through AdapterView.
                    performItemClick(getChildAt(index), position, adapter.getItemId(position));
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int index = childIndexAt((int) e.getX(), (int) e.getY());
                OnItemLongClickListener listener = getOnItemLongClickListener();
                if (index >= 0 && adapter != null && listener != null) {
                    int position = firstPosition + index;
                    listener.onItemLongClick(HorizontalListView.this, getChildAt(index), position,
                            adapter.getItemId(position));
                }
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Old rows and the pool are discarded rather than recycled, so no view built by the old
        // adapter is handed to the new one's getView.
        removeAllViewsInLayout();
        recycled.clear();
        widths = new int[0];
        offset = 0;
        firstPosition = 0;
        scroller.forceFinished(true);
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the row at position starts at the left edge (as far as the content
     * allows).
     */
    @Override
    public void setSelection(int position) {
        pendingSelection = position;
        requestLayout();
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        // Gives firstPosition - 1 while no rows are attached.
        return firstPosition + getChildCount() - 1;
    }

    /**
     * Scrolls smoothly to horizontal position x. The list scrolls only horizontally, so the second
     * value is the time in milliseconds the scroll takes.
     */
    @Override
    public void scrollTo(int x, int duration) {
        scroller.forceFinished(true);
        // The target is not clamped here; setOffset clamps each step. A negative duration becomes
        // 0.
        scroller.startScroll(offset, 0, x - offset, 0, Math.max(0, duration));
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Called while drawing; the invalidate keeps frames coming until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            setOffset(scroller.getCurrX());
            invalidate();
        }
    }

    private void setOffset(int newOffset) {
        // A layout is requested only when the clamped value changes, so dragging past either end
        // costs nothing.
        newOffset = Math.max(0, Math.min(newOffset, maxOffset));
        if (newOffset != offset) {
            offset = newOffset;
            requestLayout();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before the children do, so a drag that starts on a
        // clickable row is still recognised.
        boolean handled = gestureDetector.onTouchEvent(ev);
        // super is called first in the expression so the children always get the event, whatever
        // the detector returned.
        handled = super.dispatchTouchEvent(ev) || handled;
        int action = ev.getActionMasked();
        // Cleared after dispatch, so onInterceptTouchEvent still returns true for this final
        // event.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        return handled;
    }

    /**
     * Once a horizontal drag has started, the rest of the gesture belongs to the list and the
     * touched row gets a cancel.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claims every event that reaches the list itself, such as one on empty space or one taken
        // from a child by onInterceptTouchEvent.
        return true;
    }

    private int childIndexAt(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        // -1 when the point hits no row, for example past the last row or inside the padding.
        return -1;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (adapter == null) {
            removeAllViewsInLayout();
            return;
        }
        if (dataChanged) {
            dataChanged = false;
            // recycle looks up the type of firstPosition + i in the changed adapter and skips rows
            // whose position is now past its end.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                recycle(firstPosition + i, getChildAt(i));
            }
            removeAllViewsInLayout();
            // Emptied so layoutRows measures every row again, even if the count is unchanged.
            widths = new int[0];
        }
        layoutRows();
    }

    /**
     * Measures every row once to know where each one starts, then attaches the rows that overlap
     * [offset, offset + width) in adapter order and detaches the rest.
     */
    private void layoutRows() {
        int count = adapter.getCount();
        // Cached widths are kept only while the count matches; with the same count they survive
        // until dataChanged clears them.
        if (widths.length != count) {
            widths = new int[count];
            Arrays.fill(widths, -1);
        }
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // Rows measured here for the first time; the visible ones are attached below.
        SparseArray<View> fresh = new SparseArray<View>();
        int total = 0;
        for (int i = 0; i < count; i++) {
            // Each unmeasured row is built and measured here once; widths 100, 150 and 200 give
            // total 450.
            if (widths[i] < 0) {
                View view = obtainView(i);
                measureRow(view, innerHeight);
                widths[i] = view.getMeasuredWidth();
                fresh.put(i, view);
            }
            total += widths[i];
        }
        maxOffset = Math.max(0, total - innerWidth);
        if (pendingSelection >= 0) {
            int x = 0;
            // A position past the end sums every width; the clamp below then limits it. Position 2
            // with widths 100 and 150 gives 250, which a 300 px list clamps to 150.
            for (int i = 0; i < Math.min(pendingSelection, count); i++) {
                x += widths[i];
            }
            offset = x;
            pendingSelection = -1;
        }
        // Also needed when the rows shrink or the list grows wider between layouts.
        offset = Math.max(0, Math.min(offset, maxOffset));

        // The visible range [first, last]; empty when there are no rows.
        int first = -1;
        // With first -1 and last -2 the attach loop below runs zero times.
        int last = -2;
        int x = 0;
        for (int i = 0; i < count; i++) {
            // A row shows if it overlaps [offset, offset + innerWidth): with offset 150 and width
            // 300, rows spanning 0-100, 100-250 and 250-450 give first 1 and last 2.
            if (x + widths[i] > offset && x < offset + innerWidth) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
            x += widths[i];
        }

        // Detach attached rows that left the range; the ones kept stay in adapter order.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            // Walking backwards keeps the indices of the children not yet visited valid as others
            // are removed.
            int position = firstPosition + i;
            if (position < first || position > last) {
                View child = getChildAt(i);
                removeViewInLayout(child);
                recycle(position, child);
            }
        }
        // The old attached block and the new range are both contiguous, so the rows kept form one
        // block starting here.
        int keptFirst = Math.max(firstPosition, first);
        int keptCount = getChildCount();

        x = 0;
        for (int i = 0; i < first && i < count; i++) {
            x += widths[i];
        }
        for (int i = first; i <= last && i >= 0; i++) {
            View child;
            // Rows before a kept one are inserted in order first, so kept row i sits at index i -
            // first when it is reached.
            boolean kept = keptCount > 0 && i >= keptFirst && i < keptFirst + keptCount;
            if (kept) {
                child = getChildAt(i - first);
            } else {
                // A row measured earlier in this pass is reused before a view is taken from the
                // pool.
                child = fresh.get(i);
                fresh.remove(i);
                if (child == null) {
                    child = obtainView(i);
                }
                LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    lp = generateDefaultLayoutParams();
                }
                // addViewInLayout with true adds without requesting another layout while one is
                // running.
                addViewInLayout(child, i - first, lp, true);
                // Attached rows are measured again; kept rows keep the measurement they already
                // have.
                measureRow(child, innerHeight);
            }
            // Example: the row starting at x 100 with offset 150 gets left padding - 50, partly
            // past the left edge.
            int childLeft = getPaddingLeft() + x - offset;
            child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            x += widths[i];
        }
        firstPosition = Math.max(first, 0);

        // Measured rows that are not in view go back for reuse.
        for (int i = 0; i < fresh.size(); i++) {
            recycle(fresh.keyAt(i), fresh.valueAt(i));
        }
    }

    private View obtainView(int position) {
        View convertView = null;
        int type = adapter.getItemViewType(position);
        List<View> views = recycled.get(type);
        if (views != null && !views.isEmpty()) {
            convertView = views.remove(views.size() - 1);
        }
        return adapter.getView(position, convertView, this);
    }

    private void recycle(int position, View view) {
        // Positions past the end and negative types, such as AdapterView.ITEM_VIEW_TYPE_IGNORE,
        // are not pooled.
        if (view == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        int type = adapter.getItemViewType(position);
        if (type < 0) {
            return;
        }
        List<View> views = recycled.get(type);
        if (views == null) {
            views = new ArrayList<View>();
            recycled.put(type, views);
        }
        views.add(view);
    }

    /**
     * A row takes the width it asks for (its own width when wrap_content) and the list's height
     * unless it sets a fixed one. A negative innerHeight measures the row's own height.
     */
    private void measureRow(View view, int innerHeight) {
        LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
            view.setLayoutParams(lp);
        }
        // Any width that is not a fixed size, match_parent included, is measured unspecified, so
        // the row takes its own width.
        int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec;
        if (lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (innerHeight < 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else if (lp.height == LayoutParams.WRAP_CONTENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight), MeasureSpec.AT_MOST);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight), MeasureSpec.EXACTLY);
        }
        view.measure(widthSpec, heightSpec);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * With a wrap_content height the list is as tall as its tallest row.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sets the width; only the height is replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null
                && adapter.getCount() > 0) {
            int height = 0;
            // Every row is built and measured at its own height, then returned to the pool for
            // layoutRows to reuse.
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = obtainView(i);
                measureRow(view, -1);
                height = Math.max(height, view.getMeasuredHeight());
                recycle(i, view);
            }
            height += getPaddingTop() + getPaddingBottom();
            // Under AT_MOST the tallest row is cut to the size offered; UNSPECIFIED keeps it
            // whole.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }
}
