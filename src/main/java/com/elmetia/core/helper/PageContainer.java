/*
 * Keeps an ordered list of TabItem pages, attaches their views to an optional container view and
 * keeps selection to a single page. Pages are found by view id. Selecting a page marks only the
 * chosen one as selected before it navigates. clearPages releases every page together.
 */
package com.elmetia.core.helper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class PageContainer {
	
	private ViewGroup containerView;
	private ArrayList<TabItem> pages;
	
	public PageContainer(){
		pages = new ArrayList<TabItem>();
	}
	
	public void setContainerView(ViewGroup containerView) {
		this.containerView = containerView;
	}
	
	/**
	 * Null and duplicate items are ignored. The view is attached only if setContainerView ran
	 * first, and it fills the parent with weight 1.
	 */
	public synchronized void addPage(TabItem item){
		if(item != null){
			if(!pages.contains(item)){
				item.listener = this;
				pages.add(item);
				if(containerView != null){
					View v = item.getView();
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
					v.setLayoutParams(lp);
					containerView.addView(v);
				}
			}
		}
	}
	
	public synchronized void showAllPages(){
		if(pages != null && !pages.isEmpty()){
			for(TabItem item : pages){
				item.setSelectedState(false);
			}
		}
	}
	
	/**
	 * Navigation with the action runs after the states are updated. An item that is not in the
	 * list leaves every page unselected.
	 */
	public synchronized void selectPage(TabItem item, String action){
		for(TabItem t : pages){
			t.setSelectedState(item == t);
		}
		item.navigate(action);
	}
	
	public synchronized void selectPageById(int viewId, String action){
		TabItem item = findPageById(viewId);
		if(item != null){
			selectPage(item, action);
		}
	}
	
	public void clearPages(){
		for(TabItem item : pages){
			item.release();
		}
		pages.clear();
	}
	
	public TabItem findPageById(int viewId){
		if(pages != null){
			for(TabItem item : pages){
				if(item.getViewId() == viewId){
					return item;
				}
			}
		}
		return null;
	}
	
}
