/*
 * Lets the user pick players, either recommended or found by search, and send them friend requests
 * in one batch. On view creation, refresh binds the list view and loads twenty recommended players
 * after a login check. A non-empty query confirmed with the IME search action switches to search
 * mode, and later pull loads then go to the search API. Each result becomes an InviteUserAdapter
 * row, and the row's item events add it to selectedPlayers or remove it; the action button is
 * enabled only while that list is non-empty. The action button sends every selected user id in one
 * comma-joined request, and login or "kt.friend.invi.sent" notifications rerun the load or mark
 * the matching row.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.account2.LoginManager;
import com.elmetia.account2.LoginSettings;
import com.elmetia.adapter.InviteUserAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.NetworkUtil;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.helper.TitleBarBuilder.TitleBarConfig;
import com.elmetia.friends.api.FriendsApi;
import com.elmetia.model.Paginator;
import com.elmetia.model.JsonModel;
import com.elmetia.model.UserModel;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

import java.util.ArrayList;

/**
 * 推荐好友发送请求页面
 */
public class AddFriendsPage extends PullListPage implements EmojiInputListener {

    private static final int PAGE_SIZE = 20;

    private ListView listView;
    /**
     * Chooses the branch requestItems takes: true after a search action, false again once the
     * search text is cleared.
     */
    private boolean searching;

    /**
     * Replaced on every toPlayerItems call, so it holds only the raw list of the latest page.
     */
    private ArrayList<JsonModel> searchResults = null;
    private ItemAdapter adapter = null;
    private boolean resumed = false;
    /**
     * Rows of the latest page only; showPlayers replaces it on each call rather than accumulating
     * pages.
     */
    ArrayList<ListItem> items;
    /**
     * True when NetworkUtil.getRegion() returns 0; it picks the region argument for the SNS plugin
     * lookups.
     */
    boolean isChina;
    /**
     * Trimmed search text read by the search request in requestItems.
     */
    private String keyword;
    /**
     * Rows the user has checked; it drives the action button state and the ids that
     * sendFriendRequests sends.
     */
    private ArrayList<InviteUserAdapter> selectedPlayers = new ArrayList<InviteUserAdapter>();
    /**
     * Read from the intent; it shows the back button and turns off registration in the login
     * prompt.
     */
    private boolean standaloneMode;
    /**
     * True when at least one plugin supports either posting a status or requesting friends for the
     * current region.
     */
    private boolean hasSnsPlugins;

    public AddFriendsPage(Context context, Intent data) {
        super(context, data);
        // A null intent leaves standalone mode off.
        standaloneMode = data != null && data.getBooleanExtra("standalone_mode", false);
        searchResults = new ArrayList<JsonModel>();
        searching = false;
        isChina = NetworkUtil.getRegion() == 0;
        final ArrayList<KTPlugin> postStatusPlugins = KTSNS.pluginsWithActionSupported(getContext(),
                "postStatus", isChina ? "China" : "International");
        final ArrayList<KTPlugin> requestFriendsPlugins = KTSNS.pluginsWithActionSupported(getContext(),
                "requestFriends", isChina ?  "China" : "International");
        // Either lookup may return null, and null counts the same as an empty list.
        hasSnsPlugins = (postStatusPlugins != null && !postStatusPlugins.isEmpty())
                || (requestFriendsPlugins != null && !requestFriendsPlugins.isEmpty());
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.lanvotec_add_friend_players_layout;
        config.pageName = "friends_add";
        config.trackPageView = true;
    }

    @Override
    protected String[] getEventNames() {
        // Notifications routed to handleNotification; login events are matched there through
        // LoginManager rather than by name.
        return new String[]{"kt.login", "kt.friend.invi.sent", "kt.friend.snsinv"};
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        refresh();
    }

    /**
     * Order matters: bindListView binds listView, which showPlayers uses once
     * reloadRecommendations has loaded the recommendations.
     */
    private void refresh() {
        bindListView();
        hideFooter();
        reloadRecommendations();
    }

    @Override
    protected View createTitleBar(final Context context) {
        TitleBarConfig config = new TitleBarConfig();
        // The back button appears only in standalone mode, while the close button is always shown.
        config.showBackButton = standaloneMode;
        config.showCloseButton = true;
        config.title = getContext().getResources().getString(R.string.kt_add_friends);
        config.addSearchButton();
        config.searchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
        config.searchActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        // Blank or whitespace-only queries are ignored, so the page stays in its
                        // current mode.
                        if (!TextUtils.isEmpty(v.getText().toString().trim())) {
                            applyPadding();
                            searchPlayers();
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the default editor action handling run as well.
                return false;
            }
        };
        config.searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The untrimmed text is tested, so only a truly empty field leaves search mode and
                // reloads recommendations; a field holding just spaces keeps search mode.
                keyword = s.toString();
                if (keyword.length() == 0) {
                    searching = false;
                    reloadRecommendations();
                }
                // Stored trimmed, so " bob " is searched as "bob".
                keyword = s.toString().trim();
            }
        };
        return TitleBarBuilder.createTitleBar(context, this, config);
    }

    public void bindListView() {
        final Context context = getContext();
        ((Activity) context).getLayoutInflater();
        final View rootView = getView();
        listView = (ListView) rootView.findViewById(R.id.lanvotec_players_listview);
        PageUtils.clearFocusOnScroll(listView);
        // Binding starts a new list, so any earlier selection is dropped.
        selectedPlayers.clear();
    }

    public void reloadRecommendations() {
        // Resetting the pull first means the recommendations replace the list from the first page.
        resetPull();
        loadRecommendations();
    }

    public void hideFooter() {

    }

    /**
     * Resetting the pull first makes the search start at the first page. With searching set, later
     * pull loads also go through the search branch of requestItems.
     */
    private void searchPlayers() {
        // Starting from the first page lets showPlayers replace the recommendations instead of
        // appending to them.
        resetPull();
        searching = true;
        applyPadding();
        requestItems();
    }

    @Override
    protected void bindList(AdapterView list) {
        super.bindList(list);
    }

    @Override
    protected void requestItems() {

        if (searching) {

            // Pull offset of this load; the callback captures it to choose between replacing and
            // appending rows.
            final int offset = getPullStartOffset();
            long lastUpdateTime = 0;
            lastUpdateTime = getLastUpdateTime();
            int pageSize = 200;
            showLoading();

            // Offset, page size and last update time are all sent as strings, for example offset 0
            // becomes "0".
            KTNetRequest request = FriendsApi.searchPlayers(keyword, offset + "",
                    pageSize + "", String.valueOf(lastUpdateTime), new KTNetRequestAdapter() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest req, boolean succeededOrCanceled, Object responseOrError,
                                                         Object context) {
                            // A response that arrives after the page is destroyed is dropped
                            // before any view is touched.
                            if (isDestroyed()) {
                                return;
                            }

                            Paginator paginator = null;
                            ArrayList<JsonModel> items;
                            hideLoading();
                            if (succeededOrCanceled) {
                                paginator = (Paginator) responseOrError;
                                if (paginator != null) {
                                    // Only an empty first page disables the action button and
                                    // shows the no-results toast; an empty later page just appends
                                    // nothing.
                                    if (isFirstPage(offset)) {

                                        if (paginator.getItems().size() == 0) {
                                            View actionButton = getView()
                                                    .findViewById(R.id.lanvotec_add_friends_action);
                                            actionButton.setEnabled(false);
                                            CommonUtils.showToast(R.string.kt_no_results);
                                        }
                                    }
                                    items = paginator.getItems();
                                    showPlayers(toPlayerItems(items), offset);
                                }
                            } else {
                                PageUtils.showError(context);
                            }
                            // On failure, or when the response was null, paginator stays null and
                            // the error flag is !succeededOrCanceled.
                            onDataLoaded(paginator, !succeededOrCanceled, 200);
                        }
                    });
            sendRequest(request);
        } else {
            // Outside search mode, pull loads fall back to reloading the recommendations.
            loadRecommendations();
        }
    }

    private void loadRecommendations() {
        final LoginSettings settings = new LoginSettings();
        // The login prompt offers registration only when the page is not in standalone mode.
        settings.registerEnabled = !standaloneMode;
        settings.pageCount = 1;
        // If the login check fails, nothing is loaded here; a later login notification reruns
        // requestItems.
        boolean passed = PageUtils.ensureLoggedInWithSettings(this, settings, null);
        if (!passed || isDestroyed()) {
            return;
        }
        // Every reload rebuilds the rows, so the selection is cleared and the action button
        // disabled until a row is checked again.
        selectedPlayers.clear();
        View actionButton = getView().findViewById(R.id.lanvotec_add_friends_action);
        actionButton.setEnabled(false);

        showLoading();

        // Asks for 20 recommended players; the two null arguments are left unset.
        KTNetRequest request = FriendsApi.getRecommendedPlayers("20", null,
                null, new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean succeededOrCanceled, Object responseOrError,
                                                     Object context) {
                        if (isDestroyed()) {
                            return;
                        }
                        Paginator paginator = null;
                        ArrayList<JsonModel> items;
                        hideLoading();
                        if (succeededOrCanceled) {
                            paginator = (Paginator) responseOrError;
                            if (paginator != null) {
                                items = paginator.getItems();
                                // Offset 0 always counts as the first page, so recommendations
                                // replace whatever list is shown.
                                showPlayers(toPlayerItems(items), 0);
                            }
                            showContent();
                        } else {
                            PageUtils.showError(context);
                            showContentImmediately();
                        }
                        onDataLoaded(paginator, !succeededOrCanceled, 15);
                    }
                });
        sendRequest(request);
    }

    /**
     * A null list yields no rows; each element is cast to UserModel and wrapped with this page as
     * its owner.
     */
    private ArrayList<ListItem> toPlayerItems(ArrayList<JsonModel> data) {
        searchResults = data;
        int len = data == null ? 0 : data.size();
        ArrayList<ListItem> adapterItems = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            UserModel result = (UserModel) data.get(i);
            adapterItems.add(new InviteUserAdapter(this, result, false));
        }
        return adapterItems;
    }

    /**
     * A first page builds a new ItemAdapter over listView; a later page finds the adapter attached
     * to the list view, appends the rows and refreshes.
     */
    private void showPlayers(ArrayList<ListItem> adapterItems, int start) {

        items = adapterItems;

        ListView lv = (ListView) getView().findViewById(R.id.lanvotec_players_listview);
        if (isFirstPage(start)) {
            adapter = new ItemAdapter(getContext(), listView, items);
            listView.setAdapter(adapter);
        } else {
            adapter = ItemAdapter.ofView(lv);
            adapter.addAll(adapterItems);
            adapter.notifyChanged();
        }
    }

    /**
     * Returns silently when the login check fails or nothing is selected.
     */
    private void sendFriendRequests() {

        final boolean passed = PageUtils.ensureLoggedInWithIntent(this, null);
        if (!passed) {
            return;
        }

        if (selectedPlayers.isEmpty()) {
            return;
        }

        // For selected ids 12 and 34 the loop builds "12,34,", and the next step trims that to
        // "12,34".
        String userIds = "";
        for (InviteUserAdapter contact : selectedPlayers) {
            userIds += contact.contact.userId + ",";
        }

        if (userIds.length() > 0) {
            userIds = userIds.substring(0, userIds.length() - 1);
        }

        showLoading();

        // This API returns an int request id, which goes to trackRequest rather than sendRequest.
        int request = FriendsApi.sendFriendRequests(userIds, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean succeededOrCanceled, Object responseOrError,
                                             Object context) {
                hideLoading();
                // On success the button is disabled, each selected row gets event type 1, and the
                // selection is cleared before the adapter redraws.
                if (succeededOrCanceled) {
                    final View addButton = getView().findViewById(R.id.lanvotec_add_friends_action);
                    addButton.setEnabled(false);
                    for (InviteUserAdapter contact : selectedPlayers) {
                        contact.onEvent(1, 0, null);
                    }
                    selectedPlayers.clear();
                    adapter.notifyChanged();
                } else {
                    PageUtils.showError(context);
                }
            }
        });
        trackRequest(request);
    }

    @Override
    public void onDestroy(Context context) {
        // selectedPlayers is set to null here, so the null check guards against a second destroy
        // call.
        if (selectedPlayers != null) {
            selectedPlayers.clear();
            selectedPlayers = null;
        }

        super.onDestroy(context);
    }

    @Override
    public void onPause(Context context) {
        // Hides the soft keyboard before the page pauses.
        KeyboardUtil.hideSoftInput(getView());
        super.onPause(context);
        resumed = true;
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        resumed = false;
    }

    @Override
    public void handleNotification(NotificationEvent event) {
        super.handleNotification(event);
        // Process login event
        final boolean needRequest = LoginManager.isLoginEvent(event);
        // A login event reruns requestItems, which repeats the search or the recommendations
        // according to the current mode.
        if (needRequest) {
            requestItems();
        } else if (event.matchesName("kt.friend.invi.sent")) {
            // The event carries the invited user; its row is found by userId, marked with event
            // type 1, removed from the selection and redrawn, and any null along the way skips all
            // of this.
            final UserModel user = (UserModel) event.obj;
            if (user != null && listView != null) {
                final ItemAdapter adapter = ItemAdapter.ofView(listView);
                if (adapter != null) {
                    final ListItem item = adapter.getItemByKey(user.userId);
                    if (item != null) {
                        item.onEvent(1, 0, null);
                        removeSelected((InviteUserAdapter) item);
                        adapter.notifyChanged();
                    }
                }
            }
        } else if (event.matchesName("kt.friend.snsinv")) {
        }
    }

    @Override
    public int[] getClickableIds() {
        // Of these ids, only a click on the action button does anything in onBoundClick, where it
        // sends the requests.
        return new int[]{R.id.lanvotec_add_friends_action, R.id.lanvotec_friends_kt_friends_layout,
                R.id.lanvotec_friends_nearby_friends_layout, R.id.lanvotec_friends_contacts_friends_layout};
    }

    @Override
    public void onBoundClick(View v) {
        int id = v.getId();
        if (id == R.id.lanvotec_add_friends_action) {
            sendFriendRequests();
        } else if (id == R.id.lanvotec_friends_kt_friends_layout) {

        }
    }

    /**
     * ArrayList.add does not check for duplicates, so the action button state follows the list
     * size only.
     */
    public void addSelected(InviteUserAdapter user) {
        selectedPlayers.add(user);
        getView().findViewById(R.id.lanvotec_add_friends_action).setEnabled(!selectedPlayers.isEmpty());
    }

    public void removeSelected(InviteUserAdapter user) {
        selectedPlayers.remove(user);
        getView().findViewById(R.id.lanvotec_add_friends_action).setEnabled(!selectedPlayers.isEmpty());
    }

    @Override
    public void onItemEvent(ListItem item, int type, Object data) {
        // Type 0 selects a row, type 1 deselects it, and type 2 opens the profile for data.
        switch (type) {
            case 0:
                addSelected((InviteUserAdapter) data);
                break;
            case 1:
                removeSelected((InviteUserAdapter) data);
                break;
            case 2: {
                PageUtils.openUserProfile(this, data);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public int[] getBindAdapterIds() {
        return new int[]{R.id.lanvotec_players_listview};
    }

    @Override
    protected ListView findListView() {
        // Returns the field set by bindListView, which is null until refresh has run.
        return listView;
    }
}
