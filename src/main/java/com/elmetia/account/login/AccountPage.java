/*
 * Builds one list row per saved SsoUser from the page params. When a row is checked, the other
 * rows are unchecked and an SSO login is posted with that account's user id and platform login
 * code. LoginManager.handleLoginResult turns the request's answer into a login result, and the
 * page then either finishes the flow through LoginManager.finishLogin or resets the row. A loading
 * indicator covers the whole request. A separate button passes the same LoginSettings on to
 * LoginLandingPage.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account2.LoginManager;
import com.elmetia.account2.LoginSettings;
import com.elmetia.adapter.LocalLoginAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.model.SsoUser;
import com.elmetia.model.UserModel;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The accounts saved on this device (SsoAccountManager), offered before the login page: tapping
 * one logs in with it, and a button leads to LoginLandingPage for any other account. params hold
 * the LoginSettings under "login_settings" and the SsoUser list under "userModels".
 */
public class AccountPage extends BasePage implements EmojiInputListener {
	/**
	 * Read from params once in the constructor; its pageCount decides both whether the close
	 * button shows and how back is handled.
	 */
	private LoginSettings loginSettings;
	private ArrayList<SsoUser> accounts;

	@SuppressWarnings("unchecked")
	public AccountPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		loginSettings = (LoginSettings) params.get("login_settings");
		// The cast is unchecked, and a missing entry leaves accounts null, which onViewCreated
		// turns into an empty list.
		accounts = (ArrayList<SsoUser>) params.get("userModels");
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_login_accounts;
		config.pageName = "login_accounts";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		// As on LoginLandingPage, back leaves only login pages pushed over a page (pageCount 0).
		config.showCloseButton = loginSettings.pageCount == 0;
		config.title = context.getString(R.string.kt_choose_account);
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		ListView listView = (ListView) rootView.findViewById(R.id.lanvotec_login_accounts_list);
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		if (accounts != null) {
			for (SsoUser account : accounts) {
				items.add(new LocalLoginAdapter(this, account, false));
			}
		}
		listView.setAdapter(new ItemAdapter(getPageContext(), listView, items));
		showContent();
	}

	/**
	 * Event 0 comes from a row just checked, with its SsoUser: the other rows are unchecked and
	 * the player is logged in with that account.
	 */
	@Override
	public void onItemEvent(ListItem item, int event, Object data) {
		if (event == 0) {
			ItemAdapter adapter = item.getAdapter();
			for (ListItem other : adapter.getItems()) {
				if (other != item) {
					// Event 3 with argument 0 resets a row, so only one row stays checked; for
					// example, checking the second of three rows resets the first and the third.
					other.onEvent(3, 0, null);
				}
			}
			// The list is redrawn once, after all other rows are reset and before the login
			// request starts.
			adapter.notifyChanged();
			login((SsoUser) data, item);
		}
	}

	/**
	 * Logs in with the saved account's platform login code. A failure unchecks its row again.
	 */
	private void login(SsoUser account, final ListItem row) {
		final KTAccountManager.KTLoginListener listener = new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean success, KTUser user, KTError error) {
				hideLoading();
				if (success) {
					// The welcome toast appears only while the community window is showing, but
					// finishLogin runs in either case.
					if (ElmeTia.isShowing()) {
						CommonUtils.showToast(CommonUtils.formatString(SdkCore.getAppContext().getString(R.string.kt_login_welcome),
								user.getNickname()));
					}
					LoginManager.finishLogin(getPageContext(), loginSettings, AccountPage.this);
				} else {
					// Only the row that started the failed login is reset, so the player can pick
					// it or another account again.
					row.onEvent(3, 0, null);
					row.getAdapter().notifyChanged();
					CommonUtils.showToast(error.description);
				}
			}
		};

		UserModel user = account.user;
		showLoading();
		// The tag returned by ssoLogin goes to trackRequest, and handleLoginResult turns the raw
		// success and fail objects into the KTUser or KTError the listener receives.
		trackRequest(AccountApi.ssoLogin(user.userId, user.platformLoginCode, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failObj) {
				LoginManager.handleLoginResult(success, successObj, failObj, listener);
			}
		}));
	}

	@Override
	public void onBackPressed(Context context) {
		// When pageCount is above 0 this override does nothing, so back is not acted on here; the
		// same condition controls the close button in the title bar.
		if (loginSettings.pageCount == 0) {
			pushPageSimple(context);
		}
	}

	@Override
	public void onBoundClick(View view) {
		if (view.getId() == R.id.lanvotec_login_accounts_other) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("login_settings", loginSettings);
			// Only login_settings is passed on; the saved accounts stay with this page.
			LoginLandingPage page = new LoginLandingPage(getPageContext(), null, params);
			presentPage(getPageContext(), page);
		}
	}

	@Override
	protected int[] getClickableIds() {
		return new int[]{R.id.lanvotec_login_accounts_other};
	}

	@Override
	public int[] getBindAdapterIds() {
		return new int[]{R.id.lanvotec_login_accounts_list};
	}
}
