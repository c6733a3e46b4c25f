/*
 * Shows the email address passed in the extras map and, when the confirm button is tapped,
 * enforces a five-minute gap since the last email send recorded in shared preferences. Inside that
 * gap it shows a toast with the minutes left; otherwise it presents BindEmailSuccessPage with the
 * same extras. onViewCreated binds the views first because showEmail and bindConfirmClick both
 * read the bound fields.
 */
package com.elmetia.account.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.util.PrefStore;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.helper.TitleBarBuilder.TitleBarConfig;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

import java.util.HashMap;

/**
 * 绑定邮箱发送邮件
 * 
 */
public class BindEmailSentFragment extends BasePage {

	private TextView confirmButton;
	private TextView titleView;

	private String email;
	/** 页面传参 */
	private final HashMap<String, Object> extras;

	/**
	 * extras must be non-null because it is read at once. A missing "email" key leaves email null,
	 * and the confirm tap then does nothing.
	 */
	public BindEmailSentFragment(Context context, HashMap<String, Object> extras) {
		super(context, null, extras);
		email = (String) extras.get("email");
		this.extras = extras;
	}
	
	@Override
	protected void configure(PageConfig pageConfig) {
		super.configure(pageConfig);
		pageConfig.layoutId = R.layout.kt_user_binding_email_send_layout;
		pageConfig.pageName = "bind_email_sent";
		pageConfig.trackPageView = true;
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		bindViews(rootView);
		showEmail();
		bindConfirmClick();
		showContent();
	}

	/**
	 * 处理点击事件
	 */
	private void bindConfirmClick() {
		confirmButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (!TextUtils.isEmpty(email)) {
					checkSendLimit();
				}
			}
		});
	}

	/**
	 * 判断邮箱发送的时间限制
	 */
	private void checkSendLimit() {
		Context context = SdkCore.getAppContext();
		SharedPreferences share = PrefStore.getPreferences(context);
		// 最后一次发送邮件的时间
		long lastTime = 0L;
		// When no send time was ever stored, lastTime stays 0, so the elapsed time is far beyond
		// the limit and the success page opens.
		if (share.contains("lastEmailSendTime")) {
			lastTime = share.getLong("lastEmailSendTime", 0L);
		}
		long limitTime = 5 * 60 * 1000;//5min
		long nowTime = System.currentTimeMillis();
		long times = (nowTime - lastTime);
		/** 距上次发送的时间差 */
		if ((times < limitTime) && (times > 0L)) {
			// Seconds are truncated before the minutes are rounded up: 90,000 ms elapsed leaves
			// 210,000 ms, which is 210 s or 3.5 minutes, so the toast shows 4.
			Integer restTime = (int) Math.ceil(((limitTime - times) / 1000L) / 60.0f);
			String limitFormat = context.getString(R.string.kt_send_email_limit);
			String limitMessage = CommonUtils.formatString(limitFormat, restTime);
			CommonUtils.showToast(limitMessage);
		} else {
			BindEmailSuccessPage successPage = new BindEmailSuccessPage(context, null, extras);
			presentPageFromContext(successPage);
		}
	}

	private void showEmail() {
		titleView.setText(email);
	}

	private void bindViews(View view) {
		confirmButton = (TextView) view.findViewById(R.id.lanvotec_confrim);
		titleView = (TextView) view.findViewById(R.id.lanvotec_title_describe);
	}
	
	@Override
	protected View createTitleBar(Context context) {
		TitleBarConfig config = new TitleBarConfig();
		config.title = context.getString(R.string.kt_bind_email);
		config.showCloseButton = true;
		return TitleBarBuilder.createTitleBar(
				context, this, config);
	}
}
