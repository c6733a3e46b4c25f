/*
 * A full-screen chat entry page in the overlay panel: it asks a logged-out user to log in or
 * register, and for a logged-in user it waits for the session list to decide what to show. On each
 * resume, a logged-in user whose chat status is not online gets the chat login page pushed on top;
 * otherwise the session list is requested. The success notification for that request either shows
 * the placeholder splash (when the list is empty) or pushes the session list page once. The splash
 * is hidden at creation for logged-in users and is only revealed by updateSplashViews.
 */
package com.elmetia.chat.controller;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.NotificationEvent;
import com.elmetia.account2.LoginManager;
import com.elmetia.chat.KTChat;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.List;

public class ChatSplashPage extends BasePage {
    /**
     * Set on the first push of the session list page and not cleared anywhere in this class.
     * Because every online resume requests the list again, this stops repeated success events from
     * stacking more session pages on the panel.
     */
    private boolean sessionListPushed;

    public ChatSplashPage(Context context, Intent intent) {
        super(context, intent);
        // The page lives in the shared overlay panel, the same panel that the session list and
        // chat login pages are later pushed into.
        setPageController(OverlayController.getPanel());
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.kt_chat_splash;
        // The tracked page name reflects the login state when the page is configured:
        // "chat_welcome" when logged in, "chat_login" otherwise.
        config.pageName = LoginManager.isLoggedIn() ? "chat_welcome" : "chat_login";
        config.trackPageView = LoginManager.isLoggedIn() ? true : true;
    }

    @Override
    protected String[] getEventNames() {
        // The names of the notifications that are delivered to handleNotification for this page.
        return new String[] {
            "kt.loginregister.finish",
            "kt.chat.sessionlist.get.success",
            "kt.chat.sessionlist.get.failed",
            "kt.chat.message.receive_success",
            "kt.chat.messages.get.success"
        };
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarBuilder.TitleBarConfig barConfig = new TitleBarBuilder.TitleBarConfig();
        barConfig.title = context.getString(R.string.kt_chat);

        // The compose button is added only for a logged-in user. refreshTitleBar runs on
        // kt.loginregister.finish, so the bar is built again after a login started from this page.
        if (LoginManager.isLoggedIn()) {
            barConfig.addButton(R.drawable.lanvotec_chat, new ThrottledClickListener() {
                @Override
                public void onSafeClick(View v) {
                    SelectFriendsController selectPage = new SelectFriendsController(SdkCore.getAppContext(), new Intent());
                    presentPage(SdkCore.getAppContext(), selectPage);
                }
            });
        }

        return TitleBarBuilder.createTitleBar(context, this, barConfig);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        // A logged-in user starts with the splash hidden, so nothing shows until the session-list
        // reply picks between the placeholder and the session list page.
        if (LoginManager.isLoggedIn()) {
            View splash = view.findViewById(R.id.kt_chat_splash_root);
            splash.setVisibility(View.GONE);
        } else {
            updateSplashViews(view);
        }

        showContent();
    }

    /**
     * Makes the splash visible and sets its texts from the current login state. Logged in means no
     * sessions yet, so it shows the placeholder title with a new-chat action. Logged out gets the
     * chat-now title with a login-or-register action. The notification handlers call it again, so
     * the state is read fresh each time.
     */
    private void updateSplashViews(View view) {
        View splash = view.findViewById(R.id.kt_chat_splash_root);
        splash.setVisibility(View.VISIBLE);

        TextView titleView = (TextView) view.findViewById(R.id.kt_chat_start_title);
        TextView actionView = (TextView) view.findViewById(R.id.kt_action);

        if (LoginManager.isLoggedIn()) {
            titleView.setText(R.string.kt_chat_session_placeholder_title);
            actionView.setText(R.string.kt_new_chat);
        } else {
            titleView.setText(R.string.kt_chat_now);
            actionView.setText(R.string.kt_login_or_register);
        }
    }

    @Override
    public int[] getClickableIds() {
        // Only the action button is routed to onBoundClick.
        return new int[] {R.id.kt_action};
    }

    @Override
    protected void handleNotification(NotificationEvent evt) {
        if (evt.matchesName("kt.loginregister.finish")) {
            refreshTitleBar();
        } else if (evt.matchesName("kt.chat.sessionlist.get.success")) {
            // The success event's obj is cast to a List; both null and an empty list count as
            // having no sessions.
            List<?> sessions = (List<?>) evt.obj;
            if (sessions == null || sessions.isEmpty()) {
                updateSplashViews(getPageView());
                showContent();
            } else if (!sessionListPushed) {
                // With at least one session, this page hands over to the session list in the same
                // panel, once.
                sessionListPushed = true;
                Intent intent = new Intent();
                intent.putExtra("pageSource", "navigation");

                ChatSessionsController chatSession = new ChatSessionsController(SdkCore.getAppContext(), intent);
                OverlayController.getPanel().push(SdkCore.getAppContext(), chatSession, null, null);
            }
        } else if (evt.matchesName("kt.chat.sessionlist.get.failed")) {
            // A failed fetch also shows the splash, with texts picked by login state, and reveals
            // the content immediately.
            updateSplashViews(getPageView());
            showContentImmediately();
        } else if (evt.matchesName("kt.chat.message.receive_failed")) {
        } else if (evt.matchesName("kt.chat.messages.get.failed")) {
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);

        // Only a logged-in user triggers chat work on resume; a logged-out user keeps the login
        // splash from onViewCreated.
        if (LoginManager.isLoggedIn()) {
            int status = KTChat.loginStatus(context);
            // Any status other than LOGIN_STATUS_ONLINE pushes the chat login page instead of
            // fetching sessions. The list is requested only when the user is online.
            if (status != KTChat.LOGIN_STATUS_ONLINE) {
                Intent intent = new Intent();
                intent.putExtra("pageSource", "navigation");

                ChatLoginController loginPage = new ChatLoginController(context, intent);
                OverlayController.getPanel().push(context, loginPage, null, null);
            } else {
                refreshSessionList();
            }
        }
    }

    private void refreshSessionList() {
        // Asynchronous; the result comes back as kt.chat.sessionlist.get.success or
        // kt.chat.sessionlist.get.failed and is handled in handleNotification.
        KTChat.requestSessionList(getPageContext());
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    public void onBoundClick(View view) {
        if (view.getId() == R.id.kt_action) {
            if (LoginManager.isLoggedIn()) {
                // Even when LoginManager reports a login, PageUtils decides; if it returns false
                // the click stops here.
                if (!PageUtils.ensureLoggedInWithIntent(this, null)) {
                    return;
                }

                SelectFriendsController selectPage = new SelectFriendsController(SdkCore.getAppContext(), new Intent());
                presentPage(SdkCore.getAppContext(), selectPage);
            } else {
                // Logged-out users go to login; the title bar is refreshed when
                // kt.loginregister.finish arrives.
                PageUtils.openLoginPage(this, null);
            }
        }
    }
}
