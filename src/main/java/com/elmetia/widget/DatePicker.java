/*
 * Shows a PopupWindow with up to three endlessly scrolling ListViews for year, month and day,
 * chosen by bit flags in DatePickerConfig.columns, and reports the chosen date through a Handler.
 * show fills config defaults, and buildItems makes one DateItem list per column in a SparseArray
 * keyed by flag. createPopup then inflates the layout, wires each list through setupListView,
 * scrolls every list to the Calendar's date and shows the popup under config.anchor. Settled
 * scrolls and item clicks write into one shared Calendar, and a change of year or month rebuilds
 * the day list for the new month length.
 */
package com.elmetia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.elmetia.sdk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatePicker
{

	public static class DatePickerConfig
	{
		/**
		 * A bit set of COLUMN_YEAR, COLUMN_MONTH and COLUMN_DAY. A column whose flag is clear gets
		 * no items, no list setup and no scroll handling.
		 */
		public int columns = DatePicker.COLUMN_DAY | DatePicker.COLUMN_MONTH | DatePicker.COLUMN_YEAR;
		public SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
		public SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
		public SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
		/**
		 * minYear and maxYear bound the year list inclusively. show replaces a maxYear of 0 with
		 * the current year in this same config object. A maxYear more than one below minYear gives
		 * buildItems a negative capacity, which ArrayList rejects.
		 */
		public int minYear = 1900;
		public int maxYear = 0; // If it's 0, using current year.
		public int layoutId; //弹窗内容的layout的id
		/**
		 * padding is passed to inflate as the row layout in DateItem.bindView.
		 */
		public int padding; //条目的layout的id
		public int itemHeight; //item高度
		public int offsetX; //anchorView上的layout的X轴偏移
		public int offsetY; //anchoView上的layout的Y轴偏移
		/**
		 * popupBounds supplies only the popup's width and height and is read without a null check.
		 * anchor, offsetX and offsetY place the popup through showAsDropDown.
		 */
		public Rect popupBounds; //PopupWindow的大小
		/**
		 * Rows shown per list. Each list is made this many itemHeight units tall, and the row at
		 * visibleItemCount / 2 is the selection.
		 */
		public int visibleItemCount = 7; //可见的条目数
		public View anchor; //弹窗锚点
	}
	
	/**
	 * One row of a column: type is the column flag, and value is the year, the zero-based month or
	 * the day of the month.
	 */
	private static class DateItem
	{
		int type;
		int value;
		DatePickerConfig config;
		/**
		 * A single static Calendar shared by every DateItem. formatLabel overwrites some of its
		 * fields for each label, and the fields it leaves alone keep their earlier values.
		 */
		private static Calendar calendar = Calendar.getInstance();

		// Call this method as soon as a DateItem is constructed.
		public void setValue(Calendar calendar, int value)
		{
			this.value = value;
		}

		public String formatLabel()
		{
			switch (type)
			{
			case DatePicker.COLUMN_YEAR:
				calendar.set(Calendar.YEAR, value);
				return config.yearFormat.format(calendar.getTime());
			case DatePicker.COLUMN_MONTH:
				// Day 1 is set before the month so that a stored day such as 31 cannot roll a
				// short month forward, for example making February format as March.
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.MONTH, value);
				return config.monthFormat.format(calendar.getTime());
			case DatePicker.COLUMN_DAY:
				// January has 31 days, so every day value from 1 to 31 formats as itself.
				calendar.set(Calendar.MONTH, Calendar.JANUARY);
				calendar.set(Calendar.DAY_OF_MONTH, value);
				return config.dayFormat.format(calendar.getTime());
			}
			return null;
		}

		// Returns an inflated or reused view.
		public View bindView(Activity activity, View convertView, int position, int initialPosition, int visibleItemCount, View.OnClickListener listener)
		{

			if (convertView == null)
			{
				convertView = activity.getLayoutInflater().inflate(config.padding, null);
			}

			TextView itemText = (TextView) convertView.findViewById(R.id.lanvotec_datepicker_itemtext);

			// Distance from the middle row; with visibleItemCount 7 the middle is initialPosition
			// + 3. Text shrinks 2 sp per row, from 18 in the middle to 12 three rows away. Alpha
			// falls from 255 to 127, 95 and 63 at distances 1, 2 and 3.
			int difference = Math.abs(position - initialPosition - visibleItemCount / 2);

			int textSize = 18 - 2 * difference;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				int alpha = 255;
					
				if (difference > 0) {
					alpha -= 128;
					alpha -= (difference - 1) * 32;
				}
				itemText.setAlpha(alpha / 255f);
			}
			itemText.setTextSize(textSize);
			itemText.setSelected(difference == 0);
			itemText.setText(formatLabel());
			convertView.setOnClickListener(listener);

			return convertView;
		}
	}
	/**
	 * Presents a finite list as a nearly endless one: getCount is Integer.MAX_VALUE and getItem
	 * wraps the position modulo the list size, so the list must not be empty. The window set by
	 * setWindow drives the per-row styling in bindView.
	 */
	private static class DateAdapter extends BaseAdapter
	{

		private List<DateItem> items;
		private int initialPosition;
		private int visibleCount;
		private Activity activity;
		private DatePicker picker;

		public DateAdapter(Activity activity, List<DateItem> items, DatePicker picker)
		{
			this.items = items;
			this.activity = activity;
			this.picker = picker;
		}

		public void setWindow(int initial, int visibleCount)
		{
			this.initialPosition = initial;
			// A count of 0 or less keeps the previous value, so the middle row stays where it was.
			if (visibleCount > 0)
			{
				this.visibleCount = visibleCount;
			}
		}

		@Override
		public int getCount()
		{
			return Integer.MAX_VALUE;
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position % items.size());
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final DateItem item = (DateItem) getItem(position);
			View.OnClickListener listener = new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					picker.onItemClicked(item, position);
				}
			};
			return item.bindView(activity, convertView, position, initialPosition, visibleCount, listener);
		}
	}

	/**
	 * Bit flags that can be combined in DatePickerConfig.columns. They are also the keys of views
	 * and items.
	 */
	public static final int COLUMN_YEAR = 1;
	public static final int COLUMN_MONTH = 1 << 1;
	public static final int COLUMN_DAY = 1 << 2;

	private PopupWindow popup;
	private Handler handler;
	private DatePickerConfig config;
	private Calendar calendar;
	/**
	 * views maps each column flag to its ListView, and items maps it to its List of DateItem. Both
	 * are raw SparseArrays, so every read is cast.
	 */
	private SparseArray views;
	private SparseArray items;

	public void show(Context context, DatePickerConfig config, Handler handler)
	{
		this.handler = handler;
		this.config = config;
		if (config.maxYear == 0)
		{
			config.maxYear = Calendar.getInstance().get(Calendar.YEAR);
		}
		this.calendar = Calendar.getInstance();
		if (config.itemHeight == 0)
		{
			config.itemHeight = SysUtils.dip2px(context, 40.0F);
		}

		// Items must exist before createPopup, which gives each list to an adapter and scrolls
		// using the list's size.
		buildItems();

		createPopup(context);
	}

	private void buildItems()
	{

		if (items == null)
		{
			items = new SparseArray();
		}
		else
		{
			items.clear();
		}

		List<DateItem> itemList = null;
		if ((config.columns & DatePicker.COLUMN_YEAR) != 0)
		{
			int count = config.maxYear - config.minYear + 1;
			itemList = new ArrayList<DateItem>(count);
			for (int i = config.minYear; i <= config.maxYear; i++)
			{
				DateItem item = new DateItem();
				item.config = config;
				item.type = DatePicker.COLUMN_YEAR;
				item.setValue(calendar, i);
				itemList.add(item);
			}
			items.put(DatePicker.COLUMN_YEAR, itemList);
		}

		if ((config.columns & DatePicker.COLUMN_MONTH) != 0)
		{
			itemList = new ArrayList<DateItem>(12);
			for (int i = Calendar.JANUARY; i < 12; i++)
			{
				DateItem item = new DateItem();
				item.config = config;
				item.type = DatePicker.COLUMN_MONTH;
				item.setValue(calendar, i);
				itemList.add(item);
			}
			items.put(DatePicker.COLUMN_MONTH, itemList);
		}

		if ((config.columns & DatePicker.COLUMN_DAY) != 0)
		{
			// The day count comes from the month the calendar holds when show runs. refreshDays
			// rebuilds the list when the year or month changes.
			int count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			itemList = new ArrayList<DateItem>(count);
			for (int i = 1; i <= count; i++)
			{
				DateItem item = new DateItem();
				item.config = config;
				item.type = DatePicker.COLUMN_DAY;
				item.setValue(calendar, i);
				itemList.add(item);
			}
			items.put(COLUMN_DAY, itemList);
		}

	}

	private void createPopup(Context context)
	{
		// context must be an Activity; it is cast here and in setupListView to get its
		// LayoutInflater.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View contentView = inflater.inflate(config.layoutId, null);

		List<DateItem> dateItems;
		ListView list;

		int height = config.visibleItemCount * config.itemHeight;

		views = new SparseArray();
		if ((config.columns & DatePicker.COLUMN_YEAR) != 0)
		{
			list = (ListView) contentView.findViewById(R.id.lanvotec_datepicker_year);

			dateItems = (List<DateItem>) items.get(DatePicker.COLUMN_YEAR);
			setupListView(context, list, dateItems);
			views.put(DatePicker.COLUMN_YEAR, list);
		}

		if ((config.columns & DatePicker.COLUMN_MONTH) != 0)
		{
			list = (ListView) contentView.findViewById(R.id.lanvotec_datepicker_month);

			dateItems = (List<DateItem>) items.get(DatePicker.COLUMN_MONTH);
			setupListView(context, list, dateItems);
			views.put(DatePicker.COLUMN_MONTH, list);
		}

		if ((config.columns & DatePicker.COLUMN_DAY) != 0)
		{
			list = (ListView) contentView.findViewById(R.id.lanvotec_datepicker_day);

			dateItems = (List<DateItem>) items.get(DatePicker.COLUMN_DAY);
			setupListView(context, list, dateItems);
			views.put(DatePicker.COLUMN_DAY, list);
		}

		contentView.findViewById(R.id.lanvotec_datepicker_confirm).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// With no handler, confirm does nothing and the popup stays open. The message
				// carries the picker's Calendar object itself, holding the last settled or clicked
				// date.
				if (handler != null){
					popup.dismiss();
					handler.obtainMessage(1368, calendar).sendToTarget();
				}
			}
		});

		contentView.findViewById(R.id.lanvotec_datepicker_cancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				popup.dismiss();
			}
		});

		refreshSelection(false);

		popup = new PopupWindow(config.popupBounds.width(), config.popupBounds.height());
		popup.setContentView(contentView);
		popup.showAsDropDown(config.anchor, config.offsetX, config.offsetY);
	}

	private void onItemSelected(List<DateItem> list, int firstVisiblePosition, int visibleItemCount)
	{
		if (visibleItemCount == 0)
		{
			return;
		}

		int itemCount = list.size();
		// Maps the endless position to the item in the middle row. Example: 12 months, first
		// visible position 1073741819 and 7 visible rows give (11 + 3) % 12 = 2, which is March.
		int realIndex = (firstVisiblePosition % itemCount + visibleItemCount / 2) % itemCount;

		DateItem item = list.get(realIndex);
		int value = item.value;

		// The day is saved and set to 1 before the year or month changes, so a lenient Calendar
		// cannot roll 31 January into March when February is chosen. refreshDays then restores the
		// saved day, clamped to the new month.
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		switch (item.type)
		{
		case COLUMN_YEAR:
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.YEAR, value);
			refreshDays(day);
			break;
		case COLUMN_MONTH:
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.MONTH, value);
			refreshDays(day);
			break;
		case COLUMN_DAY:
			calendar.set(Calendar.DAY_OF_MONTH, value);
			break;
		}
	}

	private void refreshDays(int selectedDay)
	{
		if ((config.columns & DatePicker.COLUMN_DAY) != 0)
		{
			List<DateItem> daysItems = (List<DateItem>) items.get(COLUMN_DAY);
			// The list is refilled in place because the day adapter holds this same List instance.
			daysItems.clear();
			int count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			DateItem item;
			for (int i = 1; i <= count; i++)
			{
				item = new DateItem();
				item.config = config;
				item.type = DatePicker.COLUMN_DAY;
				item.setValue(calendar, i);
				daysItems.add(item);
			}
			// Clamps the day: a saved day 31 becomes 30 in a 30-day month, or 28 or 29 in
			// February.
			if (selectedDay > count)
			{
				selectedDay = count;
			}
			calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
			ListView days = (ListView) views.get(DatePicker.COLUMN_DAY);
			// 1073741823 is about half of Integer.MAX_VALUE. Subtracting its remainder by the list
			// size lands on a position holding index 0, and adding selectedDay - 1 -
			// visibleItemCount / 2 puts the selected day in the middle row.
			int midYear = 1073741823;
			// Start near the middle of the endless list so it can scroll both ways.
			scrollListTo(days, midYear - midYear % daysItems.size() + selectedDay - 1 - config.visibleItemCount / 2, false);
		}
	}

	private void refreshSelection(boolean animation)
	{
		if ((config.columns & DatePicker.COLUMN_YEAR) != 0)
		{
			List<DateItem> yearsItems = (List<DateItem>) items.get(COLUMN_YEAR);
			int midYear = 1073741823;
			// Example with 125 years, the calendar year 100 above minYear and 7 visible rows:
			// 1073741823 % 125 is 73, so the first visible position is 1073741750 + 100 - 3. The
			// middle row then holds index 100.
			int firstVisiblePosition = midYear - midYear % yearsItems.size() + calendar.get(Calendar.YEAR) - config.minYear - config.visibleItemCount / 2;
			ListView years = (ListView) views.get(DatePicker.COLUMN_YEAR);
			DateAdapter adaptor = (DateAdapter) years.getAdapter();
			adaptor.setWindow(firstVisiblePosition, config.visibleItemCount);
			scrollListTo(years, firstVisiblePosition, animation);
		}

		if ((config.columns & DatePicker.COLUMN_MONTH) != 0)
		{
			List<DateItem> monthsItems = (List<DateItem>) items.get(COLUMN_MONTH);
			ListView months = (ListView) views.get(DatePicker.COLUMN_MONTH);
			int midYear = 1073741823;
			// Start near the middle of the endless list so it can scroll both ways.
			int firstVisiblePosition = midYear - midYear % monthsItems.size() + calendar.get(Calendar.MONTH) - config.visibleItemCount / 2;
			DateAdapter adaptor = (DateAdapter) months.getAdapter();
			adaptor.setWindow(firstVisiblePosition, config.visibleItemCount);
			scrollListTo(months, firstVisiblePosition, animation);
		}

		if ((config.columns & DatePicker.COLUMN_DAY) != 0)
		{
			List<DateItem> daysItems = (List<DateItem>) items.get(COLUMN_DAY);
			ListView days = (ListView) views.get(DatePicker.COLUMN_DAY);
			int midYear = 1073741823;
			// Start near the middle of the endless list so it can scroll both ways.
			scrollListTo(days, midYear - midYear % daysItems.size() + calendar.get(Calendar.DATE) - 1 - config.visibleItemCount / 2, animation);
		}

	}

	/**
	 * The window is set before the adapter is attached again and the selection moved, so rows
	 * bound at the new position are styled around its middle.
	 */
	private void scrollListTo(ListView years, int position, boolean animation)
	{
		DateAdapter adaptor = (DateAdapter) years.getAdapter();
		adaptor.setWindow(position, config.visibleItemCount);
		years.setAdapter(adaptor);

		years.setSelection(position);
		adaptor.notifyDataSetChanged();
	}

	/**
	 * A click moves the calendar the same way a settled scroll does. refreshSelection then scrolls
	 * every column so the clicked item lands in the middle row.
	 */
	private void onItemClicked(DateItem item, int position)
	{
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		switch (item.type)
		{
		case COLUMN_YEAR:
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.YEAR, item.value);
			refreshDays(day);
			refreshSelection(true);
			break;
		case COLUMN_MONTH:
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.MONTH, item.value);
			refreshDays(day);
			refreshSelection(true);
			break;
		case COLUMN_DAY:
			calendar.set(Calendar.DAY_OF_MONTH, item.value);
			refreshSelection(true);
			break;
		}
	}

	private void setupListView(Context context, ListView list, final List<DateItem> dateItems)
	{
		int height = config.visibleItemCount * config.itemHeight;
		
		list.setVisibility(View.VISIBLE);
		list.setVerticalScrollBarEnabled(false);
		list.setDividerHeight(0);
		list.setSmoothScrollbarEnabled(true);
		// The height fits exactly visibleItemCount rows of itemHeight. Setting it requires the
		// list to already have LayoutParams from the inflated layout.
		list.getLayoutParams().height = height;

		
		final DateAdapter adaptor = new DateAdapter((Activity) context, dateItems, this);
		list.setOnScrollListener(new AbsListView.OnScrollListener()
			{

				// Scroll state for each list: settled is cleared when a finger starts scrolling
				// and set once the list has snapped at idle. visibleCount and firstVisiblePosition
				// keep the values from the last onScroll.
				private boolean settled;
				private int visibleCount;
				private int scrollState;
				private int firstVisiblePosition;

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					this.scrollState = scrollState;
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
					{
						settled = false;
					}

					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					{
						if (!settled)
						{
							// More rows on screen than configured means the list stopped between
							// rows, so it snaps to the next row; otherwise the top row's offset
							// decides.
							if (visibleCount > config.visibleItemCount)
							{
								view.setSelection(view.getFirstVisiblePosition() + 1);
							}
							else
							{
								// Snap to the item that covers more than half of the first row.
								if (Math.abs(view.getChildAt(0).getTop()) > config.itemHeight / 2)
								{
									view.setSelection(view.getFirstVisiblePosition() + 1);
								}
								else
								{
									view.setSelection(view.getFirstVisiblePosition());
								}
							}
						}
						settled = true;
						onItemSelected(dateItems, firstVisiblePosition, visibleCount);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisiblePosition, int visibleItemCount, int totalItemCount)
				{
					this.visibleCount = visibleItemCount;
					this.firstVisiblePosition = firstVisiblePosition;
					// Restyles rows while scrolling so that size and alpha follow the current
					// middle row.
					updateItems(dateItems, adaptor, firstVisiblePosition, visibleItemCount);
				}
				
				
			});

		updateItems(dateItems, adaptor, 0, config.visibleItemCount);
		list.setAdapter(adaptor);

		// 1073741823 minus its remainder by the list size is a position holding index 0. With 12
		// months that is 1073741820, which shows January first.
		int position = 1073741823;
		// Start near the middle of the endless list so it can scroll both ways.
		list.setSelection(position - position % dateItems.size());
	}

	private void updateItems(List<DateItem> list, DateAdapter adaptor, int firstVisiblePosition, int visibleItemCount)
	{
		KTLog.d("", "updateItems:firstVisibleItem="+firstVisiblePosition+",visibleItemCount="+visibleItemCount);
		adaptor.setWindow(firstVisiblePosition, visibleItemCount);
		adaptor.notifyDataSetChanged();
	}
}
