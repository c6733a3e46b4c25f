/*
 * Welcome page for the friends section, with a close button, an all-players link and an
 * add-friends entry. The all-players link replaces this page with AllPlayersPage when a user is
 * logged in and otherwise calls pushPage. The add-friends text first checks for a login and then
 * presents AddFriendsPage.
 */
package com.elmetia.friends;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elmetia.account2.LoginManager;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.PageNavigator;

public class FriendsSplashPage extends BasePage {

    public FriendsSplashPage(Context context, Intent args) {
        super(context, args);
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.lanvotec_friends_splashscreen_layout;
        config.pageName = "friends_welcome";
        config.trackPageView = true;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected View createTitleBar(Context context) {
        final TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
        config.title = context.getString(R.string.kt_friends);
        config.showCloseButton = true;
        return TitleBarBuilder.createTitleBar(context, this, config);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        ((TextView) view.findViewById(R.id.lanvotec_simpletitlebar_left)).setText(R.string.kt_all_players);
        // Pushes the new page before removing this one, so the navigator is never left empty and
        // the splash page does not stay beneath all players.
        view.findViewById(R.id.lanvotec_simpletitlebar_left).setOnClickListener(new ThrottledClickListener() {
            
            @Override
            public void onSafeClick(View v) {
                if(LoginManager.isLoggedIn()){
                    AllPlayersPage page = new AllPlayersPage(SdkCore.getAppContext(), new Intent());
                    final PageNavigator owner = getOwner();
                    owner.push(getPageContext(), page, null, null);
                    owner.remove(getPageContext(), FriendsSplashPage.this);
                }else{
                    pushPage(getPageContext());
                }
            }
        });
        // There is nothing to fetch here, so content is shown right away.
        showContent();
    }

    @Override
    public int[] getClickableIds() {
        return new int[] { R.id.lanvotec_friend_splashscreen_addfriend_text, };
    }

    @Override
    public void onBoundClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.lanvotec_friend_splashscreen_addfriend_text) {
            // Returns early when ensureLoggedInWithIntent reports false and leaves the login
            // handling to that call.
            if (!PageUtils.ensureLoggedInWithIntent(this, null)) {
                return;
            }
            AddFriendsPage page = new AddFriendsPage(SdkCore.getAppContext(),
                    new Intent());
            presentPage(SdkCore.getAppContext(), page);
        }
    }

}
