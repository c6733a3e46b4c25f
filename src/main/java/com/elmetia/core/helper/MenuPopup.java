/*
 * Opens one shared popup menu at a time, anchored to a view and placed by gravity, offsets and a
 * bounding rectangle. showMenu fills a MenuConfig from MenuParams, chooses a width that fits the
 * longest title, swaps any open popup for a new one, then moves the offsets so the popup stays
 * inside the bounds. showListMenu anchors the menu beside a list row and then calls showMenu. The
 * single static popupWindow is cleared by dismissMenu and by the popup's own dismiss handler.
 */
package com.elmetia.core.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.elmetia.core.ListItem;
import com.elmetia.sdk.R;
import com.elmetia.widget.menu.CountryAdapter;
import com.elmetia.widget.menu.MenuConfig;

public class MenuPopup {

	/**
	 * The only popup kept open; showMenu dismisses it before creating a new one.
	 */
	private static com.elmetia.widget.menu.MenuPopup popupWindow;

	/**
	 * Caller-supplied options; showMenu writes back into offsetX, offsetY and bounds, so one
	 * instance should not be reused for a second call without being reset.
	 */
	public static class MenuParams {
		public View anchorView;
		public int offsetX;
		public int offsetY;
		public int gravity;
		public int menuResId;
		/**
		 * -1 means no checked row; any other index marks that row and adds a checked icon and
		 * extra width.
		 */
		public int checkedItemIndex = -1;
		public int style = 0;
		public com.elmetia.widget.menu.MenuPopup.Callback callback;
		public Menu menu;
		public Rect bounds;
		public boolean fixedWidth;
		public boolean checkable = true;
		public MenuConfig menuConfig;
	}

	public static void showMenu(Activity activity, final MenuParams params) {
		Resources res = activity.getResources();
		float menuWidth = res.getDimensionPixelSize(R.dimen.lanvotec_menu_width);
		MenuConfig config = params.menuConfig;
		if (config == null) {
			config = new MenuConfig();
		}
		// Style 1 picks the dropdown layout; any other value picks the popup layout.
		config.layoutRes = params.style == 1 ? R.layout.lanvotec_dropdown_menu : R.layout.lanvotec_popup_menu;
		config.listId = R.id.kt_menu_items;
		config.style.itemLayout = R.layout.lanvotec_menuitem;
		config.style.textId = R.id.lanvotec_menuitem_title;
		config.style.iconId = R.id.lanvotec_menuitem_icon;
		config.style.selectedIndicatorId = R.id.lanvotec_menuitem_check;
		config.style.rowHeight = activity.getResources().getDimensionPixelSize(R.dimen.lanvotec_menu_item_height);
		config.selectedPosition = -1;
		config.titleId = R.id.kt_menu_title;
		config.focusable = params.checkable;
		Menu menu = params.menu;
		// With no Menu supplied, a CountryAdapter is filled from menuResId as the menu.
		if (menu == null) {
			menu = new CountryAdapter(activity);
			activity.getMenuInflater().inflate(params.menuResId, menu);
		}
		config.menu = menu;
		if (params.checkedItemIndex != -1) {
			config.selectedPosition = params.checkedItemIndex;
			config.selectedIcon = activity.getResources().getDrawable(R.drawable.lanvotec_icon_checked);
		}
		// A missing bounds rectangle becomes a copy of LayoutMetrics.listRect, stored back into
		// params.
		if (params.bounds == null) {
			params.bounds = new Rect();
			params.bounds.set(LayoutMetrics.listRect);
		}
		// With fixedWidth the menu matches the bounds width; otherwise it steps up from the
		// default width to the medium and then the large dimension until the widest title fits,
		// keeping the large one even if it is still too narrow.
		if (params.fixedWidth) {
			menuWidth = params.bounds.width();
		} else {
			// Widen the menu until the longest title fits
			int menuItemCount = menu.size();
			float maxMenuTitleLen = 0;
			int paddingRightAndCheckIcon = 0;
			Paint maxMenuTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			maxMenuTitlePaint.setStyle(Paint.Style.FILL);
			maxMenuTitlePaint.setTextSize(SysUtils.dip2px(activity, 16));

			paddingRightAndCheckIcon = SysUtils.dip2px(activity, 28);
			if (params.menuConfig != null) {
				paddingRightAndCheckIcon = Math.max(paddingRightAndCheckIcon, params.menuConfig.iconSize);
			}
			float tmp = 0;
			Rect text_bounds = new Rect();
			for (int i = 0; i < menuItemCount; i++) {
				MenuItem item = menu.getItem(i);
				String titleStr = (String) item.getTitle();
				maxMenuTitlePaint.getTextBounds(titleStr, 0, titleStr.length(), text_bounds);
				tmp = text_bounds.width();
				// Icon space is added for a row that has its own icon, or for every row when the
				// config has an iconBinder.
				if (item.getIcon() != null || params.menuConfig != null && params.menuConfig.iconBinder != null) {
					tmp += paddingRightAndCheckIcon;
				}
				if (maxMenuTitleLen < tmp) {
					maxMenuTitleLen = tmp;
				}
			}
			// Adds fixed side padding of 54 dp, plus 32 dp more when a checked row will show the
			// check icon.
			maxMenuTitleLen += SysUtils.dip2px(activity, 54);
			if (params.checkedItemIndex != -1) {
				maxMenuTitleLen += SysUtils.dip2px(activity, 32);
			}
			if (menuWidth < maxMenuTitleLen) {
				menuWidth = res.getDimensionPixelSize(R.dimen.lanvotec_menu_width_medium);
			}
			if (menuWidth < maxMenuTitleLen) {
				menuWidth = res.getDimensionPixelSize(R.dimen.lanvotec_menu_width_large);
			}
		}
		KTLog.d("", "final maxLen=" + (int) menuWidth);
		config.bounds = params.bounds;
		// Closes any earlier popup first, so at most one menu is open.
		dismissMenu();
		popupWindow = com.elmetia.widget.menu.MenuPopup.create(activity, config, (int) menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT, params.callback);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// The popup is saved before dismissMenu sets the field to null, so the callback
				// still receives the popup that closed.
				com.elmetia.widget.menu.MenuPopup dismissed = popupWindow;
				dismissMenu();
				params.callback.onDismissed(dismissed);
			}
		});
		View wrapView = popupWindow.getContentView();
		// Measuring with zero specs, which are unspecified in both directions, gives the content's
		// natural height used for vertical placement.
		wrapView.measure(0, 0);
		params.offsetX += wrapView.getPaddingLeft();
		params.offsetY -= wrapView.getPaddingBottom();

		// Right gravity shifts the popup left by its full width so its right edge sits at the
		// offset; centre gravity shifts it by half.
		if ((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
			params.offsetX = (int) (params.offsetX - menuWidth);
		}

		if ((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
			params.offsetX = (int) (params.offsetX - menuWidth / 2);
		}

		final int popWindowHeight = wrapView.getMeasuredHeight();

		// Bottom gravity lifts the popup by its whole measured height; vertical centre lifts it by
		// half.
		if ((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			params.offsetY -= popWindowHeight;
		}
		if ((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
			params.offsetY -= popWindowHeight / 2;
		}
		// Keep the popup inside the bounds
		if (params.bounds != null) {
			// For example, with the anchor bottom at 500, offsetY 0, height 300 and bounds bottom
			// 700, b is 800, so offsetY becomes -100; the top check runs after, so a popup taller
			// than the bounds ends up aligned to the top.
			Rect rect = new Rect();
			params.anchorView.getGlobalVisibleRect(rect);
			float l = rect.left + params.offsetX;
			float r = rect.left + params.offsetX + menuWidth;
			float t = rect.bottom + params.offsetY;
			float b = rect.bottom + params.offsetY + popWindowHeight;
			if (b > params.bounds.bottom) {
				params.offsetY -= (b - params.bounds.bottom);
			}
			if (t < params.bounds.top) {
				params.offsetY += (params.bounds.top - t);
			}
			if (r > params.bounds.right) {
				params.offsetX -= (r - params.bounds.right);
			}
			if (l < params.bounds.left) {
				params.offsetX += (params.bounds.left - l);
			}
		}
		// Clipping is turned off so the popup is placed at the computed offsets instead of being
		// moved by the window.
		popupWindow.setClippingEnabled(false);

		popupWindow.showAsDropDown(params.anchorView, params.offsetX, params.offsetY);
	}

	/**
	 * Anchors to the list itself and places the menu against the row showing item, with right
	 * gravity set whatever the caller passed.
	 */
	public static void showListMenu(Context context, final ListView view, final ListItem item, final MenuParams params) {
		final View itemView = PageUtils.findViewForItem(view, item);
		params.anchorView = view;
		// Zero counts as unset, so an explicit zero offset is replaced by the row's width, which
		// with right gravity puts the menu's right edge at the row's right edge.
		if (params.offsetX == 0) {
			params.offsetX = itemView.getWidth();
		}
		final Rect rect = new Rect();
		itemView.getGlobalVisibleRect(rect);
		if (params.offsetY == 0) {
			// Moves up from the list's bottom to the row's bottom, then by half the row's visible
			// height, so the menu starts level with the row's middle.
			params.offsetY = itemView.getBottom() - view.getBottom() - rect.height() / 2;
		}
		params.gravity = Gravity.RIGHT;
		showMenu((Activity) context, params);
	}
	
	/**
	 * Detaches the dismiss handler before dismissing, so a close started here does not run the
	 * handler installed in showMenu.
	 */
	public static void dismissMenu() {
		if (popupWindow != null) {
			popupWindow.setOnDismissListener(null);
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			popupWindow = null;
		}
	}
}
