/*
 * Callbacks a request delivers: start, byte-count progress, and one completion holding a success
 * or failure object.
 */
package com.lanvotec.net;

public interface KTNetRequestListener {
	public void onNetRequestStart(KTNetRequest request);
	public void onNetRequestProgress(KTNetRequest request, int totalBytes2Upload, int uploadedBytes, int totalBytes2Download, int downloadedBytes);
	public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject, Object failureObject);
}
