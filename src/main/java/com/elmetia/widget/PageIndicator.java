package com.elmetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page Indicator
 *
 */
public class PageIndicator extends View 
{

	private int num;
	
	private int selectedIndex;
	
	private Drawable normalDrawable;
	
	private Drawable selectedDrawable;
	
	/**
	 * Spacing of two adjacent indicators, default is 15
	 */
	private int spacing = 15;
	
	public PageIndicator(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// With no normal drawable or no dots, default measuring is used.
		if(normalDrawable != null && num > 0)
		{
			int w = normalDrawable.getIntrinsicWidth();
			int h = normalDrawable.getIntrinsicHeight();
			int total = w * num;
			if(selectedDrawable != null && selectedIndex < num)
			{
				total += selectedDrawable.getIntrinsicWidth() - w;
				h = Math.max(h, selectedDrawable.getIntrinsicHeight());
			}
			// The width is num dots plus num-1 gaps plus 2 px. For example, 3 dots of 10 px with
			// spacing 15 give 3*10 + 2*15 + 2 = 62. The selected dot counts with its own size.
			setMeasuredDimension(total + (num - 1) * spacing + 2, h + 2);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(normalDrawable != null && num > 0)
		{
			int x = 0;
			for(int i = 0; i < num; i++)
			{
				Drawable d;
				if(i == selectedIndex)
				{
					d = selectedDrawable;
				}
				else
				{
					d = normalDrawable;
				}
				// Uses the normal drawable when no selected drawable is set.
				if(d == null)
				{
					d = normalDrawable;
				}
				int w = d.getIntrinsicWidth();
				d.setBounds(x, 0,x + w,d.getIntrinsicHeight());
				d.draw(canvas);
				// Advances by each drawable's own width, so a wider selected drawable shifts the
				// dots after it.
				x += w + spacing;
			}
		}
	}
	
	/**
	 * Set how many indicator to show
	 * @param num
	 */
	public void setNum(int num)
	{
		this.num = num;
		invalidate();
		requestLayout();
	}
	
	/**
	 * Set the selected indicator
	 * @param idx
	 */
	public void setSelection(int idx)
	{
		// Clamps the index into 0..num-1. With num 0 the result is 0.
		if(idx >= num)
		{
			idx = num - 1;
		}
		
		if(idx < 0)
		{
			idx = 0;
		}
		
		this.selectedIndex = idx;
		invalidate();
	}
	
	/**
	 * Set normal state indicator
	 * @param d
	 */
	public void setDrawable(Drawable d)
	{
		if(d != normalDrawable)
		{
			this.normalDrawable = d;
			invalidate();
			requestLayout();
		}

	}
	
	/**
	 * Set normal state indicator
	 * @param res
	 */
	public void setDrawable(int res)
	{
		setDrawable(getContext().getResources().getDrawable(res));
	}
	
	/**
	 * Set normal state indicator
	 * @param img
	 */
	public void setDrawable(Bitmap img)
	{
		setDrawable(new BitmapDrawable(img));
	}
	
	/**
	 * Set selected state indicator
	 * @param d
	 */
	public void setSelectedDrawable(Drawable d)
	{
		if(d != selectedDrawable)
		{
			selectedDrawable = d;
			invalidate();
			requestLayout();
		}		
	}
	
	/**
	 * Set selected state indicator
	 * @param res
	 */
	public void setSelectedDrawable(int res)
	{
		setSelectedDrawable(getContext().getResources().getDrawable(res));
	}
	
	/**
	 * Set selected state indicator
	 * @param img
	 */
	public void setSelectedDrawable(Bitmap img)
	{
		setSelectedDrawable(new BitmapDrawable(img));
	}
	
	/**
	 * Set spacing of each indicator 
	 * @param spacing
	 */
	public void setSpacing(int spacing)
	{
		this.spacing = spacing;
		invalidate();
		requestLayout();
	}
	
}
