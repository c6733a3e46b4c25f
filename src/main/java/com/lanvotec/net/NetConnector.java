/*
 * Single-method contract that turns a KTNetRequest into a KTNetResponse; an implementation may
 * return null.
 */
package com.lanvotec.net;

public interface NetConnector {
	KTNetResponse execute(KTNetRequest request);
}
