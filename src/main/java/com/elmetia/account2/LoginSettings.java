package com.elmetia.account2;

import com.elmetia.core.helper.OverlayCallbacks;
import com.elmetia.open.KTAccountManager;
import com.elmetia.page.BasePage;

public class LoginSettings {
	public boolean autoLoginEnabled = true;
	public int loginType;
	public boolean cancelable = true;
	public boolean registerEnabled = true;
	public boolean needsLogin;
	//登录界面完成登录后的回调
	public KTAccountManager.KTLoginListener loginListener;
	public OverlayCallbacks callback;
	public BasePage resultHolder;
	public int requestCode;
	/**
	 * 1 when the login pages stand in for something that needs the login (the standalone login
	 * dialog, a page shown only to logged-in players); 0 when they are pushed over a page and may
	 * simply be left. The login pages' title bar and back handling and finishLogin read it.
	 */
	public int pageCount;
	public Object extra;
}
