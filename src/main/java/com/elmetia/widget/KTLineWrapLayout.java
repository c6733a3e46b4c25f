/*
 * Places children left to right in rows and starts a new row when the next child would pass the
 * available width; it also builds selectable TextViews from a list of strings. Each child takes up
 * its measured size plus itemSpacing plus its margins, in both directions. onMeasure uses this to
 * total the content size, and onLayout repeats the same wrap test against the actual width to fill
 * lineViews and lineHeights before placing the children. setData and setSelectIndex share
 * selectedIndex and itemViews, so at most one item is selected.
 */
package com.elmetia.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class KTLineWrapLayout extends ViewGroup {
	
    public interface OnItemClickListener {
        void onItemClick(View view, String tag);
    }

	private OnItemClickListener onItemClickListener;

	private int selectedIndex = 0;
    private int itemSpacing = 10;

    private List<TextView> itemViews;
    /**
     * Rebuilt on every layout pass; entry i holds the children of row i, and entry i of
     * lineHeights holds that row's height.
     */
    private List<List<View>> lineViews = new ArrayList<List<View>>();
    private List<Integer> lineHeights = new ArrayList<Integer>();

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    	this.onItemClickListener = onItemClickListener;
    }
    
    public KTLineWrapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        itemViews = new ArrayList<TextView>();
    }

    public void setData(ArrayList<String> dataList){
    	// Requires an Activity context, because the inflater comes from it. New items are appended
    	// after those from earlier calls, since itemViews is never cleared.
    	Activity act = (Activity) getContext();
        for (int i = 0; i < dataList.size(); ++i) {
            TextView itemView = (TextView) act.getLayoutInflater().inflate(R.layout.kt_topic_category_textview, null);
            itemViews.add(itemView);
            // Compares against the index of the item just added to itemViews, so with
            // selectedIndex 0 only the first item ever added starts out selected.
            itemView.setSelected(selectedIndex == itemViews.size() - 1);
            itemView.setText(dataList.get(i));
            final String name = dataList.get(i);
            itemView.setOnClickListener(new ThrottledClickListener() {
				
				@Override
				public void onSafeClick(View v) {
					// The listener is read when the click happens, so one set after setData still
					// takes effect.
					onItemClickListener.onItemClick(v, name);
				}
			});
            
            addView(itemView);
			
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without their own params, such as the items setData inflates with a null
        // parent, get MarginLayoutParams, which the casts in onMeasure and onLayout rely on.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int lineWidth = 0;
        int lineHeight = 0;

        int contentHeight = 0;
        int contentWidth = 0;
        
        int n = getChildCount();

        for (int i = 0; i < n; ++i) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();

            int childWidth  = child.getMeasuredWidth() + itemSpacing + layoutParams.leftMargin + layoutParams.rightMargin;
            int childHeight = child.getMeasuredHeight() + itemSpacing + layoutParams.topMargin + layoutParams.bottomMargin;

            // Example with a width of 300 and children that each take 100 including spacing: three
            // children reach exactly 300 and stay on one row, and the fourth makes 400 and starts
            // a new row. A width of 0 puts every child on its own row.
            if (lineWidth + childWidth > width) { // wrap
                contentWidth = Math.max(lineWidth, contentWidth); // update width

                lineWidth = childWidth;

                contentHeight += lineHeight; // update height
                lineHeight = childHeight;
            }
            else { // keep stacking
                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }
        }

        // The last row is never closed inside the loop, so its height and width are added here.
        contentHeight += lineHeight;
        contentWidth = Math.max(contentWidth, lineWidth);

        contentHeight = Math.max(contentHeight, lineHeight);

        // Only an EXACTLY spec overrides the content size; any other mode reports the content size
        // as it is.
        setMeasuredDimension((widthMode == MeasureSpec.EXACTLY) ? width : contentWidth, (heightMode == MeasureSpec.EXACTLY) ? height : contentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        lineViews.clear();
        lineHeights.clear();

        int containerWidth = getWidth();

        int lineWidth = 0;
        int lineHeight = 0;

        List<View> lineList = new ArrayList<View>();

        int n = getChildCount();

        for (int i = 0; i < n; ++i) {
            View child = getChildAt(i);
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childWidth  = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int childWidth2 = childWidth + itemSpacing + params.leftMargin + params.rightMargin;

            // Uses the same wrap rule as onMeasure, but tests against the width the view was laid
            // out with.
            if (lineWidth + childWidth2 > containerWidth) {
                lineHeights.add(lineHeight);
                lineViews.add(lineList);
                lineList = new ArrayList<View>();

                lineWidth = 0;
                lineHeight = 0;
            }

            lineWidth += childWidth2;
            lineHeight = Math.max(lineHeight, childHeight + itemSpacing + params.topMargin + params.bottomMargin);

            lineList.add(child);
        }

        lineHeights.add(lineHeight);
        lineViews.add(lineList);

        int left = 0;
        int top = 0;

        int lineCount = lineViews.size();

        for (int i = 0; i < lineCount; ++i) {
            lineList = lineViews.get(i);
            lineHeight = lineHeights.get(i);

            int j = 0;
            int n2 = lineList.size();

            while (j < n2) {
                View child = lineList.get(j);

                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

                // itemSpacing and the left and top margins come before each child, and children
                // are top-aligned within their row.
                int childLeft = left + itemSpacing + lp.leftMargin;
                int childTop = top + itemSpacing + lp.topMargin;
                int childRight = childLeft + child.getMeasuredWidth();
                int childBottom = childTop + child.getMeasuredHeight();

                child.layout(childLeft, childTop, childRight, childBottom);

                left += child.getMeasuredWidth() + lp.rightMargin + lp.leftMargin + itemSpacing;

                j++;
            }

            left = 0;
            // Each row moves down by the height of its tallest child, including spacing and
            // vertical margins.
            top += lineHeight;
        }
    }
    
    public void setSelectIndex(int index){
    	this.selectedIndex = index;
    	int count = itemViews.size();
        // An index outside the list leaves no item selected; the index is also kept for items that
        // later setData calls add.
        for (int i = 0; i < count; ++i) {
            itemViews.get(i).setSelected(i == selectedIndex);
        }
    }
}
