/*
 * Handles links in a TextView directly. On ACTION_DOWN it selects the ClickableSpan under the
 * finger, on ACTION_UP it calls that span's onClick, and every other action goes to Touch. A
 * widget that implements OnLinkClickListener is told on both events when a link was hit.
 */
package com.elmetia.widget;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTouchMovementMethod extends LinkMovementMethod{
	
	static LinkTouchMovementMethod instance = null;
	/**
	 * Creates one shared instance on the first call.
	 */
	public static LinkTouchMovementMethod getInstance() {
		
		if (instance == null)
			instance = new LinkTouchMovementMethod();
			return instance;
		}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		
		int action = event.getAction();

        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return Touch.onTouchEvent(widget, buffer, event);
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Converts the touch point into layout coordinates by removing the padding and adding the
        // scroll offset, to match getLineForVertical and getOffsetForHorizontal.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
        if (link.length != 0) {
            if (action == MotionEvent.ACTION_UP) {
                link[0].onClick(widget);
            } else if (action == MotionEvent.ACTION_DOWN) {
                Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
            }
            if (widget instanceof OnLinkClickListener) {
    			OnLinkClickListener linkClickListener = (OnLinkClickListener) widget;
    			linkClickListener.onLinkClick();
    		}
            return true;
        } else {
            // With no link, the selection is cleared, scrolling goes to Touch, and returning false
            // leaves the event to the TextView.
            Selection.removeSelection(buffer);
            Touch.onTouchEvent(widget, buffer, event);
            return false;
        }
	}
	
	interface OnLinkClickListener {
		public void onLinkClick();
	}

}
