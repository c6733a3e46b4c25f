/*
 * Carries the result of one HTTP exchange: response headers, status code, raw body bytes, and any
 * exception raised.
 */
package com.lanvotec.net;

import java.util.List;
import java.util.Map;

public class KTNetResponse {
    public Map<String, List<String>> headers;
    public int statusCode;
    public Exception exception;

    private byte[] rawData;

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] data) {
        this.rawData = data;
    }
}
