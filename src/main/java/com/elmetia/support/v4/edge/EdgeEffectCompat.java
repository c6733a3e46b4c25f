/*
 * Wraps an edge effect behind a strategy object so callers use one API. Every call forwards to the
 * shared IMPL, which is EdgeEffectImplBase and does nothing. As a result the wrapped object is
 * null, the effect always reports finished, and pull, release and draw always return false.
 */
package com.elmetia.support.v4.edge;

import android.content.Context;
import android.graphics.Canvas;

public class EdgeEffectCompat {
	
	/**
	 * Handle returned by createImpl and passed back on every call; with the base strategy it is
	 * null.
	 */
	private Object impl;
	public EdgeEffectCompat(Context context){
		impl = IMPL.createImpl(context);
	}
	public void onAbsorb(int direction, int velocity){
		IMPL.onAbsorb(impl, direction, velocity);
	}
	
	public boolean isFinished(){
		return IMPL.isFinished(impl);
	}
	
	public void finish(){
		IMPL.finish(impl);
	}
	
	public boolean onPull(float deltaDistance){
		return IMPL.onPull(impl,deltaDistance);
	}
	
	public boolean onRelease(){
		return IMPL.onRelease(impl);
	}
	
	public boolean draw(Canvas canvas){
		return IMPL.draw(impl,canvas);
	}
	
	interface EdgeEffectImpl {
		public Object createImpl(Context context);
		public void onAbsorb(Object obj, int direction, int velocity);
		public boolean isFinished(Object obj);
		public void finish(Object obj);
		public boolean onPull(Object obj, float deltaDistance);
		public boolean onRelease(Object obj);
		public boolean draw(Object obj, Canvas canvas);
	}
	
	static class EdgeEffectImplBase implements EdgeEffectImpl {
		
		public Object createImpl(Context context){
			return null;
		}
		
		public void onAbsorb(Object obj, int direction, int velocity){
			
		}
		
		public boolean isFinished(Object obj){
			return true;
		}
		
		public void finish(Object obj){
			
		}
		
		public boolean onPull(Object obj, float deltaDistance){
			return false;
		}
		
		public boolean onRelease(Object obj){
			return false;
		}
		
		public boolean draw(Object obj, Canvas canvas){
			return false;
		}
	}
	
	/**
	 * Being static, this is set when the class initializes, before any constructor uses it.
	 */
	private static final EdgeEffectImpl IMPL = new EdgeEffectImplBase();
	
}
