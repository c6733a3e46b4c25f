/*
 * Supplies the rows of a MenuPopup list from the Menu in a MenuConfig, one row per MenuItem. Each
 * row is inflated from the style's layouts and given its title, icon and selection state. A tap on
 * a row records the selected position and ends the popup through finish. Clicks are handled by
 * listeners on each row rather than by the list's item click listener.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.sdk.R;

public class MenuAdapter extends BaseAdapter {

	private Context context;
	private MenuConfig config;
	private MenuPopup popup;

	public MenuAdapter(Context pContext, MenuConfig pMenuDialog,
			MenuPopup pPopup) {

		context = pContext;
		config = pMenuDialog;
		popup = pPopup;
	}

	@Override
	public int getCount() {

		return config.menu.size();

	}

	@Override
	public Object getItem(int pPosition) {

		return config.menu.getItem(pPosition);
	}

	@Override
	public long getItemId(int pPosition) {

		return pPosition;
	}

	@Override
	public View getView(final int position, View pConvertView,
					final ViewGroup pParent) {
		
    	int layout = config.style.itemLayout;
    	// The last row uses lastItemLayout only when one is set; a value of 0 keeps the normal
    	// layout.
    	final boolean isLast = position == getCount() - 1 && config.style.lastItemLayout != 0;
    	if(isLast)
    	{
    		layout = config.style.lastItemLayout;
    	}
    	
		View view = null;
		// With a selection background set, rows are always inflated fresh, because getView only
		// sets that background and never clears it, so a recycled view could carry it to another
		// row.
		if(config.style.background != null)
		{
			view = LayoutInflater.from(context).inflate(layout, null);	
		}
		else
		{
			if (null == pConvertView) {

				view = LayoutInflater.from(context).inflate(layout, null);	
			}
			else
			{
				view = pConvertView;
			}
		}

		if (config.style.background != null
				&& position == config.selectedPosition) 
		{
			view.setBackgroundDrawable(config.style.background);

		}

		view.setSelected(position == config.selectedPosition);

		final MenuItem item = config.menu.getItem(position);

		CharSequence title = item.getTitle();

		Drawable icon = item.getIcon();

		// Falls back to the whole row when the layout has no dedicated button view.
		View clickButton = view
				.findViewById(R.id.lanvotec_menu_dialog_item_button);
		if(clickButton == null)
		{
			clickButton = view;
		}
		
		// Clearing the list's item click listener leaves the row's own click listener as the
		// single click path.
		AbsListView listView = (AbsListView) pParent;
		if(listView != null)
		{
			listView.setOnItemClickListener(null);			
		}
		clickButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View pView) {
				// isLast is passed as the canceled flag, so with a last-row layout configured, a
				// tap on the last row reaches the callback as onDismissed instead of
				// onItemSelected.
				config.selectedPosition = position;
				popup.finish(item, isLast);
				
				popup = null;
				
			}
		});
		// Sets a filter built from a new ColorMatrix on press and clears it on release; returning
		// false lets the click listener still run.
		clickButton.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            Drawable drawable = view.getBackground();
            if (drawable != null) 
            {
                int action = motionEvent.getAction();
                ColorMatrix cm = new ColorMatrix();
                switch (action) 
                {
                    case MotionEvent.ACTION_DOWN :
                        drawable.setColorFilter(new ColorMatrixColorFilter(cm));
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_CANCEL:                    
                        drawable.setColorFilter(null);
                        view.invalidate();
                        break;
                    default:break;
                }
            }        
            return false;
        }
    });

		if (title != null) {

			int id = config.style.textId;
			// A textId of 0 falls back to the library's default text view id.
			if(id == 0)
			{
				id = R.id.lanvotec_menu_dialog_item_text;
			}
			
			if(id != 0)
			{
				TextView text = (TextView) view.findViewById(id);
				text.setSelected(position == config.selectedPosition);
				text.setText(title);				
			}
			else if(view instanceof TextView)
			{
				TextView text = (TextView)view;
				text.setSelected(position == config.selectedPosition);
				text.setText(title);
			}

		}

		if (config.iconBinder != null || icon != null) 
		{
			ImageView iconView = null;
			int id = config.style.iconId;
			if(id == 0)
			{
				id = R.id.lanvotec_menu_dialog_item_icon;
			}
			if(id != 0)
			{
				iconView = (ImageView) view.findViewById(id);				
			}
			else if(view instanceof ImageView)
			{
				iconView = (ImageView)view;
			}

			if (iconView != null)
			{
			// A positive iconSize forces a square icon of that many pixels.
			if (config.iconSize > 0)
			{
				ViewGroup.LayoutParams newParams = iconView.getLayoutParams();
				if (newParams == null)
				{
					newParams = new ViewGroup.LayoutParams(config.iconSize,
							config.iconSize);						

				} 
				else
				{
					newParams.width = config.iconSize;
					newParams.height = config.iconSize;
				}
				iconView.setLayoutParams(newParams);
			}
			
			iconView.setVisibility(View.VISIBLE);
			// Disabled items show their icon at alpha 128, half of the fully opaque 255.
			iconView.setAlpha(item.isEnabled()?255:128);
			// An iconBinder takes over icon binding entirely; the item's own drawable is used only
			// when there is no binder.
			if(config.iconBinder != null)
			{
				config.iconBinder.bindIcon(iconView, item);				
			}
			else
			{
				if (icon != null) 
				{

					iconView.setImageDrawable(icon);
				}				
			}
			}

		}


		// With a selection and a selected icon configured, every row shows the indicator view, but
		// only the selected row gets the icon.
		if (config.selectedPosition != -1
				&& config.selectedIcon != null) 
		{
			ImageView indicator = (ImageView) view
					.findViewById(config.style.selectedIndicatorId);

			indicator.setVisibility(View.VISIBLE);

			if (config.selectedPosition == position) 
			{
				indicator.setImageDrawable(config.selectedIcon);
			} 
			else 
			{
				indicator.setImageDrawable(null);
			}
		}
		
		return view;

	}

	/**
	 * Reports each item's enabled flag to the list by position.
	 */
	public boolean isEnabled(int position) {
		MenuItem item = config.menu.getItem(position);
		return item.isEnabled();
	}

}
