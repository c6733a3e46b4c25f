package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that stays where it is when a descendant takes focus.
 */
public class KTScrollView extends ScrollView {

	public KTScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Ignores focus requests so the view does not scroll to the focused child.
	@Override
	public void requestChildFocus(View child, View focused) {
	}

}
