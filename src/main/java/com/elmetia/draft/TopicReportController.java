/*
 * Lets the user pick one report category for a topic or a topic reply and submit it. The
 * constructor reads the target id and kind from the extras and takes the category list from
 * KTBaseInfo.reportTypes. setupReportList turns each category into a list row, and a row's 2000
 * event stores the pick in the static selectedClassify and enables the report button. Tapping the
 * button sends the matching report request and, on success, presents ReportResultPage with the
 * same id and kind. The static selection is reset in onDestroy, so the next report page starts
 * with none.
 */
package com.elmetia.draft;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.adapter.ReportClassifyItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.topic.request.TopicRequests;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择举报类型页面
 */
public class TopicReportController extends BasePage implements EmojiInputListener {
	private ListView selectList;
	private ArrayList<KTBaseInfo.ReportType> classifyItems;
	/**
	 * Static, so the selection is shared by every instance and outlives this page until onDestroy
	 * resets it.
	 */
	public static KTBaseInfo.ReportType selectedClassify;
	public static CheckBox selectedCheckBox;

	private View reportButton;
	private long reportId;
	private String reportType;

	public TopicReportController(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		// The extras must hold a Long under reportId and a String under type, or these casts
		// throw; type later picks which request onBoundClick sends.
		reportId = (Long) extras.get("reportId");
		reportType = (String) extras.get("type");
		classifyItems = KTBaseInfo.reportTypes;
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_topic_report_classify_select_layout;
		config.pageName = "report";
		config.trackPageView = true;
	}

	@Override
	public void onBoundClick(View v) {
		if (v.getId() == R.id.lanvotec_topic_reportbutton) {
			// The button is enabled only after a non-null pick, but this check also stops a click
			// that arrives before any selection.
			if (selectedClassify == null) {
				return;
			}
			// Only reportTopicReply and reportTopic send a request; any other type makes the click
			// do nothing.
			if (reportType.equals("reportTopicReply")) {
				showLoading();

				KTNetRequest request = TopicRequests.reportTopicReply(reportId, selectedClassify.reportType, new KTNetRequestAdapter() {

					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean result, Object userData, Object detail) {
						hideLoading();
						if (result) {
							ReportResultPage page = new ReportResultPage(SdkCore.getAppContext(), createResultIntent());
							presentPage(SdkCore.getAppContext(), page);
							open(SdkCore.getAppContext(), null, null);
						} else {
							// On failure detail is read as a KTError and only its description is
							// toasted; no result page is presented.
							KTError error = (KTError) detail;
							CommonUtils.showToast(error.description);
						}
					}
				});
				sendRequest(request);
			} else if (reportType.equals("reportTopic")) {
				showLoading();

				KTNetRequest request = TopicRequests.reportTopic(reportId, selectedClassify.reportType, new KTNetRequestAdapter() {

					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean result, Object userData, Object detail) {
						hideLoading();
						if (result) {
							ReportResultPage page = new ReportResultPage(SdkCore.getAppContext(), createResultIntent());
							presentPage(SdkCore.getAppContext(), page);
							open(SdkCore.getAppContext(), null, null);
						} else {
							KTError error = (KTError) detail;
							CommonUtils.showToast(error.description);
						}
					}
				});
				sendRequest(request);
			}
		}
	}

	/**
	 * Tells the result page what was reported, so it can announce it.
	 */
	private Intent createResultIntent() {
		Intent intent = new Intent();
		intent.putExtra("reportId", reportId);
		intent.putExtra("type", reportType);
		return intent;
	}

	@Override
	protected void onViewCreated(Context context, View pageView) {
		super.onViewCreated(context, pageView);
		setupReportList();
		showContent();
	}

	private void setupReportList() {
		selectList = (ListView) getView().findViewById(R.id.lanvotec_topic_report_select_lv);
		reportButton = getView().findViewById(R.id.lanvotec_topic_reportbutton);
		// Starts disabled, so no report can be sent until onItemEvent receives a non-null
		// category.
		reportButton.setEnabled(false);
		ArrayList<ListItem> itemList = new ArrayList<ListItem>();

		for (KTBaseInfo.ReportType reportType : classifyItems) {
			ReportClassifyItem item = new ReportClassifyItem(reportType,this);
			itemList.add(item);
		}

		// With no categories no adapter is set, and the list stays empty.
		if (itemList.size() > 0) {
			ItemAdapter adapter = new ItemAdapter(getPageContext(), selectList, itemList);
			selectList.setAdapter(adapter);
		}
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.title = context.getString(R.string.kt_report_content);
		config.showCloseButton = true;
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { R.id.lanvotec_topic_reportbutton };
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
		// Clearing both statics keeps a stale pick from a closed page out of the next report page.
		selectedCheckBox = null;
		selectedClassify = null;
	}

	@Override
	public void onItemEvent(ListItem item, int action, Object detail) {
		switch (action) {
		case 2000:
			// Action 2000 carries the chosen category in detail; a null detail disables the button
			// again.
			selectedClassify = (KTBaseInfo.ReportType) detail;
			reportButton.setEnabled(selectedClassify != null ? true : false);
			break;
		default:
			break;
		}
	}

}
