/*
 * Keeps menu items in one list in the order they were added. Every add overload ends in the
 * four-argument add, which builds a MenuItemImpl from the context and hands it to addItem. Lookups
 * and removals by id stop at the first match, while the group methods touch every item with that
 * group id. The order value is stored on each item but never used to sort the list, so getItem(i)
 * always follows insertion order.
 */
package com.elmetia.widget.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A plain Menu holding MenuItemImpl entries in the order they are added, filled by code or by a
 * MenuInflater and shown by MenuPopup. Sub menus, shortcuts and intent options are not supported.
 */
public class CountryAdapter implements Menu
{
	/**
	 * Used to build new items and to resolve title resource ids into strings.
	 */
	private Context context;
	/**
	 * Positions here are what getItem and size report.
	 */
	private ArrayList<MenuItemImpl> items = new ArrayList<MenuItemImpl>();

	public CountryAdapter(Context context)
	{
		this.context = context;
	}

	public void addItem(MenuItemImpl item)
	{
		items.add(item);
	}

	/**
	 * Same as addItem.
	 */
	public void add(MenuItemImpl item)
	{
		addItem(item);
	}

	@Override
	public MenuItem add(CharSequence title)
	{
		// Group, id and order are all NONE, so items added by title alone share one id and
		// removeItem(NONE) removes only the first of them.
		return add(NONE, NONE, NONE, title);
	}

	@Override
	public MenuItem add(int titleRes)
	{
		return add(NONE, NONE, NONE, titleRes);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title)
	{
		MenuItemImpl item = new MenuItemImpl(context);
		item.setGroupId(groupId);
		item.setItemId(itemId);
		item.setOrder(order);
		item.setTitle(title);
		addItem(item);
		return item;
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes)
	{
		// The title string is looked up once, at add time, and stored on the item as text.
		return add(groupId, itemId, order, context.getString(titleRes));
	}

	@Override
	public SubMenu addSubMenu(CharSequence title)
	{
		throw new UnsupportedOperationException("sub menus are not supported");
	}

	@Override
	public SubMenu addSubMenu(int titleRes)
	{
		throw new UnsupportedOperationException("sub menus are not supported");
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title)
	{
		throw new UnsupportedOperationException("sub menus are not supported");
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes)
	{
		throw new UnsupportedOperationException("sub menus are not supported");
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems)
	{
		// Adds no items and reports that zero were added.
		return 0;
	}

	/**
	 * Removes the first item with this id; an unknown id removes nothing.
	 */
	@Override
	public void removeItem(int id)
	{
		// An index loop is used so the match can be removed by position and the loop can stop at
		// the first hit; later duplicates of the id stay.
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).getItemId() == id)
			{
				items.remove(i);
				return;
			}
		}
	}

	@Override
	public void removeGroup(int groupId)
	{
		// Walks backward because each removal shifts the later items down; going forward over
		// groups [1, 1, 2] would remove index 0, then check index 1 (now the group 2 item) and
		// miss the second group 1 item.
		for (int i = items.size() - 1; i >= 0; i--)
		{
			if (items.get(i).getGroupId() == groupId)
			{
				items.remove(i);
			}
		}
	}

	@Override
	public void clear()
	{
		items.clear();
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive)
	{
		for (MenuItemImpl item : items)
		{
			if (item.getGroupId() == group)
			{
				item.setCheckable(checkable);
			}
		}
	}

	@Override
	public void setGroupVisible(int group, boolean visible)
	{
		for (MenuItemImpl item : items)
		{
			if (item.getGroupId() == group)
			{
				item.setVisible(visible);
			}
		}
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled)
	{
		for (MenuItemImpl item : items)
		{
			if (item.getGroupId() == group)
			{
				item.setEnabled(enabled);
			}
		}
	}

	@Override
	public boolean hasVisibleItems()
	{
		// Returns true at the first visible item; an empty menu returns false.
		for (MenuItemImpl item : items)
		{
			if (item.isVisible())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public MenuItem findItem(int id)
	{
		for (MenuItemImpl item : items)
		{
			if (item.getItemId() == id)
			{
				return item;
			}
		}
		// No item with that id gives null; with duplicate ids the earliest added wins.
		return null;
	}

	@Override
	public int size()
	{
		return items.size();
	}

	@Override
	public MenuItem getItem(int index)
	{
		// An index outside 0 to size() - 1 makes ArrayList throw IndexOutOfBoundsException.
		return items.get(index);
	}

	@Override
	public void close()
	{
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags)
	{
		// Shortcuts are never handled, so every key event is reported as not consumed.
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags)
	{
		return false;
	}

	@Override
	public void setQwertyMode(boolean isQwerty)
	{
	}
}
