package com.elmetia.draft;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

/**
 * Thanks the user once a report is sent; its button closes it. The intent tells what
 * was reported ("reportId" and "type", as TopicReportController sends them), and the page posts
 * kt.reportedtopic (obj a Topic) or kt.reportedreply (obj a Reply) with that id, so the pages that
 * show the post take it away.
 */
public class ReportResultPage extends BasePage {
	private long reportId;
	private String reportType;

	public ReportResultPage(Context context, Intent intent) {
		super(context, intent);
		if (intent != null) {
			reportId = intent.getLongExtra("reportId", 0);
			reportType = intent.getStringExtra("type");
		}
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_topic_report_result_layout;
		config.pageName = "report_result";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.title = context.getString(R.string.kt_report_content);
		config.showCloseButton = true;
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View pageView) {
		super.onViewCreated(context, pageView);
		postReported();
		showContent();
	}

	private void postReported() {
		NotificationEvent event = null;
		if ("reportTopic".equals(reportType)) {
			Topic topic = new Topic();
			topic.topicId = reportId;
			event = new NotificationEvent("kt.reportedtopic");
			event.obj = topic;
		} else if ("reportTopicReply".equals(reportType)) {
			Reply reply = new Reply();
			reply.replyId = reportId;
			event = new NotificationEvent("kt.reportedreply");
			event.obj = reply;
		}
		if (event != null) {
			NotificationCenter.postNotification(event);
		}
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
