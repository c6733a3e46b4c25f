/*
 * Defines display strategies that decide whether a promotion may be shown at a position. The base
 * class allows every display and ignores display events. Nested subclasses read their limits in
 * onParamsLoaded, and some also override checkDisplayable and onDisplayed to keep counters or
 * timestamps. A caller asks checkDisplayable before showing and reports onDisplayed after, because
 * each check reads state that onDisplayed updates. copyStateFrom carries that runtime state into a
 * newly configured strategy of the same class.
 */
package com.elmetia.promotion;

import com.lanvotec.util.KTLog;

public class KTPromoteStrategy extends KTPromoteConfigurable {

	public static final boolean VERBOSE = true;
	public static final int SCOPE_POSTION = 0;
	public static final int SCOPE_TYPE = 1;

	public KTPromoteStrategy() {
		super();
	}

	protected void onDisplayed(KTPromotePosition position) {
	}

	protected boolean checkDisplayable(KTPromotePosition position) {
		return true;
	}

	/**
	 * Succeeds only for a non-null argument of exactly this runtime class, so subclasses may cast
	 * it safely after calling super.
	 */
	protected boolean copyStateFrom(KTPromoteStrategy strategy) {
		return strategy != null && strategy.getClass() == this.getClass();
	}

	// ============ 以下为strategy type定义 ===============
	public static class List extends KTPromoteStrategy {
		protected int start;
		protected int baseInterval;
		protected int maxInterval;
		protected int intervalIncrement;

		@Override
		protected void onParamsLoaded() {
			// Each param call passes its fallback as the second argument, and the Math.max and
			// comparison lines then raise values to floors. With the defaults, maxInterval 8 is
			// below baseInterval 20, so maxInterval becomes 20.
			start = param("start", 1);
			start = Math.max(1, start);
			baseInterval = param("base_interval", 20);
			baseInterval = Math.max(20, baseInterval);
			maxInterval = param("max_interval", 8);
			maxInterval = baseInterval > maxInterval ? baseInterval : maxInterval;
			intervalIncrement = param("interval_incremental", 1);
			intervalIncrement = Math.max(1, intervalIncrement);
		}
	}

	public static class LimitedUnits extends KTPromoteStrategy {
		int limit;

		@Override
		protected void onParamsLoaded() {
			limit = param("limit", 5);
			// The floor of 3 is below the default of 5, so only configured values under 3 are
			// raised.
			limit = Math.max(3, limit);
		}
	}

	public static class LimitedTimes extends KTPromoteStrategy {
		protected int times;

		public static final int TIMEUNIT_MINUTE = 1;
		public static final int TIMEUNIT_HOUR = 2;
		public static final int TIMEUNIT_DAY = 3;

		protected int windowMillis;
		private long windowLength;
		private int count;
		private long lastTime;

		/**
		 * The window starts at the first display after a reset, not at the moment of the reset.
		 */
		@Override
		protected void onDisplayed(KTPromotePosition position) {
			super.onDisplayed(position);
			if (count == 0) {
				lastTime = System.currentTimeMillis();
			}
			count++;
		}

		@Override
		public boolean checkDisplayable(KTPromotePosition position) {
			long now = System.currentTimeMillis();
			// lastTime is 0 before any display or copied state, so the first check starts the
			// window here.
			if (lastTime == 0) {
				lastTime = now;
			}
			// Once more than windowLength has passed since lastTime, the count resets. For
			// example, with times 5 and a window of 300000 ms, a sixth display is refused until
			// five minutes after the first one.
			if (now - lastTime > windowLength) {
				count = 0;
			}
			boolean displayable = count < times;
			if (!displayable) {
				KTLog.v("KTPromoteStrategy", "[PROMOTE]strategy check failed,type=" + code + ",times=" + times);
			}
			return displayable;
		}

		@Override
		protected void onParamsLoaded() {
			windowMillis = param("time", 5);
			times = param("times", 5);
			// time_unit defaults to 0, which hits the default branch, so time is used as raw
			// milliseconds and windowLength becomes 5.
			int timeUnit = param("time_unit", 0);
			switch (timeUnit) {
			case TIMEUNIT_MINUTE:
				windowMillis = windowMillis * 60 * 1000;
				break;
			case TIMEUNIT_HOUR:
				windowMillis = windowMillis * 60 * 60 * 1000;
				break;
			case TIMEUNIT_DAY:
				// Days are computed in long arithmetic, and windowLength keeps the full value
				// while windowMillis is clamped to the int range. For example, 5 days gives
				// 432000000.
				windowLength = windowMillis * 24L * 60 * 60 * 1000;
				windowMillis = (int) Math.min(windowLength, Integer.MAX_VALUE);
				break;
			default:
				break;
			}
			// For every unit other than days, windowLength simply mirrors windowMillis.
			if (timeUnit != TIMEUNIT_DAY) {
				windowLength = windowMillis;
			}
		}

		@Override
		protected boolean copyStateFrom(KTPromoteStrategy strategy) {
			if (super.copyStateFrom(strategy)) {
				LimitedTimes lt = (LimitedTimes) strategy;
				// The count and window start are carried over, so reloading parameters does not
				// reset the display quota.
				count = lt.count;
				lastTime = lt.lastTime;
				return true;
			}
			return false;
		}
	}

	public static class MinInterval extends KTPromoteStrategy {
		protected int intervalMillis;
		private long lastShownTime;

		@Override
		public boolean checkDisplayable(KTPromotePosition position) {
			long now = System.currentTimeMillis();
			// lastShownTime starts at 0, so the first check passes. After that, a display is
			// allowed only strictly after intervalMillis.
			boolean displayable = now - lastShownTime > intervalMillis;
			if (!displayable) {
				KTLog.v("KTPromoteStrategy", "[PROMOTE]strategy check failed,type=" + code + ",time=" + intervalMillis / 100);
			}
			return displayable;
		}

		@Override
		protected void onParamsLoaded() {
			intervalMillis = param("time", 5);
			// time is in seconds, so the default of 5 gives 5000 ms.
			intervalMillis = intervalMillis * 1000;
		}

		@Override
		protected void onDisplayed(KTPromotePosition position) {
			lastShownTime = System.currentTimeMillis();
		}

		@Override
		protected boolean copyStateFrom(KTPromoteStrategy strategy) {
			if (super.copyStateFrom(strategy)) {
				// Only lastShownTime is copied. The method returns false whether or not the copy
				// happened.
				lastShownTime = ((MinInterval) strategy).lastShownTime;
			}
			return false;
		}

	}

	public static class DelayClose extends KTPromoteStrategy {

		/**
		 * This delay is in seconds, with a default of 3, and is public for callers to read.
		 */
		public int timeAsSeconds;

		@Override
		protected void onParamsLoaded() {
			timeAsSeconds = param("time", 3);
		}
	}

	public static class DelayDisplay extends KTPromoteStrategy {

		public int timeAsSeconds;

		@Override
		protected void onParamsLoaded() {
			timeAsSeconds = param("time", 3);
		}

	}

	public static class PageView extends KTPromoteStrategy {
		public int start;
		public int interval;
		private boolean firstView = true;
		private int lastTicker;
		/**
		 * This class only reads pageViewTicker and copies it, and never increments it.
		 */
		public int pageViewTicker;

		@Override
		public boolean checkDisplayable(KTPromotePosition position) {
			// The first display needs pageViewTicker to reach start. Each later display needs
			// interval more ticks than the previous display. With the defaults, a display at tick
			// 7 makes the next one possible at tick 27.
			if (firstView) {
				return pageViewTicker >= start;
			} else {
				return pageViewTicker - lastTicker >= interval;
			}
		}

		@Override
		protected void onParamsLoaded() {
			start = param("start", 5);
			interval = param("interval", 20);
		}

		@Override
		protected void onDisplayed(KTPromotePosition position) {
			firstView = false;
			lastTicker = pageViewTicker;
		}

		@Override
		protected boolean copyStateFrom(KTPromoteStrategy strategy) {
			if (super.copyStateFrom(strategy)) {
				PageView oldStrategy = (PageView) strategy;
				lastTicker = oldStrategy.lastTicker;
				pageViewTicker = oldStrategy.pageViewTicker;
				firstView = oldStrategy.firstView;
			}
			return false;
		}
	}

}
