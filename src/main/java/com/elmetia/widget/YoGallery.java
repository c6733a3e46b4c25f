/*
 * Gallery that reports when a drag reaches its first or last item and limits flings to one-item
 * steps. onScroll flags an edge on a small, mostly horizontal drag with the first item visible or
 * the last item reached. onTouchEvent then calls the listener on the next move, up or cancel, and
 * clears the flag. After an edge the check pauses for 500 ms.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.Gallery;

public class YoGallery extends Gallery
{

	private int touchDownX;

	private int scrollStartX;

	@SuppressWarnings("unused")
	private float velocity;

	private boolean reachedStart;

	private boolean reachedEnd;

	private OnScrollEdgeListener scrollListener;

	private long lastEdgeTime;
	
	private boolean forbidClick;

	public void setScrollListener(OnScrollEdgeListener listener)
	{
		scrollListener = listener;
	}

	public YoGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public YoGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			touchDownX = (int) event.getX();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if (scrollListener != null)
			{
				if (reachedStart)
				{
					// Start is checked first, so if both flags are set only one is reported per
					// event.
					scrollListener.onReachStart(this);
					reachedStart = false;
				}
				else if (reachedEnd)
				{
					scrollListener.onReachEnd(this);
					reachedEnd = false;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Only flings shorter than half the width step: at width 480, a 100 px fling at -6000 px/s
		// on item 2 of 5 selects item 3. Returning false keeps the base Gallery's own fling from
		// running.
		if (Math.abs(e2.getX() - e1.getX()) < getWidth() / 2)
		{
			int idx = getSelectedItemPosition();
			int count = getAdapter().getCount();
			if (velocityX < -5000 && idx < count - 1)
			{

				idx++;
			}
			else if (velocityX > 5000 && idx > 0)
			{
				idx--;
			}
			setSelection(idx);
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		scrollStartX = (int) e.getX();
		return super.onDown(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
      	if ((System.currentTimeMillis() - lastEdgeTime) < 500)
        {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

		Adapter adapter = getAdapter();
		if (scrollListener != null && adapter != null)
		{
			boolean leftEdge = false;
			boolean rightEdge = false;
			// A negative distanceX means the finger moved right. A move of 5 to 40 px right near
			// the start, or 5 to 20 px left near the end, with under 10 px vertical, counts as an
			// edge drag.
			if (distanceX > -40 && distanceX < -5 && distanceY > -10 && distanceY < 10)
			{
				leftEdge = true;
			}
			else if (distanceX > 5 && distanceX < 20 && distanceY > -10 && distanceY < 10)
			{
				rightEdge = true;
			}

			int position = getFirstVisiblePosition();
			int endPosition = getLastVisiblePosition();
			if (leftEdge && position == 0)
			{
				lastEdgeTime = System.currentTimeMillis();
				reachedStart = true;
			}
			else if (rightEdge && endPosition >= adapter.getCount() - 1)
			{
				lastEdgeTime = System.currentTimeMillis();
				reachedEnd = true;
			}
		}

		@SuppressWarnings("unused")
		int dx = (int) e2.getX() - scrollStartX;

		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		if (forbidClick)
		{
			// When forbidden, a tap clicks the item under it at once rather than letting the base
			// class scroll to it; the child index is the position minus the first visible
			// position.
			int pos = pointToPosition((int) e.getX(), (int) e.getY());
			if (pos >= 0)
			{
				performItemClick(getChildAt(pos - getFirstVisiblePosition()), pos, getAdapter().getItemId(pos));
				return true;
			}
			return false;
		}
		return super.onSingleTapUp(e);
	}

	public void setVelocity(float v)
	{
		velocity = v;
	}
	
	/**
	 * 禁止点击滚动 
	 * @param forbit
	 */
	public void setForbitClickScroll(boolean forbit)
	{
		forbidClick = forbit;
	}
	
	public interface OnScrollEdgeListener
	{
		public void onReachStart(Gallery gallery);

		public void onReachEnd(Gallery gallery);
	}
}
