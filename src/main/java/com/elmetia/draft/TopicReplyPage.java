/*
 * Shows one topic and its replies in a pull-to-refresh list, with a topic header above the replies
 * and, when they apply, a share-reward banner and a vote banner above that. loadTopic fetches the
 * topic. If the topic has vote child topics, refreshTopics first fetches their summaries.
 * refreshHeader then rebuilds the headers and calls loadReplies, whose pages pass through
 * wrapReplies and updateReplies into the list adapter. topicModel holds the latest fetched topic
 * and previousModel the instance it replaced; notifications update previousModel and redraw the
 * header. List rows and the header report user actions to onItemEvent as integer codes, which open
 * pages, menus or dialogs or send requests.
 */
package com.elmetia.draft;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BatchDownloadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.ui.UserProfileView;
import com.elmetia.adapter.ReplyItem;
import com.elmetia.adapter.VoteItem;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.NetworkUtil;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.MenuPopup.MenuParams;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.api.ApiClient;
import com.elmetia.core.api.ServerApi;
import com.elmetia.model.Paginator;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.account2.LoginManager;
import com.elmetia.model.Answer;
import com.elmetia.model.DraftImage;
import com.elmetia.model.GameRewardModel;
import com.elmetia.model.JsonModel;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.PermissionModel;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicStateList;
import com.elmetia.model.UserModel;
import com.elmetia.model.Vote;
import com.elmetia.net.NetManager.RequestOptions;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.sdk.R;
import com.elmetia.share.ShareContent;
import com.elmetia.share.SnsShare;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.topic.TopicDraft;
import com.elmetia.topic.TopicDraftManager;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.topic.ui.DialogUtils;
import com.elmetia.topic.ui.TopicDetailView;
import com.elmetia.widget.KTCompoundText;
import com.elmetia.widget.PressDimListener;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.menu.MenuPopup;
import com.elmetia.widget.menu.CountryAdapter;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(5)
public class TopicReplyPage extends PullListPage implements EmojiInputListener{
	/**
	 * Static, so every instance of this page shares it; onDestroy sets it back to null.
	 */
	public static CheckBox sharedCheckBox;
	final KTPromotePosition replyPromotePosition = KTPromoteManager.positionById("ad_reply_list");
	/**
	 * Banners inflated on first use from the same layout; a non-null value means the view is
	 * currently attached as a list header, and the remove helpers null it so it is inflated and
	 * attached afresh next time.
	 */
	private View voteCampaignView;
	private View shareCampaignView;
	private ListView replyListView;
	/**
	 * The Topic instance that topicModel held before the latest successful fetch in loadTopic;
	 * like, favorite, lock, highlight and reply-count notifications are applied to this object.
	 */
	private Topic previousModel;
	/**
	 * Starts as the "model" entry of the constructor data and is replaced by each successful
	 * fetch; it becomes null after a failed fetch and in onDestroy.
	 */
	private Topic topicModel;
	/**
	 * Used as the reply draft in onBoundClick only while its status is 0; otherwise a new draft is
	 * created from the topic.
	 */
	private TopicDraft sourceDraft;
	private TextView addButton;
	private TopicDetailView topicHeader;
	/**
	 * Set by onRefresh; while true, reply and topic callbacks clear it instead of calling
	 * hideLoading, and requestItems skips showLoading.
	 */
	private boolean refreshing;
	/**
	 * Backs the adapter once the first reply page arrives; later pages are appended to this same
	 * list.
	 */
	private ArrayList<ListItem> replyItems;
	private boolean standaloneMode;
	/**
	 * True when at least one SNS plugin supports "postStatus" for the current region; it gates the
	 * share button and the share-reward banner.
	 */
	private boolean shareEnabled;
	
	/**
	 * The data map must not be null because both entries are read from it unconditionally, while a
	 * null intent simply leaves standalone mode off.
	 */
	public TopicReplyPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		topicModel = (Topic) data.get("model");
		sourceDraft = (TopicDraft) data.get("source_draft");
		standaloneMode = intent != null && intent.getBooleanExtra("standalone-mode", false);
		// Region code 0 selects "China" and any other value "International" for the plugin lookup;
		// a null or empty plugin list leaves sharing disabled.
		String region = NetworkUtil.getRegion() == 0 ? "China" : "International";
		ArrayList plugins = KTSNS.pluginsWithActionSupported(context, "postStatus", region);
		shareEnabled = plugins != null && !plugins.isEmpty();
	}
	
	@Override
	protected void configure(PageConfig pageConfig) {
		// Base configuration runs first and these fields then override layout, page type,
		// immersive status bar, page name and page-view tracking.
		super.configure(pageConfig);
		pageConfig.layoutId = R.layout.lanvotec_topicreply_layout;
		pageConfig.pageType = 1;
		pageConfig.immersiveStatusBar = true;
		pageConfig.pageName = "topic";
		pageConfig.trackPageView = true;
	}
	
	/**
	 * Events this page observes for its whole life. "kt.createdreply" is added only when a reply
	 * is opened; "kt.deletedreply" removes a reply deleted elsewhere (a manager's delete).
	 */
	@Override protected String[] getEventNames() {
		return new String[] {
			"kt.deletedtopic", "kt.scrollup", "kt.scrolldown", "kt.likedtopic", "kt.unlikedtopic",
			"kt.favoritedtopic", "kt.unfavoritedtopic", "kt.likedreply", "kt.unlikedreply", "kt.login",
			"kt.reportedtopic", "kt.reportedreply", "kt.deletedreply",
			"kt.locktopicchange", "kt.highlighttopicchange", "kt.unhighlighttopicchange"
		};}
	
	@Override
	protected void onViewCreated(Context context, View rootView) {
		// The list is bound to the pull machinery before loadTopic, because loadTopic resets
		// pullHelper state and later requests read its offsets.
		super.onViewCreated(context, rootView);
		replyListView = (ListView) rootView.findViewById(R.id.lanvotec_topicrepley_listview);
		addButton = (TextView) rootView.findViewById(R.id.lanvotec_topic_addbutton);
		bindList(replyListView);
		loadTopic();
	}
	
	/**
	 * Shows the floating add button with an overshooting slide-in for visible topics and removes
	 * it from layout for hidden ones. Text size is 16 for the "zh-Hans" language tag and 12 for
	 * every other language.
	 */
	private void slideInAddButton() {
		if(topicModel.isVisible()) {
			addButton.setVisibility(View.VISIBLE);
			String iOSLanguage = SysUtils.iOSStyleLanguage(SdkCore.getAppContext());
			if (!iOSLanguage.equals("zh-Hans"))
				addButton.setTextSize(12);
			else
				addButton.setTextSize(16);
			Animation animation = AnimationUtils.loadAnimation(getPageContext(), R.anim.lanvotec_bottom_in);
			animation.setInterpolator(new OvershootInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The null check covers a listener that fires after onDestroy-related
					// teardown; the button is re-enabled here because the scroll-up animation
					// disables it when it ends.
					if (addButton != null) {
						addButton.setEnabled(true);
						addButton.setVisibility(View.VISIBLE);
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			addButton.startAnimation(animation);
		} else {
			addButton.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// Scroll observers are added on resume and removed on pause, so the add button only reacts
		// to scrolling while this page is in the foreground.
		NotificationCenter.addObserver(this, "kt.scrollup");
		NotificationCenter.addObserver(this, "kt.scrolldown");
	}
	
	@Override
	public void onPause(Context context) {
		super.onPause(context);
		NotificationCenter.removeObserverForName(this, "kt.scrollup");
		NotificationCenter.removeObserverForName(this, "kt.scrolldown");
	}
	
	@Override
	public void onDestroy(Context context) {
		// References are dropped before the base teardown; replyItems is cleared first because the
		// adapter may still hold the same list object.
		topicModel = null;
		if(replyItems != null) {
			replyItems.clear();
			replyItems = null;
		}
		topicHeader = null;
		sharedCheckBox = null;
		super.onDestroy(context);
	}
	
	@SuppressWarnings("deprecation")
	private void refreshHeader(View rootView) {
		Activity act = (Activity) getPageContext();
		
		if (topicHeader == null) {
			topicHeader = new TopicDetailView(topicModel, this);
			topicHeader.loadVideo();
		}
		// Looked up once and made final so the download callback can use it after this method
		// returns.
		final ListView listview = (ListView)rootView.findViewById(R.id.lanvotec_topicrepley_listview);
		
		if (topicModel.shareReward != null && shareEnabled) {
			int count = topicModel.shareReward.rewards.size();
			String[] urls = new String[count];
			for (int i = 0; i < count; i++) {
				KTRewardItem reward = (KTRewardItem) topicModel.shareReward.rewards.get(i);
				// Each reward icon URL is given the small icon size, so the batch fetches
				// thumbnails that go into the thumb cache.
				urls[i] = CommonUtils.appendImageSize(reward.getIcon(), AppConfig.iconSizeSmall,
						AppConfig.iconSizeSmall);
			}
			
			BitmapUtil.batchDownload(urls, BitmapCaches.getThumbCache(), new BatchDownloadListener() {
				@Override
				public void onBatchStart(String[] url) {
				}
				
				@Override
				public void onBatchComplete(String[] urls, Bitmap[] result) {
					// The download finishes asynchronously, and a destroyed page has no views to
					// update, so the callback stops here.
					if (isDestroyed()) {
						return;
					}
					removeVoteCampaignHeader();
					showRewardCampaign(urls, result);
					updateVoteCampaignHeader();
					// Because addHeaderView appends, removing and re-adding the topic header
					// places it below any banner added before it in this callback.
					listview.removeHeaderView(topicHeader.getView());
					listview.addHeaderView(topicHeader.getView(), null, false);
					loadReplies();
				}
			});
		} else {
			// The share banner is detached here because the topic no longer qualifies for it or
			// sharing is unavailable.
			listview.removeHeaderView(topicHeader.getView());
			if (shareCampaignView != null) {
				listview.removeHeaderView(shareCampaignView);
			}
			updateVoteCampaignHeader();
			listview.removeHeaderView(topicHeader.getView());
			listview.addHeaderView(topicHeader.getView(), null, false);
			loadReplies();
		}
		
	}
	
	/**
	 * Called once a share reward has been claimed or reported expired, so the banner disappears
	 * from the list.
	 */
	private void removeShareCampaignHeader() {
		if (shareCampaignView != null) {
			ListView listview = (ListView)this.getView().findViewById(R.id.lanvotec_topicrepley_listview);
			listview.removeHeaderView(shareCampaignView);
			shareCampaignView = null;
		}
	}
	
	/**
	 * Fills the share-reward banner: an icon, a line listing each reward, and the remaining time.
	 * The shared flag is true when the banner already existed, and in that case the click
	 * listeners and the header attachment are not set up again. Both loops index bitmaps with the
	 * reward count, so the bitmap array is expected to match the rewards in order.
	 */
	private void showRewardCampaign(String[] urls, Bitmap[] bitmaps) {
		Activity act = (Activity) getPageContext();
		
		boolean shared = false;
		if (shareCampaignView == null) {
			shareCampaignView = act.getLayoutInflater().inflate(R.layout.kt_topic_sharecampaign, null);
		} else {
			shared = true;
		}
		
		int size = topicModel.shareReward.rewards.size();
		Bitmap bitmap = null;
		// The banner icon is the first bitmap that downloaded; if none did, the default reward
		// drawable is used.
		for (int i = 0; i < size; i++) {
			bitmap = bitmaps[i];
			if (bitmap != null) {
				break;
			}
		}
		
		ImageView iconView = (ImageView) shareCampaignView.findViewById(R.id.kt_icon);
		if (bitmap != null) {
			iconView.setImageBitmap(bitmap);
		} else {
			iconView.setImageResource(R.drawable.lanvotec_icon_reward);
		}
		
		// Builds text such as "<label> <key>Goldx100, Gemx5" for two rewards where only the first
		// icon loaded; a key is inserted only for a reward whose bitmap is non-null.
		StringBuilder text = new StringBuilder();
		text.append(act.getString(R.string.kt_campaign_rewards) + " ");
		
		HashMap<String, Bitmap> attachments = new HashMap<String, Bitmap>();
		for (int i = 0; i < size; i++) {
			if (bitmaps[i] != null) {
				// Placeholder key that the compound text replaces with the reward icon
				String attachmentKey = String.valueOf(i + System.currentTimeMillis());
				text.append(attachmentKey);
				attachments.put(attachmentKey, bitmaps[i]);
			}
			KTRewardItem item = (KTRewardItem) topicModel.shareReward.rewards.get(i);
			text.append(item.getName());
			text.append('x');
			text.append(item.getValue());
			if (i < size - 1) {
				text.append(", ");
			}
		}
		
		KTCompoundText ktText = (KTCompoundText) shareCampaignView.findViewById(R.id.kt_content);
		// The image map is set before the text, so the placeholder keys can be matched when the
		// text is applied.
		ktText.setTextImageMap(attachments);
		ktText.setImageText(text.toString());
		
		TextView time = (TextView) shareCampaignView.findViewById(R.id.kt_item_time);
		String prefix = getPageContext().getResources().getString(R.string.kt_campaign_remain) + " ";
		long remainingTime = topicModel.shareReward.duration;
		String remain = Tools.formatRemainingTime(remainingTime);
		// The time line is shown only for a non-negative duration that formats to a string;
		// INVISIBLE keeps the row's space so the layout does not shift.
		if (remainingTime >= 0 && remain != null) {
			time.setVisibility(View.VISIBLE);
			time.setText(prefix + remain);
		} else {
			time.setVisibility(View.INVISIBLE);
		}
		if (!shared) {
			shareCampaignView.setOnTouchListener(new PressDimListener());
			shareCampaignView.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSafeClick(View v) {
					shareTopic();
				}
			});
			ListView listview = (ListView)this.getView().findViewById(R.id.lanvotec_topicrepley_listview);
			listview.addHeaderView(shareCampaignView);
		}
	}
	
	/**
	 * Shows, refreshes or removes the vote banner according to topicModel.style. Style 2 leaves
	 * whatever is attached untouched. Style 0 removes the banner, and so does style 1 when it has
	 * no options or a duration of 0 or less. Style 1 with a positive duration, and any other style
	 * value, reaches the build step, which reads styleOptions.duration.
	 */
	private void updateVoteCampaignHeader() {
		if (topicModel.style == 2) {
			return;
		}
		if (topicModel.style == 1) {
			if (topicModel.styleOptions == null || topicModel.styleOptions.duration <= 0) {
				removeVoteCampaignHeader();
				return;
			}
		} else if (topicModel.style == 0) {
			removeVoteCampaignHeader();
			return;
		}
		Activity act = (Activity) getPageContext();
		boolean shared = false;
		if (voteCampaignView == null) {
			// The share-campaign layout is reused, with its title and share button hidden, and it
			// shows a vote icon on the theme color.
			voteCampaignView = act.getLayoutInflater().inflate(R.layout.kt_topic_sharecampaign, null);
		} else {
			shared = true;
		}
		
		TextView sharedCampaignText = (TextView) voteCampaignView.findViewById(R.id.kt_item_title);
		sharedCampaignText.setVisibility(View.GONE);
		TextView sharedButton = (TextView) voteCampaignView.findViewById(R.id.kt_item_sharecampaign_button);
		sharedButton.setVisibility(View.GONE);
		sharedCampaignText = (TextView) voteCampaignView.findViewById(R.id.kt_item_sharecampaign_button_text);
		sharedCampaignText.setVisibility(View.GONE);
		ImageView iconView = (ImageView) voteCampaignView.findViewById(R.id.kt_icon);
		iconView.setImageResource(R.drawable.lanvotec_icon_vote);
		iconView.setBackgroundResource(R.color.kt_theme_color);
		
		KTCompoundText ktText = (KTCompoundText) voteCampaignView.findViewById(R.id.kt_content);
		// The vote count in styleValue is grouped in threes by insertSeparators and formatted into
		// the "vote is ongoing" string; updateVoteText repeats this after a vote succeeds.
		ktText.setImageText(CommonUtils.formatString(SdkCore.getAppContext().getString(R.string.kt_vote_is_ongoing),
				new Object[] { CommonUtils.insertSeparators(topicModel.styleValue + "", 3) }));
		
		TextView time = (TextView) voteCampaignView.findViewById(R.id.kt_item_time);
		String prefix = getPageContext().getResources().getString(R.string.kt_campaign_remain) + " ";
		long remainingTime = topicModel.styleOptions.duration;
		String remain = Tools.formatRemainingTime(remainingTime);
		if (remainingTime >= 0 && remain != null) {
			time.setVisibility(View.VISIBLE);
			time.setText(prefix + remain);
		} else {
			time.setVisibility(View.INVISIBLE);
		}
		// Only a newly inflated banner is attached, so repeated refreshes never add a second copy.
		if (!shared) {
			ListView listview = (ListView)this.getView().findViewById(R.id.lanvotec_topicrepley_listview);
			listview.addHeaderView(voteCampaignView);
		}
	}
	
	/**
	 * Nulling the field lets updateVoteCampaignHeader inflate and attach a fresh header the next time a vote is
	 * ongoing.
	 */
	private void removeVoteCampaignHeader() {
		if (voteCampaignView != null) {
			ListView listview = (ListView)this.getView().findViewById(R.id.lanvotec_topicrepley_listview);
			listview.removeHeaderView(voteCampaignView);
			voteCampaignView = null;
		}
	}
	
	/**
	 * Message 1 is posted 300 ms after every reply load and plays the scale animation on the share
	 * button, if the share banner exists. All messages, including this one, are then passed to the
	 * base handler.
	 */
	@Override public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (shareCampaignView != null) {
				Animation animation = AnimationUtils.loadAnimation(shareCampaignView.getContext(), R.anim.kt_button_scale);
				TextView btn = (TextView) shareCampaignView.findViewById(R.id.kt_item_sharecampaign_button);
				btn.startAnimation(animation);
			}
			break;
		}
		return super.handleMessage(msg);
	}
	
	/**
	 * Fetches the topic again from its id and resets the pull paging state, so replies start over
	 * from the first page. A null topicModel has no id to fetch, so the pull spinner is just
	 * stopped.
	 */
	private void loadTopic() {
		if (pullHelper != null) {
			pullHelper.getState().reset();
		}
		if (topicModel == null) {
			getPullRefreshView().refreshDone();
			return;
		}
		dispatchRequest(TopicRequests.getTopic(topicModel.topicId, new KTNetRequestAdapter() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result,
					Object tag) {
				if (isDestroyed())
					return;
				if (success) {
					// The old object is kept in previousModel before being replaced; notifications
					// later adjust counters on that instance rather than on the fresh one.
					previousModel = topicModel;
					topicModel = (Topic) result;
					// A topic with at least one vote child topic first has those children
					// refreshed, and refreshTopics then performs the same header steps as the else
					// branch.
					if (topicModel.voteData != null && topicModel.voteData.childTopics != null
							&& topicModel.voteData.childTopics.size() > 0) {
						refreshTopics(topicModel.voteData.childTopics);
					} else {
						refreshHeader(getView());
						updateFavoriteState(false);
						topicHeader.setTopicData(topicModel);
						slideInAddButton();
					}
				} else {
					((PullRefreshView) getView().findViewById(R.id.lanvotec_pull_refresh_viewgroup)).refreshDone();
					// The same refreshing-or-hideLoading choice as in loadReplies, so a pull
					// refresh does not also dismiss the full-page loading indicator.
					if (refreshing) {
						refreshing = false;
					} else {
						hideLoading();
					}
					showContentImmediately();
					// Clearing the model makes the title-bar buttons and case 7/10 treat the topic
					// as removed.
					topicModel = null;
					// The failure tag is cast to KTError; code 150103 additionally clears the list
					// through showTopicUnavailable before the error is shown.
					if (((KTError) tag).code == 150103) {
						showTopicUnavailable();
					}
					PageUtils.showError(tag);
				}
			}
		}));
	}
	
	/**
	 * Joins the child topic ids with commas and drops the trailing one, so ids 11 and 12 become
	 * "11,12", and an empty list sends "". Each returned state is applied to the child topic with
	 * the same id, stopping at the first match. The header steps run whether or not the request
	 * succeeded.
	 */
	private void refreshTopics(final ArrayList<Topic> topics) {
		final int size = topics == null ? 0 : topics.size();
		String ids = "";
		for (int i = 0; i < size; i++) {
			ids += topics.get(i).topicId + ",";
		}
		if (ids.length() > 0) {
			ids = ids.substring(0, ids.length() - 1);
		}
		dispatchRequest(TopicRequests.getTopicSummaries(ids, (RequestOptions) null, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result,
					Object tag) {
				// Unlike the other callbacks, this one calls hideLoading without checking
				// refreshing.
				hideLoading();
				if (success) {
					TopicStateList states = (TopicStateList) result;
					if (states != null) {
						ArrayList items = states.getItems();
						for (int i = 0; i < size; i++) {
							Topic topic = topics.get(i);
							int count = items == null ? 0 : items.size();
							for (int j = 0; j < count; j++) {
								if (topic.topicId == ((Topic.TopicState) items.get(j)).topicId) {
									((Topic.TopicState) items.get(j)).applyTo(topic);
									break;
								}
							}
						}
					}
				}
				refreshHeader(getView());
				updateFavoriteState(false);
				topicHeader.setTopicData(topicModel);
				slideInAddButton();
			}
		}));
	}
	
	/**
	 * Leaves an empty list after the server reports the topic unavailable: the add button is
	 * disabled and hidden, every header is detached and its field nulled, and the list gets an
	 * adapter with no items. Footer state 0 then sets the list's footer.
	 */
	private void showTopicUnavailable() {
		if (addButton != null) {
			addButton.setEnabled(false);
			addButton.setVisibility(View.GONE);
		}
		ListView listview = (ListView) getView().findViewById(R.id.lanvotec_topicrepley_listview);
		if (topicHeader != null && topicHeader.getView() != null) {
			listview.removeHeaderView(topicHeader.getView());
			topicHeader = null;
		}
		if (voteCampaignView != null) {
			listview.removeHeaderView(voteCampaignView);
			voteCampaignView = null;
		}
		if (shareCampaignView != null) {
			listview.removeHeaderView(shareCampaignView);
			shareCampaignView = null;
		}
		listview.setAdapter(new ItemAdapter(getPageContext(), listview, null));
		setFooterState(0);
	}
	
	/**
	 * Keeps requestItems from starting a second reply request while one is in flight. It is
	 * cleared at the end of the reply callback on success and on failure.
	 */
	private boolean loading = false;
	@Override
	protected void requestItems() {
		if (!refreshing) {
			showLoading();
		}
		if (!loading) {
			loading = true;
			loadReplies();
		}
	}
	
	/**
	 * Requests one page of replies. The start offset, page size and end offset are read before
	 * dispatch, so the callback works with the values that were current when the request was made.
	 * On success the page is wrapped and merged into the list. On failure a toast shows the error.
	 * In both cases the banner animation is scheduled, onDataLoaded receives the paginator (null
	 * on failure), and the loading flag is cleared last.
	 */
	private void loadReplies() {
		final int start = getPullStartOffset();
		final int size = getPageSize();
		final int offset = getPullEndOffset();
		dispatchRequest(TopicRequests.getReplies(topicModel.topicId, start, size, 1, new KTNetRequestAdapter() {
			@Override public void onNetRequestComplete(KTNetRequest req, boolean success, Object result,
					Object tag) {
				if (isDestroyed())
					return;
				if (refreshing) {
					refreshing = false;
				} else {
					hideLoading();
				}
				((PullRefreshView) getView().findViewById(R.id.lanvotec_pull_refresh_viewgroup)).refreshDone();
				Paginator paginator = null;
				if (success) {
					paginator = (Paginator) result;
					ArrayList items = paginator.getItems();
					updateReplies(wrapReplies(items), offset);
					// Rechecked here because a reply page can arrive after the add button was
					// shown for a topic that is not visible.
					if (!topicModel.isVisible()) {
						addButton.setVisibility(View.GONE);
					}

					showContent();
				} else {
					CommonUtils.showToast(((KTError) tag).description);
					showContentImmediately();
				}
				
				Handler handler = getHandler();
				handler.sendMessageDelayed(handler.obtainMessage(1, 0, 0), 300);
				// The failure flag is the inverse of success, and the requested size lets the pull
				// list decide whether more pages exist.
				onDataLoaded(paginator, !success, size);
				loading = false;
			}
		}));
	}
	
	/**
	 * Turns each Reply into a ReplyItem bound to this page. A null list yields an empty list and
	 * never null, which updateReplies relies on when it reads the size.
	 */
	private ArrayList<ListItem> wrapReplies(ArrayList<JsonModel> items) {
		int size = items == null ? 0 : items.size();
		ArrayList<ListItem> adapterItems = new ArrayList<ListItem>();
		for(int i = 0; i < size; i++) {
			adapterItems.add(new ReplyItem(this, (Reply)items.get(i)));
		}
		return adapterItems;
	}
	
	/**
	 * A first page replaces replyItems and installs a new adapter. A later page sets the existing
	 * adapter on each new item before appending it, so the items report to the same adapter. With
	 * no list view bound, nothing is shown, but the size is still read.
	 */
	private void updateReplies(ArrayList<ListItem> items, int startOffset) {
		ItemAdapter adapter = null;
		if (replyListView != null) {
			if (isFirstPage(startOffset)) {
				replyItems = items;
				adapter = new ItemAdapter(getPageContext(), replyListView, replyItems);
			    replyListView.setAdapter(adapter);
		    } else {
		    	adapter = ItemAdapter.ofView(replyListView);
		    	int size = items == null ? 0 : items.size();
		    	for (int i = 0; i < size; i++) {
		    		ListItem item = items.get(i);
		    		item.setAdapter(adapter);	
		    		replyItems.add(item);
		    	}
		    	adapter.notifyChanged();
		    }
		}
		
		measureListWidth(startOffset, items.size());
		if (adapter != null) {
			adapter.notifyChanged();
		}
	}
	
	private void measureListWidth(int startOffset, int responseSize) {
		int width = LayoutMetrics.listRect.width();
		SysUtils.px2dip(SdkCore.getAppContext(), width);
	}
	
	/**
	 * Removes one reply row and lowers the reply count on both topicModel and previousModel, then
	 * redraws the header. Both confirmDeleteReply and the "kt.deletedreply" notification call it.
	 * The observer registration here is what lets this page receive that notification.
	 */
	public void removeReply(ListItem item) {
		NotificationCenter.addObserver(this, "kt.deletedreply");
		topicModel.replyCount--;
		previousModel.replyCount--;
		topicHeader.refresh(true);
		ListView listview = (ListView) getView().findViewById(R.id.lanvotec_topicrepley_listview);
		ItemAdapter adapter = ItemAdapter.ofView(listview);
		adapter.removeItem(item);
		adapter.notifyChanged();
	}
	
	@Override
	protected View createTitleBar(Context context) {
		Activity act = (Activity) context;
		TitleBarBuilder.TitleBarConfig tbConfig = new TitleBarBuilder.TitleBarConfig();
		tbConfig.showCloseButton = true;
		tbConfig.showBackButton = standaloneMode;
		tbConfig.hideActionButtons = true;
		tbConfig.addButton(R.drawable.kt_icon_favorite_large, new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				// topicModel is null after a failed fetch, so the click only shows the "content
				// already removed" toast.
				if (topicModel == null) {
					CommonUtils.showToast(R.string.kt_content_already_removed);
				} else {
					if (topicModel.favorited) {
						TopicActions.unfavoriteTopic(getPageContext(), topicModel, TopicReplyPage.this);
					} else {
						TopicActions.favoriteTopic(getPageContext(), topicModel, TopicReplyPage.this);
					}
				}
			}
		}, 1, topicModel.favorited);
		if (shareEnabled) {
			tbConfig.addButton(R.drawable.lanvotec_icon_share, new ThrottledClickListener() {
				@Override
				public void onSafeClick(View v) {
					if (topicModel == null) {
						CommonUtils.showToast(R.string.kt_content_already_removed);
					} else {
						if (Tools.isRecentCall()) {
							return;
						}
						shareTopic();
					}
				}
			});
		}
		return TitleBarBuilder.createTitleBar(context, this, tbConfig);
	}
	
	/**
	 * A video's cover image, when present, takes precedence over the first topic image. A share callback
	 * is attached only for topics with a share reward.
	 */
	private void shareTopic() {
		// The share text is the topic-share string formatted with the app name; title, target URL,
		// description and summary come from the topic.
		ShareContent params = new ShareContent();
		String text = CommonUtils.formatString(getPageContext().getString(R.string.kt_topic_share),
				new Object[] { KTBaseInfo.appName });
		params.title = topicModel.title;
		params.defaultText = text;
		params.targetUrl = topicModel.shareUrl;
		params.eventName = "elmetia_sns_share_success";
		params.description = topicModel.shareTitle;
		params.shareText = topicModel.shareSummary;
		params.rewardOnShare = false;
		params.postGame = false;
		params.shareType = 0;
		params.shareId = String.valueOf(topicModel.topicId);
		ArrayList<String> images = topicModel.images;
		if (images != null && !images.isEmpty()) {
			params.pictureUrl = images.get(0);
		}
		if (topicModel.videoStyle != null && !TextUtils.isEmpty(topicModel.videoStyle.thumbnailUrl)) {
			params.pictureUrl = topicModel.videoStyle.thumbnailUrl;
		}
		final MenuParams menuParams = new MenuParams();
		menuParams.anchorView = getTitleBar();
		// Offsetting by the title bar's width places the share menu at the bar's right edge,
		// matching the TOP|RIGHT gravity.
		menuParams.offsetX = menuParams.anchorView.getWidth();
		menuParams.gravity = Gravity.TOP | Gravity.RIGHT;
		menuParams.style = 1;
		if (topicModel.shareReward != null) {
			params.callback = new KTPluginExecutor.CallbackAdapter() {
				@Override
				public void onExecutionFailure(KTPluginError error) {
				}
				
				@Override
				public void onExecutionSuccess(Object returnValue) {
					// After the SNS share succeeds, the reward is requested for this topic id. If
					// the server grants it, the banner is removed, the reward page is presented
					// and its message is marked read. If nothing is granted, the expired toast is
					// shown and the banner is removed as well.
					int requestCode = ServerApi.requestShareReward(0,
							String.valueOf(topicModel.topicId), null, new KTNetRequestAdapter() {
								@Override
								public void onNetRequestComplete(KTNetRequest req, boolean success,
										Object result, Object tag) {
									if (success) {
										GameRewardModel reward = (GameRewardModel) result;
										if (reward.hasReward) {
											removeShareCampaignHeader();
											
											HashMap<String, Object> data = new HashMap<String, Object>();
											data.put("model", reward);
											RewardSharePage p = new RewardSharePage(getPageContext(),
													null, data);
											presentPage(getPageContext(), p);
											ApiClient.markRead(reward.msgId, null);
										} else {
											CommonUtils.showToast(R.string.kt_reward_expired);
											removeShareCampaignHeader();
										}
										
									} else {
										PageUtils.showError(tag);
									}
									
								}
							});
					dispatchRequest(requestCode);
				}
			};
		}
		// The anchor rectangle is computed from the finished MenuParams before the dialog opens.
		computeAnchorRect(menuParams);
		SnsShare.showShareDialog(this, SdkCore.getAppContext(), params, menuParams);
	}
	
	@Override
	public int[] getClickableIds() {
		return new int[] { R.id.lanvotec_topic_addbutton };
	}
	
	@Override
	public void onBoundClick(View v) {
		// The reply editor opens only for a logged-in user. The created-reply observer is
		// registered first, so the reply count and list update when the editor reports a new
		// reply.
		if (v.getId() == R.id.lanvotec_topic_addbutton && PageUtils.ensureLoggedInWithIntent(this, null)) {
			NotificationCenter.addObserver(this, "kt.createdreply");
			Context context = getPageContext();
			HashMap<String, Object> data = new HashMap<String, Object>();
			Intent it = new Intent();
			TopicDraft replyDraft = null;
			// A draft with a status other than 0 is not reused, and a fresh original-topic draft
			// is built from the current topic instead.
			if (sourceDraft != null && sourceDraft.status == 0) {
				replyDraft = sourceDraft;
			}
			if (replyDraft == null) {
				replyDraft = TopicDraftManager.createOriginalTopicDraft(context, topicModel);
			}
			data.put("draft", replyDraft);
			presentPage(context, new DraftEditPage(context, it, data));
		}
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		// refreshing is set before loadTopic, so the callbacks stop the pull spinner instead of
		// calling hideLoading.
		refreshing = true;
		loadTopic();
	}
	
	/**
	 * Opens the report page for a reply; the reply id goes in as reportId and the type is fixed to
	 * "reportTopicReply". Login is required first.
	 */
	private void reportReply(Reply replyModel) {
		getPageContext();
		if (PageUtils.ensureLoggedInWithIntent(this, null)) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("reportId", replyModel.replyId);
			data.put("type", "reportTopicReply");
			TopicReportController controller = new TopicReportController(getPageContext(), null, data);
			presentPage(getPageContext(), controller);
		}
	}
	
	/**
	 * Acts only when the title-bar button's selected state differs from topicModel.favorited, so a
	 * repeat call neither re-selects nor re-animates. Notifications pass true to get the scale
	 * animation, while loads pass false.
	 */
	private void updateFavoriteState(boolean animated) {
		View favButton = getTitleBar().findViewById(1);
		if(favButton.isSelected() != topicModel.favorited) {
			favButton.setSelected(topicModel.favorited);
			if(animated) {
				Animation animation = AnimationUtils.loadAnimation(getPageContext(), R.anim.lanvotec_icon_scale);
				favButton.startAnimation(animation);
			}
		}
	}
	
	/**
	 * Asks for confirmation, then deletes the reply on the server with a loading indicator. On
	 * success the row is removed locally and "kt.deletedreply" is posted with the reply as its
	 * object. On failure the server's description is shown as a toast.
	 */
	private void confirmDeleteReply(final ListItem item, final Reply reply) {
		if (!PageUtils.ensureLoggedInWithIntent(this, null))
			return;
		Context context = this.getPageContext();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showLoading();
				int requestCode = TopicRequests.deleteReply(reply.topicId, reply.replyId, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest req, boolean success, Object result,
							Object tag) {
						hideLoading();
						if (success) {
							removeReply(item);
							NotificationEvent event = new NotificationEvent("kt.deletedreply");
							event.obj = reply;
							NotificationCenter.postNotification(event);
						} else {
							CommonUtils.showToast(((KTError) tag).description);
						}
					}
				});
				dispatchRequest(requestCode);
			}
		};
		DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_delete_content), listener, true);
	}
	
	/**
	 * Like confirmDeleteReply but for a sub-reply, deleted by its answer id. On success the owning
	 * row receives event 10 with the answer, so the row updates itself and the reply count is not
	 * changed.
	 */
	private void confirmDeleteSubReply(final ListItem item, final Answer answer) {
		if (!PageUtils.ensureLoggedInWithIntent(this, null))
			return;
		Context context = this.getPageContext();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showLoading();
				int requestCode = TopicRequests.deleteSubReply(answer.replyAnswerId, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest req, boolean success, Object result,
							Object tag) {
						hideLoading();
						if (success) {
							item.onEvent(10, 0, answer);
						} else {
							CommonUtils.showToast(((KTError) tag).description);
						}
					}
				});
				dispatchRequest(requestCode);
			}
		};
		DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_delete_content), listener, true);
	}
	
	/**
	 * Action codes from list items and the header: 0 report, 1 delete, 2 like, 5 unlike a reply; 3
	 * and 1005 open the author's profile; 4 preview one image; 6 reply menu; 7 and 10 open sub-replies; 8
	 * sub-reply menu; 9 profile; 50 gallery; 1001 to 1004 topic delete, report, like and unlike;
	 * 1008 topic menu; 1010 vote.
	 */
	@Override
	public void onItemEvent(final ListItem item, int type, final Object result) {
		switch (type) {
		case 0:
			reportReply((Reply) result);
			break;
		case 1:
			confirmDeleteReply(item, (Reply) result);
			break;
		case 2:
			TopicActions.likeReply(this.getPageContext(), (Reply) result, TopicReplyPage.this);
			break;
		case 3:
		case 1005:
			PageUtils.openUserProfile(this, result);
			break;
		// Case 4 carries a single image URL, which is wrapped in a one-element preview.
		case 4: {
			DraftImage draftImage = new DraftImage();
			draftImage.url = (String) result;
			Intent it = new Intent();
			HashMap<String, Object> data = new HashMap<String, Object>();
			it.putExtra("image_isPreview", true);
			data.put("image_single_url", draftImage);
			PageUtils.showImagePreview(it, data, this);
			break;
		}
		case 5:
			TopicActions.unlikeReply(this.getPageContext(), (Reply) result, TopicReplyPage.this);
			break;
		case 6: {
			ListView listview = (ListView) getView().findViewById(R.id.lanvotec_topicrepley_listview);
			// The menu is anchored to the menu view inside the row that fired the event, found
			// through the row's list position.
			View anchor = PageUtils.findViewForItem(listview, item).findViewById(R.id.kt_item_menu);
			MenuParams mParams = new MenuParams();
			mParams.anchorView = anchor;
			mParams.gravity = Gravity.TOP | Gravity.RIGHT;
			mParams.menu = new CountryAdapter(getPageContext());
			((Activity) getPageContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_topic,
					mParams.menu);
			final Reply replyModel = (Reply) result;
			// Delete is offered only on the user's own reply. Manage needs a logged-in user with a
			// non-zero PermissionModel.role.
			if (!replyModel.creator.isCurrentUser()) {
				mParams.menu.removeItem(R.id.kt_menu_delete);
			}
			if (LoginManager.getCurrentUser() == null || PermissionModel.role == 0) {
				mParams.menu.removeItem(R.id.kt_menu_manage);
			}

			mParams.callback = new MenuPopup.Callback() {
				@Override
				public void onItemSelected(MenuPopup popup, MenuItem menuItem) {
					int id = menuItem.getItemId();
					if (id == R.id.kt_menu_report) {
						reportReply((Reply) result);
					} else if (id == R.id.kt_menu_delete) {
						confirmDeleteReply(item, (Reply) result);
					} else if (id == R.id.kt_menu_manage) {
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("model", replyModel);
						data.put("type", 3);
						ManageReplyPage page = new ManageReplyPage(getPageContext(), null, data);
						presentPage(getPageContext(), page);
					}
				}
				
				@Override
				public void onDismissed(MenuPopup popup) {
				}
			};
			showMenu(mParams);
			break;
		}
		case 7:
		case 10: {
			if (topicModel == null) {
				return;
			}
			// A demoted topic blocks opening sub-replies and shows the "reply locked" toast
			// instead.
			if (topicModel.demoted) {
				CommonUtils.showToast(R.string.kt_tip_reply_locked);
				break;
			}
			if (PageUtils.ensureLoggedInWithIntent(this, null)) {
				HashMap<String, Object> data = new HashMap<String, Object>(1);
				data.put("model", (Reply) result);
				// Code 10 opens the keyboard only when the topic is visible, and code 7 never
				// opens it.
				if (type == 10) {
					data.put("isShowSoftInput", topicModel.isVisible());
				} else {
					data.put("isShowSoftInput", false);
				}
				SubReplyDetailPage controller = new SubReplyDetailPage(getPageContext(), null, data);
				presentPage(getPageContext(), controller);
			}
			break;
		}
		case 8: {
			if (!PageUtils.ensureLoggedInWithIntent(this, null)) {
				break;
			}
			// For code 8 the result is a map holding the tapped view under "selectview" and the
			// Answer under "replymodel".
			HashMap<String, Object> map = (HashMap<String, Object>) result;
			View selectView = (View) map.get("selectview");
			showReplyMenu((Answer) map.get("replymodel"), selectView, item);
			break;
		}
		case 9: {
			UserModel user = (UserModel) result;
			HashMap<String, Object> page = new HashMap<String, Object>();
			page.put("model", user);
			// This profile page is created and presented with the application context, not the
			// page context used by the other cases.
			UserProfileView profileController = new UserProfileView(SdkCore.getAppContext(), null, page);
			this.presentPage(SdkCore.getAppContext(), profileController);
			break;
		}
		case 50: {
			String clickedImageUrl = (String) result;
			// Gallery order is topic images first, then vote option icons with a non-empty URL. The
			// clicked image's position is computed against this same list.
			ArrayList<DraftImage> images = new ArrayList<DraftImage>();
			if (topicModel.getImages() != null) {
				for (String url : topicModel.getImages()) {
					DraftImage draftImage = new DraftImage();
					draftImage.url = url;
					images.add(draftImage);
				}
			}
			if (topicModel.voteData != null && topicModel.voteData.options != null) {
				for (Vote.VoteOption option : topicModel.voteData.options) {
					if (!TextUtils.isEmpty(option.iconUrl)) {
						DraftImage draftImage = new DraftImage();
						draftImage.url = option.iconUrl;
						images.add(draftImage);
					}
				}
			}
			// The position found here indexes into the images list built above and is passed to
			// the preview as its starting image.
			int position = TopicActions.findImagePosition(ItemAdapter.ofView(replyListView), clickedImageUrl, images);
			Intent it = new Intent();
			HashMap<String, Object> data = new HashMap<String, Object>();
			it.putExtra("image_isPreview", true);
			it.putExtra("image_postion", position);
			it.putExtra("promote_enabled", true);
			data.put("image_urls", images);
			PageUtils.showImagePreview(it, data, this);
			break;
		}
		case 1001:
			TopicActions.deleteTopic(getPageContext(), (Topic) result, TopicReplyPage.this);
			break;
		case 1002:
			TopicActions.reportTopic(getPageContext(), (Topic) result, TopicReplyPage.this);
			break;
		case 1003:
			TopicActions.likeTopic(this.getPageContext(), (Topic) result, TopicReplyPage.this);
			break;
		case 1004:
			TopicActions.unlikeTopic(this.getPageContext(), (Topic) result, TopicReplyPage.this);
			break;
		case 1008: {
			// The topic menu is anchored to the first kt_item_menu view found in the page, which
			// belongs to the header.
			View anchor = getView().findViewById(R.id.kt_item_menu);
			MenuParams mParams = new MenuParams();
			mParams.anchorView = anchor;
			mParams.gravity = Gravity.TOP | Gravity.RIGHT;
			mParams.menu = new CountryAdapter(getPageContext());
			((Activity) getPageContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_topic,
					mParams.menu);
			final Topic model = (Topic) result;
			if (!model.creator.isCurrentUser()) {
				mParams.menu.removeItem(R.id.kt_menu_delete);
			}
			// For the topic menu, manage depends on the current user's role, not on PermissionModel.role.
			if (LoginManager.getCurrentUser() == null || LoginManager.getCurrentUser().role == 0) {
				mParams.menu.removeItem(R.id.kt_menu_manage);
			}

			mParams.callback = new MenuPopup.Callback() {
				@Override
				public void onItemSelected(MenuPopup popup, MenuItem menuItem) {
					int id = menuItem.getItemId();
					if (id == R.id.kt_menu_report) {
						TopicActions.reportTopic(getPageContext(), (Topic) result, TopicReplyPage.this);
					} else if (id == R.id.kt_menu_delete) {
						TopicActions.deleteTopic(getPageContext(), (Topic) result, TopicReplyPage.this);
					} else if (id == R.id.kt_menu_manage) {
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("model", model);
						data.put("type", 1);
						ManageReplyPage page = new ManageReplyPage(getPageContext(), null, data);
						presentPage(getPageContext(), page);
					}
				}
				
				@Override
				public void onDismissed(MenuPopup popup) {
				}
			};
			showMenu(mParams);
			break;
		}
		case 1010:
			if (PageUtils.ensureLoggedInWithIntent(this, null)) {
				// The static click flag and the header's vote button are both disabled before the
				// request is sent.
				VoteItem.clickDisabled = true;
				topicHeader.voteButton.setEnabled(false);
				TopicRequests.submitVote(topicModel.topicId + "", (String) result,
						new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest req, boolean success,
							Object successObj, Object failureObj) {
						if (isDestroyed())
							return;
						if (success) {
							// On success the chosen option is stored in the topic's tag and
							// styleValue is incremented by one vote. The header then gets event 2
							// with arg 1, or arg 0 on failure, along with the response object.
							topicModel.tag = (String) result;
							topicModel.styleValue++;
							topicHeader.onEvent(2, 1, successObj);
							if (voteCampaignView != null) {
								updateVoteText();
							}
						} else {
							topicHeader.onEvent(2, 0, failureObj);
							// Error code 150103 has its own toast, and every other failure goes
							// through the generic error display.
							if (((KTError) failureObj).code == 150103) {
								CommonUtils.showToast(R.string.kt_error_150103);
							} else {
								PageUtils.showError(failureObj);
							}
						}
					}
				});
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the delete-only menu for a sub-reply, with manage and report always removed. Delete is
	 * kept for the author, and also for any user whose role is non-zero. The current user must be
	 * logged in, which case 8 checks before calling this method.
	 */
	private void showReplyMenu(final Answer replyModel, View anchorView, final ListItem item) {
		MenuParams mParams = new MenuParams();
		mParams.anchorView = anchorView;
		mParams.menu = new CountryAdapter(getPageContext());
		((Activity) getPageContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_topic,
				mParams.menu);
		if (!replyModel.creator.userId.equals(LoginManager.getCurrentUser().userId)
				&& LoginManager.getCurrentUser().role == 0) {
			mParams.menu.removeItem(R.id.kt_menu_delete);
		}
		mParams.menu.removeItem(R.id.kt_menu_manage);
		mParams.menu.removeItem(R.id.kt_menu_report);
		mParams.callback = new MenuPopup.Callback() {
			@Override
			public void onItemSelected(MenuPopup popup, MenuItem menuItem) {
				if (menuItem.getItemId() == R.id.kt_menu_delete) {
					confirmDeleteSubReply(item, replyModel);
				}
			}
			
			@Override
			public void onDismissed(MenuPopup popup) {
			}
		};
		// Fully qualified because the imported widget MenuPopup has the same simple name as this
		// helper class.
		com.elmetia.core.helper.MenuPopup.showMenu((Activity) getPageContext(), mParams);
	}
	
	/**
	 * Rewrites only the banner text with the new styleValue; the caller checks that
	 * voteCampaignView is non-null.
	 */
	private void updateVoteText() {
		KTCompoundText ktText = (KTCompoundText) voteCampaignView.findViewById(R.id.kt_content);
		ktText.setImageText(CommonUtils.formatString(SdkCore.getAppContext().getString(
				R.string.kt_vote_is_ongoing), new Object[] { CommonUtils.insertSeparators(topicModel.styleValue + "",
				3) }));
	}
	
	@Override
	protected void handleNotification(NotificationEvent e) {
		super.handleNotification(e);
		if(e.matchesName("kt.createdreply")) {
			// The created reply counts against previousModel; reloadItems reloads the replies from
			// the start.
			previousModel.replyCount++;
			topicHeader.refresh(true);
			reloadItems();
		} else if(e.matchesName("kt.deletedtopic")) {
			pushPage(getPageContext());
		} else if (e.matchesName("kt.scrollup")) {
			if(!topicModel.isVisible())
				return;
			if(addButton == null)
				return;
			// Slides the add button out. fillAfter keeps it at its off-screen end position, and it
			// is disabled at the end so the hidden button ignores taps.
			Animation animation = AnimationUtils.loadAnimation(getPageContext(), R.anim.lanvotec_bottom_out);
			animation.setFillAfter(true);
			animation.setInterpolator(new OvershootInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					if (addButton != null)
						addButton.setEnabled(false);
				}
				
			});
			addButton.startAnimation(animation);
		} else if (e.matchesName("kt.scrolldown")) {
			if(!topicModel.isVisible())
				return;
			if(addButton == null)
				return;
			// Slides the add button back in; it is re-enabled and made visible as the animation
			// starts, undoing the scroll-up branch.
			Animation animation = AnimationUtils.loadAnimation(getPageContext(), R.anim.lanvotec_bottom_in);
			animation.setInterpolator(new OvershootInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (addButton != null) {
						addButton.setEnabled(true);
						addButton.setVisibility(View.VISIBLE);
					}
				}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation) {
					if (addButton == null) {
						return;
					}
				}
				
			});
			addButton.startAnimation(animation);
		} else if (e.matchesName("kt.likedtopic")) {
			// Counters and flags change only when the event's topic id matches previousModel, so
			// events for other topics are ignored; header event 1 redraws it.
			final Topic topic = (Topic) e.obj;
			if (previousModel != null && topic.topicId == previousModel.topicId) {
				previousModel.likeCount++;
				previousModel.liked = true;
				if (!isDestroyed() && topicHeader != null) {
					topicHeader.onEvent(1, 0, null);
				}
			}
		} else if (e.matchesName("kt.unlikedtopic")) {
			Topic topic = (Topic) e.obj;
			if (previousModel != null && topic.topicId == previousModel.topicId) {
				previousModel.likeCount--;
				previousModel.liked = false;
				if (!isDestroyed() && topicHeader != null) {
					topicHeader.onEvent(1, 0, null);
				}
			}
		} else if (e.matchesName("kt.favoritedtopic")) {
			Topic topic = (Topic) e.obj;
			if (previousModel != null && topic.topicId == previousModel.topicId) {
				previousModel.favoriteCount++;
				previousModel.favorited = true;
				// The favorite state is applied to previousModel, but updateFavoriteState compares
				// the button with topicModel.favorited.
				updateFavoriteState(true);
			}
		} else if (e.matchesName("kt.unfavoritedtopic")) {
			Topic topic = (Topic) e.obj;
			if (previousModel != null && topic.topicId == previousModel.topicId) {
				previousModel.favoriteCount--;
				previousModel.favorited = false;
				updateFavoriteState(true);
			}
		} else if (LoginManager.isLoginEvent(e)) {
			// A login reloads the whole topic, so per-user fields such as liked, favorited and the
			// menu permissions are fetched again.
			loadTopic();
		} else if (e.matchesName("kt.likedreply") || e.matchesName("kt.unlikedreply")) {
			Reply replyModel = (Reply) e.obj;
			// Like events look up the row by the reply's key. Report and delete events below look
			// it up by the reply id as a string.
			ListItem item = PageUtils.findItemByTag(replyListView, replyModel.getKey());
			if (item != null) {
				item.onEvent(2, 0, null);
				item.bindAdapterView(replyListView);
			}
		} else if (e.matchesName("kt.reportedtopic")) {
			if (!isDestroyed()) {
				pushPage(getPageContext());
			}
		} else if (e.matchesName("kt.reportedreply")) {
			Reply replyModel = (Reply) e.obj;
			// A reported reply's row is removed without changing the reply counts, unlike
			// removeReply.
			ListItem item = PageUtils.findItemByTag(replyListView, String.valueOf(replyModel.replyId));
			if (item != null) {
				ItemAdapter adapter = ItemAdapter.ofView(replyListView);
				adapter.removeItem(item);
				adapter.notifyChanged();
			}
		} else if (e.matchesName("kt.deletedreply")) {
			// A reply this page removed itself is no longer in the list.
			ListItem item = PageUtils.findItemByTag(replyListView, String.valueOf(((Reply) e.obj).replyId));
			if (item != null) {
				removeReply(item);
			}
		} else if (e.matchesName("kt.locktopicchange")) {
			Topic topic = (Topic) e.obj;
			if (previousModel != null) {
				// The lock state is copied only onto previousModel, but the header is redrawn even
				// when previousModel is null.
				previousModel.locked = topic.locked;
			}
			if (!isDestroyed() && topicHeader != null) {
				topicHeader.onEvent(1, 0, null);
			}
		} else if (e.matchesName("kt.highlighttopicchange") || e.matchesName("kt.unhighlighttopicchange")) {
			Topic topic = (Topic) e.obj;
			if (previousModel != null) {
				previousModel.highlighted = topic.highlighted;
			}
			if (!isDestroyed() && topicHeader != null) {
				topicHeader.onEvent(1, 0, null);
			}
		}
	}
	
	@Override
	public int[] getBindAdapterIds() {
		return new int[] { R.id.lanvotec_topicrepley_listview };
	}
	
	@Override
	protected ListView findListView() {
		return (ListView) getView().findViewById(R.id.lanvotec_topicrepley_listview);
	}
	
	@Override
	protected int[] getFooterTexts() {
		return new int[] { R.string.kt_no_more_reply, R.string.kt_no_reply_yet };
	}
}
