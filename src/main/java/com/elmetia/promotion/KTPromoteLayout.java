package com.elmetia.promotion;

/**
 * A layout a promotion unit is shown in, named by its code ("popup", "banner", ...): the height,
 * in dp, that units for it are loaded at.
 */
public class KTPromoteLayout {

	public final String code;
	public final int height;

	public KTPromoteLayout(String code, int height) {
		this.code = code;
		this.height = height;
	}
}
