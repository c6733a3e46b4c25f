package com.lanvotec.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * 
 * The plugin caller.
 * 
 */
public class KTPluginExecutor {
	
	/**
	 * Results may arrive both through this callback and as the return value of execute.
	 */
	public static interface Callback {
		void onExecutionSuccess(Object result);
		void onExecutionFailure(KTPluginError error);
		void onExecutionProgress(Object progress);
	}
	
	/**
	 * A no-op base, so callers override only the events they need.
	 */
	public static class CallbackAdapter implements Callback {
		public void onExecutionSuccess(Object result){
		}
		public void onExecutionFailure(KTPluginError obj){
		}
		public void onExecutionProgress(Object obj){
		}
	}
	
	//// execute
	
    public static final Object execute(Context context, String pluginName, String action, HashMap params, Callback callback){
    	
    	// plugin center is initialized. if not init manual , call it.
    	if (PluginCenter.isInitialized() == false) {
			// Without a context the center cannot be initialized lazily, so the call fails here.
			if (context == null) {
				notifyFailure(callback, KTPluginError.PLUGINCENTER_NOT_READY);
				return null;
			} else {
				PluginCenter.initialize(context);
			}
		}
    	
    	if (TextUtils.isEmpty(pluginName)) {
    		notifyFailure(callback, KTPluginError.requiredPramsMissedError("pluginName"));
    		return null;
    	}
    	
    	if (TextUtils.isEmpty(action)) {
    		notifyFailure(callback, KTPluginError.requiredPramsMissedError("action"));
    		return null;
    	}
    	
    	// look up by name, then fall back to the first plugin of that category
    	KTPlugin plugin = PluginCenter.getPlugin(pluginName);
    	// The lookup by name comes first, so a plugin named like a category is chosen over that
    	// category's highest-priority plugin. Category matching ignores case.
    	if (plugin == null) {
    		plugin = PluginCenter.getFirstPluginInCategory(context, pluginName);
    		if(plugin == null){ 
    			notifyFailure(callback, KTPluginError.pluginNotFoundError(pluginName));
    			return null;
    		}
    	}
    	
    	// Returns whatever the action method returns, or null when the invocation fails.
    	return plugin.invokeAction(context, action, params, callback);
    }
    
    /**
     * Runs on the calling thread, unlike the dispatch methods.
     */
    private final static void notifyFailure(Callback callback, KTPluginError error){
    	if (callback != null) callback.onExecutionFailure(error);
    }
    
    /**
     * Bound to the main looper, so callbacks dispatched from other threads run on the main thread.
     */
    private final static Handler mainHandler;
    static {
    	mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0: // ok
					((Callback)((Hashtable)msg.obj).get("callback")).onExecutionSuccess(((Hashtable)msg.obj).get("obj"));
					break;
				case 1: // fail
					((Callback)((Hashtable)msg.obj).get("callback")).onExecutionFailure((KTPluginError)((Hashtable)msg.obj).get("obj"));
					break;
				}
				// Returning false also lets Handler.handleMessage run, which does nothing because
				// Handler is not subclassed.
				return false;
			}
		});
    }
    
    /**
     * Dispatch failure message to the given callback, call onExecutionFailure directly if the present thread is the main thread or
     * post a message to main handler otherwise.
     */
    public final static void dispatchExecutionFailure(Callback callback, KTPluginError obj) {
    	if (callback != null) {
    		// On the main thread the callback runs before this method returns. Otherwise it runs
    		// later, from the queue.
    		if (Looper.myLooper() == Looper.getMainLooper()) {
    			callback.onExecutionFailure(obj);
    		} else {
    			// Hashtable rejects null values, hence the guard below. An absent "obj" is read
    			// back as null.
    			Hashtable d = new Hashtable();
    			d.put("callback", callback);
    			if (obj != null) d.put("obj", obj);
    			Message msg = mainHandler.obtainMessage(1, d);
    			mainHandler.sendMessage(msg);
    		}
    	}
    }
    
    /**
     * Dispatch success message to the given callback, call onExecutionSuccess directly if the present thread is the main thread or
     * post a message to main handler otherwise.
     */
    public final static void dispatchExecutionSuccess(Callback callback, Object obj) {
    	if (callback != null) {
    		if (Looper.myLooper() == Looper.getMainLooper()) {
    			callback.onExecutionSuccess(obj);
    		} else {
    			Hashtable d = new Hashtable();
    			d.put("callback", callback);
    			if (obj != null) d.put("obj", obj);
    			Message msg = mainHandler.obtainMessage(0, d);
    			mainHandler.sendMessage(msg);
    		}
    	}
    }
}
