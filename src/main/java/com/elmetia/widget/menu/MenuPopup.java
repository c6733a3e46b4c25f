/*
 * Shows a Menu as a popup window built from the layout in a MenuConfig. The constructor fills in
 * the title and cancel text, sizes and fills the list through a MenuAdapter, and sets up key
 * handling. A row tap or the cancel button goes through finish, which reports either
 * onItemSelected or onDismissed once. Outside touches and the back, menu or search keys dismiss
 * the popup directly and reach onDismissed through the dismiss listener.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.sdk.R;
import com.elmetia.widget.PressDimListener;

public class MenuPopup extends PopupWindow
{
	public interface Callback
	{
		public void onItemSelected(MenuPopup popup, MenuItem item);
    	
		public void onDismissed(MenuPopup popup);
    }
    private Callback callback;
   
    /**
     * Returns null when config is null; otherwise it inflates config.layoutRes as the popup
     * content.
     */
    public static final MenuPopup create(Context context, MenuConfig config, int width, int height, Callback pCallback)
	{
		if (config != null)
		{
			View root = LayoutInflater.from(context).inflate(config.layoutRes, null);
			return new MenuPopup(context, root, config, width, height, pCallback);
		}
		return null;
	}

	private MenuPopup(final Context context, View view, final MenuConfig config, final int width, final int height, final Callback pCallback)
    {
        super(view, width, height, config.focusable);
        callback = pCallback;
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(config.outsideTouchable);

        int id = config.titleId;
        if(id == 0)
        {
        	id = R.id.lanvotec_menu_dialog_title;
        }
        // The title is set only when config.title is given; a titleId of 0 falls back to the
        // default title view id.
        if(config.title != null && id != 0)
        {
        	TextView text = (TextView) view.findViewById(id);
        	text.setText(config.title);
        }
        
        id = config.cancelButtonId;
        if(id == 0)
        {
        	id = R.id.lanvotec_menu_dialog_cancel;
        }
        if(config.cancelText != null && id != 0)
        {
        	TextView cancel = (TextView) view.findViewById(id);
        	cancel.setText(config.cancelText);
        	cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish(null, true);
				}
        	});
        	cancel.setOnTouchListener(new PressDimListener());
        }
        
        // Reports dismissals that do not go through finish, such as outside touches or key
        // presses.
        setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss()
			{
				if(callback != null)
				{
					callback.onDismissed(MenuPopup.this);
				}
			}
		});
    	final MenuAdapter adapter = new MenuAdapter(context, config, this);
        id = config.listId;
        if(id == 0)
        {
        	id = R.id.lanvotec_menu_dialog_item_list;
        }
        AbsListView listView = (AbsListView) view.findViewById(id);
        
        // The list height is the row count times the row height, with one extra row when a title
        // is shown, capped at the bounds height minus one row. With 4 items, a title, 48px rows
        // and bounds 200px tall: min(5 × 48 = 240, 200 − 48 = 152) = 152.
        if(config.menu.size() != 0)
        {
        	ViewGroup.LayoutParams params = listView.getLayoutParams();
        	int itemHeight = config.style.rowHeight;
        			
        	if(itemHeight == 0)
        	{
        		itemHeight = context.getResources().getDimensionPixelSize(R.dimen.lanvotec_dialog_listview_item_height);
        	}
        	
        	int count = config.menu.size();
        	if(config.title != null)
        	{
        		count++;
        	}
            int totalHeight = itemHeight * count;
            params.height = totalHeight;
            if(config.bounds != null)
            {
            	params.height = Math.min(totalHeight, config.bounds.bottom - config.bounds.top - itemHeight);
            }
            listView.setLayoutParams(params);
        }
        if(listView instanceof ListView)
        {
        	((ListView)listView).setAdapter(adapter);
        }
        else if(listView instanceof GridView)
        {
        	((GridView)listView).setAdapter(adapter);
        }

        listView.setFocusable(true);
        if(listView instanceof GridView)
        {
        	((GridView)listView).setNumColumns(config.columns);
        }

        listView.setSelection(config.selectedPosition);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View pV, int pKeyCode, KeyEvent pEvent) {

                if (pEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (pKeyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_MENU:
                        case KeyEvent.KEYCODE_SEARCH:
                            MenuPopup.this.dismiss();
                            break;
                    }
                }
                // Returns false so the key event stays unconsumed after dismissing.
                return false;
            }
        });
    }
	
	/**
	 * Removes the dismiss listener before dismissing so that the callback fires only once, from
	 * here; canceled picks onDismissed over onItemSelected.
	 */
	void finish(MenuItem item, boolean canceled)
	{
		setOnDismissListener(null);
		dismiss();
		if(callback != null)
		{
			if(canceled)
			{
				callback.onDismissed(this);
			}
			else
			{
				callback.onItemSelected(this, item);
			}
		}
	}
}
