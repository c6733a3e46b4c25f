/*
 * Keeps the registry of live plugins in a name-keyed map. initialize runs once: it resolves class
 * names to KTPlugin subclasses, creates each one, calls onCreate, and registers it under getName.
 * The class names come from setPluginClassNames or a built-in default, so that setter only has an
 * effect if called before the first initialize. Lookups go by exact name, or by category with the
 * highest priority first.
 */
package com.lanvotec.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * Plugin manager.
 * 
 */
public class PluginCenter {
	
	/**
	 * Insertion order follows the load order, and a later plugin with the same name replaces an
	 * earlier one.
	 */
	private static Map<String, KTPlugin> pluginsByName = Collections.synchronizedMap(new LinkedHashMap<String, KTPlugin>());

	/**
	 * Read and written only inside synchronized static methods, so all access goes through the
	 * class lock.
	 */
	private static boolean initialized = false;
	
	public final static synchronized boolean isInitialized(){
		return initialized;
	}
	
	/**
	 * Null means the default names are used.
	 */
	private static ArrayList<String> pluginClassNames = null;
	
	public static final void setPluginClassNames(ArrayList<String> pluginNames){
		pluginClassNames = pluginNames;
	}
	
	/**
	 * Loads the classes given to setPluginClassNames, or the default names when none were given.
	 * The flag is set before loading, so a plugin that
	 * fails is logged and skipped, and it is never retried.
	 */
	public final static synchronized void initialize(Context context){
		
		// Concurrent callers wait on the class lock; once the flag is set they return at once.
		if(initialized) return;
		else initialized = true;
		
		final ArrayList<Class<KTPlugin>> classList = detectPluginClasses(context);
		if(classList != null){
			for (Class<KTPlugin> clazz : classList) {
				try {
					KTPlugin plugin = clazz.newInstance();
					plugin.onCreate(context);
					String pluginName = plugin.getName(context);
					// A plugin with an empty name is still created and gets onCreate, but it
					// cannot be looked up.
					if (TextUtils.isEmpty(pluginName) == false) {
						pluginsByName.put(pluginName, plugin);
						KTLog.d("KTPluginCenter", "Initialized plugin: "+plugin.getName(context)+", v"+plugin.getVersion(context));
					} 
				} catch (Exception e) {
					KTLog.e("KTPluginCenter", "", e);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static ArrayList<Class<KTPlugin>> detectPluginClasses(Context context){
		final ArrayList<Class<KTPlugin>> list = new ArrayList<Class<KTPlugin>>();
		final ArrayList<String> classNames = pluginClassNames != null ? pluginClassNames : new ArrayList<String>(Arrays.asList(defaultPluginClassNames));
		for (String normalCls : classNames) {
			try {
				// Accepts slash-separated names, so "com/x/Foo" becomes "com.x.Foo".
				String clsNm = normalCls.replace('/', '.');
				Log.v("KTPluginCenter", "KTPlugin detect class:"+clsNm);
				Class<KTPlugin> cls = null;
				try {
					cls = (Class<KTPlugin>) Class.forName(clsNm);
				} catch (Exception e) {
					// A class that cannot be loaded is skipped without logging an error.
					continue;
				}
				// Drops the base type itself and any class that does not extend it.
				if (cls != KTPlugin.class && KTPlugin.class.isAssignableFrom(cls)) {
					Log.v("KTPluginCenter", "KTPlugin find class:"+clsNm);
					list.add(cls);
				}
			} catch (Exception e) {
				KTLog.e("KTPluginCenter", "", e);
			}
		}
		return list;
	}
	
	public final static KTPlugin getPlugin(String name){
		return pluginsByName.get(name);
	}
	
	public final static KTPlugin getFirstPluginInCategory(Context context, String category){
		final ArrayList<KTPlugin> list = getPluginsInCategory(context, category);
		return (list != null && list.isEmpty() == false) ? list.get(0) : null;
	}
	
	@SuppressWarnings("unchecked")
	public final static ArrayList<KTPlugin> getPluginsInCategory(final Context context, final String category){
		// Returns null for an empty category, but an empty list when no plugin matches.
		if(TextUtils.isEmpty(category)) return null;
		final ArrayList<KTPlugin> list = new ArrayList<KTPlugin>();
		final ArrayList<KTPlugin> all;
		synchronized (pluginsByName) {
			// Copies the values while holding the map lock, since iterating a synchronized map is
			// not locked by itself.
			all = new ArrayList<KTPlugin>(pluginsByName.values());
		}
		Iterator<?> iter = all.iterator();
        while (iter.hasNext()) { 
            KTPlugin plugin = (KTPlugin) iter.next(); 
            if (category.equalsIgnoreCase(plugin.getCategory(context))){
            	list.add(plugin);
            }
        }
        // higher priority first
        Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				int p1 = ((KTPlugin)arg0).getPriority(context);
				int p2 = ((KTPlugin)arg1).getPriority(context);
				// Sorts in descending order: priorities 1, 5, 3 become 5, 3, 1. Collections.sort
				// is stable, so ties keep their registration order.
				return p1 == p2 ? 0 : (p1 > p2 ? -1 : 1);
			}
		});
		return list;
	}
	
	public final static Collection<KTPlugin> getAllPlugins(Context context){
		// Returns the map's live view, so later registrations show up in it.
		return pluginsByName != null ? pluginsByName.values() : null;
	}
	
	private static final String[] defaultPluginClassNames = {
		"KTPluginSnsBase"
	};
}
