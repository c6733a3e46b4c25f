/*
 * Pull-to-refresh frame: a header view sits above the content at minus its own height, and
 * dragging at the content's edge shifts every child down to reveal it. dispatchTouchEvent tracks
 * the press and feeds the gesture detector, whose onScroll moves the children and picks between
 * the pulling and ready states. On release, a pull past the header height starts a refresh and a
 * shorter pull snaps back. The owner ends a refresh with onRefreshDone or one of its aliases.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.elmetia.sdk.R;

public class PullRefreshView extends FrameLayout implements OnGestureListener
{
	private View progressView;

	private View headView;

	private GestureDetector gestureDetector;
	
	private OnRefreshListener refreshListener;
	
	private int headHeight;

	public PullRefreshView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		gestureDetector = new GestureDetector(getContext(), this);
		initHeadView();
		// Starts in the resetting state, which hides the progress view and clears the layout
		// offset.
		setState(HEAD_STATE_RESETING);
	}

	private void initHeadView()
	{
		headView = inflate(getContext(), R.layout.lanvotec_pull_refreshview_head, null);
		
		addView(headView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		progressView = headView.findViewById(R.id.lanvotec_pull_refreshview_progress);
	}

	boolean touching = false;
	
	int pullOffset = 0;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		boolean dispatch = true;
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			touching = true;
			pullOffset = 0;
			downY = (int)event.getRawY();
		}
		else if(event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			touching = false;
			if(state == HEAD_STATE_PULLING)
			{
				startRefresh();
			}
			else if(state == HEAD_STATE_READY)
			{
				reset();
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if(downY > event.getRawY())
			{
				// An upward move only counts while the content is at its bottom, a downward one
				// only while at its top; without a scroll view child both checks pass.
				dispatch = isAtBottom();
			}
			else
			{
				dispatch = isAtTop();
			}
		}
		// When onScroll took the move and the edge check passes, children receive the event as a
		// cancel, so they drop their own press or scroll while the frame is dragged.
		if(gestureDetector.onTouchEvent(event) && dispatch)
		{
			event.setAction(MotionEvent.ACTION_CANCEL);
			return super.dispatchTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}
	
	private ScrollView scrollView;
	
	private boolean isAtTop()
	{
		if(scrollView != null)
		{
			return scrollView.getScrollY() == 0;
		}
		return true;
	}
	
	private boolean isAtBottom()
	{
		if(scrollView != null)
		{
			// Bottom means the scroll equals content height minus view height; for 1500 px of
			// content in a 600 px view that is scrollY 900.
			return scrollView.getScrollY() == scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getHeight();
		}
		return true;
	}
	
	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}
	
	private float lastRawX;

	private byte scrollAxis;	

	private AdapterView<?> adapterView;
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if(state == HEAD_STATE_REFRESHING)
		{
			return false;
		}
		
		if(e2.getRawY() < e1.getRawY())
		{
			if(!isAtBottom())
			{
				return false;
			}
		}
		else
		{
			if(!isAtTop())
			{
				return false;				
			}
		}
		
		// The axis is fixed once per gesture, since only a new press gives a new e1 x; later moves
		// reuse scrollAxis, where 1 is horizontal and 2 vertical. A horizontal gesture never
		// pulls.
		if(Math.abs(e1.getRawX() - lastRawX) > 0.0000001)
		{
			lastRawX = e1.getRawX();
			float dx = e2.getRawX() - e1.getRawX();
			float dy = e2.getRawY() - e1.getRawY();
			if(Math.abs(dy) >= Math.abs(dx))
			{
				scrollAxis = 2;
			}
			else
			{
				scrollAxis = 1;
			}
		}
		
		if(scrollAxis == 1)
		{
			return false;
		}	

		if(adapterView != null && adapterView.getChildAt(0) != null)
		{
			// With a list child, the pull only proceeds when its first item is shown with its top
			// at or below zero.
			if(adapterView.getFirstVisiblePosition() != 0
					|| (adapterView.getFirstVisiblePosition() == 0 && adapterView.getChildAt(0) != null && adapterView.getChildAt(0).getTop() < 0))
			{
				return false;
			}
			else if(adapterView.getTop() <=0 && distanceY > 0)
			{
				return false;				
			}
		}	

		// The finger distance since the press is divided by 2.2: a 330 px drag moves children 150
		// px. With a 120 px header, the header top is then 30 px, above 0, so the state becomes
		// pulling.
		int realDiff = (int)((e2.getRawY() - downY) / 2.2);
		
		moveChildren(realDiff);
		
		if(headView != null && headView.getTop() > 0)
		{
			setState(HEAD_STATE_PULLING);
		}
		else
		{
			setState(HEAD_STATE_READY);
		}
		
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	class Bounds
	{
		int left,right,top,bottom;
		Bounds(int left,int right,int top,int bottom)
		{
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}
	}
	
	private int downY;
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int count = getChildCount();
		for(int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int topOffset = 0;
			if(headView != null && headView == child)
			{
				// Stored for startRefresh, which shifts children by exactly this height to keep
				// the header in view.
				headHeight = h;
				topOffset -= h;
			}
			else if(child instanceof AdapterView)
			{
				adapterView = (AdapterView<?>)child;
			}
			else if(child instanceof ScrollView)
			{
				scrollView = (ScrollView)child;
			}
			
			child.layout(0, topOffset + layoutOffset, w, topOffset + layoutOffset + h);
			// Each child's tag holds its bounds without the pull offset, and moveChildren adds the
			// offset to them.
			child.setTag(new Bounds(0, w, topOffset, topOffset + h));
		}
	}
	
	public interface OnRefreshListener
	{
		public void onRefresh();
	}
	
	private static final int HEAD_STATE_NORMAL = 0;
	private static final int HEAD_STATE_PULLING = 1;
	private static final int HEAD_STATE_READY = 2;
	private static final int HEAD_STATE_RESETING = 3;
	private static final int HEAD_STATE_REFRESHING = 4;
	
	
	private int state = HEAD_STATE_NORMAL;
	
	/**
	 * The progress view is toggled only on a change between ready and pulling, so repeated calls
	 * with one state leave it alone. The new state is stored last so the cases can read the old
	 * one.
	 */
	private void setState(int state)
	{
		switch(state)
		{
		case HEAD_STATE_PULLING:
			if(this.state == HEAD_STATE_READY)
			{
				progressView.setVisibility(View.VISIBLE);
			}
			break;
		case HEAD_STATE_READY:
			if(this.state == HEAD_STATE_PULLING)
			{
				progressView.setVisibility(View.INVISIBLE);
			}
			break;
		case HEAD_STATE_RESETING:
			layoutOffset = 0;
			progressView.setVisibility(View.INVISIBLE);
			break;
		case HEAD_STATE_REFRESHING:
			progressView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
		this.state = state;
	}

	private void reset()
	{
		setState(HEAD_STATE_RESETING);
		moveChildren(0);
	}
	
	private void startRefresh()
	{
		setState(HEAD_STATE_REFRESHING);
		moveChildren(headHeight);
		
		if(refreshListener != null)
		{
			refreshListener.onRefresh();
		}
		else
		{
			onRefreshDone(false,System.currentTimeMillis(),"");
		}
	}
	
	/**
	 * 刷新结束时调用此接口
	 * @param error
	 * @param time
	 * @param prompt
	 */
	public void onRefreshDone(boolean error,long time,String prompt)
	{
		// A call before any pull, or a second call after a reset, does nothing.
		if(state == HEAD_STATE_NORMAL || state == HEAD_STATE_RESETING)
		{
			return; //未进入刷新状态就调用了此函数
		}

		reset();
	}
	
	/**
	 * 刷新成功时调用此接口
	 */
	public void refreshDone()
	{
		onRefreshDone(true, System.currentTimeMillis(), null);
	}
	
	/**
	 * Same as refreshDone; pages call it under these names too.
	 */
	public void onRefreshComplete()
	{
		refreshDone();
	}

	public void stopRefreshing()
	{
		refreshDone();
	}

	public void finishRefresh()
	{
		refreshDone();
	}

	public boolean isRefreshing()
	{
		return state == HEAD_STATE_REFRESHING;
	}
	
	private int layoutOffset;
	
	private void moveChildren(int offset)
	{
		layoutOffset = offset;
		int count = getChildCount();
		for(int i = 0;  i < count; i++)
		{
			View child = getChildAt(i);
			Bounds b = (Bounds)child.getTag();
			if(child.getTag() == null)
			{
				// A child with no tag, such as one added after the last layout, takes its current
				// position as its base.
				b = new Bounds(child.getLeft(),child.getLeft() + child.getWidth(),child.getTop(),child.getTop() + child.getHeight());
				child.layout(b.left , b.top + offset, b.right ,b.bottom + offset);
			}
			else
			{
				child.layout(b.left , b.top + offset, b.right ,b.bottom + offset);
			}
		}
		invalidate();		
	}
	
	public void setOnPullRefreshViewListener(OnRefreshListener listener)
	{
		refreshListener = listener;
	}
}
