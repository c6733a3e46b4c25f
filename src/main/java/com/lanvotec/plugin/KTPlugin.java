/*
 * Defines the base type every plugin extends: subclasses supply identity, category, priority and
 * properties, and expose actions as methods taking (Context, HashMap, KTPluginExecutor.Callback).
 * invokeAction and isActionSupported find such a method by its name through reflection.
 * isActionSupported also asks isActionDisabled, which reads a static table of disabled actions
 * keyed by plugin name and shared by all plugin instances. The remaining helpers read typed
 * properties and post events to NotificationCenter.
 */
package com.lanvotec.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KTLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class KTPlugin {
	
	/**
	 * Filled on the first isActionDisabled call with a non-empty action; only its keys matter, and
	 * they are the only names a plugin can switch off.
	 */
	private static HashMap<String, String> defaultDisabledActions = null;
	/**
	 * Per plugin name, the disableable actions that plugin reported; entries are only added, so a
	 * list grows across calls.
	 */
	private static HashMap<String, ArrayList<String>> disabledActionsByPlugin = new HashMap<String, ArrayList<String>>();
	
	//// abstract methods
	
    public abstract void onCreate(Context context);
    /**
     * The name used as the key in disabledActionsByPlugin.
     */
    public abstract String getName(Context context);
    public abstract String localizedName(Context context);
    public abstract String getCategory(Context context);
    public abstract String getVersion(Context context);
    public abstract int getPriority(Context context);
    public abstract Object property(Context context, String name);
    public abstract ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params);
    
    /**
     * A comma-separated list of action names to switch off; null or empty disables nothing.
     */
    public String getDisabledActions(Context context){
    	return null;
    }
    
    public ArrayList<String> getAbledActions(Context context){
    	return null;
    }
    
    /**
     * getDeclaredMethod only sees methods declared on the concrete class, not inherited ones. Any
     * exception, including one thrown inside the action itself, is reported as actionNotFoundError
     * and yields null.
     */
    final Object invokeAction(Context context, String action, HashMap params, KTPluginExecutor.Callback callback){
    	Object result = null;
    	try {
			result = this.getClass().getDeclaredMethod(action, Context.class, HashMap.class, KTPluginExecutor.Callback.class).invoke(this, context, params, callback);
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) callback.onExecutionFailure(KTPluginError.actionNotFoundError(action));
		}
    	return result;
    }
    
    /**
     * True only for a non-empty name whose action method is declared on this class and is not
     * disabled for this plugin.
     */
    public boolean isActionSupported(Context context, String action){
    	if (!TextUtils.isEmpty(action)) {
			try {
				Method method = this.getClass().getDeclaredMethod(action, Context.class, HashMap.class, KTPluginExecutor.Callback.class);
				if(method != null ){
					if (this.isActionDisabled(context, action) == false) {
						return true;
					}
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
    	return false;
    }
    
    public ArrayList<String> getSnsFeatures(Context context){
    	return this.getAbledActions(context);
    }
    
    /**
     * Merges this plugin's getDisabledActions into the static table, then checks the action
     * against the table entry for this plugin's name. For example, "postStatus,share" records only
     * "postStatus", so "postStatus" is disabled and "share" is not.
     */
    private boolean isActionDisabled(Context context, String action){
    	String pluginName = this.getName(context);
    	
    	if (!TextUtils.isEmpty(action)) {
    		if (defaultDisabledActions == null) {
				defaultDisabledActions = new HashMap<String, String>();
				defaultDisabledActions.put("authorize", null);
				defaultDisabledActions.put("requestFriends", null);
				defaultDisabledActions.put("postStatus", null);
			}
    		
    		String disablePluginActon = this.getDisabledActions(context);
			if (!TextUtils.isEmpty(disablePluginActon)) {
				// Splitting "a,,b" yields an empty item, which the empty check below skips.
				String[] actions = disablePluginActon.split(",");
				
				for (int i = 0; i < actions.length; i++) {
					String item = actions[i];
					if(!TextUtils.isEmpty(item)){
						if (defaultDisabledActions.containsKey(item)) {
							if (disabledActionsByPlugin.containsKey(pluginName)) {
								ArrayList itemArray = disabledActionsByPlugin.get(pluginName);
								if (!itemArray.contains(item)) itemArray.add(item);
							} else {
								ArrayList itemArray = new ArrayList<String>();
								itemArray.add(item);
								disabledActionsByPlugin.put(pluginName, itemArray);
							}
						}
					}
				}

			}
		} 
    	
    	// Runs even for an empty action. The table may hold entries recorded on earlier calls, so
    	// one lookup is enough.
    	if (disabledActionsByPlugin.containsKey(pluginName)) {
			for (Iterator iterator = disabledActionsByPlugin.get(pluginName).iterator(); iterator.hasNext();) {
				String item = (String) iterator.next();
				KTLog.d("disabledPluginActions", "disabledPluginActions.size:"+disabledActionsByPlugin.size()+"||||"+pluginName+":::action:"+action+"===item"+item);
				if (item.equals(action)) {
					return true;
				}
			}
		}
    	
    	return false;
    }
    
    //// convenience methods
    
    public String stringProperty(Context context, String name, String defaultValue){
    	String value = (String) this.property(context, name);
    	return (value != null) ? value : defaultValue;
    }
    
    /**
     * Only a Boolean counts; the string "true" gives the default.
     */
    public boolean booleanProperty(Context context, String name, boolean defaultValue){
    	Object object = this.property(context, name);
    	if (object != null && object instanceof Boolean) return ((Boolean)object).booleanValue();
    	else return defaultValue;
    }
    
    /**
     * Accepts an Integer or a numeric String: "42" gives 42, while "4x" or a Long gives
     * defaultValue.
     */
    public int intProperty(Context context, String name, int defaultValue){
    	Object value = this.property(context, name);
    	if (value != null) {
			if (value instanceof Integer) {
				return ((Integer) value).intValue();
			} else if (value instanceof String) {
				try {
					return Integer.parseInt((String) value);
				} catch (NumberFormatException e) {
				}
			}
		}
    	return defaultValue;
    }
    
    //// post notification
    
    public void postNotification(final String name, final int arg1, final int arg2, final Object object){
    	// A null or empty name posts nothing.
    	if(!TextUtils.isEmpty(name)) {
    		NotificationEvent event = new NotificationEvent(name);
    		event.arg1 = arg1;
    		event.arg2 = arg2;
    		event.obj = object;
    		NotificationCenter.postNotification(event);
    	}
    }
    
}
