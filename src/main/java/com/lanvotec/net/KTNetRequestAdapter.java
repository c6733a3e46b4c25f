package com.lanvotec.net;

/**
 * A listener with empty callbacks, so callers override only the ones they need.
 */
public class KTNetRequestAdapter implements KTNetRequestListener {
	@Override
	public void onNetRequestStart(KTNetRequest request) {
	}

	@Override
	public void onNetRequestProgress(KTNetRequest request, int totalBytes2Upload, int uploadedBytes, int totalBytes2Download, int downloadedBytes) {
	}

	@Override
	public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject, Object failureObject) {
	}
}
