/*
 * Confirms an e-mail binding. Constructing the page at once records the send time and requests the
 * binding e-mail for params "email", before any view exists. The view then shows that address with
 * a confirm button. The constructor reads params without a null check, so callers must pass a map
 * holding "email" and, optionally, "originController". Confirming leaves the page and broadcasts
 * "kt.email.bind.success".
 */
package com.elmetia.account.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.PrefStore;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.helper.TitleBarBuilder.TitleBarConfig;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.user.AvatarLoader;
import com.elmetia.widget.LifecycleView;

import java.util.HashMap;

import org.json.JSONObject;

public class BindEmailSuccessPage extends BasePage {
	/**
	 * This is the page to return to on confirm. When params hold none, confirm calls pushPage with
	 * the page context instead.
	 */
	private LifecycleView	originController;
	private TextView		confirmButton;
	private TextView		descriptionText;
	/**
	 * @if zh-cn
	 * @note 邮箱
	 *
	 * @endif
	 */
	private String			email;

	public BindEmailSuccessPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		email = (String) params.get("email");
		originController = (LifecycleView) params.get("originController");
		// The request is sent from the constructor, so every construction issues a new one, even
		// if the view is never shown.
		sendBindEmail(email);
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.kt_user_binding_email_success_layout;
		config.pageName = "bind_email_success";
		config.trackPageView = true;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		bindViews(view);
		showEmail();
		setupConfirmButton();
		showContent();
	}

	/**
	 * Records the send time and requests the binding e-mail.
	 */
	private void sendBindEmail(String email) {
		// A null or empty address neither records a send time nor sends a request.
		if (TextUtils.isEmpty(email)) {
			return;
		} else {
			SharedPreferences prefs = PrefStore.getPreferences(SdkCore.getAppContext());
			SharedPreferences.Editor editor = prefs.edit();
			long currentTime = System.currentTimeMillis();
			// The time is saved before the request goes out, so it is recorded even when the
			// request later fails.
			editor.putLong("lastEmailSendTime", currentTime);
			PrefStore.commit(editor);
			sendRequest(AccountApi.sendBindEmail(email, new KTNetRequestAdapter() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object result, Object error) {
					if (succeed) {
						JSONObject json = (JSONObject) result;
						int ret = json.optInt("result");
						// A result of 1 means success and refreshes the profile. Any other value
						// is shown as a KTError built from the response's "code" (-1 when absent)
						// and "msg".
						if (ret == 1) {
							AvatarLoader.refreshProfile(true);
						} else {
							PageUtils.showError(new KTError(json.optInt("code", -1), json.optString("msg")));
						}
					} else {
						PageUtils.showError(error);
					}
				}
			}));
		}
	}

	private void setupConfirmButton() {
		confirmButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (originController != null) {
					returnToPage(originController);
				} else {
					pushPage(getPageContext());
				}
				// This is posted after navigating, in both the return and the push branch.
				NotificationCenter.postNotification(new NotificationEvent("kt.email.bind.success"));
			}
		});
	}

	private void showEmail() {
		descriptionText.setText(email);
	}

	private void bindViews(View view) {
		confirmButton = (TextView) view.findViewById(R.id.lanvotec_confrim);
		descriptionText = (TextView) view.findViewById(R.id.lanvotec_title_describe);
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarConfig config = new TitleBarConfig();
		config.showCloseButton = false;
		config.title = context.getString(R.string.kt_bind_email);
		return TitleBarBuilder.createTitleBar(context, this, config);
	}
}
