/*
 * Static facade that forwards impression, click and service availability events to a single
 * pluggable Logger. Every call does nothing until setLogger installs a non-null logger. Calling
 * setLogger again replaces the logger, and setLogger(null) turns logging off.
 */
package com.elmetia.promotion;

public class KTPromotionAnalytics {

	private static Logger logger;
	
	public static void logPromoterImpressed(KTPromotePosition position, KTPromoteUnit promoter) {
		if (logger != null) {
			logger.logPromoterImpressed(position, promoter);
		}
	}

	public static void logPromoterClicked(KTPromotePosition position, KTPromoteUnit promoter) {
		if (logger != null) {
			logger.logPromoterClicked(position, promoter);
		}

	}

	public static void logServiceAvailability(KTPromoteService service) {
		if (logger != null) {
			logger.logServiceAvailability(service);
		}
	}

	public static void setLogger(Logger logger) {
		KTPromotionAnalytics.logger = logger;
	}

	public interface Logger {
		public void logPromoterImpressed(KTPromotePosition position, KTPromoteUnit promoter);

		public void logPromoterClicked(KTPromotePosition position, KTPromoteUnit promoter);

		public void logServiceAvailability(KTPromoteService service);
	}
}
