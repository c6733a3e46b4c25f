/*
 * Base class for a page with a lazily built View and lifecycle callbacks. A PageNavigator owns
 * each page, and each page owns child PageNavigators. attach sets the owner and builds the view
 * once through createView, and restoreView then runs onViewCreated and onViewReady on that view.
 * dispatchResume and dispatchPause pass onResume or onPause down to the top page of each child,
 * recursively. onDestroy destroys every child and detaches the view.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;

public abstract class LifecycleView {
	private PageNavigator owner;
	private View view;
	private final String tag;
	private boolean destroyed;
	private boolean paused;
	private ArrayList<PageNavigator> children = new ArrayList<PageNavigator>();
	
	public LifecycleView(Context context) {
		super();
		
		tag = getClass().getSimpleName();
		
		// onCreate runs inside this constructor, so a subclass override runs before that
		// subclass's own field initializers and constructor body.
		onCreate(context);
	}
	
	void attach(Context context, PageNavigator owner) {
		this.owner = owner;
		// The view is created only on the first attach. Later attaches reuse it until onDestroy
		// sets it to null.
		if (view == null){
			view = createView(context);
		}
	}
	
	/**
	 * Needs a view from attach; both hooks receive the existing view, not a new one.
	 */
	void restoreView(Context context) {
		onViewCreated(context, view);
		onViewReady(context);
	}
	
	void detach() {
		this.owner = null;
	}

	
	protected void onCreate(Context context) {
		logLifecycle("onCreate");
	}
	
	public void onDestroy(Context context) {
		destroyed = true;
		for (PageNavigator child : children){
			child.destroy(context);
		}
		children.clear();
		owner = null;
		// The view is taken out of its parent, which is cast to ViewGroup, so a destroyed page no
		// longer shows.
		if(view != null) {
			ViewParent parent = view.getParent();
			if(parent != null){
				((ViewGroup)parent).removeView(view);
			}
			view = null;
		}
		logLifecycle("onDestroy");
	}
	
	public void onPause(Context context) {
		logLifecycle("onPause");
		setPaused(true);
	}
	
	public void onResume(Context context) {
		logLifecycle("onResume");
		setPaused(false);
	}
	
	public PageNavigator getOwner() {
		return owner;
	}
	
	protected abstract View createView(Context context);
	
	protected void onViewCreated(Context context, View view) {
		logLifecycle("onViewCreated");
	}
	
	/**
	 * 在onViewCreated后调用
	 * @param context
	 */
	protected void onViewReady(Context context) {
		logLifecycle("onViewCreated");
	}
	
	public View getView() {
		return view;
	}

	/**
	 * Same as getView; pages call it under these names too.
	 */
	public View getPageView() {
		return getView();
	}

	public View getContentView() {
		return getView();
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public void onBackPressed(Context context) {
		logLifecycle("onBackPressed");
	}

	public void onInAnimationStart() {
		logLifecycle("onInAnimationStart");
	}

	public void onInAnimationEnd() {
		logLifecycle("onInAnimationEnd");
	}

	public void onOutAnimationStart() {
		logLifecycle("onOutAnimationStart");
	}

	public void onOutAnimationEnd() {
		logLifecycle("onOutAnimationEnd");
	}
	
	/**
	 * 标记是否处于暂停状态
	 */
	void setPaused(boolean useless) {
		paused = useless;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * Only the top page of each child navigator is resumed, and the call recurses into that page's
	 * own children.
	 */
	void dispatchResume(Context context) {
		for (PageNavigator child : children){
			LifecycleView top = child.getTop();
			if (top != null){
				top.onResume(context);
				top.dispatchResume(context);
			}
		}
	}

	void dispatchPause(Context context) {
		for (PageNavigator child : children){
			LifecycleView top = child.getTop();
			if (top != null){
				top.onPause(context);
				top.dispatchPause(context);
			}
		}
	}
	
	/**
	 * Null and already added navigators are ignored.
	 */
	public synchronized void addChild(PageNavigator child) {
		if (child != null && !children.contains(child)){
			children.add(child);
		}
	}
	
	private void logLifecycle(String msg) {
		// The message, such as LifeCycle.onPause[hash], is built only when logging is on and is
		// tagged with the subclass's simple name.
		if (KTLog.isLogOn()) {
			StringBuilder sb = new StringBuilder();
			sb.append("LifeCycle.").append(msg).append('[').append(hashCode()).append(']');
			KTLog.v(tag, sb.toString());
		}
	}

}
