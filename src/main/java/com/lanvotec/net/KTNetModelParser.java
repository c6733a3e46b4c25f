package com.lanvotec.net;

/**
 * Turns a response and its parsed MIME data into the success or failure model of a request. The
 * response and the MIME data may both be null (a cache-only request that found nothing).
 */
public interface KTNetModelParser {
	boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeData);

	Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeData);

	Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeData);
}
