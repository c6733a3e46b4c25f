/*
 * Image view that pans with one finger and zooms with two once marked ready, by editing one matrix
 * that it applies after each touch. fitImage scales and centers the drawable and sets the base
 * scale that bounds later zooms. Until that has run with ready true, touches are consumed and
 * ignored. Each drag or pinch restarts from the matrix saved at its press, so offsets and scales
 * are measured from there rather than added step by step.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.SysUtils;

public class YoMoveImage extends ImageView
{
	
	private GestureDetector gestureDetector;
	
	private Handler clickHandler;
	
	private boolean imageReady;
	
	public float minScale = 0.5f;
	
	public float maxScale = 5f;

	public YoMoveImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initGesture();
	}
	
	public YoMoveImage(Context context)
	{
		super(context);
		initGesture();
	}
	
	private void initGesture()
	{		
		clickHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				if (moveListener != null)
				{
					moveListener.onSingleTap();
				}
			}
		};
		
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener()
		{
			
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// The tap reaches the listener through the handler 320 ms later, on the thread the
				// handler was made on.
				clickHandler.sendEmptyMessageDelayed(0, 320L);
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent arg0)
			{
				
			}
			
			@Override
			public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3)
			{
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent arg0)
			{
				
			}
			
			@Override
			public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3)
			{
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent arg0)
			{
				return false;
			}
		});
	}
	
	
	Matrix currentMatrix = new Matrix();

    Matrix savedMatrix = new Matrix();

    /**
     * 0 is idle, 1 a one-finger drag and 2 a pinch.
     */
    int mode = 0;

    public boolean translatable = true;

    PointF startPoint = new PointF();

    PointF midPoint = new PointF();

    float initialSpacing = 1f;

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		gestureDetector.onTouchEvent(event);
		
		if (!imageReady)
		{
			return true;
		}
		
		ImageView view = this;
		
		view.setScaleType(ImageView.ScaleType.MATRIX);
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(currentMatrix);
			startPoint.set(event.getX(), event.getY());
			mode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			initialSpacing = spacing(event);
			// Fingers closer than 5 px do not start a pinch, which also keeps the later division
			// by this spacing away from zero.
			if (initialSpacing > 5f) {
				savedMatrix.set(currentMatrix);
				computeMidPoint(midPoint, event);
				mode = 2;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = 0;
			
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 2)
			{
				float newSpacing = spacing(event);
				if (newSpacing > 5f)
				{
					currentMatrix.set(savedMatrix);
					// The scale is relative to the spacing at the second finger's press: 100 px
					// growing to 150 px gives 1.5, applied to the saved matrix.
					float scale = newSpacing / initialSpacing;
					zoomImage(scale);
					if (moveListener != null)
					{
						moveListener.onScale(scale);	
					}
				}
			}
			else if (mode == 1)
			{				
				if (!translatable)
				{
					// With translation off, a drag ends at its first move, and later moves do
					// nothing until the next press.
					mode = 0;
					break;
				}				
				float dx = event.getX() - startPoint.x;
				float dy = event.getY() - startPoint.y;
				currentMatrix.set(savedMatrix);
				currentMatrix.postTranslate(dx, dy);
				if (moveListener != null)
				{
					moveListener.onTranslate(dx, dy);
				}
			}
			
			break;
		default:
			break;
		}
		view.setImageMatrix(currentMatrix);

		return true;
	}


    /**
     * Return the distance between two fingers
     *
     * @param event
     * @return
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Compute the middle point of the two fingers
     *
     * @param point
     * @param event
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    /**
     * zoom the image
     * the current scale is kept between minScale and maxScale, derived from the base scale
     */
    private void zoomImage(float scale) {
        float[] mValues = new float[9];
        Matrix m = getImageMatrix();
        m.getValues(mValues);
        // Entry 0 is the x scale of the matrix last shown. The limits are half and five times the
        // base scale, so a base of 0.75 gives 0.375 to 3.75.
        float mScale = mValues[0];
        minScale = baseScale * 0.5f;
        maxScale = baseScale * 5f;
        if (mScale <= minScale || mScale >= maxScale) { // if reach high/low limit
            Log.d("TaMoveImage", "mScale <= MIN_SCALE || mScale >= maxScale");

            // At a limit, only a scale back toward the range is applied; otherwise the shown
            // matrix is kept, undoing the reset to the saved one.
            if (mScale <= minScale && scale > 1 || mScale >= maxScale && scale < 1) { // zooming back towards the limits
                currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
            } else {
                currentMatrix.set(m);
            }

        } else {// within the limits
            currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
        }

    }
    
	private OnMoveImageListener moveListener;
	
	private float baseScale;
	
	public void setMoveImageListener(OnMoveImageListener listener)
	{
		moveListener = listener;
	}
    
	/**
	 * 设置图片可操作状态，fit屏幕
	 * @param ready
	 */
	public void setImageReady(boolean ready)
	{
		fitImage(ready,0, 0);
	}
	
	public void fitImage(boolean ready,int width,int height)
	{
		this.imageReady = ready;
		if (this.imageReady)
		{
			this.setScaleType(ScaleType.MATRIX);

			// A zero size falls back to this view's size, then the parent's, then the display's,
			// which fills each missing axis on its own.
			int vw = width,vh = height;
			if(vw == 0 || vh == 0)
			{
				vw = getWidth();
				vh = getHeight();
				if(vw == 0 || vh == 0)
				{
					View parent = (View)getParent();
					if(parent != null)
					{
						vw = parent.getWidth();
						vh = parent.getHeight();
					}
				}
				
				if(vw == 0 || vh == 0)
				{
					DisplayMetrics dm = getResources().getDisplayMetrics();
					
					if(vw == 0)
					{
						vw = dm.widthPixels;
					}
					if(vh == 0)
					{
						vh = dm.heightPixels;
					}					
				}
			}
			
			int w = getDrawable().getIntrinsicWidth();
			int h = getDrawable().getIntrinsicHeight();	
			
			// Each axis takes its dip2px size, capped at the view size, over its intrinsic size,
			// and the smaller ratio wins. A 400 px wide drawable in a 300 px view whose dip2px
			// width exceeds 300 gets 300/400 = 0.75.
			baseScale = Math.min(
					Math.min((float)SysUtils.dip2px(getContext(), w),vw)/w,
					Math.min((float)SysUtils.dip2px(getContext(), h),vh)/h);

			
	        // currentMatrix is reset here, so the scale and offset replace any earlier transform.
	        currentMatrix.reset();
	        currentMatrix.postScale(baseScale, baseScale);

			
			// The image is centered where it is smaller than the view and pinned to the edge where
			// larger: vw 300 and width 400 at 0.75 give dx 0.
			float dx = (vw - w * baseScale) / 2;
	        dx = dx >=0 ? dx : 0;
	        
			float dy = (vh - h * baseScale) / 2;
			dy = dy >=0 ? dy : 0;
						
			currentMatrix.postTranslate(dx, dy);
			this.setImageMatrix(currentMatrix);
		}
	}
	
	public void applyMatrix(Matrix matrix)
	{
		// The next drag or pinch starts from this matrix, since each press saves the current one.
		currentMatrix.set(matrix);
		super.setImageMatrix(currentMatrix);
		this.invalidate();
	}
	
	public interface OnMoveImageListener
	{
		public void onScale(float scale);
		
		public void onTranslate(float x,float y);
		
		public void onSingleTap();
	} 
}
