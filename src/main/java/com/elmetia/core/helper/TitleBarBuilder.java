/*
 * Builds a title bar view from a TitleBarConfig: a left back or close button, a title, an optional
 * search field and a row of right-side action buttons. Callers fill the config first, adding
 * buttons with addButton, then call createTitleBar. Each part is inflated only when its config
 * fields ask for it. A button with id 516 becomes a search toggle that swaps the title and itself
 * for the search field. setSearchVisible handles that swap together with the keyboard.
 */
package com.elmetia.core.helper;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lanvotec.util.KeyboardUtil;
import com.elmetia.core.AppConfig;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTClearableEditText;
import com.elmetia.widget.PressDimListener;

import java.util.ArrayList;

public class TitleBarBuilder {
	public static class TitleBarConfig{
		/**
		 * One right-side button: an icon, an optional click listener, a view id and a selected
		 * flag.
		 */
		static class ActionButton{
			int iconRes;
			OnClickListener listener; 
			int id;
			boolean selected;
		}
		/**
		 * 返回按钮点击
		 */
		public boolean showCloseButton;
		/**
		 * 是否显示返回按钮
		 */
		public boolean showBackButton;
		/**
		 * 标题文本
		 */
		public String title;
		
		private ArrayList<ActionButton> actionButtons;
		/**
		 * 是否隐藏右侧按钮
		 */
		public boolean hideActionButtons;
		
		/**
		 * 标题点击响应事件
		 */
		public OnClickListener titleClickListener;
		/**
		 * 输入框文本变化监听器，搜索模式下使用
		 */
		public TextWatcher searchTextWatcher;
		/**
		 * 搜索键盘行为监听器，搜索模式下使用
		 */
		public OnEditorActionListener searchActionListener;
		/**
		 * 搜索输入框点击响应事件
		 */
		public OnClickListener searchClickListener;
		/**
		 * 搜索框清除响应事件，搜索模式下使用
		 */
		public KTClearableEditText.OnClearListener searchClearListener;
		/**
		 * 搜索框默认文字
		 */
		public String searchText;
		
		/**
		 * The list is created on first use, and buttons appear in the order they were added.
		 */
		public void addButton(int iconRes, OnClickListener listener, int id, boolean selected){
			if(actionButtons == null){
				actionButtons = new ArrayList<TitleBarConfig.ActionButton>();
			}
			ActionButton btn = new ActionButton();
			btn.iconRes = iconRes;
			btn.listener = listener;
			btn.id = id;
			btn.selected = selected;
			actionButtons.add(btn);
		}
		
		/**
		 * Adds a button with id 0 that is not selected.
		 */
		public void addButton(int iconRes, OnClickListener listener){
			addButton(iconRes, listener, 0, false);
		}
		
		public void addSearchButton(){
			// 516 为搜索按钮的视图 id
			addButton(R.drawable.lanvotec_icon_search, null, 516, false);
		}
		
	}
	
	/**
	 * Returns null when any argument is null. context must be an Activity because its layout
	 * inflater is used.
	 */
	public static View createTitleBar(final Context context, final BasePage page, final TitleBarConfig config){
		
		if(context == null || page == null || config == null){
			return null;
		}
		
		final View titleBar = ((Activity)context).getLayoutInflater().inflate(R.layout.lanvotec_simple_titlebar, null);
		// The back button wins when both flags are set. It sends action 1000 "quick_home" through
		// OverlayController rather than going back in the page. When AppConfig.enabled is set, it
		// also sets the page's hideCloseButton.
		if(config.showBackButton){
			ViewStub vs = (ViewStub)titleBar.findViewById(R.id.lanvotec_simpletitlebar_left);
			vs.setLayoutResource(R.layout.lanvotec_simple_titlebar_back);
			View view = vs.inflate();
			view.setId(R.id.lanvotec_simpletitlebar_left);
			if(AppConfig.enabled && page != null){
				page.getPageConfig().hideCloseButton = true;
			}
			view.setOnTouchListener(new PressDimListener());
			view.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSafeClick(View v) {
					OverlayController.sendAction(1000, "quick_home");
				}
			});
		}else if(config.showCloseButton){
			ViewStub vs = (ViewStub)titleBar.findViewById(R.id.lanvotec_simpletitlebar_left);
			vs.setLayoutResource(R.layout.lanvotec_simple_titlebar_back);
			View view = vs.inflate();
			view.setId(R.id.lanvotec_simpletitlebar_left);
			view.setOnTouchListener(new PressDimListener());
			// The close button routes to the page's own back handling, throttled against double
			// taps.
			view.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSafeClick(View v) {
					page.onBackPressed(context);
				}
			});
			if(AppConfig.enabled && page != null){
				page.getPageConfig().hideCloseButton = true;
			}
		}
		
		if(!TextUtils.isEmpty(config.title)){
			TextView tv = (TextView) titleBar.findViewById(R.id.lanvotec_simpletitlebar_title);
			tv.setVisibility(View.VISIBLE);
			tv.setText(config.title);
		}
		
		if(config.titleClickListener != null){
			View titleContainer = titleBar.findViewById(R.id.lanvotec_simpletitlebar_title_container);
			titleContainer.setOnClickListener(config.titleClickListener);
			// The indicator is shown only when the title is clickable.
			titleBar.findViewById(R.id.lanvotec_simpletitlebar_title_indicator).setVisibility(View.VISIBLE);
		}
		
		// The field is created only if one of these three listeners is set; searchText alone does
		// not create it. Input is capped at 128 characters.
		if(config.searchActionListener != null || config.searchTextWatcher != null || config.searchClickListener != null){
			ViewStub vs = (ViewStub)titleBar.findViewById(R.id.lanvotec_simpletitlebar_search);
			vs.setLayoutResource(R.layout.lanvotec_search);
			KTClearableEditText search = (KTClearableEditText) vs.inflate();
			search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
			search.setText(config.searchText);
			search.setId(R.id.lanvotec_simpletitlebar_search);
			if(config.searchTextWatcher != null){
				search.addTextChangedListener(config.searchTextWatcher);
			}
			search.setOnEditorActionListener(config.searchActionListener);
			search.setOnClickListener(config.searchClickListener);
		}
		
		if(config.actionButtons != null){
			LinearLayout btns = (LinearLayout)titleBar.findViewById(R.id.lanvotec_title_addbutton);
			// A null button list leaves this row as the layout defines it. hideActionButtons hides
			// the row even when buttons exist.
			btns.setVisibility(config.hideActionButtons ? View.GONE : View.VISIBLE);
			if(!config.actionButtons.isEmpty()){
				for(TitleBarConfig.ActionButton btn : config.actionButtons){
					LayoutInflater inflater = ((Activity)context).getLayoutInflater();
					View view = inflater.inflate(R.layout.lanvotec_titlebar_button, null);
					
					int iconRes = btn.iconRes;
					ImageView icon = (ImageView) view.findViewById(R.id.kt_icon);
					icon.setImageResource(iconRes);
					// The icon's enabled state follows the selected flag.
					icon.setEnabled(btn.selected);
					
					btns.addView(view);
					if(btn.id != 0){
						view.setId(btn.id);
					}
					if(btn.listener != null){
						view.setOnClickListener(btn.listener);
					}
					// The search toggle replaces any listener given to addButton. It needs a
					// search listener to be set so that the search field exists. The field starts
					// hidden. Clearing it hides it again and then calls searchClearListener.
					if(btn.id == 516){
						view.setOnClickListener(new ThrottledClickListener(){
							@Override
							public void onSafeClick(View v) {
								setSearchVisible(titleBar, true);
							}
						});
						final KTClearableEditText search = (KTClearableEditText) titleBar.findViewById(R.id.lanvotec_simpletitlebar_search);
						search.setVisibility(View.GONE);
						search.setOnClearListener(new KTClearableEditText.OnClearListener() {
							
							@Override
							public void onClear(KTClearableEditText edit) {
								setSearchVisible(titleBar, false);
								if(config.searchClearListener != null){
									config.searchClearListener.onClear(edit);
								}
							}
						});
					}
					// The id is set here even when it is 0.
					view.setId(btn.id);
					view.setSelected(btn.selected);
				}
			}
		}
		
		return titleBar;
		
	}
	
	/**
	 * Shows the search field and hides the toggle and the title, or does the reverse, and the
	 * keyboard follows. Nothing happens if the bar has no search field.
	 */
	private static void setSearchVisible(View titleBar, boolean visible){
		View search = titleBar.findViewById(R.id.lanvotec_simpletitlebar_search);
		View searchButton = titleBar.findViewById(516);
		View title = titleBar.findViewById(R.id.lanvotec_simpletitlebar_title_container);
		if(search != null){
			search.setVisibility(visible ? View.VISIBLE : View.GONE);
			if(searchButton != null){
				searchButton.setVisibility(visible ? View.GONE : View.VISIBLE);
			}
			if(title != null){
				title.setVisibility(visible ? View.GONE : View.VISIBLE);
			}
			if(visible){
				search.requestFocus();
				KeyboardUtil.showKeyboard(search);
			}else{
				KeyboardUtil.hideKeyboard(search);
			}
		}
	}
	

}
