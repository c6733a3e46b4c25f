/*
 * Edits the logged-in user's password, nickname or username, or binds an email, with the intent's
 * "type" extra choosing between them (0, 1, 4 and 2). onViewCreated hides the inputs,
 * showFieldsForType reveals the fields for that type and installs its confirm handler, and
 * setupInputValidation then ties the confirm button to rules on the visible inputs. Each handler
 * validates locally, calls AccountApi, and on success updates the user held by LoginManager before
 * leaving through open. The emailSent flag is cleared on resume and set only by the email flow,
 * and it decides whether onDestroy posts the bind-failure notification.
 */
package com.elmetia.account.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.PrefStore;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.helper.TitleBarBuilder.TitleBarConfig;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NotEmptyRule;
import com.elmetia.validation.SelectionBar;
import com.elmetia.validation.TextViewChecker;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 修改用户信息:密码、昵称、用户名及绑定邮箱
 * 
 */
public class ChangeUserInfoFragment extends BasePage {

	private EditText inputOne;
	private EditText inputTwo;
	private TextView titleView;
	private TextView confirmButton;

	/** 修改类型,区分修改密码、昵称、用户名还是绑定邮箱 */
	private int type = 0;
	/**
	 * Taken once at construction. The nickname and username handlers write server results into
	 * both this reference and whatever LoginManager.getCurrentUser returns when the request
	 * completes.
	 */
	private UserModel userInfo;
	private HashMap<String, Object> extras;
	/** 邮箱绑定的场景 */
	private int bindingType;

	private ImageView iconView;
	private TextView emailTipView;

	/**
	 * Set just before the email flow presents its next page, and read by onDestroy.
	 */
	private boolean emailSent;

	/**
	 * intent must be non-null. A "bindingType" entry must be an Integer. If extras is null it
	 * stays null here, and the email flow creates the map when it needs to pass the address on.
	 */
	public ChangeUserInfoFragment(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent);
		type = intent.getIntExtra("type", 0);
		userInfo = LoginManager.getCurrentUser();
		if (null != extras) {
			this.extras = extras;
			if (extras.containsKey("bindingType")) {
				bindingType = (Integer) extras.get("bindingType");
			}
		}
	}
	
	@Override
	protected void configure(PageConfig pageConfig) {
		super.configure(pageConfig);
		pageConfig.layoutId = R.layout.lanvotec_user_set_info_layout;
		// Types other than 0, 1, 2 and 4 leave pageName and trackPageView as the base configure
		// set them.
		if (type == 0)
		{
			pageConfig.pageName = "change_password";
			pageConfig.trackPageView = true;
		}
		else if(type == 1)
		{
			pageConfig.pageName = "change_nickname";
			pageConfig.trackPageView = true;
		}
		else if(type == 2)
		{
			pageConfig.pageName = "bind_email";
			pageConfig.trackPageView = true;
		}
		else if (type == 4)
		{
			pageConfig.pageName = "change_username";
			pageConfig.trackPageView = true;
		}
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		// Order matters here. bindViews hides every field, showFieldsForType reveals the fields its
		// type needs, and setupInputValidation then checks inputTwo's visibility.
		bindViews(rootView);
		showFieldsForType();	
		showContent();
	}

	public void bindViews(View view) {
		inputOne = (EditText) view.findViewById(R.id.lanvotec_user_change_edit_one);
		inputTwo = (EditText) view.findViewById(R.id.lanvotec_user_change_edit_two);
		confirmButton = (TextView) view.findViewById(R.id.lanvotec_confrim);
		iconView = (ImageView) view.findViewById(R.id.kt_iv_title_describe);
		titleView = (TextView) view.findViewById(R.id.lanvotec_title_describe);
		emailTipView = (TextView) view.findViewById(R.id.kt_title_describe_email);
		confirmButton.setVisibility(View.GONE);
		titleView.setVisibility(View.GONE);
		inputOne.setVisibility(View.GONE);
		inputTwo.setVisibility(View.GONE);
		emailTipView.setVisibility(View.GONE);
	}

	/**
	 * 修改昵称
	 */
	public void showChangeNickname() {
		final Context context = getPageContext();
		inputOne.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(R.string.kt_tip_change_nickname);
		setTitle(context.getString(R.string.kt_create_nickname));
		String hint = CommonUtils.formatString(context.getString(R.string.kt_input_nickname), 1,
				128);
		inputOne.setHint(hint);
		// This prefills the current nickname, so userInfo must be non-null by now.
		inputOne.setText(userInfo.nickname);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				KeyboardUtil.hideKeyboard(inputOne);
				// Only blankness is checked here. The 1–128 length bound lives in the LengthRule
				// that setupInputValidation attaches to inputOne.
				if (isValidNickname(inputOne.getText().toString())) {
					// The edit goes into a copy, so userInfo changes only after the server accepts
					// it, and then takes the returned nickname rather than the typed text.
					final UserModel user = userInfo.copy();
					user.nickname = inputOne.getText().toString();
					showLoading();
					int requestId = AccountApi.saveProfile(user, null, new KTNetRequestAdapter() {
						@Override
						public void onNetRequestComplete(KTNetRequest sender, boolean suc, Object result, Object error) {
							hideLoading();
							if (suc) {
								UserModel u = (UserModel) result;
								userInfo.nickname = u.nickname;
								// 修改登录用户的昵称
								UserModel localUser = LoginManager.getCurrentUser();
								if (null != localUser) {
									localUser.nickname = u.nickname;
									LoginManager.saveCurrentUser(getPageContext());
									NotificationCenter.postNotificationByName("kt.nickname.changed");
								}
								open(SdkCore.getAppContext(), null, null);
							} else {
								PageUtils.showError(error);
							}
						}
					});
					onBottomVisibilityChanged(requestId);
				}
			}
		});
	}

	/**
	 * 显示设置用户名
	 */
	public void showChangeUsername() {
		Context context = getPageContext();
		setTitle(context.getString(R.string.kt_create_username));
		inputOne.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(R.string.kt_create_username_tip);
		String hint = CommonUtils.formatString(context.getString(R.string.kt_input_username), 1, 128);
		inputOne.setHint(hint);
		// This prefills newUsername. The nickname blank check is reused, and the 1–30 length bound
		// comes from the username LengthRule in setupInputValidation.
		inputOne.setText(userInfo.newUsername);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onSafeClick(View v) {
				KeyboardUtil.hideKeyboard(inputOne);
				if (isValidNickname(inputOne.getText().toString())) {
					final UserModel user = userInfo.copy();
					user.newUsername = inputOne.getText().toString();
					showLoading();
					int requestId = AccountApi.saveProfile(user, null, new KTNetRequestAdapter() {
						@Override
						public void onNetRequestComplete(KTNetRequest sender, boolean suc, Object result, Object error) {
							hideLoading();
							if (suc) {
								// The returned username is stored as the last login username only
								// when it is non-empty, but the editor is committed either way.
								SharedPreferences.Editor editor = PrefStore.getEditor(SdkCore.getAppContext());
								UserModel u = (UserModel) result;
								userInfo.newUsername = u.newUsername;
								if(!TextUtils.isEmpty(u.newUsername)){
									editor.putString("kt_last_login_username", u.newUsername);
								}
								PrefStore.commit(editor);
								// 修改登录用户的新账号
								UserModel localUser = LoginManager.getCurrentUser();
								if (null != localUser) {
									localUser.newUsername = u.newUsername;
									LoginManager.saveCurrentUser(getPageContext());
									NotificationCenter.postNotificationByName("kt.username.changed");
								}
								open(SdkCore.getAppContext(), null, null);
							} else if (error instanceof KTError) {
								KTError e = (KTError) error;
								// Server code 150211 gets its own toast string. Any other KTError,
								// or any non-KTError failure, goes to PageUtils.showError.
								if (e.code == 150211){
									CommonUtils.showToast(R.string.kt_error_150208);
								}else{
									PageUtils.showError(error);
								}
							} else {
								PageUtils.showError(error);
							}
						}
					});
					onBottomVisibilityChanged(requestId);
				}
			}
		});
	}

	/**
	 * 显示修改密码
	 */
	public void showChangePassword() {
		final Activity activity = (Activity) getPageContext();
		setTitle(activity.getString(R.string.kt_set_password));
		inputOne.setVisibility(View.VISIBLE);
		inputTwo.setVisibility(View.VISIBLE);
		// Only the old-password field is switched to hidden-text input and capped at 18
		// characters; inputTwo keeps its layout settings.
		inputOne.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		inputOne.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18) });
		inputOne.setHint(activity.getString(R.string.kt_input_oldpassword));
		inputTwo.setHint(activity.getString(R.string.kt_input_newpassword));
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onSafeClick(View v) {
				KeyboardUtil.hideKeyboard(getView());
				String oldPassword = inputOne.getText().toString();
				String newPassword = inputTwo.getText().toString();

				// Both passwords must pass the 6–18 alphanumeric check before the equality test.
				// As a result, two identical invalid entries get a format toast, not the
				// same-password toast.
				if (isValidPassword(oldPassword) && isValidPassword(newPassword)) {
					if (newPassword.equals(oldPassword)) {
						CommonUtils.showToast(R.string.kt_warning_same_oldpassword_and_newpassword);
						return;
					}
					int requestId = AccountApi.changePassword(oldPassword, newPassword, new KTNetRequestAdapter() {
						@Override
						public void onNetRequestComplete(KTNetRequest sender, boolean suc, Object result, Object error) {
							if (suc) {
								CommonUtils.showToast(R.string.kt_update_success);
								open(SdkCore.getAppContext(), null, null);
							} else {
								// 修改失败提示用户
								PageUtils.showError(error);
							}
						}
					});
					onBottomVisibilityChanged(requestId);
				}
			}
		});
	}

	/**
	 * 显示用户绑定
	 */
	public void showBindEmail() {
		// bindingType 3 and 2 each pick their own icon and tip. Any other value, including the
		// default 0, uses the plain email icon and tip.
		int tipRes;
		int iconRes;
		switch (bindingType) {
		case 3:
			iconRes = R.drawable.kt_icon_functionality;
			tipRes = R.string.kt_to_enter_email;
			break;
		case 2:
			iconRes = R.drawable.kt_icon_reward;
			tipRes = R.string.kt_enter_email_reward;
			break;
		default:
			iconRes = R.drawable.kt_icon_email;
			tipRes = R.string.kt_binding_email_to;
		}
		iconView.setBackgroundResource(iconRes);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(tipRes);
		final Activity activity = (Activity) getPageContext();
		setTitle(activity.getString(R.string.kt_setting_security));
		inputOne.setVisibility(View.VISIBLE);
		inputOne.setHint(activity.getString(R.string.kt_input_email));
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onSafeClick(View v) {
				// The keyboard is hidden only when the activity has a focused view.
				if (activity.getCurrentFocus() != null) {
					KeyboardUtil.hideKeyboard(inputOne);
				}
				final String email = inputOne.getText().toString();
				if (isValidEmail(email)) {
					// 检查邮箱状态
					AccountApi.checkEmail(email, null, new KTNetRequestAdapter() {

						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
								Object failureObj) {
							if (success) {
								JSONObject json = (JSONObject) successObj;
								// result decides the path: a negative value means the email is
								// already registered, 2 opens SetEmailPasswordPage, and 1 binds
								// directly. Any other value only hides the tip line.
								int state = json.optInt("result");
								// The tip is hidden first so that text left from an earlier
								// already-registered answer does not stay on screen.
								emailTipView.setVisibility(View.GONE);
								if (state < 0) {
									emailTipView.setVisibility(View.VISIBLE);
									// The rejected address moves into the tip line and the input
									// is cleared, so the user has to type a different one.
									emailTipView.setText(email);
									inputOne.setText(null);
									titleView.setText(R.string.kt_email_already_registered);
								} else if (state == 2) {
									if (extras == null) {
										extras = new HashMap<String, Object>();
									}
									extras.put("email", email);
									// Set before the next page is presented so that onDestroy does
									// not report a bind failure for this flow.
									emailSent = true;
									SetEmailPasswordPage emailTips = new SetEmailPasswordPage(getPageContext(), null, extras);
									presentPageFromContext(emailTips);
								} else if (state == 1) {
									// 绑定邮箱
									AccountApi.bindEmail(email, null, null, null, new KTNetRequestAdapter() {

										@Override
										public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
												Object failureObj) {
											if (success) {
												JSONObject json = (JSONObject) successObj;
												int result = json.optInt("result");
												// A transport success still needs result 1. Any
												// other value passes failureObj to showError.
												if (result == 1) {
													// 绑定成功
													final UserModel user = LoginManager.getCurrentUser();
													// Stores the email on the current user, sets
													// password to 1 and persists the user before moving
													// on.
													user.email = email;
													user.password = 1;
													LoginManager.saveCurrentUser(getPageContext());

													emailSent = true;
													if (null == extras) {
														extras = new HashMap<String, Object>();
													}
													extras.put("email", email);
													BindEmailSuccessPage successPage = new BindEmailSuccessPage(
															getPageContext(), null, extras);
													presentPageFromContext(successPage);
												} else {
													PageUtils.showError(failureObj);
												}
											} else {
												PageUtils.showError(failureObj);
											}
										}
									});
								}

							} else {
								PageUtils.showError(failureObj);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * 按修改类型显示对应的内容
	 */
	private void showFieldsForType() {
		// Each type installs its own confirm handler. A type with no branch here leaves the
		// confirm button hidden, as bindViews set it.
		if (type == 0)
			showChangePassword();
		else if (type == 1)
			showChangeNickname();
		else if (type == 2)
			showBindEmail();
		else if (type == 4)
			showChangeUsername();
		setupInputValidation(type);
	}

	private void setupInputValidation(int type) {
		SelectionBar bar = new SelectionBar(confirmButton);
		// The length bound is 1–30 for usernames (type 4) and 1–128 otherwise, but only types 1
		// and 4 attach it.
		LengthRule rule = new LengthRule(1, type == 4 ? 30
				: 128);
		TextViewChecker checkOne = new TextViewChecker(inputOne);
		TextViewChecker checkTwo = null;
		// Only showChangePassword makes inputTwo visible, so checkTwo is null for every other
		// type.
		if (inputTwo.getVisibility() == View.VISIBLE)
			checkTwo = new TextViewChecker(inputTwo);
		switch (type) {
		case 0:
			PageUtils.addPasswordRules(checkOne);
			// In password mode checkTwo is non-null, both checkers get the password rules, and
			// both end up on the bar.
			PageUtils.addPasswordRules(checkTwo);
			bar.addRule(checkTwo);
			break;
		case 1:
			checkOne.addRule(rule);
			break;
		case 2:
			checkOne.addRule(NotEmptyRule.getInstance());
			// Email mode never shows inputTwo, so this branch is skipped and only the non-empty
			// rule applies.
			if (null != checkTwo) {
				PageUtils.addPasswordRules(checkTwo);
				bar.addRule(checkTwo);
			}
			break;
		case 4:
			checkOne.addRule(rule);
			break;
		}
		// checkOne joins the bar for every type, even when the switch gave it no rule.
		bar.addRule(checkOne);
		bar.notifyChanged();
	}

	/**
	 * 检查有效的邮箱
	 */
	private boolean isValidEmail(String value) {
		if (CommonUtils.isBlankString(value)) {
			CommonUtils.showToast(R.string.kt_input_email);
			return false;
		}
		if (!value.matches("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$")) {
			CommonUtils.showToast(R.string.kt_invalid_email_format);
			return false;
		}
		return true;
	}

	/**
	 * 检查有效的昵称
	 */
	private boolean isValidNickname(String nickName) {
		// Only blank input is rejected. The toast reuses the nickname hint text formatted with 1
		// and 128.
		if (CommonUtils.isBlankString(nickName)) {
			CommonUtils.showToast(CommonUtils.formatString(getPageContext().getString(R.string.kt_input_nickname), 1, 128));
			return false;
		}
		return true;
	}

	/**
	 * 密码设置校验
	 * @param password 密码
	 */
	private boolean isValidPassword(String password) {
		Context context = getPageContext();
		// This first branch applies only while inputTwo is hidden. In password mode inputTwo is
		// visible, so an empty value is caught by the 6–18 length check instead.
		if ((inputTwo == null || inputTwo.getVisibility() == View.GONE)
				&& (password == null || password.length() < 1)) {
			CommonUtils.showToast(CommonUtils.formatString(context.getString(R.string.kt_rule_password),
					6, 18));
			return false;
		}
		if (Tools.safeLength( password) > 18
				|| Tools.safeLength( password) < 6) {
			CommonUtils.showToast(CommonUtils.formatString(context.getString(R.string.kt_rule_password),
					6, 18));
			return false;
		}
		// Only letters and digits are allowed: "abc12345" passes, "abc_1234" gets the character
		// toast, and "abc12" has already failed the length check.
		if (!password.matches("^[a-zA-Z0-9]+$")) {
			CommonUtils.showToast(R.string.kt_rule_password_character);
			return false;
		}
		return true;
	}

	private void setTitle(String title) {
	}

	@Override
	public void open(Context context, Animation inAnim, Animation outAnim) {
		// Hides the keyboard before the base open runs. Every successful save leaves through this
		// method.
		KeyboardUtil.hideKeyboard(inputOne);
		super.open(context, inAnim, outAnim);
	}
	
	@Override
	public int[] getClickExcludeIds() {
		return new int[] {};
	}

	@Override
	public void onBoundClick(View v) {	
	}

	/**
	 * 显示标题
	 */
	@Override
	protected View createTitleBar(Context context) {
		TitleBarConfig config = new TitleBarConfig();
		config.showCloseButton = true;
		if (type == 0)
		{
			config.title = context.getString(R.string.kt_set_password);
		}
		else if(type == 1)
		{
			config.title = context.getString(R.string.kt_create_nickname);
		}
		else if(type == 2)
		{
			config.title = context.getString(R.string.kt_bind_email);
		}
		else if(type == 3)
		{
			// Type 3 reuses the password title. configure and showFieldsForType have no branch for
			// it, so the page body stays hidden.
			config.title = context.getString(R.string.kt_set_password);
		}
		else if (type == 4)
		{
			config.title = context.getString(R.string.kt_create_username);
		}
				
		return TitleBarBuilder.createTitleBar(
				context, this, config);
	}
	
	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// Cleared each time the page resumes. After returning here, the email flow has to succeed
		// again for onDestroy to stay silent.
		emailSent = false;
	}
	
	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
		// Only the email flow sets emailSent, so pages of the other types post this failure
		// notification whenever they are destroyed.
		if (!emailSent) {
			// 没有绑定邮箱,发送失败通知
			NotificationCenter.postNotificationByName("kt.email.bind.failure");
		}
	}
}
