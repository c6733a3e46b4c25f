package com.elmetia.draft;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.topic.ui.DialogUtils;

import java.util.HashMap;

/**
 * What a moderator can do to a post, opened from its "manage" menu entry. The data holds
 * the post under "model" and its kind under "type": 1 a Topic (lock, highlight, pin to top, each
 * undone the same way), 3 a Reply (delete). Each change is sent to the server and then posted for
 * the pages that show the post: kt.locktopicchange, kt.highlighttopicchange or
 * kt.unhighlighttopicchange, kt.toptopicchange (obj the Topic, already changed), kt.deletedreply
 * (obj the Reply).
 */
public class ManageReplyPage extends BasePage {
	private Object model;
	private int type;

	public ManageReplyPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		model = data.get("model");
		type = (Integer) data.get("type");
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_manage_layout;
		config.pageName = "manage";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.title = context.getString(R.string.kt_manage);
		config.showCloseButton = true;
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View pageView) {
		super.onViewCreated(context, pageView);
		refreshActions();
		showContent();
	}

	/**
	 * Shows the actions of this kind of post, each labelled with what a tap would do now.
	 */
	private void refreshActions() {
		View root = getPageView();
		root.findViewById(R.id.kt_manage_topic_actions).setVisibility(type == 1 ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.kt_manage_delete).setVisibility(type == 3 ? View.VISIBLE : View.GONE);
		if (type == 1) {
			Topic topic = (Topic) model;
			((TextView) root.findViewById(R.id.kt_manage_lock)).setText(topic.locked ? R.string.kt_manage_unlock
					: R.string.kt_manage_lock);
			((TextView) root.findViewById(R.id.kt_manage_highlight)).setText(topic.highlighted ? R.string.kt_manage_unhighlight
					: R.string.kt_manage_highlight);
			((TextView) root.findViewById(R.id.kt_manage_top)).setText(topic.topped ? R.string.kt_manage_untop
					: R.string.kt_manage_top);
		}
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { R.id.kt_manage_lock, R.id.kt_manage_highlight, R.id.kt_manage_top, R.id.kt_manage_delete };
	}

	@Override
	public void onBoundClick(View v) {
		int id = v.getId();
		if (id == R.id.kt_manage_delete) {
			confirmDeleteReply();
		} else if (type == 1) {
			Topic topic = (Topic) model;
			if (id == R.id.kt_manage_lock) {
				manageTopic(topic, topic.locked ? "unlock" : "lock");
			} else if (id == R.id.kt_manage_highlight) {
				manageTopic(topic, topic.highlighted ? "unhighlight" : "highlight");
			} else if (id == R.id.kt_manage_top) {
				manageTopic(topic, topic.topped ? "untop" : "top");
			}
		}
	}

	/**
	 * action is one of lock, unlock, highlight, unhighlight, top, untop. The topic is changed and
	 * the event posted only once the server has done it.
	 */
	private void manageTopic(final Topic topic, final String action) {
		showLoading();
		int requestId = TopicRequests.manageTopic(topic.topicId, action, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				hideLoading();
				if (success) {
					String eventName;
					if ("lock".equals(action) || "unlock".equals(action)) {
						topic.locked = "lock".equals(action);
						eventName = "kt.locktopicchange";
					} else if ("highlight".equals(action) || "unhighlight".equals(action)) {
						topic.highlighted = "highlight".equals(action);
						eventName = topic.highlighted ? "kt.highlighttopicchange" : "kt.unhighlighttopicchange";
					} else {
						topic.topped = "top".equals(action);
						eventName = "kt.toptopicchange";
					}
					NotificationEvent event = new NotificationEvent(eventName);
					event.obj = topic;
					NotificationCenter.postNotification(event);
					if (!isDestroyed()) {
						CommonUtils.showToast(R.string.kt_manage_done);
						refreshActions();
					}
				} else {
					PageUtils.showError(error);
				}
			}
		});
		trackRequest(requestId);
	}

	/**
	 * Deletes the reply after a confirmation, then leaves the page.
	 */
	private void confirmDeleteReply() {
		final Reply reply = (Reply) model;
		Context context = getPageContext();
		DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_delete_content),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showLoading();
						int requestId = TopicRequests.deleteReply(reply.topicId, reply.replyId, new KTNetRequestAdapter() {
							@Override
							public void onNetRequestComplete(KTNetRequest request, boolean success, Object result,
									Object error) {
								hideLoading();
								if (success) {
									NotificationEvent event = new NotificationEvent("kt.deletedreply");
									event.obj = reply;
									NotificationCenter.postNotification(event);
									if (!isDestroyed()) {
										pushPage(getPageContext());
									}
								} else {
									PageUtils.showError(error);
								}
							}
						});
						trackRequest(requestId);
					}
				}, true);
	}
}
