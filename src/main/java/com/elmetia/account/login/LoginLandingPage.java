/*
 * Builds the login landing page, whose layout, title bar and back handling depend on three modes
 * checked in a fixed order: external login, a locked login channel, and otherwise the normal page
 * with an optional grid of SNS plugins that support "authorize". configure picks the layout and
 * onViewCreated fills that layout's views. Clicks open a register or login page chosen by region
 * code, start an SNS authorization, or log a saved game user in again. Both success paths end in
 * LoginManager.finishLogin with the LoginSettings received under "login_settings". The same
 * settings also drive the title bar, back press and full screen choices.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.account.ui.ExtraPage;
import com.elmetia.account2.LoginManager;
import com.elmetia.account2.LoginSettings;
import com.elmetia.account2.SsoAccountManager;
import com.elmetia.account2.SsoLoginUser;
import com.elmetia.adapter.ShareSnsItem;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.NetworkUtil;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.model.SnsInfo;
import com.elmetia.model.SsoUser;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTLinkableTextView;
import com.elmetia.widget.PressDimListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Login landing page
 */
public class LoginLandingPage extends BasePage{
    /**
     * Settings taken from the "login_settings" param. pageCount and registerEnabled decide title
     * bar, back press and full screen handling, and the object is passed on to every register or
     * login page opened here.
     */
    private LoginSettings loginSettings;

    public LoginLandingPage(Context context, Intent intent, HashMap<String, Object> params){
        super(context, intent, params);
        loginSettings = (LoginSettings) params.get("login_settings");
    }

    /**
     * With external login, a saved SsoLoginUser selects the logged-in game layout and no saved
     * user selects the logged-out one. Otherwise a non-empty locked login type selects the single
     * channel layout. Failing both, hasAuthorizePlugins chooses the layout with or without the SNS
     * grid.
     */
    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        int layoutId;
        if (LoginManager.isExternalLogin()) {
            SsoLoginUser lastLoginUser = SsoLoginUser.load(SdkCore.getAppContext());
            if (lastLoginUser != null) {
                layoutId = R.layout.lanvotec_user_login_game;
            } else {
                layoutId = R.layout.lanvotec_user_unlogin_game;
            }
        } else if (!TextUtils.isEmpty(Tools.getLockLoginType())) {
            layoutId = R.layout.lanvotec_user_login_channel;
        } else {
            layoutId = hasAuthorizePlugins() ? R.layout.lanvotec_login_landing : R.layout.lanvotec_login_landing_nonsns;

        }
        config.layoutId = layoutId;
        config.pageName = "login";
        config.trackPageView = true;
    }

    /**
     * The page listens for an SNS login request and for finished registration; handleNotification
     * reacts to both.
     */
    @Override
    protected String[] getEventNames() {
        return new String[]{
                "kt.snslogin.request",
                "kt.loginregister.finish"
        };
    }

    /**
     * There are three cases. External login at pageCount 1 builds a bar without a close button.
     * External login on a pushed page whose extra is an ExtraPage returns null, so there is no
     * bar. Every other case, including external login with a different extra, builds a bar through
     * the last branch.
     */
    @Override
    protected View createTitleBar(Context context) {
        View titleBarView = null;
        TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
        if (LoginManager.isExternalLogin() && loginSettings.pageCount == 1) {
            config.showCloseButton = false;
            titleBarView = TitleBarBuilder.createTitleBar(context, this, config); //default
        } else if (LoginManager.isExternalLogin() && loginSettings.pageCount != 1
                && loginSettings.extra != null && loginSettings.extra instanceof ExtraPage) {
            //pushed page, no title bar
            config.showCloseButton = false;
        } else {

        	//check if there is any account in current user
        	ArrayList<SsoUser> list = SsoAccountManager.loadAccounts(SdkCore.getAppContext(), true);
        	// When a login type is locked, both assignments are skipped and showCloseButton keeps
        	// the TitleBarConfig default. Otherwise saved accounts force it on, and with none it
        	// follows registerEnabled.
        	if(TextUtils.isEmpty(Tools.getLockLoginType())){
	        	if( list!=null && list.size() > 0 )
	        		config.showCloseButton = true; //default
	        	else
	        		config.showCloseButton = loginSettings.registerEnabled;
        	}
        	
            titleBarView = TitleBarBuilder.createTitleBar(context, this, config);
        }

        return titleBarView;
    }

    /**
     * Follows the same branch order as configure, so each branch reads the views of the layout
     * chosen there. Every mode then wires the privacy link and calls showContent.
     */
    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        Activity activity = (Activity) context;
        if (LoginManager.isExternalLogin()) {
            View reloginButton = rootView.findViewById(R.id.lanvotec_game_relogin);
            TextView reloginText = (TextView) rootView.findViewById(R.id.lanvotec_game_relogin_info);

            SsoLoginUser lastLoginUser = SsoLoginUser.load(activity);
            // current last user
            if (lastLoginUser != null) {
                // Only login type 4 shows the relogin button and sets its text; other types leave
                // the button as the layout declares it.
                switch (lastLoginUser.loginType) {
                    case 4:
                        reloginButton.setVisibility(View.VISIBLE);
                        reloginText.setText(R.string.kt_quicklaunch_relogin);
                        break;
                    default:
                        break;
                }
            }

        } else if (!TextUtils.isEmpty(Tools.getLockLoginType())) {
            // In channel mode the icon and name come from KTSNS for the locked login type, and the
            // name is formatted into the "login with channel account" text; a tap on nameView is
            // handled in onBoundClick.
            ImageView snsIcon = (ImageView) rootView.findViewById(R.id.lanvotec_login_channel_imageview);
            TextView nameView = (TextView) rootView.findViewById(R.id.lanvotec_login_channel_imageview_textview);
            nameView.setOnTouchListener(new PressDimListener());
            Drawable drawable = KTSNS.localizedIcon(activity, Tools.getLockLoginType(), "size_login", null);
            String name = KTSNS.localizedName(activity, Tools.getLockLoginType(), null);
            snsIcon.setImageDrawable(drawable);
            nameView.setText(CommonUtils.formatString(getPageContext().getString(R.string.kt_login_with_channel_account), name));
		} else {
	        // sns list
	        int iconWidth = 0;
	        int maxColumnCount = 0;
	        int gridWidth = 0;
	        boolean isLandscape;
	
	        // Rotation 90 or 270 counts as landscape. It changes only the spacing below, since
	        // both branches set four columns.
	        int rotationValue = activity.getWindowManager().getDefaultDisplay().getRotation();
	        isLandscape = (rotationValue == Surface.ROTATION_90 || rotationValue == Surface.ROTATION_270);
	
	        if (isLandscape) {
	            maxColumnCount = 4;
	        } else {
	            maxColumnCount = 4;
	        }
	
	        // Region code 0 selects the "China" plugin set. hasAuthorizePlugins uses the same
	        // rule, so configure and this list agree on whether the grid exists.
	        boolean isInChina = NetworkUtil.getRegionCode() == 0;
	        String area = isInChina ? "China" : "International";
	        // Same region-based query as hasAuthorizePlugins. A null or empty result leaves the
	        // grid without an adapter.
	        ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(activity,
	                "authorize", area, true);
	
	        if (plugins != null && !plugins.isEmpty()) {
	            GridView snsGrid = (GridView) rootView.findViewById(R.id.lanvotec_login_landing_sns_list);
	            snsGrid.setSelector(new ColorDrawable(0x00000000));
	            int count = plugins.size();
	            // columnCellCount is equal or less than maxColumnCount
	            int columnCellCount = Math.min(count, maxColumnCount);
	
	            // Columns are the plugin count capped at maxColumnCount, so 2 plugins give 2
	            // columns and 6 plugins give 4 columns over two rows.
	            snsGrid.setNumColumns(columnCellCount);
	
	            Resources resource = activity.getResources();
	            iconWidth = resource.getDimensionPixelSize(R.dimen.lanvotec_menudialog_send_to_sns_icon_size_wh);
	
	            //vertical cell spacing between rows
	            int verticalCellSpacing;
	            //horizontal cell spacing (between columns)
	            int horizontalCellSpacing;
	            // Spacing scales with the icon size. With a 60px icon, landscape gives 30px
	            // between columns and 10px between rows, and portrait gives 40px and 15px.
	            if (isLandscape) {
	                horizontalCellSpacing = iconWidth / 2;
	                verticalCellSpacing = iconWidth / 6;
	            } else {
	                horizontalCellSpacing = iconWidth * 2 / 3;
	                verticalCellSpacing = iconWidth / 4;
	            }
	
	            snsGrid.setVerticalSpacing(verticalCellSpacing);
	
	            ViewGroup tmpRoot = (ViewGroup) snsGrid.getParent();
	            // The grid's parent gets the row spacing as top and bottom padding, so the outer
	            // rows are spaced like the inner ones.
	            tmpRoot.setPadding(0, verticalCellSpacing, 0, verticalCellSpacing);
	
	            // The width fits the icons exactly: columns times (spacing + icon), minus the
	            // spacing after the last column. For example, 4 columns, 60px icons and 40px
	            // spacing give 4 * 100 - 40 = 360px. A single column keeps one spacing: 40 + 60 =
	            // 100px.
	            if (columnCellCount > 1) {
	                gridWidth = columnCellCount * (horizontalCellSpacing + iconWidth) - horizontalCellSpacing;
	            } else {
	                gridWidth = horizontalCellSpacing + iconWidth;
	            }
	            LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(gridWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	            gridParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
	            snsGrid.setLayoutParams(gridParams);
	
	            final ArrayList<ListItem> items = new ArrayList<ListItem>();
	            // Each plugin is wrapped in a SnsInfo and a ShareSnsItem, in the order the plugin
	            // query returned them.
	            for (KTPlugin plugin : plugins) {
	                SnsInfo model = new SnsInfo();
	                model.platform = plugin;
	                ShareSnsItem item = new ShareSnsItem(model);
	                items.add(item);
	            }
	            snsGrid.setAdapter(new ItemAdapter(this.getPageContext(), snsGrid, items));
	
	        }
	
		}

        // Privacy
        final KTLinkableTextView privacyView = (KTLinkableTextView) rootView.findViewById(R.id.lanvotec_loginorregister_privacy);

        String privacyText = activity.getString(R.string.kt_terms_agreement);
        final String privacyLink = activity.getString(R.string.kt_terms_agreement_link);
        // The link pattern is the exact link string. The listener compares the clicked text with
        // it, so only that span triggers the account info request.
        privacyView.addLinkPattern(privacyLink);
        privacyView.setOnTextLinkClickListener(new KTLinkableTextView.OnTextLinkClickListener() {
            @Override
            public void onTextLinkClick(View textView, String clickedString) {
                if (privacyLink.equals(clickedString)) {
                    // The keyboard is hidden before PageUtils.requestAccountInfo runs, and
                    // invalidate redraws the link view after the click.
                    KeyboardUtil.hide(rootView);
                    PageUtils.requestAccountInfo(LoginLandingPage.this.getPageContext(), LoginLandingPage.this);
                    privacyView.invalidate();
                }
            }
        });
        privacyView.setLinkText(privacyText);
        
        // Content is shown only after the mode-specific views and the privacy link are set up.
        showContent();
    }

    @Override
    public void onDestroy(Context context) {
        // Leaving the page while not logged in posts "kt.login.cancel", so closing the landing
        // page counts as a cancelled login.
        if (!LoginManager.isLoggedIn()) { //sso login cancel
            NotificationCenter.postNotificationByName("kt.login.cancel");
        }
        // Only the SNS layout has this grid, hence the null check. Setting a null adapter removes
        // the ItemAdapter set in onViewCreated.
        final GridView snsGrid = (GridView) getView().findViewById(R.id.lanvotec_login_landing_sns_list);
        if (snsGrid != null) {
            snsGrid.setAdapter(null);
        }
        super.onDestroy(context);
    }

    @Override
    public void handleNotification(NotificationEvent event) {
        if (event.matchesName("kt.snslogin.request")) {
            // The request event carries the SNS plugin name as a String in obj, which loginWithSns
            // hands to LoginManager.authorizeSns.
            String sns = (String) event.obj;
            loginWithSns(this.getPageContext(), sns);
        } else if (event.matchesName("kt.loginregister.finish")) {
            // Close Login Page if Registration Completed
            pushPageSimple(this.getPageContext());
        }
    }

    /**
     * Uses the same region rule and action query as the grid in onViewCreated. configure calls it
     * to choose between the SNS and non-SNS layouts.
     */
    private boolean hasAuthorizePlugins() {
        // true if any sns plugin supports authorization
        boolean isInChina = NetworkUtil.getRegionCode() == 0;
        String area = isInChina ? "China" : "International";
        ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(getPageContext(),
                "authorize", area, true);
        return plugins != null && !plugins.isEmpty();
    }

    private void loginWithSns(final Context context, final String snsName) {
        LoginManager.authorizeSns(snsName, new KTAccountManager.KTLoginListener() {

			@Override
			public void onLoginResult(boolean success, KTUser user, KTError error) {
				// The result can arrive after the page is gone; returning early keeps a closed
				// page from showing toasts or calling finishLogin.
				if (isDestroyed()) {
					return;
				}
				
				if(success){
					// The welcome toast appears only while the ElmeTia UI is showing.
					if (ElmeTia.isShowing()) {
						CommonUtils.showToast(CommonUtils.formatString(SdkCore.getAppContext()
	                                    .getString(R.string.kt_login_welcome), user.getNickname()));
	                }
					// CommunityManager learns the new current user and the SNS name before
					// finishLogin continues with the same loginSettings.
					CommunityManager.getInstance().onAccountChanged(LoginManager.getCurrentUser(), snsName);
					
					//finish the login process
					LoginManager.finishLogin(getPageContext(), loginSettings, LoginLandingPage.this);
				}else{
	                // show error code
	                switch (error.code) {
	                // Failure codes map to messages: 11001 formats the plugin's localized name
	                // into the app-unavailable text, 11005 and 11009 show fixed strings, and any
	                // other code shows error.description.
	                case 11001:
	                {
	                    String name = KTSNS.localizedName(SdkCore.getAppContext(), snsName, null);
	                    CommonUtils.showToast(CommonUtils.formatString(SdkCore.getAppContext()
	                                    .getString(R.string.kt_sns_app_unavailable), name));
	                }
	                    break;

	                case 11005:
	                    CommonUtils.showToast(R.string.kt_sns_authorize_failed);
	                    break;
	
	                case 11009:
	                    CommonUtils.showToast(R.string.kt_network_unavailable);
	                    break;
	                default:
	                    CommonUtils.showToast(error.description);
	                }
				}
			}
		});
    }

    /**
     * Register and login pick their page by region code: code 0 opens the phone pages, and any
     * other code opens the email register or username login page. The locked channel name starts
     * an SNS login with the locked type, and relogin reuses the saved SsoLoginUser.
     */
    @Override
    public void onBoundClick(final View view) {
        Context context = getPageContext();
        boolean isInChina = NetworkUtil.getRegionCode() == 0;
        int id = view.getId();
        if (id == R.id.lanvotec_login_channel_imageview_textview) {
        	this.loginWithSns(context, Tools.getLockLoginType());
        } else if (id == R.id.lanvotec_login_landing_register) {
            if (!isInChina) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("login_settings", loginSettings);
                EmailRegisterPage page = new EmailRegisterPage(getPageContext(), null, params);
                presentPage(getPageContext(), page);
            } else {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("login_settings", loginSettings);
                PhoneRegisterPage page = new PhoneRegisterPage(getPageContext(), null, params);
                presentPage(getPageContext(), page);
            }
        } else if (id == R.id.lanvotec_login_landing_login) {
            if (!isInChina) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                // UsernameLoginPage receives the settings under the key "settings"; the other
                // pages opened here use "login_settings".
                params.put("settings", loginSettings);
                UsernameLoginPage page = new UsernameLoginPage(getPageContext(), null, params);
                presentPage(getPageContext(), page);
            } else {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("login_settings", loginSettings);
                PhoneLoginPage page = new PhoneLoginPage(getPageContext(), null, params);
                presentPage(getPageContext(), page);
            }
        } else if (id == R.id.lanvotec_game_relogin) {
            SsoLoginUser lastLoginUser = SsoLoginUser.load(context);
            if (lastLoginUser != null) {
                switch (lastLoginUser.loginType) {
                    // Only login type 4 is logged in again, by its gameUserId. The loading
                    // indicator shown here is hidden first thing in the callback, whatever the
                    // result.
                    case 4:
                        showLoading();
                        LoginManager.loginGameUser(lastLoginUser.gameUserId,
                                false, new KTAccountManager.KTGameUserLoginListener() {
                                    @Override
                                    public void onLoginResult(boolean success,
                                            String hash,
                                            KTUser user,
                                            KTError error) {

                                        hideLoading();
                                        if(success){
                                        	 if (ElmeTia.isShowing()) {
                                                 CommonUtils.showToast(CommonUtils.formatString(SdkCore.getAppContext()
                                                             .getString(R.string.kt_login_success), user.getNickname()));
                                             }

                                     		//finish the login process
                         					LoginManager.finishLogin(getPageContext(), loginSettings, LoginLandingPage.this);
                                        }else{
	                                        // Failures go to PageUtils.showError instead of the
	                                        // code-specific toasts used for SNS login.
	                                        PageUtils.showError(error);
                                        }
                                    }
                                });
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected int[] getClickableIds() {
        return new int[]{
        		R.id.lanvotec_login_channel_imageview_textview,
                R.id.lanvotec_login_landing_register,
                R.id.lanvotec_login_landing_login,
                R.id.lanvotec_game_relogin};
    }

    @Override
    public void onBackPressed(Context context) {
        // pageCount 0 always closes the page. pageCount 1 closes it only when the saved account
        // list loaded and no login type is locked. Any other pageCount does nothing here.
        if (loginSettings.pageCount == 0) {
            pushPageSimple(context);
        } else if (loginSettings.pageCount == 1) {
        	ArrayList<SsoUser> list = SsoAccountManager.loadAccounts(context,true);
	        if(list!=null && TextUtils.isEmpty(Tools.getLockLoginType())){
	        	pushPageSimple(context);
	        }
        }
    }

    @Override
    protected boolean isFullScreen() {
        // Returns true only when no saved accounts exist, registration is disabled and pageCount
        // is not 1.
        boolean showTitleBar = SsoAccountManager.hasAccounts(getPageContext()) ||
                loginSettings.registerEnabled || loginSettings.pageCount == 1;
        return !showTitleBar;
    }

    @Override
    public int[] getBindAdapterIds() {
        // The SNS grid is the adapter-bound view; onDestroy clears its adapter.
        return new int[]{R.id.lanvotec_login_landing_sns_list};
    }
}
