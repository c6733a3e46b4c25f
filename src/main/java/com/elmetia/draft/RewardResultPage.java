/*
 * Holds no state of its own: configure picks the layout and page-view tracking, createTitleBar
 * adds a titled bar with a close button, and onViewCreated shows the content at once.
 */
package com.elmetia.draft;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

/**
 * Tells the user the share reward was claimed and handed to the game; its button
 * closes it. Shown by RewardSharePage once the claim succeeds.
 */
public class RewardResultPage extends BasePage {

	/**
	 * The data goes to BasePage unchanged; this page reads nothing from it.
	 */
	public RewardResultPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		// The layout needs a view with R.id.kt_action, the one id getClickableIds binds for
		// onBoundClick.
		config.layoutId = R.layout.kt_reward_result;
		config.pageName = "reward_result";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.title = context.getString(R.string.kt_reward);
		config.showCloseButton = true;
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View pageView) {
		super.onViewCreated(context, pageView);
		// Nothing is requested, so there is no loading state to leave first.
		showContent();
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { R.id.kt_action };
	}

	@Override
	public void onBoundClick(View v) {
		if (v.getId() == R.id.kt_action) {
			pushPage(getPageContext());
		}
	}
}
