/*
 * Implements MenuItem as a plain holder of values. Setters store a field and return this for
 * chaining, and getters return the field. The resource-id setters resolve strings and drawables
 * through the Context given at construction. Action view, action provider, submenu and click
 * listener calls store nothing and return null, false or this.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public class MenuItemImpl implements MenuItem
{
	private int itemId;
	/**
	 * Group id and order are plain stored values; nothing here sorts or groups by them.
	 */
	private int groupId;
	private int order;
	private CharSequence title;
	private CharSequence titleCondensed;
	private char alphabeticShortcut;
	private char numericShortcut;
	private boolean checkable;
	private boolean checked;
	/**
	 * Items start visible and enabled; MenuAdapter draws the icons of disabled items at half
	 * alpha.
	 */
	private boolean visible = true;
	private boolean enabled = true;
	private boolean hasSubMenu;
	private Drawable icon;
	private Intent intent;
	private Object tag;
	
    /**
     * Used only to resolve title and icon resource ids.
     */
    private Context context;
    public MenuItemImpl(Context context)
    {
    	this.context = context;
    }
	@Override
	public int getItemId()
	{
		return itemId;
	}
	public void setItemId(int itemId)
	{
		this.itemId = itemId;
	}
	@Override
	public int getGroupId()
	{
		return groupId;
	}
	public void setGroupId(int groupId)
	{
		this.groupId = groupId;
	}
	public int getOrder()
	{
		return order;
	}
	public void setOrder(int order)
	{
		this.order = order;
	}
	@Override
	public MenuItem setTitle(CharSequence title)
	{
		this.title = title;
		return this;
	}
	@Override
	public MenuItem setTitle(int title)
	{
		// The string is resolved when it is set, so the item stores text, not the resource id.
		this.title = context.getString(title);
		return this;
	}
	@Override
	public CharSequence getTitle()
	{
		return title;
	}
	@Override
	public MenuItem setTitleCondensed(CharSequence title)
	{
		this.titleCondensed = title;
		return this;
	}
	@Override
	public CharSequence getTitleCondensed()
	{
		return titleCondensed;
	}
	@Override
	public MenuItem setIcon(Drawable icon)
	{
		this.icon = icon;
		return this;
	}
	@Override
	public MenuItem setIcon(int iconId)
	{
		// An id of 0 is ignored and keeps the current icon instead of clearing it.
		if(iconId != 0)
		{
			// The drawable is loaded once here, and the item then holds that instance.
			this.icon = context.getResources().getDrawable(iconId);			
		}
		return this;
	}
	@Override
	public Drawable getIcon()
	{
		return icon;
	}
	@Override
	public MenuItem setIntent(Intent intent)
	{
		this.intent = intent;
		return this;
	}
	@Override
	public Intent getIntent()
	{
		return intent;
	}
	@Override
	public MenuItem setShortcut(char numericChar, char alphabeticChar)
	{
		this.numericShortcut = numericChar;
		this.alphabeticShortcut = alphabeticChar;
		return this;
	}
	@Override
	public MenuItem setNumericShortcut(char shortcutChar)
	{
		this.numericShortcut = shortcutChar;
		return this;
	}
	@Override
	public char getNumericShortcut()
	{
		return numericShortcut;
	}
	@Override
	public MenuItem setAlphabeticShortcut(char shortcutChar)
	{
		this.alphabeticShortcut = shortcutChar;
		return this;
	}
	@Override
	public char getAlphabeticShortcut()
	{
		return alphabeticShortcut;
	}
	@Override
	public MenuItem setCheckable(boolean checkable)
	{
		this.checkable = checkable;
		return this;
	}
	@Override
	public boolean isCheckable()
	{
		return checkable;
	}
	@Override
	public MenuItem setChecked(boolean checked)
	{
		this.checked = checked;
		return this;
	}
	@Override
	public boolean isChecked()
	{
		return checked;
	}
	@Override
	public MenuItem setVisible(boolean visible)
	{
		this.visible = visible;
		return this;
	}
	@Override
	public boolean isVisible()
	{
		return visible;
	}
	@Override
	public MenuItem setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		return this;
	}
	@Override
	public boolean isEnabled()
	{
		return enabled;
	}
	@Override
	public boolean hasSubMenu()
	{
		return hasSubMenu;
	}
	@Override
	public SubMenu getSubMenu()
	{
		return null;
	}
	/**
	 * The listener is not stored; item taps in MenuPopup reach Callback.onItemSelected through
	 * MenuAdapter instead.
	 */
	@Override
	public MenuItem setOnMenuItemClickListener(
			OnMenuItemClickListener menuItemClickListener)
	{
		return this;
	}
	@Override
	public ContextMenu.ContextMenuInfo getMenuInfo()
	{
		return null;
	}
	
	/**
	 * Ignored; the item keeps no action bar settings.
	 */
	@Override
	public void setShowAsAction(int actionEnum)
	{
		
	}
	
	@Override
	public MenuItem setShowAsActionFlags(int actionEnum)
	{
		return null;
	}
	
	@Override
	public MenuItem setActionView(View view)
	{
		return null;
	}
	
	@Override
	public MenuItem setActionView(int resId)
	{
		return null;
	}
	
	@Override
	public View getActionView()
	{
		return null;
	}
	
	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider)
	{
		return null;
	}
	
	@Override
	public ActionProvider getActionProvider()
	{
		return null;
	}
	
	/**
	 * There is no action view, so expand, collapse and the expanded check all report false.
	 */
	@Override
	public boolean expandActionView()
	{
		return false;
	}
	
	@Override
	public boolean collapseActionView()
	{
		return false;
	}
	
	@Override
	public boolean isActionViewExpanded()
	{
		return false;
	}
	
	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener)
	{
		return null;
	}
	
	/**
	 * Holds any object the caller wants to carry with the item; this is not part of MenuItem.
	 */
	public void setTag(Object tag)
	{
		this.tag = tag;
	}
	
	public Object getTag()
	{
		return this.tag;
	}

}
