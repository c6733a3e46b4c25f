package com.elmetia.analytics;

/**
 * When a batch uploader of analytics events sends its queue: once uploadIntervalMs has passed
 * since the last upload or more than uploadBatchSize events wait. More than maxPendingEvents
 * waiting events are cut, oldest first, trimCount at a time.
 */
public class AnalyticsConfig {
	public long uploadIntervalMs = 30 * 1000;
	public int uploadBatchSize = 20;
	public int maxPendingEvents = 100;
	public int trimCount = 10;
}
