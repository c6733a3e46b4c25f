/*
 * Shows a paged list of the likes a user received, loaded 15 at a time through the pull-list base
 * page. The first page replaces the adapter and later pages are appended to it. When the list
 * belongs to the viewer's own profile, each successful page stores the server time in preferences
 * under a per-user key. Items read that stored time back and receive it together with the
 * own-profile flag. Items are built before the new time is saved, so each page is compared with
 * the value from the previous load.
 */
package com.elmetia.account.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.PrefStore;
import com.elmetia.account.api.AccountApi;
import com.elmetia.adapter.UserLikeItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.LoadFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.account2.LoginManager;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class UserLikesPage extends PullListPage implements EmojiInputListener {
    private ItemAdapter adapter;
    private ArrayList<ListItem> likeItems;
    private UserModel model;
    private boolean myProfile;
    /**
     * Static and shared by all instances; each constructor resets it to "0", and every request
     * sends it.
     */
    public static String sinceId;

    public UserLikesPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent);
        model = (UserModel) data.get("model");
        sinceId = "0";
        // intent must be non-null, because getBooleanExtra is called on it.
        myProfile = intent.getBooleanExtra("is_myprofile", false);
    }

    @Override
    protected void configure(PageConfig conf) {
        super.configure(conf);
        conf.layoutId = R.layout.lanvotec_liker_layout;
        conf.pageName = (myProfile) ? "my_received_likes" : "user_receied_likes";
        conf.trackPageView = (myProfile) ? true : true;
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        ListView listView = (ListView) rootView.findViewById(R.id.lanvotec_topic_listview);
        bindList(listView);
        // An empty adapter is installed until the first page arrives and showItems replaces it.
        listView.setAdapter(new ItemAdapter(getContext(), listView, null));
        requestItems();
        showLoading();
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
        config.showCloseButton = true;
        if (myProfile) {
            config.title = SdkCore.getAppContext().getString(R.string.kt_likes);
        } else {
            config.title = SdkCore.getAppContext().getString(R.string.kt_likes);
        }
        return TitleBarBuilder.createTitleBar(context, this, config);
    }

    @Override
    protected ListView getListView() {
        return (ListView) getView().findViewById(R.id.lanvotec_topic_listview);
    }

    @Override
    public void onDestroy(Context context) {
        if (myProfile) {
            LoadFlags.set(16, false);
        }
        // Clears the references on destroy; late callbacks return early through the isDestroyed
        // check.
        model = null;
        likeItems = null;
        super.onDestroy(context);
    }


    @Override
    protected void requestItems() {
        final Context context = getContext();
        // The offset from the base page is captured per request; isFirstPage(offset) later decides
        // between replacing and appending.
        int offset = getPullStartOffset();
        int count = 15;
        int requestId = AccountApi.queryUserLikes(model.userId, sinceId, offset, count, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean succeed, Object result, Object userData) {

                if (isDestroyed()) {
                    return;
                }

                hideLoading();
                // Ends the pull-to-refresh indicator whether the request succeeded or failed.
                getPullRefreshView().onRefreshComplete();

                Paginator fans = null;
                if (succeed) {
                    fans = (Paginator) result;
                    ArrayList<JsonModel> fansList = fans.getItems();
                    ArrayList<ListItem> items = convertItems(fansList);
                    showItems(items, offset);
                    if (myProfile) {
                        SharedPreferences.Editor editor = PrefStore.getEditor(getContext());
                        editor.putLong("kt_query_user_likes" + model.userId, fans.time);
                        PrefStore.commit(editor);
                    }
                    showContent();
                } else {
                    PageUtils.showError(userData);
                    showContentImmediately();
                }
                // On failure the paginator is null and the error flag is true; the page size of 15
                // is passed in both cases.
                onDataLoaded(fans, !succeed, count);
            }
        });
        onBottomVisibilityChanged(requestId);
    }

    private ArrayList<ListItem> convertItems(ArrayList<JsonModel> items) {
        ArrayList<ListItem> list = new ArrayList<ListItem>();
        int count = items == null ? 0 : items.size();
        long likeTime = 0;
        if (myProfile) {
            // Reads the time saved under the logged-in user's id, or 0 if none is saved. This
            // needs a logged-in user whenever the own-profile flag is set.
            likeTime = PrefStore.getPreferences(getContext())
                    .getLong("kt_query_user_likes" + LoginManager.getCurrentUser().userId, 0);
        }
        for (int i = 0; i < count; i++) {
            list.add(new UserLikeItem((UserModel) items.get(i), this, likeTime, myProfile));
        }
        return list;
    }

    private void showItems(ArrayList<ListItem> items, int offSet) {
        ListView listView = (ListView) getView().findViewById(R.id.lanvotec_topic_listview);
        // The first page keeps its list in likeItems and installs a new adapter. Later pages
        // append to that adapter, so a first page must have loaded.
        if (isFirstPage(offSet)) {
            likeItems = items;
            adapter = new ItemAdapter(getContext(), listView, likeItems);
            listView.setAdapter(adapter);
        } else {
            adapter.addAll(items);
            adapter.notifyChanged();
        }
    }

    @Override
    protected int[] getFooterTexts() {
        // Footer texts for "no more likes" and "no likes yet".
        int[] strIds = {R.string.kt_no_more_like, R.string.kt_no_like_yet};
        return strIds;
    }

    @Override
    public int[] getClickExcludeIds() {
        return null;
    }

    @Override
    public void onBoundClick(View v) {
    }


    @Override
    public void onItemEvent(ListItem item, int id, Object param) {
        switch (id) {
            // Event 1 opens the profile of the user passed as param.
            case 1: {
                PageUtils.openUserProfile(this, param);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public int[] getBindAdapterIds() {
        return new int[]{R.id.lanvotec_topic_listview};
    }

    @Override
    public void onRefresh() {
        // A pull refresh reloads the items from the start.
        super.onRefresh();
        reloadItems();
    }

}
