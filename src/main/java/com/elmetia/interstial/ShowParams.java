/*
 * Carries the settings that showLoginDialog builds and showInterstitial reads, plus the dialog it
 * creates.
 */
package com.elmetia.interstial;

import com.elmetia.open.KTAccountManager;

public class ShowParams {
	public boolean showClose = true;
	public boolean showLoading;
	public int mode;
	public KTAccountManager.KTLoginListener listener;
	public InterstitialDialog dialog;
}
