/*
 * Sets up a page with a redeem-code field and a redeem button, then runs one redemption per button
 * click. onViewCreated binds the button to a checker that applies NotEmptyRule to the field, and
 * onDestroy releases that binding before the base page is torn down. A click needs a login, sends
 * the trimmed code with a timestamp and shows loading until the answer comes. The callback then
 * either reports the error or checks the signature and dispatches the rewards.
 */
package com.elmetia.reward;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.api.ServerApi;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.page.BasePage;
import com.elmetia.pagination.GameRewardsPagination;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.validation.NotEmptyRule;
import com.elmetia.validation.SelectionBar;
import com.elmetia.validation.TextViewChecker;

import java.util.HashMap;

/**
 * The redemption view (ElmeTia.showRedemptionView): a code is sent to the server, and the rewards
 * it answers are handed to the game, as RewardClaim hands them on, only when
 * verifyRedeemSignature holds for the timestamp the request was sent with. A wrong or used code
 * shows the server's error.
 */
public class RedemptionPage extends BasePage {
	private SelectionBar redeemButton;

	public RedemptionPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_redeem_layout;
		config.pageName = "redeem";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.title = context.getString(R.string.kt_redeem_title);
		config.showCloseButton = true;
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View pageView) {
		super.onViewCreated(context, pageView);
		redeemButton = new SelectionBar(pageView.findViewById(R.id.kt_redeem_button));
		TextViewChecker checker = new TextViewChecker((TextView) pageView.findViewById(R.id.kt_redeem_code));
		checker.addRule(NotEmptyRule.getInstance());
		redeemButton.addChecker(checker);
		redeemButton.refresh();
		showContent();
	}

	@Override
	public void onDestroy(Context context) {
		redeemButton.release();
		super.onDestroy(context);
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { R.id.kt_redeem_button };
	}

	@Override
	public void onBoundClick(View v) {
		// Without a logged-in player nothing is sent.
		if (!PageUtils.ensureLoggedInWithIntent(this, null)) {
			return;
		}
		final EditText field = (EditText) getPageView().findViewById(R.id.kt_redeem_code);
		// Whole seconds since the epoch, so 12345678 ms gives 12345. It is kept final so the
		// callback verifies against the same value the request carried.
		final long timestamp = System.currentTimeMillis() / 1000;
		showLoading();
		// Spaces around the code are trimmed before it is sent.
		trackRequest(ServerApi.redeemCode(field.getText().toString().trim(), timestamp, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				hideLoading();
				if (!success) {
					PageUtils.showError(error);
					return;
				}
				// The cast relies on redeemCode delivering a GameRewardsPagination as its success
				// object.
				GameRewardsPagination pagination = (GameRewardsPagination) result;
				// An answer whose signature does not hold gives the game nothing.
				if (!pagination.verifyRedeemSignature(timestamp)) {
					return;
				}
				CommunityManager.getInstance().dispatchReward(RewardClaim.toReward(pagination));
				// The answer can arrive after the page has closed. The rewards are still
				// dispatched and the toast still shows, but the field is cleared only on a live
				// page.
				if (!isDestroyed()) {
					field.setText("");
				}
				CommonUtils.showToast(R.string.kt_reward_claimed);
			}
		}));
	}
}
