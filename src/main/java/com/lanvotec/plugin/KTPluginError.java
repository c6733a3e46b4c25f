/*
 * Defines the plugin error codes 10001 to 10004 and factory methods that fill in a description,
 * failure reason and recovery suggestion for each. The constructor passes the three texts to the
 * superclass and then sets code and context itself.
 */
package com.lanvotec.plugin;

import android.content.Context;

import com.lanvotec.error.LanvotecError;

/**
 * An error of the plugin host or of a plugin. context carries extra details (a Map in callers).
 */
public class KTPluginError extends LanvotecError {
	public static final int CODE_PLUGINCENTER_NOT_READY = 10001;
	public static final int CODE_REQUIRED_PARAMS_MISSED = 10002;
	public static final int CODE_PLUGIN_NOT_FOUND = 10003;
	public static final int CODE_ACTION_NOT_FOUND = 10004;

	/**
	 * One shared instance is handed out for every not-ready case, so its fields must not be
	 * changed by callers.
	 */
	public static final KTPluginError PLUGINCENTER_NOT_READY = new KTPluginError(CODE_PLUGINCENTER_NOT_READY,
			"Plugin center not ready", "The plugin center has not been initialized",
			"Initialize the plugin center with a context first", null);

	public KTPluginError(int code, String description, String failureReason, String recoverySuggestion, Object context) {
		super(description, failureReason, recoverySuggestion);
		// The superclass constructor takes only the three texts, so code and context are assigned
		// here.
		this.code = code;
		this.context = context;
	}

	public static KTPluginError requiredPramsMissedError(String name) {
		return new KTPluginError(CODE_REQUIRED_PARAMS_MISSED, "Required parameter missed",
				"The parameter '" + name + "' is missing", "Pass a value for '" + name + "'", null);
	}

	public static KTPluginError pluginNotFoundError(String name) {
		return new KTPluginError(CODE_PLUGIN_NOT_FOUND, "Plugin not found",
				"No plugin is registered for '" + name + "'", "Register the plugin's class name", null);
	}

	/**
	 * The context argument is neither stored nor used in the message, unlike the String overload,
	 * which names the plugin.
	 */
	public static KTPluginError pluginNotFoundError(Context context) {
		return new KTPluginError(CODE_PLUGIN_NOT_FOUND, "Plugin not found",
				"No plugin is registered for this request", "Register the plugin's class name", null);
	}

	public static KTPluginError actionNotFoundError(String action) {
		return new KTPluginError(CODE_ACTION_NOT_FOUND, "Action not found",
				"The plugin has no action '" + action + "'", "Check the action name", null);
	}
}
