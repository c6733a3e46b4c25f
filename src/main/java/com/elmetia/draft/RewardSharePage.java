/*
 * Shows the rewards held in a GameRewardModel as a list and claims them when the kt_action button
 * is tapped. The constructor takes the model from the page data; onViewCreated then finds the
 * views, hides the alpha image and binds one RewardItem per reward through an ItemAdapter. A claim
 * goes through RewardClaim with the model's msgId. On success the page presents RewardResultPage
 * and then calls open. A login notification also starts a claim.
 */
package com.elmetia.draft;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account2.LoginManager;
import com.elmetia.adapter.RewardItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.model.GameRewardModel;
import com.elmetia.model.JsonModel;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.BasePage;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.reward.RewardClaim;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RewardSharePage extends BasePage {

    /**
     * Read from the "model" entry of the page data. Its rewards fill the list and its msgId
     * identifies the claim, so it must be set before onViewCreated runs setupPage.
     */
    private GameRewardModel rewardModel;
    private ListView listView;
    private ImageView alphaView;

    /**
     * The data map must hold a GameRewardModel under "model". Any other type throws
     * ClassCastException here. A missing entry leaves rewardModel null, and setupPage then fails
     * when it reads rewards.
     */
    public RewardSharePage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent);
        addEventName("kt.login");
        rewardModel = (GameRewardModel) data.get("model");
    }

    @Override
    protected String[] getEventNames() {
        return new String[] {
                "kt.loginregister.finish",
                "kt.login"
        };
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);

        config.layoutId = R.layout.kt_snssahre_reward;
        config.pageName = "topicshare_success";
        config.trackPageView = true;
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        setupPage();
        showContent();
    }


    @Override
    protected View createTitleBar(Context context) {
        TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
        config.showCloseButton = true;
        config.title = context.getString(R.string.kt_reward);

        return TitleBarBuilder.createTitleBar(context, this, config);
    }

    /**
     * findViews must run first, because hideAlphaView and showRewards use the views it looks up.
     */
    private void setupPage() {
        findViews();
        hideAlphaView();
        setupListeners();
        // The raw List cast lets rewards pass as List<JsonModel>. Every element must still be a
        // KTRewardItem, or toRewardItems throws ClassCastException.
        showRewards(this.toRewardItems((List) rewardModel.rewards));
    }


    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public void onDestroy(Context context) {
        // The claim callback checks isDestroyed before it touches the page, so clearing this
        // reference here does not reach that path.
        listView = null;
        super.onDestroy(context);
    }

    public void findViews() {
        listView = (ListView) getPageView().findViewById(R.id.kt_list);
        alphaView = (ImageView) getPageView().findViewById(R.id.lanvotec_redemption_listview_alpha);
    }

    public void hideAlphaView() {
        alphaView.setVisibility(View.GONE);
    }

    public void setupListeners() {
    }

    /**
     * Wraps each reward in one RewardItem, in order. An empty list gives an empty adapter and no
     * rows.
     */
    private ArrayList<ListItem> toRewardItems(List<JsonModel> recipients) {
        ArrayList<ListItem> list = new ArrayList<ListItem>();
        for (JsonModel snslsit : recipients) {
            RewardItem dynamicItem = new RewardItem((KTRewardItem) snslsit);
            list.add(dynamicItem);
        }
        return list;
    }

    private void showRewards(ArrayList<ListItem> data) {
        // The adapter is given listView as well as the data. notifyChanged runs after setAdapter
        // so the rows are drawn at once.
        ItemAdapter adapter = new ItemAdapter(this.getPageContext(), listView, data);
        listView.setAdapter(adapter);
        adapter.notifyChanged();
    }

    @Override
    public int[] getClickableIds() {
        return new int[] { R.id.kt_action };
    }

    @Override
    public void onBoundClick(View widget) {
        if (widget.getId() == R.id.kt_action) {
            claimReward();
        }
    }

    /**
     * Only a successful result is acted on. If the page was destroyed while the request ran, it
     * stops. Otherwise it presents RewardResultPage and then calls open with no intent and no
     * data.
     */
    private void claimReward() {
        RewardClaim.startRewardClaim(this, rewardModel.msgId, false, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object result, Object exception) {
                if (succeed) {
                    if (isDestroyed()) {
                        return;
                    }
                    RewardResultPage page = new RewardResultPage(getPageContext(), null, null);
                    presentPage(getPageContext(), page);

                    open(getPageContext(), null, null);

                }
            }
        });
    }

    @Override
    protected void handleNotification(NotificationEvent event) {
        super.handleNotification(event);
        // Any event that LoginManager treats as a login starts claimReward with the same msgId,
        // just as the button does.
        if (LoginManager.isLoginEvent(event)) {
            claimReward();

        } else if ("kt.loginregister.finish".equals(event.name)) {
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // There are no cases of its own, so every message goes to BasePage.
        switch (msg.what) {
            default: {
                return super.handleMessage(msg);
            }
        }
    }

}
