/*
 * Lays out one view per adapter item in a horizontal row inside a scroller and keeps one index
 * selected. setAdapter rebuilds the row. A tap on an item goes through selectItem, which marks the
 * new item and its direct children selected and notifies the selected listener; if the item was
 * already selected, it notifies the click listener instead. setSelection takes the same path
 * without the click. With autoFit on, each measure pass sizes all items to equal shares of the
 * width.
 */
package com.elmetia.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class KTTabView extends HorizontalScrollView
{
	private LinearLayout container;
	
	private Adapter adapter;
	
	/**
	 * -1 means nothing is selected, so refreshSelectedState then marks no item.
	 */
	private int selection = -1;
	
	private OnItemSelectedListener itemSelectedListener;
	
	private OnItemClickListener itemClickListener;
	
	private boolean autoFit;
	
	public KTTabView(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		setHorizontalScrollBarEnabled(false);	
	}
	
	public void setAdapter(Adapter adapter)
	{
		this.adapter = adapter;
		this.rebuildTabs();
	}
	
	public Adapter getAdapter()
	{
		return this.adapter;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener)
	{
		itemClickListener = listener;
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener)
	{
		itemSelectedListener = listener;
	}
	
	public void setSelection(int pos)
	{
		selectItem(pos,false);
	}
	
	public int getSelection()
	{
		return selection;
	}
	
	public void setAutoFit(boolean 	autoFit)
	{
		this.autoFit = autoFit;
	}
	
	/**
	 * The listeners get a null parent since this view is no AdapterView. The id passed is the item
	 * view's id, or NO_ID when the container is null and no view can be looked up.
	 */
	private void selectItem(int index,boolean triggerClick)
	{
		if(selection != index)
		{
			selection = index;
			refreshSelectedState();
			if(itemSelectedListener != null)
			{
				View v = container != null ? container.getChildAt(index) : null;
				itemSelectedListener.onItemSelected(null, v, index, v != null ? v.getId() : View.NO_ID);
			}
		}
		else
		{
			if(triggerClick && itemClickListener != null)
			{
				View v = container.getChildAt(index);
				itemClickListener.onItemClick(null, v, index, v.getId());
			}
		}
	}
	
	private void refreshSelectedState()
	{
		if(container != null)
		{
			for(int i = 0,count = container.getChildCount(); i < count; i++)
			{
				View child = container.getChildAt(i);
				boolean isSelected = i == selection;
				child.setSelected(isSelected);
				// Only one level down is marked, so views deeper than the item's direct children
				// keep their own selected state.
				if(child instanceof ViewGroup)
				{
					ViewGroup vg = (ViewGroup)child;
					for(int j = 0,jcount =  vg.getChildCount(); j < jcount; j++)
					{
						vg.getChildAt(j).setSelected(isSelected);
					}					
				}				
			}
		}
	}
	
	private void rebuildTabs()
	{
		if(adapter != null)
		{
			if(container == null)
			{
				container = new LinearLayout(getContext());
				container.setOrientation(LinearLayout.HORIZONTAL);
				this.addView(container);
			}
			// Old item views are dropped and getView gets null as convertView, so this view
			// recycles nothing.
			container.removeAllViews();
			
			for(int i = 0,count = adapter.getCount(); i < count; i++)
			{
				final int index = i;
				View v = adapter.getView(i, null, container);
				v.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						selectItem(index,true);
					}
				});
				
				container.addView(v);
			}
		}
		else if(container != null)
		{
			container.removeAllViews();
		}
		// Runs after every rebuild so the kept selection index is applied to the new item views.
		refreshSelectedState();
		requestLayout();
	}
	
	@Override
	public void onMeasure(int left, int top)
	{
		// autoFit splits the given width evenly. For example, 300 px over 4 tabs gives 75 px
		// each, and any remainder is dropped. The width goes into layout params before measuring,
		// so this measure applies it.
		if(container != null && autoFit)
		{
			int count = container.getChildCount();
			if(count > 0)
			{
				int w = MeasureSpec.getSize(left) / count;
				for(int i = 0; i < count; i++)
				{
					View child = container.getChildAt(i);
					ViewGroup.LayoutParams param = child.getLayoutParams();
					param.width = w;
				}
			}
			
		}
		super.onMeasure(left, top);
	}
}
