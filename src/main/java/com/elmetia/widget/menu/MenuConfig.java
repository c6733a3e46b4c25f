/*
 * Holds the settings that MenuPopup and MenuAdapter read: layouts and view ids, the Menu to show,
 * the selection, sizes and popup flags. Several id fields left at 0 fall back to default ids.
 */
package com.elmetia.widget.menu;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

public class MenuConfig
{
	public int layoutRes;
	
	public int listId;
	
	public int cancelButtonId;
	
	public int columns = 1;
	
	public Menu menu;
	
	/**
	 * -1 means no row is selected.
	 */
	public int selectedPosition = -1;

	public Drawable selectedIcon;
	
	public String title;
	
	public String cancelText;
	
	public Rect bounds;
	
	public int titleId;
	
	public int iconSize;
	
	public boolean focusable = true;
	
	public boolean outsideTouchable = true;
	
	public ItemStyle style = new ItemStyle();
	
	public interface IconBinder
	{
		void bindIcon(ImageView imageView, MenuItem menuItem);
	}
	
	public IconBinder iconBinder;
	
	public class ItemStyle
	{
		public int textId;
		
		public int iconId;
		
		public Drawable background;
		
		public int selectedIndicatorId;
		
		public int itemLayout;
		
		public int lastItemLayout;
		
		/**
		 * 0 means the default row height dimension is used.
		 */
		public int rowHeight;
	}
}
