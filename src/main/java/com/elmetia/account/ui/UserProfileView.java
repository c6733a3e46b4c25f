/*
 * Shows either the signed-in user's own profile or another user's profile as a pull-to-refresh
 * page. loadPage builds the menu list from buildMenuItems, wrapping each MenuItem in a ProfileItem
 * keyed by its type as a string. loadUserInfo then fetches the user, and its callback binds the
 * avatar, nickname, gender, username and per-item counts before chaining into loadGames for the
 * horizontal games list. getModel is the shared source of the user: the login manager's current
 * user on the own profile, otherwise the model passed in. On another user's profile with friends
 * enabled, friendState drives the friend button, and notifications and onResume update badges,
 * counts and cached requests afterwards.
 */
package com.elmetia.account.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetDownloadRequest;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.NetUtils;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.account.api.AccountApi;
import com.elmetia.adapter.HotGameItem;
import com.elmetia.analytics.EventTracker;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.LoadFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.friends.api.FriendsApi;
import com.elmetia.friends.FriendUpdatesPage;
import com.elmetia.account2.LoginManager;
import com.elmetia.model.DraftImage;
import com.elmetia.model.FriendStatus;
import com.elmetia.model.Game;
import com.elmetia.model.JsonModel;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.MenuItem;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.net.NetManager;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.topic.TopicDraft;
import com.elmetia.topic.TopicDraftManager;
import com.elmetia.draft.DraftListPage;
import com.elmetia.draft.UserTopicList;
import com.elmetia.topic.ui.DialogUtils;
import com.elmetia.user.profile.ProfileItem;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.PressDimListener;
import com.elmetia.widget.PullRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

/**
 * The page context must be an Activity, because refreshUserInfo, showGames and confirmDeleteFriend
 * cast it.
 */
public class UserProfileView extends PullListPage implements EmojiInputListener, Observer {
	
	/**
	 * Cleared only when the own profile opens the friends list through item type 7; nothing in
	 * this class sets it to true.
	 */
	public static boolean showRedDot;

    /**
     * Menu list whose adapter holds ProfileItems keyed by menu type; its height is set by
     * adjustListHeight rather than by its content.
     */
    private ListView list;
    private ImageView avatarView;
    private TextView titleView;
    private TextView friendStatusView;
    private ImageView sexImage;
    private TextView usernameView;
    private TextView gamesTitle;
    private HorizontalListView gamesList;
    private View usernameLayout;
    private View gamesLayout;
    /**
     * Starts as the user passed in under "model" and is replaced by each fetched user. On the own
     * profile getModel reads the login manager instead of this field.
     */
    private UserModel model;

    /**
     * Created once by initGamesClickListener and reused when the games list is reloaded.
     */
    private AdapterView.OnItemClickListener gamesItemClickListener;
    private boolean myProfile;
    /**
     * Set by onRefresh and consumed by the next own-profile loadUserInfo, which copies it into the
     * request options and clears it.
     */
    private boolean refreshPending;
    
    // 0: not a friend, 1: friend, 2: invitation pending, 3: the current user
    private int friendState;

    public UserProfileView(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent);
        model = (UserModel) params.get("model");
        // A missing intent or extra means another user's profile, and only that kind is tracked
        // here, tagged from=others.
        myProfile = intent != null && intent.getBooleanExtra("is_myprofile", false);

        if (!myProfile){
            HashMap<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("from", "others");
            EventTracker.track(getPageContext(), "elmetia_community_view_userprofile", eventParams);
        }
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);

        config.layoutId = R.layout.lanvotec_user_profile_layout;
        // Page name and title bar visibility depend on the profile kind; only the own profile
        // shows the title bar.
        config.pageName = myProfile ? "my_profile" : "user_profile";
        config.trackPageView = myProfile ? true : true;
        config.showTitleBar = myProfile ? true : false;
    }

    @Override
    protected String[] getEventNames() {
        // Events are subscribed only on the own profile, so another user's page gets an empty
        // array. The bind-success events are added only while the matching email or phone is
        // empty, so a user who already has both gets neither.
        List<String> result = new ArrayList<String>();
        if (myProfile) {
        	if(TextUtils.isEmpty(getModel().email)){
        		result.add("kt.email.bind.success");
        	}
        	if(TextUtils.isEmpty(getModel().phoneNumber)){
        		result.add("kt.phone.bind.success");
        	}
            result.add("kt.loginstatus.changed");
            result.add("kt.newmsgstatus.changed");
            result.add("kt.nickname.changed");
            result.add("kt.username.changed");
            result.add("kt.gender.changed");
            result.add("kt.avatar.changed");
            // Topic, reply and favorite events matter only when the community menu items exist,
            // since bindUserData looks those items up by key.
            if (FeatureFlags.communityEnabled) {
                result.add("kt.deletedtopic");
                result.add("kt.deletedreply");

                result.add("kt.favoritedtopic");
                result.add("kt.unfavoritedtopic");
            }
        }

        String[] r = new String[result.size()];
        result.toArray(r);

        return r;
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);

        // Without a root view there are no views to look up, so nothing is loaded.
        if (rootView == null) {
            return;
        }

        // Loading is shown only when there is a user to fetch; the user info callback clears it
        // on every completion.
        if (getModel() != null) {
            showLoading();
        }

        loadPage();
    }

    @Override
    protected View createTitleBar(final Context context) {
        TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
        // The own profile gets a settings button, which opens SettingsPage, and the "me" title;
        // other profiles get a close button and the generic profile title.
        if (myProfile) {
            config.addButton(R.drawable.lanvotec_setting_btn_icon, new ThrottledClickListener() {
                @Override
                public void onSafeClick(View v) {
                    SettingsPage page = new SettingsPage(context, null);
                    presentPage(context, page);
                }
            });
            config.title = context.getString(R.string.kt_me);
        } else {
            config.showCloseButton = true;
            config.title = context.getString(R.string.kt_user_profile);
        }

        return TitleBarBuilder.createTitleBar(getPageContext(), this, config);
    }

    /**
     * Formats the games title with "me" or the other-player string, then fetches without forcing a
     * refresh. updateGender runs on whatever user is already present, before the fetch returns;
     * the fetch callback repeats it with the new data.
     */
    private void refreshUserInfo() {
        Activity activity = (Activity) getPageContext();
        if (myProfile) {
            final String gamesfmtString = activity.getString(R.string.kt_player_playing_games);
            gamesTitle.setText(CommonUtils.formatString(gamesfmtString, new Object[]{activity.getString(R.string.kt_me)}));
            loadUserInfo(false);
        } else {
        	final String gamesfmtString = activity.getString(R.string.kt_player_playing_games);
            gamesTitle.setText(CommonUtils.formatString(gamesfmtString, new Object[]{activity.getString(R.string.kt_other_player)}));
	    	loadUserInfo(false);
        }
        updateGender();
        
    }

    /**
     * initViews must run first, because refreshUserInfo writes to gamesTitle and updateBadges
     * reads the list adapter, and initViews creates both.
     */
    private void loadPage() {
        initViews();

        refreshUserInfo();

        updateBadges();
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);

        // Each resume of the own profile recounts drafts, counting only those with status 0, and
        // pushes that count to the drafts item under key 9. That item exists because
        // buildMenuItems adds it under the same community and own-profile conditions.
        if (myProfile) {
            TopicDraftManager.updateNewMsgStatus(true);
            if (FeatureFlags.communityEnabled) {
                final List<TopicDraft> drafts = TopicDraftManager.getDrafts();
                int count = 0;
                for (final TopicDraft draft : drafts) {
                    if (draft.status == 0) {
                        count++;
                    }
                }
                
                ItemAdapter adapter = ItemAdapter.ofView(list);
                if (adapter != null) {
                    // drafts item
                    adapter.getItemByKey(String.valueOf(9)).onEvent(2, count, null);
                    adapter.notifyChanged();
                }
            }
        }
    }

    @Override
    protected void requestItems() {
        // Pull-list requests rebuild the whole page, including a fresh menu adapter, rather than
        // only refetching.
        loadPage();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // Marks the next own-profile fetch as a refresh; other profiles ignore the flag because
        // loadUserInfo passes them no options.
        refreshPending = true;
        loadUserInfo(false);
    }

    /**
     * The returned order is the display order. Each item's type also serves as its adapter key
     * (String.valueOf(type)) and as the switch value in onItemEvent, so a new type must be handled
     * there and in every key lookup. Example: community on, friends off, media unsupported, own
     * profile gives types 1, 2, 3, 6, 4, 9; another user's profile with community on gives 2, 3,
     * 6, 4.
     */
    private List<MenuItem> buildMenuItems() {
        List<MenuItem> menuItems = new ArrayList<MenuItem>();
        
        MenuItem item;
        if (FeatureFlags.communityEnabled && myProfile) {
            // Reply notifications
            item = new MenuItem();
            item.type = 1;
            item.iconRes = R.drawable.lanvotec_icon_newstatus;
            item.titleRes = R.string.kt_reply_notify;
            menuItems.add(item);
        }
        
        if (FeatureFlags.communityEnabled) {
            // 我的主题
            item = new MenuItem();
            item.type = 2;
            item.iconRes = R.drawable.lanvotec_icon_topic;
            item.titleRes = R.string.kt_create_topic;
            menuItems.add(item);
        }

        if (FeatureFlags.communityEnabled) {
            // 我的回复
            item = new MenuItem();
            item.type = 3;
            item.iconRes = R.drawable.lanvotec_icon_reply_large;
            item.titleRes = R.string.kt_profile_reply;
            menuItems.add(item);
        }

        if (FeatureFlags.communityEnabled) {
            // 我的收藏
            item = new MenuItem();
            item.type = 6;
            item.iconRes = R.drawable.lanvotec_icon_favorite_large_selected;
            item.titleRes = R.string.kt_favorite;
            menuItems.add(item);
        }

        if (FeatureFlags.communityEnabled) {
            // 我的点赞
            item = new MenuItem();
            item = new MenuItem();
            item.type = 4;
            item.iconRes = R.drawable.lanvotec_icon_like_selected;
            item.titleRes = R.string.kt_likes;
            menuItems.add(item);
        }

        if (FeatureFlags.friendsEnabled && myProfile) {
            // Friend updates
            item = new MenuItem();
            item.type = 5;
            item.iconRes = R.drawable.lanvotec_friendupdates;
            item.titleRes = R.string.kt_friend_updates;
            menuItems.add(item);
        }

        // In review needs media support as well as the own profile; bindUserData and updateBadges
        // check the same condition before looking up key 8.
        if (FeatureFlags.communityEnabled && FeatureFlags.MediaUtils.isSupported() && myProfile) {
            // In review
            item = new MenuItem();
            item.type = 8;
            item.iconRes = R.drawable.lanvotec_icon_inreview;
            item.titleRes = R.string.kt_in_review;
            menuItems.add(item);
        }

        if (FeatureFlags.communityEnabled && myProfile) {
            // Drafts
            item = new MenuItem();
            item.type = 9;
            item.iconRes = R.drawable.lanvotec_icon_draft;
            item.titleRes = R.string.kt_drafts;
            menuItems.add(item);
        }
        
        return menuItems;
    }

    /**
     * Looks up all views from the page root and installs a new menu adapter. It runs on every
     * loadPage, so earlier adapters and their item state are replaced.
     */
    private void initViews() {
        View profileView = getView();
        list = (ListView) profileView.findViewById(R.id.kt_list);
        list.setFocusable(false);

        avatarView = (ImageView) profileView.findViewById(R.id.kt_item_avatar);
        titleView = (TextView) profileView.findViewById(R.id.kt_item_title);
        ViewGroup adView = (ViewGroup) profileView.findViewById(R.id.kt_profile_ad_layout);

        // The friend button starts hidden on other profiles, and setFriendState shows it once a
        // state is known. With friends disabled, friendStatusView stays unassigned, and
        // setFriendState checks the same flag before touching it.
        if (!myProfile) {
            if (FeatureFlags.friendsEnabled) {
                friendStatusView = (TextView) profileView.findViewById(R.id.lanvotec_profile_friend_status);
                friendStatusView.setVisibility(View.GONE);
            } else {
                profileView.findViewById(R.id.lanvotec_profile_friend_status).setVisibility(View.GONE);
            }
        }
        List<MenuItem> menuItems = buildMenuItems();
        List<ListItem> menuItemList = new ArrayList<ListItem>();
        for (MenuItem menuItem : menuItems) {
            ProfileItem item = new ProfileItem(this, menuItem);
            menuItemList.add(item);
            // The drafts item starts with the total draft count; onResume later replaces it with
            // only the drafts whose status is 0.
            switch (menuItem.type) {
            case 9:
                item.onEvent(2, TopicDraftManager.getDrafts().size(), null);
                break;
            }
        }

        ItemAdapter adapter = new ItemAdapter(getPageContext(), list,  menuItemList);
        list.setAdapter(adapter);
        // Must follow setAdapter, because adjustListHeight reads the adapter back from the list.
        adjustListHeight();
        gamesList = (HorizontalListView) profileView.findViewById(R.id.lanvotec_profile_games_list);
        gamesTitle = (TextView) profileView.findViewById(R.id.lanvotec_profile_games_list_title);
        sexImage=(ImageView) profileView.findViewById(R.id.lanvotec_profile_sex_image);
        usernameLayout = profileView.findViewById(R.id.lanvotec_profile_username_layout);
        gamesLayout = profileView.findViewById(R.id.lanvotec_profile_games_layout);
        usernameView = (TextView) profileView.findViewById(R.id.lanvotec_user_profile_username);
    }

    /**
     * Sets the list height to one minimum-height row per item; for example, 6 items at a 48px
     * minimum gives 288px. Without an adapter the height is left unchanged. It is called again
     * when the friends item is added.
     */
    private void adjustListHeight() {
        ItemAdapter a = ItemAdapter.ofView(list);
        if (a != null) {
            int height = a.getCount() * getPageContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_listitem_minheight);
            list.getLayoutParams().height = height;
        }
    }

    /**
     * Copies avatar, nickname and counts from getModel into the menu items, then settles the
     * friend button. Every key lookup in the community block relies on buildMenuItems having run
     * under the same flags.
     */
    private void bindUserData(boolean validate) {
        updateAvatar();
        titleView.setText(getModel().nickname);

        ItemAdapter a = ItemAdapter.ofView(list);
        if (a != null) {
            if (FeatureFlags.communityEnabled) {
                // Item keys are menu types as strings. Each lookup here is used without a null
                // check, so it must match a type buildMenuItems adds under the same flags. Type 8
                // exists only for the own profile when media is supported.
                a.getItemByKey(String.valueOf(2)).onEvent(2, getModel().topicCount, null);
                a.getItemByKey(String.valueOf(3)).onEvent(2, getModel().replyCount, null);
                a.getItemByKey(String.valueOf(4)).onEvent(2, getModel().beLikedCount, null);
                a.getItemByKey(String.valueOf(6)).onEvent(2, getModel().favoriteCount, null);
                if (FeatureFlags.MediaUtils.isSupported() && myProfile) {
                    a.getItemByKey(String.valueOf(8)).onEvent(2, getModel().videoWaitingCount, null);
                }
            }

            if (FeatureFlags.friendsEnabled && !myProfile) {
                // Type 7 is never built by buildMenuItems. It appears only after requestFriendStatus
                // reports a friendship, so it may be absent here.
                ListItem friendItem = a.getItemByKey(String.valueOf(7));
                if (friendItem != null) {
                    friendItem.onEvent(2, getModel().friendCount, null);
                }
            }

            a.notifyChanged();
        }

        // Friend state is resolved locally when no one is logged in (0) or when the profile is the
        // viewer's own (3); only the remaining case asks the server.
        if (FeatureFlags.friendsEnabled && !myProfile) {
            if (!LoginManager.isLoggedIn()) {
                setFriendState(0);
            } else if (getModel().isCurrentUser()) {
                setFriendState(3);
            } else {
                requestFriendStatus();
            }
        }
    }
    
    /**
     * Reads the current user's id, so callers invoke it only while someone is logged in.
     */
    private void requestFriendStatus() {
    	if (FeatureFlags.friendsEnabled) {
    		// Only a successful call with a non-null status updates the button; a successful call
    		// with no status shows the error instead.
    		int reqid = FriendsApi.fetchFriendStatus(LoginManager.getCurrentUser().userId, getModel().userId, new KTNetRequestAdapter() {
    			@Override
    			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
    				if (success) {
    					FriendStatus response = (FriendStatus) result;
    					if (response != null) {
                            // The server status is stored first and then re-applied through
                            // setFriendState. Status 1 also adds the friends item, at most once
                            // because of the key lookup, and re-sizes the list for the extra row.
                            friendState = response.status;
                            if (friendState == 1) {
                                ItemAdapter a = ItemAdapter.ofView(list);
                                if (a != null && a.getItemByKey(String.valueOf(7)) == null) {
                                    MenuItem menuItem = new MenuItem();
                                    menuItem.iconRes = R.drawable.lanvotec_his_friend_icon;
                                    menuItem.titleRes = R.string.kt_friends;
                                    menuItem.type = 7;

                                    a.addItem(new ProfileItem(UserProfileView.this, menuItem));
                                    adjustListHeight();

                                    a.notifyChanged();
                                }
                            }

                            setFriendState(friendState);
    					} else {
    					    PageUtils.showError(error);
    					}
    				}
    			}
    		});
    		
    		onBottomVisibilityChanged(reqid);
    	}
    }
	
	/**
	 * Each call first makes the button visible and enabled, then adjusts it for the state: 0 and 1
	 * change the label, 2 disables it, and 3 or any other value hides it again. onBoundClick reads
	 * the stored state to pick the action.
	 */
	private void setFriendState(int state) {
		if (FeatureFlags.friendsEnabled) {
            friendState = state;
            friendStatusView.setVisibility(View.VISIBLE);
            friendStatusView.setEnabled(true);
	        switch (friendState) {
	            case 0:
	                friendStatusView.setText(R.string.kt_add_as_friend);
	                break;
	            case 1:
                    friendStatusView.setText(R.string.kt_delete_friend);
                    friendStatusView.setOnTouchListener(new PressDimListener());
	                break;
	            case 2:
	                friendStatusView.setText(R.string.kt_invited);
	                friendStatusView.setEnabled(false);
	                break;
	            default:
	                friendStatusView.setVisibility(View.GONE);
	                break;
	        }
		}
    }

	/**
	 * startOffset is the pull offset captured when the games request was sent. On the first page a
	 * new adapter is installed; otherwise the existing adapter's items are cleared and replaced
	 * with this batch. gamesLayout is shown when there are games, but only the title is hidden
	 * when there are none.
	 */
	private void showGames(ArrayList<JsonModel> games, int startOffset) {
        Activity activity = (Activity) getPageContext();
        ArrayList<ListItem> itemList = new ArrayList<ListItem>();
        gamesList = (HorizontalListView) getView().findViewById(R.id.lanvotec_profile_games_list);

        itemList.clear();
        // A null list counts as zero games.
        final int gameCount = games == null ? 0 : games.size();
        
        if(gameCount>0){
        	gamesTitle.setVisibility(View.VISIBLE);
        	gamesLayout.setVisibility(View.VISIBLE);
        } else {
            gamesTitle.setVisibility(View.GONE);
        }
        
        for (int i = 0; i < gameCount; ++i){
        	itemList.add(new HotGameItem((Game) games.get(i)));
        }

        if (!isFirstPage(startOffset)) {
        	
            // Reuses the adapter installed by an earlier first-page call, which must still be on
            // gamesList.
            ItemAdapter ia = (ItemAdapter) gamesList.getAdapter();
            ia.clear();
            ia.addAll(itemList);
        } else {
            ItemAdapter ia = new ItemAdapter(activity, gamesList, itemList);
            gamesList.setAdapter(ia);
        }
        
        initGamesClickListener();

    }
	
	/**
	 * The listener is attached once and resolves the clicked item through gamesList's current
	 * adapter at click time, so it still works after the adapter is replaced. Games without a URL
	 * do nothing; otherwise the click is tracked as from self or others and the URL is opened.
	 */
	private void initGamesClickListener(){
        if (gamesItemClickListener == null) {
            gamesItemClickListener = new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HotGameItem item =(HotGameItem) gamesList.getAdapter().getItem(position);
                    if (item != null) {
                        Game game = (Game) item.getModel();
                        if (game != null) {
                            String url = game.url;
                            if (url != null) {
                                HashMap<String, String> params = new HashMap<String, String>();
                                if (myProfile) {
                                    params.put("from", "self");
                                } else {
                                    params.put("from", "others");
                                }
                                EventTracker.track(SdkCore.getAppContext(), "elmetia_cross_promotion_profile", params);
                                CommonUtils.openUrl(url);
                            }
                        }
                    }
                }
            };
            gamesList.setOnItemClickListener(gamesItemClickListener);
        }
	}

    /**
     * Does nothing unless switch 2 is on, which leaves the games section as initViews left it. The
     * refresh flag is decided by the loadUserInfo callback and passed through the request options.
     */
    private void loadGames(boolean refresh) {
        if (!KTBaseInfo.isSwitchOn(2)) {
            return;
        }
        final int startOffset = getPullStartOffset();
        NetManager.RequestOptions options = NetManager.RequestOptions.obtain();
        options.refresh = refresh;
		int requestId = FriendsApi.fetchGames(options, getModel().userId, new KTNetRequestAdapter() {
			@Override
	        public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				// The page may be destroyed before the response arrives; views must not be touched
				// then.
				if (isDestroyed()) {
		            return;
		        }
	        	if(success){
					Paginator page = (Paginator) result;
					if(page != null){
						ArrayList<JsonModel> list = page.getItems();
		                showGames(list, startOffset);
					} else {
					    PageUtils.showError(error);
					}
	        	}
	        }
		});
		onBottomVisibilityChanged(requestId);
	}

		
    /**
     * Fetches the user for getModel's id; with no user there is nothing to fetch and loading stays
     * as it was. Only the own profile passes request options, which carry the pending refresh
     * flag; other profiles pass null options.
     */
    protected void loadUserInfo(final boolean validate) {
        if (getModel() == null) {
            return;
        }

        NetManager.RequestOptions ro = null;
        if (myProfile) {
            ro = NetManager.RequestOptions.obtain();
            ro.refresh = refreshPending;
            refreshPending = false;
        }

        int requestId = AccountApi.fetchUserInfo(ro, getModel().userId, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
                if (isDestroyed()) {
                    return;
                }
                // Loading and the pull indicator are cleared on every completion that reaches this
                // point, whether it succeeded or failed.
                hideLoading();
                PullRefreshView prv = (PullRefreshView) getView().findViewById(R.id.lanvotec_pull_refresh_viewgroup);
                prv.refreshDone();
                
                if (success) {
                    UserModel um = (UserModel) result;
                    if (um != null) {
                        // The token from the user held before the fetch is copied onto the fetched
                        // object, so it carries over to the replacement.
                        um.userToken = getModel().userToken;
                        // On the own profile the fetched user also becomes the login manager's
                        // current user, which is what getModel returns there and what bindUserData
                        // reads.
                        model = um;

                        if (myProfile) {
                            LoginManager.setCurrentUser(um);
                        }

                        bindUserData(validate);
                        updateGender();
                        // The username row is shown only when a username is present; this code
                        // never hides it again.
                        if (!TextUtils.isEmpty(getModel().username)) {
                            usernameLayout.setVisibility(View.VISIBLE);
                            usernameView.setText(" " + getModel().username);
                        }
                    }
                    showContent();

                    // Games are fetched only after the user fetch succeeds. The own profile passes
                    // on whether this request was a refresh, casting it to KTNetDownloadRequest;
                    // other profiles always request a refresh.
                    loadGames(myProfile ? ((KTNetDownloadRequest) req).isRefresh() : true);
                } else {
                    // On failure the error is shown and the existing content is displayed without
                    // waiting.
                    PageUtils.showError(error);
                    showContentImmediately();
                }
            }
        });
        onBottomVisibilityChanged(requestId);
    }

    @Override
    public void onDestroy(Context context) {
        gamesList = null;
        model = null;
        avatarView = null;
        titleView = null;
        gamesTitle = null;
        gamesItemClickListener = null;
        super.onDestroy(context);
    }

	@Override
	protected int[] getClickExcludeIds() {
		return null;
	}

	@Override
	public int[] getClickableIds() {
		int[] ids = {
			R.id.lanvotec_profile_friend_status,
		};
		return ids;
	}
	
	/**
	 * Returns without sending when ensureLoggedInWithIntent reports false.
	 */
	private void sendFriendRequest() {
		if (!PageUtils.ensureLoggedInWithIntent(this, null)) {
			return;
		}
        showLoading();

		// On success posts kt.friend.invi.sent with the profile user as its object and moves the
		// button to state 2, which disables it.
		int requestId = FriendsApi.sendFriendRequests(getModel().userId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				hideLoading();
				if (success) {
				   NotificationEvent e = new NotificationEvent("kt.friend.invi.sent");
				   e.obj = getModel();
				   NotificationCenter.postNotification(e);
				   setFriendState(2);
				} else {
                    PageUtils.showError(error);
				}
			}
		});
		
		onBottomVisibilityChanged(requestId);
	}
	
	/**
	 * The delete request goes out only from the dialog's confirm callback, after login is checked
	 * there. On success the state returns to 0 and kt.friend.delete is posted with the profile
	 * user.
	 */
	private void confirmDeleteFriend() {
		if (FeatureFlags.friendsEnabled) {
			Activity acty = (Activity) getPageContext();
			// The warning text is formatted with the profile user's nickname.
			String msg = CommonUtils.formatString(acty.getString(R.string.kt_warning_delete_friend), new Object[]{getModel().nickname});
			DialogUtils.showConfirmDialog(acty, null, msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!PageUtils.ensureLoggedInWithIntent(UserProfileView.this, null)) {
						return;
					}
					
					showLoading();
					int requestId = FriendsApi.deleteFriend(getModel().userId, new KTNetRequestAdapter() {
						@Override
						public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
							hideLoading();
							if (success) {
								setFriendState(0);
								NotificationEvent e = new NotificationEvent("kt.friend.delete");
				                e.obj = getModel();
				                NotificationCenter.postNotification(e);
							} else {
                                PageUtils.showError(error);
							}
						}
					});
					onBottomVisibilityChanged(requestId);
				}
			}, true);
		}
	}

	/**
	 * State 0 sends a request and state 1 asks before deleting. State 2 is disabled by
	 * setFriendState and state 3 hides the view, so neither acts here.
	 */
	@Override
	public void onBoundClick(View v) {
		if (v.getId() == R.id.lanvotec_profile_friend_status) {
			if (friendState == 0) {
				sendFriendRequest();
			} else if (friendState == 1) {
				confirmDeleteFriend();
			} else if (friendState == 2) {
                // nothing to do
			}
		}
	}
	
	/**
	 * Gender 1 and 2 pick a drawable; any other value leaves the previous background in place. The
	 * null checks cover a view that is not yet found and a logged-out own profile.
	 */
	private void updateGender(){
		if(sexImage!=null && getModel()!=null){
			if(getModel().gender==1){
				sexImage.setBackgroundResource(R.drawable.lanvotec_male);
			}else if(getModel().gender==2){
				sexImage.setBackgroundResource(R.drawable.lanvotec_female);
			}
		}
	}
	
	/**
	 * On the own profile this reads the login manager on each call, so it follows login changes
	 * and is null when logged out; other profiles use the field.
	 */
	private UserModel getModel(){
		return myProfile ? LoginManager.getCurrentUser() : model;
	}

	/**
	 * On the own profile with no current user, the avatar is left untouched.
	 */
	private void updateAvatar(){
		if(myProfile && getModel() == null){
			return;
		}
		if(!TextUtils.isEmpty(getModel().headUrl)){
			// The preview reads headUrl when the avatar is clicked, so it shows the latest URL
			// rather than the one present at bind time.
			avatarView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSafeClick(View v) {
                    DraftImage image = new DraftImage();
                    image.url = getModel().headUrl;

                    Intent intent = new Intent();
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    intent.putExtra("image_isPreview", true);
                    params.put("image_single_url", image);
                    PageUtils.showImagePreview(intent, params, UserProfileView.this);
                }
            });
			// The own profile shows the bitmap held by the current user object. Other users get a
			// thumbnail sized to the large icon, loaded asynchronously; the callback ignores null
			// bitmaps and destroyed pages.
			if(myProfile){
				UserModel um =  LoginManager.getCurrentUser();
                Bitmap bm = um.getAvatar();
				avatarView.setImageBitmap(bm);
			} else {
				BitmapLoadCallback callback = new BitmapLoadCallback() {
                    @Override
                    public void onLoadStarted(String url) {
                    }

                    @Override
                    public void onLoadFinished(String url, Bitmap bitmap) {
                        if (bitmap != null && !isDestroyed()) {
                            avatarView.setImageBitmap(bitmap);
                        }
                    }
			    };
                String icon = CommonUtils.appendImageSize(getModel().headUrl, AppConfig.iconSizeLarge, AppConfig.iconSizeLarge);
                BitmapCaches.getThumbCache().load(icon, callback);
			}
        } else {
            // Without an avatar URL the default head is shown and clicking it does nothing.
            avatarView.setImageResource(R.drawable.lanvotec_default_icon_head);
            avatarView.setOnClickListener(null);
        }
	}

    @Override
    public void handleNotification(NotificationEvent event) {
        super.handleNotification(event);

        // On the own profile, login changes are deferred through the handler as message 1, which
        // handleMessage turns into a full rebuild.
        if ("kt.loginstatus.changed".equals(event.name)) {
            if (myProfile) {
                getHandler().sendEmptyMessage(1);
            } else if (FeatureFlags.friendsEnabled) {
            	if (LoginManager.isLoggedIn()) {
            		if (model.isCurrentUser()) {
            			setFriendState(3);
            		} else {
            			requestFriendStatus();
            		}
            	} else {
            		setFriendState(0);
            	}
            }
        } else if("kt.email.bind.success".equals(event.name)
        		|| "kt.phone.bind.success".equals(event.name)){
            // Email or phone binding only rebuilds the title bar.
            refreshTitleBar();
        } else if (event.matchesName("kt.newmsgstatus.changed")) {
            updateBadges();
        } else if (event.matchesName("kt.nickname.changed")) {
            if (myProfile && LoginManager.getCurrentUser() != null) {
                // Stored account requests are dropped by prefix before the changed value is shown,
                // so the next account fetch is not answered from them.
                NetUtils.removeByPrefix(AccountApi.getRequestPrefix());
                titleView.setText(LoginManager.getCurrentUser().nickname);
            }
        } else if (event.matchesName("kt.username.changed")) {
            if (myProfile && LoginManager.getCurrentUser() != null) {
                NetUtils.removeByPrefix(AccountApi.getRequestPrefix());
                // A username change also refetches the user, but the label is set at once from the
                // current user.
                loadUserInfo(false);
                usernameView.setText(" " + LoginManager.getCurrentUser().username);
            }
        } else if (event.matchesName("kt.gender.changed")) {
            if (myProfile) {
            	NetUtils.removeByPrefix(AccountApi.getRequestPrefix());
                updateGender();
            }
        } else if (event.matchesName("kt.avatar.changed")) {
            if (myProfile) {
                NetUtils.removeByPrefix(AccountApi.getRequestPrefix());
                updateAvatar();
            }
        } else if (event.matchesName("kt.deletedtopic")
                || event.matchesName("kt.deletedreply")) {
            // Deleting a topic or reply changes the counts, so the user is refetched.
            loadUserInfo(false);
        } else if (event.matchesName("kt.favoritedtopic")) {
            // Favorites adjust the count locally instead of refetching. bindUserData reads
            // getModel, which on the own profile is the same object as this field once
            // loadUserInfo has stored it in both places.
            model.favoriteCount ++;
            bindUserData(true);
        } else if (event.matchesName("kt.unfavoritedtopic")) {
            model.favoriteCount --;
            bindUserData(true);
        }
    }

    /**
     * Each own-profile community badge gets action 1 with value 1 when its load flag is set and 0
     * otherwise, then is rebound to the list. The in-review item is touched only with media
     * support, matching buildMenuItems.
     */
    private void updateBadges() {
        if (myProfile && FeatureFlags.communityEnabled) {
            if (FeatureFlags.communityEnabled) {
                ItemAdapter a = ItemAdapter.ofView(list);
                if (a == null) {
                    // Before initViews has installed an adapter there are no items to mark.
                    return ;
                }
                // reply notifications
                ListItem item = a.getItemByKey(String.valueOf(1));
                item.onEvent(1,
                		LoadFlags.isFlagSet(8)? 1 : 0, null);
                item.bindAdapterView(list);
                // likes
                item = a.getItemByKey(String.valueOf(4));
                item.onEvent(1,
                		LoadFlags.isFlagSet(16) ? 1 : 0, null);
                item.bindAdapterView(list);
                
                // drafts
                item = a.getItemByKey(String.valueOf(9));
                item.onEvent(1,
                        LoadFlags.isFlagSet(512) ? 1 : 0, null);
                item.bindAdapterView(list);

                if (FeatureFlags.MediaUtils.isSupported()) {
                    // in review
                    item = a.getItemByKey(String.valueOf(8));
                    item.onEvent(1,
                            LoadFlags.isFlagSet(1024) ? 1 : 0, null);
                    item.bindAdapterView(list);
                } 
            }
        }
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 rebuilds the own profile after a login change by re-running onViewCreated,
        // which shows loading and reloads the page; every message is still passed to the
        // superclass.
        switch (msg.what) {
            case 1:
                if (myProfile) {
                    Context context = SdkCore.getAppContext();

                    if (LoginManager.isLoggedIn()) {
                        createTitleBar(context);
                    }
                    onViewCreated(context, getView());
                }
                break;
        }
        return super.handleMessage(msg);
    }
    
    @Override
    protected boolean isFullScreen() {
        // Only the own profile is full screen.
        return myProfile;
    }
    
    @Override
    protected ListView findListView() {
        return null;
    }
    
    /**
     * Passes the user and a list type to UserTopicList. onItemEvent maps reply notifications to
     * list type 3, topics to 1, replies to 2 and in review to 4.
     */
    private void openListPage(int type) {
        HashMap<String, Object> initParams = new HashMap<String, Object>();
        initParams.put("user", getModel());
        initParams.put("type",type);
        
        Intent intent = new Intent();
        intent.putExtra("is_myprofile", myProfile);
        
        UserTopicList page = new UserTopicList(getPageContext(), intent, initParams);
        presentPage(getPageContext(), page);
    }

    /**
     * Only action 0 is handled. Keys come from String.valueOf(type), so parsing succeeds for every
     * item this class creates.
     */
    @Override
    public void onItemEvent(ListItem item, int actionId, Object params) {
        switch (actionId) {
            case 0:
                // the item key is the menu item type
                int type = Integer.parseInt(item.getKey());
                switch (type) {
                case 2:
                    openListPage(1);
                    break;
                case 3:
                    openListPage(2);
                    break;
                case 6:
                {
                    // Favorites and likes pass the profile kind in the intent and the user, or
                    // only the user id, to their pages.
                    Intent intent = new Intent();
                    intent.putExtra("is_myprofile", myProfile);
                    // open favorites page
                    FavoritedTopicsPage favoritedTopicsPage = new FavoritedTopicsPage(
                            SdkCore.getAppContext(), intent, getModel().userId);
                    presentPage(SdkCore.getAppContext(), favoritedTopicsPage);
                    break;
                }
                case 4:
                {
                    Intent intent = new Intent();
                    HashMap<String, Object> pageParams = new HashMap<String, Object>();
                    intent.putExtra("is_myprofile", myProfile);
                    pageParams.put("model", getModel());
                    // open likes page
                    UserLikesPage likesPage = new UserLikesPage(SdkCore.getAppContext(), intent, pageParams);
                    presentPage(SdkCore.getAppContext(), likesPage);
                    break;
                }
                case 1:
                    openListPage(3);
                    
                    break;
                case 7:
                    if (FeatureFlags.friendsEnabled) {
                    	final Intent intent = new Intent();
                    	intent.putExtra("is_myprofile", myProfile);
                    	
                        HashMap<String, Object> pageParams = new HashMap<String, Object>();
                        pageParams.put("model", getModel());

                        FriendsListPage friendsListPage = new FriendsListPage(SdkCore.getAppContext(), intent, pageParams);
                        presentPage(SdkCore.getAppContext(), friendsListPage);
                        
                        if (myProfile) {
                            // Opening the friends list from the own profile clears the shared
                            // red-dot flag.
                            showRedDot = false;
                        }
                    }
                    
                    break;
                case 5:
                    if (FeatureFlags.friendsEnabled) {
                        FriendUpdatesPage friendUpdatesPage = new FriendUpdatesPage(SdkCore.getAppContext(), null, null);
                        presentPage(SdkCore.getAppContext(), friendUpdatesPage);
                    }
                    
                    break;
                case 9:
                    // Drafts open the draft list page without parameters.
                    DraftListPage draftListPage = new DraftListPage(getPageContext(), null, null);
                    presentPage(getPageContext(), draftListPage);
                    break;
                case 8:
                    openListPage(4);
                    break;
                }
                break;
        }
    }
    
    
}
