/*
 * Static holder for a ContextProvider through which the cache code obtains an Android Context;
 * getContext returns null until setProvider has been called.
 */
package com.lanvotec.net;

import android.content.Context;

public class NetContext {
	private static ContextProvider provider;
	public interface ContextProvider {
		public Context getContext();
	}

	public static void setProvider(ContextProvider provider) {
		NetContext.provider = provider;
	}

	public static Context getContext() {
		if(provider != null) {
			return provider.getContext();
		}
		return null;
	}
}
