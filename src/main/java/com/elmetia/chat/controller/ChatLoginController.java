package com.elmetia.chat.controller;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.NotificationEvent;
import com.elmetia.account2.LoginManager;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatConfig;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

/**
 * The chat login page, shown over a chat page while the player, signed in to the community, is not
 * signed in to chat. It sets the chat plugin up with the game's chat key and signs the player in
 * under the community user id, at once and again from its button. Once chat reports the player
 * online it closes, and the page below carries on.
 */
public class ChatLoginController extends BasePage {

	public ChatLoginController(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_chat_login_layout;
		config.pageName = "chat_login";
		config.trackPageView = true;
	}

	@Override
	protected String[] getEventNames() {
		return new String[] {"kt.chat.user.login.success", "kt.chat.user.login.failed"};
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.title = context.getString(R.string.kt_chat);
		config.showCloseButton = true;
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		showContent();
		login();
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		if (KTChat.loginStatus(context) == KTChat.LOGIN_STATUS_ONLINE) {
			pushPage(context);
		}
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] {R.id.lanvotec_chat_login_button};
	}

	@Override
	public void onBoundClick(View view) {
		if (view.getId() == R.id.lanvotec_chat_login_button) {
			login();
		}
	}

	/**
	 * Without a community login this opens the login page instead; without a chat plugin it only
	 * says that chat is unavailable. The answer comes as kt.chat.user.login.success or failed.
	 */
	private void login() {
		if (!PageUtils.ensureLoggedInWithIntent(this, null)) {
			return;
		}
		Context context = getPageContext();
		if (!KTChat.isAvailable(context)) {
			showMessage(R.string.kt_tip_chat_service_issue);
			return;
		}
		KTChatConfig config = new KTChatConfig();
		config.appKey = KTBaseInfo.chatAppKey;
		KTChat.initWithConfig(context, config);
		showMessage(R.string.kt_chat_logging_in);
		showLoading();
		KTChat.login(context, LoginManager.getCurrentUser().userId, null);
	}

	private void showMessage(int resId) {
		TextView text = (TextView) getPageView().findViewById(R.id.lanvotec_chat_login_text);
		text.setText(resId);
	}

	@Override
	protected void handleNotification(NotificationEvent event) {
		super.handleNotification(event);
		if (event.matchesName("kt.chat.user.login.success")) {
			hideLoading();
			pushPage(getPageContext());
		} else if (event.matchesName("kt.chat.user.login.failed")) {
			hideLoading();
			showMessage(R.string.kt_chat_login_failed);
		}
	}
}
