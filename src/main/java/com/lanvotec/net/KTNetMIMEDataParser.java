package com.lanvotec.net;

/**
 * Parses the raw body of a response; the response may be null.
 */
public interface KTNetMIMEDataParser {
	Object parseMIMEData(KTNetRequest request, KTNetResponse response);
}
