/*
 * Callback taking a request, its response and four further values, one of them a flag for the
 * first response.
 */
package com.lanvotec.net;

public interface ResponseListener {
	void onResponse(KTNetRequest request, KTNetResponse response, Object data,
			boolean firstResponse, Object context, Object result);
}
