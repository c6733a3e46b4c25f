package com.elmetia.core.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.account.ui.UserProfileView;
import com.elmetia.account2.LoginManager;
import com.elmetia.account2.LoginSettings;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.LoadFlags;
import com.elmetia.draft.CommunityTopicPage;
import com.elmetia.friends.FriendsEntryPage;
import com.elmetia.home.hot.HotPage;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.PageNavigator;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * The community window: a frame sized by LayoutMetrics that holds the page area (the ViewFlipper
 * run by one PageNavigator), the tab bar (TabItems in a PageContainer) and the close button.
 * Sections: 1000 home, 1001 topics, 1002 friends, 1004 the player's own profile. Choosing a
 * section shows its first page alone in the navigator.
 */
public class OverlayWindow implements Observer {
    private Context context;
    private ViewGroup rootView;
    private PageNavigator navigator;
    private PageContainer tabs;
    private OverlayDialog dialog;

    public OverlayWindow(Context context) {
        this.context = context;
        rootView = (ViewGroup) ((Activity) context).getLayoutInflater().inflate(R.layout.lanvotec_tabpage_layout, null);
        ViewFlipper flipper = (ViewFlipper) rootView.findViewById(R.id.lanvotec_tabpage_content_parentview);
        navigator = new PageNavigator(context, flipper);

        arrangeTabBar();
        tabs = new PageContainer();
        tabs.setContainerView((ViewGroup) rootView.findViewById(R.id.lanvotec_tabpage_indicator_parentview));
        if (FeatureFlags.communityTabEnabled) {
            addTab(1000, R.drawable.lanvotec_tab_home, new PageTab() {
                @Override
                BasePage createPage(Intent intent) {
                    return new HotPage(OverlayWindow.this.context, intent);
                }
            });
        }
        if (FeatureFlags.communityEnabled) {
            addTab(1001, R.drawable.lanvotec_tab_community, new PageTab() {
                @Override
                BasePage createPage(Intent intent) {
                    return new CommunityTopicPage(OverlayWindow.this.context, intent, null);
                }
            });
        }
        if (FeatureFlags.friendsEnabled) {
            addTab(1002, R.drawable.lanvotec_tab_friends, new FriendsEntryPage(navigator, navigator));
        }
        addTab(1004, R.drawable.lanvotec_tab_me, new PageTab() {
            @Override
            BasePage createPage(final Intent intent) {
                if (!LoginManager.isLoggedIn()) {
                    // After a login the login pages close themselves, then the profile is shown.
                    LoginSettings settings = new LoginSettings();
                    settings.loginListener = new KTAccountManager.KTLoginListener() {
                        @Override
                        public void onLoginResult(boolean success, KTUser user, KTError error) {
                            if (success && tabs != null) {
                                tabs.selectPageById(1004, intent.getStringExtra("pageSource"));
                            }
                        }
                    };
                    return PageUtils.createLoginPage(settings, intent);
                }
                intent.putExtra("is_myprofile", true);
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("model", LoginManager.getCurrentUser());
                return new UserProfileView(OverlayWindow.this.context, intent, params);
            }
        });
        updateBadges();
        NotificationCenter.addObserver(this, "kt.newmsgstatus.changed");
        NotificationCenter.addObserver(this, "kt.loginstatus.changed");

        rootView.findViewById(R.id.kt_close).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                OverlayController.requestDismiss();
            }
        });
    }

    /**
     * A section's page made anew, with the action as its pageSource, on each navigate.
     */
    private abstract class PageTab implements TabCallback {
        abstract BasePage createPage(Intent intent);

        @Override
        public void navigate(String action) {
            if (navigator == null) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("pageSource", action);
            navigator.pushDelayed(context, createPage(intent), null, null);
        }

        @Override
        public void release() {
        }

        @Override
        public void onSelect() {
        }

        @Override
        public void onDeselect() {
        }
    }

    private void addTab(int sectionId, int iconRes, TabCallback callback) {
        TabItem item = new TabItem(iconRes, callback);
        item.setViewId(sectionId);
        tabs.addPage(item);
    }

    /**
     * The tab bar runs along the bottom in portrait and down the left side in landscape, as
     * LayoutMetrics places navRect.
     */
    private void arrangeTabBar() {
        LinearLayout body = (LinearLayout) rootView.findViewById(R.id.lanvotec_tabpage_body);
        LinearLayout indicator = (LinearLayout) rootView.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
        View content = rootView.findViewById(R.id.lanvotec_tabpage_content_parentview);
        int navSize = context.getResources().getDimensionPixelSize(R.dimen.kt_navbar_size);
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        body.removeView(indicator);
        if (landscape) {
            body.setOrientation(LinearLayout.HORIZONTAL);
            indicator.setOrientation(LinearLayout.VERTICAL);
            content.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            body.addView(indicator, 0, new LinearLayout.LayoutParams(navSize, LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            body.setOrientation(LinearLayout.VERTICAL);
            indicator.setOrientation(LinearLayout.HORIZONTAL);
            body.addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, navSize));
        }
    }

    /**
     * Sizes the frame to LayoutMetrics.contentRect, which follows LayoutMetrics.fullScreen.
     */
    void layoutFrame() {
        if (rootView == null) {
            return;
        }
        Resources res = context.getResources();
        LayoutMetrics.scale = res.getInteger(R.integer.kt_frame_ratio_long) / (float) res.getInteger(R.integer.kt_frame_ratio_short);
        LayoutMetrics.margin = res.getDimensionPixelSize(R.dimen.kt_frame_padding);
        LayoutMetrics.layout(context);
        ViewGroup.LayoutParams lp = rootView.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(0, 0, Gravity.CENTER);
        }
        lp.width = LayoutMetrics.contentRect.width();
        lp.height = LayoutMetrics.contentRect.height();
        rootView.setLayoutParams(lp);
    }

    void setDialog(OverlayDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Badges: home for the message box (load flag 1), friends for friend requests (flag 4).
     */
    private void updateBadges() {
        TabItem home = tabs.findPageById(1000);
        if (home != null) {
            home.setHasNewMessage(LoadFlags.isSet(1));
        }
        TabItem friends = tabs.findPageById(1002);
        if (friends != null) {
            friends.setHasNewMessage(LoadFlags.isSet(4));
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof NotificationEvent && ((NotificationEvent) data).matchesName("kt.newmsgstatus.changed")) {
            if (tabs != null) {
                updateBadges();
            }
        } else if (data instanceof NotificationEvent && ((NotificationEvent) data).matchesName("kt.loginstatus.changed")) {
            // The me tab chooses between the login page and the own profile when shown, so a
            // logout shows it anew, once the own profile has handled the event.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    if (tabs != null && !LoginManager.isLoggedIn() && tabs.findPageById(1004).isSelected()) {
                        tabs.selectPageById(1004, "navigation");
                    }
                }
            });
        }
    }

    public PageNavigator getNavigator() {
        return navigator;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Selects the section's tab and shows its first page for the action. Unknown sections are
     * ignored.
     */
    public void sendAction(int sectionId, String action) {
        if (tabs != null) {
            tabs.selectPageById(sectionId, action);
        }
    }

    /**
     * A page shown on its own belongs to no section, so no tab stays selected.
     */
    public void prepareForPage() {
        tabs.showAllPages();
    }

    public void setFullScreen(boolean fullScreen) {
        LayoutMetrics.fullScreen = fullScreen;
        layoutFrame();
    }

    /**
     * Ends what openOverlay began: the pages, the tabs and the dialog go, the window counts as
     * closed again (CommunityManager.setOpen(false), so the disappear listener runs) and
     * "elmetia.window.closed" is posted.
     */
    public void destroy(Context context) {
        NotificationCenter.removeObserver(this);
        if (tabs != null) {
            tabs.clearPages();
            tabs = null;
        }
        if (navigator != null) {
            navigator.destroy(context);
            navigator = null;
        }
        if (dialog != null) {
            dialog.dismissDialog(context);
            dialog = null;
        }
        rootView = null;
        CommunityManager.isRefreshing = false;
        CommunityManager.getInstance().setOpen(false);
        NotificationCenter.postNotificationByName("elmetia.window.closed");
    }
}
