/*
 * Base for log events: the constructor stamps creation time and connection type, and getLogParams
 * adds them and logType to the subclass's buildParams map.
 */
package com.elmetia.model;

import com.lanvotec.util.SysUtils;
import com.elmetia.core.SdkCore;

import java.util.Map;

abstract public class LogEvent
{
	public String logType;
	public String connectType;
	public long logTime;

	public LogEvent()
	{
		logTime = System.currentTimeMillis();
		connectType = SysUtils.getConnectionType(SdkCore.getAppContext());
	}

	abstract public Map buildParams();

	public Map getLogParams()
	{
		Map map = buildParams();
		if (map != null) {
			map.put("log_type", logType);
			// Seconds, e.g. 1500000000123 ms gives "1500000000"; these shared keys overwrite
			// same-named subclass keys.
			map.put("log_time", String.valueOf(logTime / 1000));
			map.put("connect_type", connectType);
		}
		return map;
	}

	public boolean isReportable()
	{
		return true; // default is reportable
	}
}
