package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView for use inside a ScrollView: it measures as tall as all its rows, so it never scrolls
 * on its own and the outer ScrollView scrolls it.
 */
public class KTListViewInScrollView extends ListView {

    public KTListViewInScrollView(Context context) {
        super(context);
    }

    public KTListViewInScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KTListViewInScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
