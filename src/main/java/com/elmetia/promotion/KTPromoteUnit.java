/*
 * Holds the shared state and behaviour of one promotion unit: its owning service, its unit id, its
 * data load status and the position it is placed at. Subclasses supply the view, the service name
 * and the pause, resume and destroy lifecycle. A click logs through KTPromotionAnalytics, posts
 * NOTIFICATION_CLICKED with the unit as obj and the position as extra, and finally tells
 * KTPromoteManager that the unit is invalidated. The reuse hooks default to no reuse.
 */
package com.elmetia.promotion;

import android.content.Context;
import android.view.View;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;

import java.util.Map;

/**
 * 一个广告单元
 * 
 */
public abstract class KTPromoteUnit {

	public static final boolean VERBOSE = true;

	public static int DATA_STATUS_NOTLOAD = 0;
	public static int DATA_STATUS_LOADSUCCESS = 1;
	public static int DATA_STATUS_LOADFAILED = 2;
	public static final String NOTIFICATION_CLICKED = "kt.pr.unit.clicked";

	private KTPromoteService service;
	private String unitId;
	/**
	 * Holds one of the DATA_STATUS values and is also exposed through dataStatus and
	 * setDataStatus.
	 */
	public int status;

	public int dataStatus() {
		return status;
	}

	public void setDataStatus(int dataStatus) {
		status = dataStatus;
	}

	public void setService(KTPromoteService service) {
		this.service = service;
	}

	public KTPromoteService getService() {
		return service;
	}

	public KTPromotePosition mPosition;

	public void setPosition(KTPromotePosition position) {
		mPosition = position;
	}

	public KTPromotePosition getPosition() {
		return mPosition;
	}

	public abstract View getView(Context context, Map params);

	public abstract String serviceName();

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public void logImpressed() {
		KTPromotionAnalytics.logPromoterImpressed(mPosition, this);
	}

	public void logClicked() {
		KTPromotionAnalytics.logPromoterClicked(mPosition, this);
	}

	public void onClicked() {
		logClicked();
		NotificationEvent event = new NotificationEvent(NOTIFICATION_CLICKED);
		event.obj = this;
		event.extra = mPosition;
		NotificationCenter.postNotification(event);
		// Invalidation comes last, so the logging and the notification both still see this unit
		// with its position set.
		KTPromoteManager.onPromoteUnitInvalidated(this);
	}

	public abstract void pause();

	public abstract void resume();

	public abstract void destroy();

	/**
	 * The base unit reports no refresh and a cache time of 0. Subclasses override these.
	 */
	public boolean refresh(boolean manually) {
		return false;
	}

	public long cacheValidTime() {
		return 0;
	}

	public boolean isReusedFromUnit(KTPromoteUnit another) {
		// The identifiers are compared by reference. A null identifier, the default, never
		// matches, and another must be non-null whenever this unit's identifier is non-null.
		return reuseIdentifier() != null && reuseIdentifier() == another.reuseIdentifier();
	}

	public boolean isCanReuseByUnit(KTPromoteUnit another) {
		return false;
	}

	public boolean cloneDataTo(KTPromoteUnit another) {
		return false;
	}

	public Object reuseIdentifier() {
		return null;
	}

	public void onDeactivated() {
	}

	public void log(String message) {
		// Messages are dropped silently while no position is set.
		if (getPosition() != null) {
			getPosition().log(message);
		}
	}
}
