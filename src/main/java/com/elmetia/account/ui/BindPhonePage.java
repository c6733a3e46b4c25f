/*
 * Collects a phone number to bind, asks the server whether it is already registered, and routes on
 * the answer. The submit click stores the number and region code in the shared params map, which
 * is handed to BindPhoneVerifyPage or NewPhoneBindPage so the next step sees them. A registered
 * number keeps the user on this page and shows a masked copy. bindingType from params only picks
 * the heading text and icon. If the page is destroyed before either next page was presented,
 * "kt.phone.bind.failure" is posted.
 */
package com.elmetia.account.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.VerifyCodePage;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.helper.TitleBarBuilder.TitleBarConfig;
import com.elmetia.sdk.R;

import java.util.HashMap;

import org.json.JSONObject;

public class BindPhonePage extends VerifyCodePage {
	/**
	 * Never null after construction, because a null params argument is replaced by an empty map.
	 */
	private HashMap<String, Object>	params;
	private TextView				titleView;
	/**
	 * @if zh-cn
	 * @note 电话注册
	 *
	 * @endif
	 */
	private TextView				registeredPhoneView;
	/**
	 * Set just before a next page is presented. While it is still false, onDestroy reports a
	 * failed binding.
	 */
	private boolean					proceeded;
	/**
	 * @if zh-cn
	 * @note 绑定类型
	 *
	 * @endif
	 */
	private int						bindingType;

	public BindPhonePage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		if (params == null) {
			this.params = new HashMap<String, Object>();
		} else {
			this.params = params;
		}
		// Without the key, bindingType stays 0, which falls to the default heading in
		// onViewCreated.
		if (params != null && params.containsKey("bindingType")) {
			bindingType = (Integer) params.get("bindingType");
		}
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_bind_phone_input_phonenumber;
		config.pageName = "bind_phone";
		config.trackPageView = true;
	}

	@Override
	public void onBoundClick(View v) {
		super.onBoundClick(v);
		int id = v.getId();
		// Only the submit button starts the registration check.
		if (id == R.id.lanvotec_phonebinding_done) {
			EditText phoneNumberInput = (EditText) getView().findViewById(getPhoneFieldId());
			phoneNumber = phoneNumberInput.getText().toString();
			// Both values are stored before the request, so whichever next page is opened receives
			// them through params.
			params.put("phoneNumber", phoneNumber);
			params.put("phoneRegionCode", country.regionCode);
			AccountApi.checkPhoneRegistered(phoneNumber, country.countryCode, new KTNetRequestAdapter() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object result, Object error) {
					if (succeed) {
						JSONObject json = (JSONObject) result;
						final int ret = json.optInt("result");
						// A negative result means the number is already registered. 2 and 1 lead
						// to different next pages, and any other value, such as 0, does nothing.
						if (ret < 0) {
							registeredPhoneView.setVisibility(View.VISIBLE);
							int length = phoneNumber.length();
							StringBuilder builder = new StringBuilder();
							// Masks four digits around the middle of the number
							if (length >= 4) {
								// Halving gives the middle index. For an 11-digit number, half is
								// 5, so characters 0–2 and 7–10 are kept and 12345678901 becomes
								// 123****8901. With exactly 4 digits, half is 2 and all four are
								// masked.
								length >>= 1;
								builder.append(phoneNumber.substring(0, length - 2)).append("****")
										.append(phoneNumber.substring(length + 2, phoneNumber.length()));
								registeredPhoneView.setText(builder.toString());
							} else {
								registeredPhoneView.setText(phoneNumber);
							}
							titleView.setText(R.string.kt_mobile_already_registered);
							// The input is cleared so the user has to enter a different number.
							phoneNumberInput.setText(null);
						} else if (ret == 2) {
							proceeded = true;
							BindPhoneVerifyPage verifyPage = new BindPhoneVerifyPage(getPageContext(), null, params);
							presentPageFromContext(verifyPage);
						} else if (ret == 1) {
							proceeded = true;
							NewPhoneBindPage newPhoneBindPage = new NewPhoneBindPage(getPageContext(), null, params);
							presentPageFromContext(newPhoneBindPage);
						}
					} else {
						PageUtils.showError(error);
					}
				}
			});
		}

	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { R.id.lanvotec_phonebinding_done, R.id.lanvotec_phonebinding_countrycode };
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		titleView = (TextView) view.findViewById(R.id.kt_tv_title_describe);
		ImageView titleViewIcon = (ImageView) view.findViewById(R.id.kt_iv_title_describe);
		registeredPhoneView = (TextView) view.findViewById(R.id.kt_title_describe_phone);
		// Values 2 and 3 pick special wording and icon. Any other value, including the default 0,
		// uses the plain binding heading.
		switch (bindingType) {
			case 2:// entry for reward
				titleView.setText(R.string.kt_verify_mobile);
				titleViewIcon.setBackgroundResource(R.drawable.kt_icon_reward);
				break;
			case 3:// entry for non-reward purpose
				titleView.setText(R.string.kt_to_verify_number);
				titleViewIcon.setBackgroundResource(R.drawable.kt_icon_functionality);
				break;
			default:
				titleView.setText(R.string.kt_binding_number_to);
				titleViewIcon.setBackgroundResource(R.drawable.kt_icon_binding_phone_default);
				break;
		}
		showContent();
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarConfig config = new TitleBarConfig();
		config.showCloseButton = true;
		config.title = context.getString(R.string.kt_bind_phonenumber);
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	protected int getCodeButtonId() {
		// 0 is not a valid Android resource id. Of the id getters, only the country code, submit
		// and phone field getters return layout ids.
		return 0;
	}

	@Override
	protected int getExtraFieldId() {
		return 0;
	}

	@Override
	protected int getCountryCodeId() {
		return R.id.lanvotec_phonebinding_countrycode;
	}

	@Override
	protected int getSubmitButtonId() {
		return R.id.lanvotec_phonebinding_done;
	}

	@Override
	protected int getPhoneFieldId() {
		return R.id.lanvotec_phonebinding_number;
	}

	@Override
	protected int getVerifyCodeType() {
		return 0;
	}

	@Override
	protected int getPasswordFieldId() {
		return 0;
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
		// Any exit before a next page was presented counts as a failed binding.
		if (!proceeded) {
			NotificationCenter.postNotificationByName("kt.phone.bind.failure");
		}
	}

}
