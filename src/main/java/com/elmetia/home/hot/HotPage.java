/*
 * Builds the community home screen from an XML resource that lists section keys with on/off
 * values, inflating one layout per enabled section in that order and filling them from one
 * hot-feed request. The response handler copies topics, images, videos, collections and games into
 * the page's lists, then posts message 0 so handleMessage runs bindSections. When active users are
 * enabled, the handler also starts a second request whose callback posts message 1 for
 * bindActiveUserSection. A main-looper handler advances the topic pager on a timer; it is started
 * on resume and by bindTopics, and stopped on pause and destroy. Item taps reach onItemEvent and
 * open collection, profile or topic reply pages.
 */
package com.elmetia.home.hot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetDownloadRequest;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.elmetia.account.ui.UserProfileView;
import com.elmetia.adapter.CollectionCell;
import com.elmetia.adapter.HotGameItem2;
import com.elmetia.adapter.HotImageItem;
import com.elmetia.adapter.HotTopicItem;
import com.elmetia.adapter.HotUserItem;
import com.elmetia.adapter.HotVideoItem;
import com.elmetia.adapter.ItemRow;
import com.elmetia.analytics.EventTracker;
import com.elmetia.core.AppConfig;
import com.elmetia.core.EmojiPagerAdapter;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.LoadFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.draft.CollectionDetailController;
import com.elmetia.draft.CollectionsListController;
import com.elmetia.draft.TopicReplyPage;
import com.elmetia.model.Collection2;
import com.elmetia.model.Game;
import com.elmetia.model.JsonModel;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.Paginator;
import com.elmetia.model.Topic;
import com.elmetia.model.UserModel;
import com.elmetia.msgbox.MsgBoxListPage;
import com.elmetia.net.NetManager;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.pagination.TopicFeed;
import com.elmetia.sdk.R;
import com.elmetia.support.v4.view.ViewPager;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.tools.CommonUtils;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.KTListViewInScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 首页
 */
@TargetApi(5)
public class HotPage extends BasePage implements EmojiInputListener {

	/**
	 * Passed as the inbox button's id in createTitleBar and again to
	 * PageUtils.setNewMessageVisible, which links the new-message indicator to that button.
	 */
	private static int HOT_REQUEST_ID = 999;

	/**
	 * Backing lists for the sections: the response handlers clear and refill them, the bind
	 * methods read them, and onDestroy sets them to null.
	 */
	private ArrayList<Topic> topics = new ArrayList<Topic>();
	private ArrayList<Topic> videos = new ArrayList<Topic>();
	private ArrayList<Collection2> collections = new ArrayList<Collection2>();
	private ArrayList<Topic> images = new ArrayList<Topic>();
	private ArrayList<Game> games = new ArrayList<Game>();
	private ArrayList<JsonModel> activeUsers = new ArrayList<JsonModel>();

	private EmojiPagerAdapter topicAdapter;
	private EmojiPagerAdapter videoAdapter;
	private ItemAdapter collectionAdapter;
	private EmojiPagerAdapter imageAdapter;
	private ItemAdapter gameAdapter;
	private ItemAdapter activeUserAdapter;
	private AdapterView.OnItemClickListener gameClickListener;
	private AdapterView.OnItemClickListener activeUserClickListener;
	private boolean gamesShown;
	private boolean activeUsersShown;
	/**
	 * Copied from the feed on each hot response; bindCollections adds the "more" footer when it is
	 * true and removes it when it is false.
	 */
	private boolean hasMoreCollections = false;
	private View collectionsFooter;
	/**
	 * Created lazily in startAutoScroll on the main looper; stopAutoScroll(true) drops it, so the
	 * next start builds a new one.
	 */
	private Handler autoScrollHandler;
	/**
	 * Counts auto-scroll ticks and is not reset by a rebind, so after new data the pager moves to
	 * scrollPosition modulo the new page count.
	 */
	private int scrollPosition;
	private View rootView;
	/**
	 * Null until inflateSections runs; isSectionEnabled iterates it, so every bind and response
	 * step depends on that call having happened first.
	 */
	private ArrayList<LandingItem> landingItems;

	public HotPage(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void configure(PageConfig inout_pageConfig) {
		super.configure(inout_pageConfig);
		inout_pageConfig.layoutId = R.layout.lanvotec_hot_layout;
		inout_pageConfig.pageName = "home";
		inout_pageConfig.trackPageView = true;
		inout_pageConfig.showTitleBar = true;
	}

	@Override
	protected String[] getEventNames() {
		// handleNotification treats the topic and reply events as a reason to refetch the hot
		// feed, and the message-status event as a reason to update the inbox indicator.
		return new String[] { "kt.createdreply", "kt.deletedreply", "kt.createdtopic", "kt.deletedtopic", "kt.newmsgstatus.changed" };
	}

	@Override
	public void onPause(Context context) {
		// Passing false only clears pending ticks; the handler is kept so onResume can restart
		// scrolling with it.
		stopAutoScroll(false);
		super.onPause(context);
	}

	@Override
	public void onDestroy(Context context) {
		// The response handlers and the auto-scroll callback return early when isDestroyed() is
		// true, before they reach these fields.
		topics = null;
		videos = null;
		collections = null;
		images = null;
		games = null;
		activeUsers = null;
		topicAdapter = null;
		videoAdapter = null;
		collectionAdapter = null;
		imageAdapter = null;
		gameAdapter = null;
		activeUserAdapter = null;
		gameClickListener = null;
		activeUserClickListener = null;
		hasMoreCollections = false;

		// Passing true removes the pending tick and also drops the handler, so nothing can queue
		// further ticks on it.
		stopAutoScroll(true);
		super.onDestroy(context);
	}

	@Override
	protected View createTitleBar(Context context) {
		// The cast requires the page to be hosted in an Activity; the inbox page opened by the
		// button is built with that activity.
		final Activity activity = (Activity) context;

		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.title = context.getString(R.string.kt_whats_hot);
		// Tapping the inbox icon opens the message list page; the work is done in onSafeClick.
		config.addButton(R.drawable.lanvotec_icon_inbox, new ThrottledClickListener() {

			@Override
			public void onSafeClick(View v) {
				MsgBoxListPage msgBox = new MsgBoxListPage(activity, null, null);
				showPage(activity, msgBox);
			}
		}, HOT_REQUEST_ID, false);
		View titleBar = TitleBarBuilder.createTitleBar(context, this, config);
		return titleBar;
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		this.rootView = rootView;
		// The section layout must be read before refreshAll, because every response callback calls
		// isSectionEnabled, which iterates landingItems.
		inflateSections();
		updateNewMessageVisibility();
		refreshAll(rootView);

		// pageSource comes from BasePage; only the value "show" reports the "community_open" task
		// as complete.
		if ("show".equals(pageSource)) {
			CommonUtils.notifyIntegrateTaskComplete("community_open");
		}
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// The action is read from OverlayController's launch intent, not from this page's own
		// intent.
		final String action = OverlayController.getLaunchIntent().getStringExtra("action");
		// When the launch intent asks for the inbox and that action is not yet handled, the inbox
		// is presented and auto-scroll is not restarted on this resume.
		if ("action-open-msgbox".equals(action) && !OverlayController.isActionHandled("action-open-msgbox")) {
			MsgBoxListPage msgBox = new MsgBoxListPage(context, null, null);
			presentPageFromContext(msgBox);
		} else {
			startAutoScroll();
		}
	}

	private void inflateSections() {
		// Sections are appended to this LinearLayout in the order the items appear in the config
		// resource, so that order sets the order on screen.
		final ViewGroup root = (ViewGroup) getContentView();
		LinearLayout llTopicWrap = (LinearLayout) root.findViewById(R.id.lanvotec_hot_page_layout);
		landingItems = readLandingConfig();
		final Context sysContext = SdkCore.getAppContext();
		LayoutInflater inflater = LayoutInflater.from(sysContext);
		// Disabled items and keys matching no branch inflate nothing; video also needs the video
		// feature flag and games need KTBaseInfo switch 0, the same checks bindSections applies
		// again.
		for (LandingItem l : landingItems) {

			if (l.key.equals("featuredTopic") && l.enabled) {
				inflater.inflate(R.layout.lanvotec_hot_topic_layout, llTopicWrap);

			} else if (l.key.equals("featuredCollections") && l.enabled) {
				inflater.inflate(R.layout.lanvotec_hot_collections_layout, llTopicWrap);

			} else if (l.key.equals("featuredVideo") && l.enabled && FeatureFlags.videoFeature.isEnabled()) {
				inflater.inflate(R.layout.lanvotec_hot_video_layout, llTopicWrap);

			} else if (l.key.equals("featuredImage") && l.enabled) {
				inflater.inflate(R.layout.lanvotec_hot_image_layout, llTopicWrap);

			} else if (l.key.equals("promotedGames") && l.enabled && KTBaseInfo.isSwitchOn(0)) {
				inflater.inflate(R.layout.lanvotec_hot_game_layout, llTopicWrap);

			} else if (l.key.equals("activeUsers") && l.enabled) {
				inflater.inflate(R.layout.lanvotec_hot_activeuser_layout, llTopicWrap);
			}
		}

	}
	

	/*
	 * 是否customize 首页
	 */
	private boolean isSectionEnabled(String key) {
		// The first item with a matching key decides the result; a key missing from the config
		// counts as disabled.
		for (LandingItem li : landingItems) {
			if (li.key.equals(key)) {
				return li.enabled;
			}
		}
		return false;

	}

	/**
	 * One item tag from the landing config: a section key and whether it is enabled.
	 */
	static class LandingItem {
		public String key;
		public boolean enabled;

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void setKey(String key) {
			this.key = key;
		}
	}

	private ArrayList<LandingItem> readLandingConfig() {
		ArrayList<LandingItem> itemset = new ArrayList<LandingItem>();
		final Context sysContext = SdkCore.getAppContext();
		Resources res = sysContext.getResources();
		XmlResourceParser parser = res.getXml(R.xml.kt_landing_page_config);
		try {
			// Walks the pull parser event by event until the end of the document; only START_TAG
			// events named "item" produce a LandingItem.
			while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlResourceParser.START_TAG) {
					String tag = parser.getName();
					if (tag.equals("item")) {
						LandingItem item = new LandingItem();
						// The key is read by attribute name but the flag by position: attribute
						// index 1 must hold an integer, so "1" gives enabled and "0" gives
						// disabled.
						String key = parser.getAttributeValue(null, "key");
						item.setKey(key);
						boolean enabled = Integer.parseInt(parser.getAttributeValue(1)) > 0;
						item.setEnabled(enabled);
						itemset.add(item);
					}
				}
				parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			parser.close();
		}
		return itemset;
	}

	private void updateNewMessageVisibility() {
		// The indicator on the inbox button is shown or hidden according to LoadFlags.isSet(1).
		PageUtils.setNewMessageVisible(this, HOT_REQUEST_ID, LoadFlags.isSet(1));

		SdkCore.getAppContext();
	}

	private void refreshAll(View view) {
		// The loading view stays until the response handler calls hideLoading.
		showLoading();
		requestHotList(SdkCore.getAppContext(), false);
	}

	private void requestHotList(Context context, boolean refresh) {
		NetManager.RequestOptions options = NetManager.RequestOptions.obtain();
		// refresh is off for the first load and on for refreshes triggered by pull-to-refresh or
		// topic and reply events.
		options.refresh = refresh;
		// The same timeout and flags are used by requestActiveUsers.
		options.timeout = AppConfig.cacheExpireShort;
		options.addFlags(2);
		// Each call attaches a new response handler; all binding happens later from that handler.
		KTNetRequest request = TopicRequests.createHotRequest(options, createHotResponseHandler());
		sendRequest(request);

	}

	private void bindSections() {

		// Returns early when the content view is gone, so a message that arrives after teardown
		// does nothing.
		final View root = getContentView();
		if (root == null) {
			return;
		}
		final View vTopicWrap = root.findViewById(R.id.lanvotec_hot_topic_vp);
		final View vVideoWrap = root.findViewById(R.id.lanvotec_hot_video_layout);
		final View vCollectionWrap = root.findViewById(R.id.lanvotec_hot_collections_layout);
		final View vImageWrap = root.findViewById(R.id.lanvotec_hot_lvimage_fl);
		final View vTopicGameWrap = root.findViewById(R.id.lanvotec_hot_topic_rl_bottom);
		// Topics need only a non-null list, while the other sections also need at least one entry.
		if (isSectionEnabled("featuredTopic") && topics != null) {
			if (vTopicWrap != null) {
				vTopicWrap.setVisibility(View.VISIBLE);
			}
			bindTopics(topics);
		} else {
			if (vTopicWrap != null) {
				vTopicWrap.setVisibility(View.GONE);
			}
		}
		if (isSectionEnabled("featuredVideo") && videos != null && videos.size() > 0 && FeatureFlags.videoFeature.isEnabled()) {
			if (vVideoWrap != null) {
				vVideoWrap.setVisibility(View.VISIBLE);
			}
			bindVideos(videos);

		} else {
			if (vVideoWrap != null) {
				vVideoWrap.setVisibility(View.GONE);
			}

		}
		if (isSectionEnabled("featuredCollections") && collections != null && collections.size() > 0) {
			if (vCollectionWrap != null) {
				vCollectionWrap.setVisibility(View.VISIBLE);
			}
			bindCollections(collections);

		} else {
			if (vCollectionWrap != null) {
				vCollectionWrap.setVisibility(View.GONE);
			}
		}

		if (isSectionEnabled("featuredImage") && images != null && images.size() > 0) {
			if (vImageWrap != null) {
				vImageWrap.setVisibility(View.VISIBLE);
			}
			bindImages(images);
		} else {
			if (vImageWrap != null) {
				vImageWrap.setVisibility(View.GONE);
			}

		}

		if (isSectionEnabled("promotedGames") && games != null && games.size() > 0 && KTBaseInfo.isSwitchOn(0)) {
			if (vTopicGameWrap != null) {
				vTopicGameWrap.setVisibility(View.VISIBLE);

			}
			bindGames(games);
		} else {
			if (vTopicGameWrap != null) {
				vTopicGameWrap.setVisibility(View.GONE);
			}
		}

		// Active users are shown separately in bindActiveUserSection, after their own request returns.
		if (isSectionEnabled("activeUsers")) {
		}
		// showContent runs here and again in bindActiveUserSection, whichever message is handled.
		showContent();
	}

	private void bindActiveUserSection() {

		final View root = getContentView();
		if (root == null) {
			return;
		}

		// If the active-user request failed, the list keeps what it held before, so an earlier
		// load stays visible; an empty list hides the section.
		if (isSectionEnabled("activeUsers") && activeUsers != null && activeUsers.size() > 0) {
			final View vActiveuserWrap = root.findViewById(R.id.lanvotec_hot_activeuser_layout);
			if (vActiveuserWrap != null) {
				vActiveuserWrap.setVisibility(View.VISIBLE);
			}
			bindActiveUsers(activeUsers);
		} else {
			final View vActiveuserWrap = root.findViewById(R.id.lanvotec_hot_activeuser_layout);
			if (vActiveuserWrap != null) {
				vActiveuserWrap.setVisibility(View.GONE);
			}
		}
		showContent();
	}

	private void bindGameClickListener(View root) {
		// The listener is built once and reused on rebinds; it reads gameAdapter at click time, so
		// it follows the adapter set by the latest bindGames.
		if (gameClickListener == null) {
			gameClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					HotGameItem2 item = (HotGameItem2) gameAdapter.getItem(position);
					if (item != null) {
						Game game = (Game) item.getModel();
						if (game != null) {
							final String schemeUrl = game.schemeUrl;
							// A game without a scheme URL ignores the tap and logs no event.
							if (schemeUrl != null) {
								EventTracker.logEvent(getPageContext(), "elmetia_cross_promotion_main", null);
								CommonUtils.openUrl(schemeUrl);
							}
						}
					}
				}
			};
		}
		// The cast and the call need the games layout to be inflated, which bindSections only
		// reaches when that section is shown.
		HorizontalListView hListView = (HorizontalListView) root.findViewById(R.id.lanvotec_hot_game_lv);
		hListView.setOnItemClickListener(gameClickListener);
	}
	
	private void bindActiveUserClickListener(View root) {
		// Follows the game listener's pattern: it is created once and looks up activeUserAdapter
		// when tapped.
		if (activeUserClickListener == null) {
			activeUserClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					HotUserItem item = (HotUserItem) activeUserAdapter.getItem(position);
					if (item != null) {
						UserModel userModel = (UserModel) item.getModel();
						if (userModel != null) {
							// UserProfileView receives the tapped user under the "model" key.
							HashMap<String, Object> params = new HashMap<String, Object>();
							EventTracker.logEvent(getPageContext(), "elmetia_cross_active_users_main", null);
							params.put("model", userModel);
							UserProfileView userPage = new UserProfileView(getPageContext(), null, params);
							presentPage(getPageContext(), userPage);
						}
					}
				}
			};
		}
		HorizontalListView hListView = (HorizontalListView) root.findViewById(R.id.lanvotec_hot_activeuser_lv);
		hListView.setOnItemClickListener(activeUserClickListener);
	}

	private KTNetRequestAdapter createHotResponseHandler() {
		return new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object model, Object errorMessage) {
				// A response that arrives after the page is destroyed is dropped before any view
				// or list is touched.
				if (isDestroyed()) {
					return;
				}
				hideLoading();
				if (success) {
					int i = 0;
					// On success the model is a TopicFeed; a null feed hides the loading view but
					// binds nothing.
					TopicFeed feed = (TopicFeed) model;
					if (feed != null) {

						if (topics != null)
							topics.clear();
						// keep at most five featured topics
						for (Topic t : feed.getTopics()) {
							topics.add(t);
							if (++i > 4) {
								break;
							}
						}
						if (images != null)
							images.clear();
						images.addAll(feed.getTopicImages());
						if (videos != null)
							videos.clear();
						videos.addAll(feed.getTopicVideos());
						getPageContext();

						if (collections != null)
							collections.clear();
						// Stored before message 0 is posted, so bindCollections sees the value
						// from this same response.
						hasMoreCollections = feed.hasMoreCollections();
						collections.addAll(feed.getCollections());

						if (games != null)
							games.clear();
						// Games are kept only when switch 0 and the config both allow them.
						// Otherwise the list stays empty and bindSections hides the section.
						if (feed.getGames().size() > 0 && KTBaseInfo.isSwitchOn(0) && isSectionEnabled("promotedGames")) {
							games.addAll(feed.getGames());
						}

						if (isSectionEnabled("activeUsers")) {
							// The hot request's cache state is passed on as the active-user
							// request's refresh option.
							boolean refresh = ((KTNetDownloadRequest) request).isRefresh();
							// The active-user request only starts after the hot feed arrives, so
							// that section is bound after the others, through message 1.
							requestActiveUsers(refresh);
						}
						Handler handler = getHandler();
						// Binding happens through the page handler: message 0 runs
						// bindSections and message 1 runs bindActiveUserSection.
						getHandler().sendMessage(handler.obtainMessage(0));
					}

				} else {
					// On failure errorMessage is cast to KTError and its description is shown;
					// content is shown at once without rebinding any section.
					CommonUtils.showToast(((KTError) errorMessage).description);
					showContentImmediately();
				}
			}
		};
	}

	protected void requestActiveUsers(boolean refresh) {
		NetManager.RequestOptions options = NetManager.RequestOptions.obtain();
		options.refresh = refresh;
		options.timeout = AppConfig.cacheExpireShort;
		options.addFlags(2);
		// activeUsers is replaced only when the request succeeds with a non-null Paginator.
		KTNetRequest request = TopicRequests.createActiveUsersRequest(options, 15, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object model, Object errorMessage) {
				if (isDestroyed()) {
					return;
				}
				if (success) {
					Paginator feed = (Paginator) model;
					if (feed != null) {
						if (activeUsers != null) {
							activeUsers.clear();
						}
						activeUsers.addAll(feed.getItems());
					}
				}
				// Message 1 is posted on success and on failure, so bindActiveUserSection runs
				// either way and shows or hides the section from whatever the list holds.
				Handler handler = getHandler();
				getHandler().sendMessage(handler.obtainMessage(1));

			}
		});
		sendRequest(request);

	}

	private void bindTopics(ArrayList<Topic> topics) {
		// A new adapter is built from the current topics on every bind, replacing the previous
		// one.
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		listItems.clear();
		int count = topics == null ? 0 : topics.size();
		for (int i = 0; i < count; i++) {
			HotTopicItem item = new HotTopicItem(topics.get(i), this);
			listItems.add(item);
		}
		topicAdapter = new EmojiPagerAdapter(getPageContext(), listItems);
		final ViewPager viewPage = (ViewPager) getContentView().findViewById(R.id.lanvotec_hot_topic_vp);
		viewPage.setAdapter(topicAdapter);
		viewPage.setCurrentItem(0);
		topicAdapter.refresh();

		// Restarting the timer here sends the first tick at once, which can move the pager off
		// page 0 straight away.
		startAutoScroll();
	}

	/*
	 * Advances the topic pager every 5 seconds while it is within the visible area.
	 */
	private void startAutoScroll() {
		// Without a topic adapter there is nothing to page, so scrolling only starts once
		// bindTopics has run.
		if (topicAdapter == null) {
			return;
		}
		if (autoScrollHandler == null) {
			autoScrollHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					// Returning before rescheduling ends the tick chain once the page is
					// destroyed.
					if (isDestroyed()) {
						return false;
					}
					ViewPager imagePager = (ViewPager) getContentView().findViewById(R.id.lanvotec_hot_topic_vp);
					if (imagePager != null) {
						int[] location = new int[2];
						imagePager.getLocationOnScreen(location);
						// The pager advances only while its top edge lies between 0 and the list
						// height plus 90dp; outside that range the tick is skipped but still
						// rescheduled.
						if (location[1] >= 0 && location[1] <= LayoutMetrics.listRect.height() + SysUtils.dip2px(SdkCore.getAppContext(), 90f)) {
							int count = topicAdapter.getItemCount();
							if (count != 0) {
								// Example: with 5 pages and scrollPosition 7, pos is 2 and
								// scrollPosition then becomes 8.
								int pos = (scrollPosition) % count;
								imagePager.a(pos, false);
								scrollPosition++;
							}
						}

						// The next tick is scheduled only while the pager view is found; if it is
						// missing, the chain stops.
						autoScrollHandler.sendEmptyMessageDelayed(0, 5000);
					}
					return false;
				}
			});
		}
		// Clearing pending ticks first keeps a single chain when start is called again, for
		// example from both bindTopics and onResume.
		autoScrollHandler.removeMessages(0);
		autoScrollHandler.sendEmptyMessage(0);
	}

	/**
	 * false keeps the handler for reuse; true also drops it.
	 */
	private void stopAutoScroll(boolean isStopped) {
		if (autoScrollHandler == null) {
			return;
		}
		autoScrollHandler.removeMessages(0);
		if (isStopped) {
			autoScrollHandler = null;
		}
	}

	/**
	 * Groups items two per row, each row built with the content padding dimension. Example: five
	 * items give three rows, the last one holding a single item.
	 */
	private void pairIntoRows(ArrayList<ListItem> listItems, ArrayList<ListItem> rows) {
		rows.clear();
		final Context context = getPageContext();
		for (int i = 0; i < listItems.size(); i += 2) {
			ItemRow row = new ItemRow(context.getResources().getDimensionPixelSize(R.dimen.kt_content_padding));
			if (i < listItems.size()) {
				row.addItem((ListItem) listItems.get(i));
			}
			if (i + 1 < listItems.size()) {
				row.addItem((ListItem) listItems.get(i + 1));
			}
			rows.add(row);
		}
	}

	private void bindImages(ArrayList<Topic> images) {
		final Context context = getPageContext();
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		ArrayList<ListItem> rows = new ArrayList<ListItem>();
		listItems.clear();

		int count = images == null ? 0 : images.size();
		for (int i = 0; i < count; i++) {
			HotImageItem item = new HotImageItem(images.get(i), this);
			listItems.add(item);
		}
		// The image pager pages through these rows, not through single images.
		pairIntoRows(listItems, rows);
		imageAdapter = new EmojiPagerAdapter(getPageContext(), rows);

		Resources res = context.getResources();
		// Orientation comes from the app context's configuration, while the padding dimension
		// comes from the page context.
		Configuration config = SdkCore.getAppContext().getResources().getConfiguration();
		boolean landscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
		int x = res.getDimensionPixelSize(R.dimen.lanvotec_layout_paddingLeft);
		// Example: a list width of 1080 and padding 30 give sideWidth 990 and singleSideW 495. The
		// landscape height is then 495 / 1.5 = 330, and the portrait height is 495 / 0.6666667,
		// truncated to 742.
		int sideWidth = LayoutMetrics.listRect.width() - 3 * x;
		int singleSideW = (sideWidth / 2);
		int height = (int) (landscape ? (singleSideW / 1.5f) : (singleSideW / 0.6666667f));
		final ViewPager viewPage = (ViewPager) getContentView().findViewById(R.id.lanvotec_hot_image_vp);
		// Without the image pager the method returns here, after imageAdapter is built but before
		// it is attached.
		if (viewPage == null) {
			return;
		}
		android.view.ViewGroup.LayoutParams pageLp = viewPage.getLayoutParams();
		pageLp.height = height;
		viewPage.setLayoutParams(pageLp);
		viewPage.setAdapter(imageAdapter);
		viewPage.setCurrentItem(0);
		imageAdapter.refresh();
	}

	private void bindVideos(ArrayList<Topic> videos) {
		final Context context = getPageContext();
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		ArrayList<ListItem> rows = new ArrayList<ListItem>();
		listItems.clear();

		int count = videos == null ? 0 : videos.size();
		for (int i = 0; i < count; i++) {
			HotVideoItem item = new HotVideoItem(videos.get(i), this);
			listItems.add(item);
		}
		// Same two-per-row grouping as pairIntoRows, written out inline.
		for (int i = 0; i < listItems.size(); i += 2) {
			ItemRow row = new ItemRow(getPageContext().getResources().getDimensionPixelSize(R.dimen.kt_content_padding));
			if (i < listItems.size()) {
				row.addItem((ListItem) listItems.get(i));
			}
			if (i + 1 < listItems.size()) {
				row.addItem((ListItem) listItems.get(i + 1));
			}
			rows.add(row);
		}

		final ViewPager viewPage = (ViewPager) getContentView().findViewById(R.id.lanvotec_hot_video_vp);
		if (viewPage == null) {
			return;
		}
		new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT);
		Resources res = context.getResources();
		int x = res.getDimensionPixelSize(R.dimen.lanvotec_layout_paddingLeft);
		int sideWidth = LayoutMetrics.listRect.width() - 3 * x;
		int singleSideW = (sideWidth / 2);
		android.view.ViewGroup.LayoutParams pageLp = viewPage.getLayoutParams();
		// Multiplying before dividing keeps precision in integer math; the height ratio comes from
		// two integer resources.
		pageLp.height = singleSideW * res.getInteger(R.integer.kt_hot_image_short) / res.getInteger(R.integer.kt_hot_image_long);
		viewPage.setLayoutParams(pageLp);
		videoAdapter = new EmojiPagerAdapter(getPageContext(), rows);
		viewPage.setAdapter(videoAdapter);
		viewPage.setCurrentItem(0);
		viewPage.b();
		viewPage.a(new ViewPager.d() {
			@Override
			public void a(int index) {

			}

			@Override
			public void a(int position, float positionOffset, int positionOffsetPixel) {

			}

			@Override
			public void b(int state) {

			}
		});

		videoAdapter.refresh();

	}

	private void bindCollections(ArrayList<Collection2> collections) {
		final ArrayList<ListItem> listItems = new ArrayList<ListItem>();

		int count = collections == null ? 0 : collections.size();
		// At most the first two collections are listed here; when more exist, the footer opens the
		// full list.
		if (count > 2) {
			count = 2;
		}
		for (int i = 0; i < count; i++) {
			CollectionCell item = new CollectionCell(this, collections.get(i));
			listItems.add(item);
		}
		final View root = getContentView();
		final KTListViewInScrollView listView = ((KTListViewInScrollView) root.findViewById(R.id.lanvotec_topic_listview));
		listView.setFocusable(false);
		collectionAdapter = new ItemAdapter(getPageContext(), listView, listItems);
		if (hasMoreCollections) {
			// The footer is added only when the list has none, so repeated binds with more
			// collections do not stack footers.
			if (listView.getFooterViewsCount() == 0) {
				collectionsFooter = ((Activity) getPageContext()).getLayoutInflater().inflate(R.layout.lanvotec_adapterview_footer_home, null);
				TextView textView = (TextView) collectionsFooter.findViewById(R.id.lanvotec_footerview_text);
				final Context sysContext = SdkCore.getAppContext();
				textView.setText(sysContext.getString(R.string.kt_more_collections));
				listView.addFooterView(collectionsFooter);
				collectionsFooter.setOnClickListener(new ThrottledClickListener() {

					@Override
					public void onSafeClick(View v) {
						CollectionsListController controller = new CollectionsListController(getPageContext(), null, null);
						presentPage(getPageContext(), controller);
					}
				});
			}

		} else {
			// Removes the footer saved in collectionsFooter once the feed reports no more
			// collections.
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(collectionsFooter);
			}
		}
		// The adapter is set after the footer has been added or removed.
		listView.setAdapter(collectionAdapter);
	}

	private void bindGames(ArrayList<Game> datas) {
		final Context context = getPageContext();
		if (!gamesShown) {
			gamesShown = true;
		}
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		int count = datas == null ? 0 : datas.size();
		for (int i = 0; i < count; i++) {
			HotGameItem2 item = new HotGameItem2(datas.get(i));
			listItems.add(item);
		}
		final View content = getContentView();
		HorizontalListView listView = (HorizontalListView) content.findViewById(R.id.lanvotec_hot_game_lv);
		gameAdapter = new ItemAdapter(context, listView, listItems);
		listView.setAdapter(gameAdapter);
		listView.setSelection(0);
		// The click listener is attached through rootView, saved in onViewCreated, while the list
		// above is looked up from getContentView.
		bindGameClickListener(rootView);
		gameAdapter.notifyDataSetChanged();
		gameAdapter.notifyChanged();
		KTLog.d("YpHotPage", "setGamesGallery size=" + datas.size());
	}

	private void bindActiveUsers(ArrayList<JsonModel> users) {
		final Context context = getPageContext();
		if (!activeUsersShown) {
			activeUsersShown = true;
		}
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		int count = users == null ? 0 : users.size();
		for (int i = 0; i < count; i++) {
			// Each entry is cast to UserModel, so the active-user feed must hold only user models.
			HotUserItem item = new HotUserItem((UserModel) users.get(i));
			listItems.add(item);
		}
		final View content = getContentView();
		HorizontalListView listView = (HorizontalListView) content.findViewById(R.id.lanvotec_hot_activeuser_lv);
		activeUserAdapter = new ItemAdapter(context, listView, listItems);
		listView.setAdapter(activeUserAdapter);
		listView.setSelection(0);
		bindActiveUserClickListener(rootView);
		activeUserAdapter.notifyDataSetChanged();
		activeUserAdapter.notifyChanged();
		KTLog.d("YpHotPage", "setUserGallery size=" + users.size());
	}


	@Override
	protected void handleNotification(NotificationEvent notification) {
		// Any created or deleted topic or reply refetches the hot feed with refresh set to true.
		if (notification.matchesName("kt.deletedtopic") || notification.matchesName("kt.createdtopic")
				|| notification.matchesName("kt.deletedreply") || notification.matchesName("kt.createdreply")) {
			requestHotList(getPageContext(), true);

		} else if (notification.matchesName("kt.newmsgstatus.changed")) {
			// The indicator is updated only when arg1 is 1; other values leave it unchanged.
			if (notification.arg1 == 1) {
				PageUtils.setNewMessageVisible(this, HOT_REQUEST_ID, LoadFlags.isSet(1));
			}
		}
	}

	@Override
	public int[] getClickableIds() {
		// No ids are collected into this list, so the method returns null.
		ArrayList<Integer> views = new ArrayList<Integer>();
		if (views.isEmpty()) {
			return null;
		} else {
			int[] ret = new int[views.size()];
			int i = 0;
			for (int id : views) {
				ret[i++] = id;
			}

			return ret;
		}
	}

	@Override
	public void onBoundClick(View view) {

	}

	@Override
	protected Hashtable<String, Object> getMoreGameParams() {
		// Extra parameters are returned only when tracking is on and KTBaseInfo switch 1 is set;
		// otherwise the result is null.
		if (FeatureFlags.trackingEnabled && KTBaseInfo.isSwitchOn(1)) {
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			params.put("analytics", "mainpage");
			return params;
		} else {
			return null;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 0 comes from the hot-feed handler and message 1 from the active-user handler;
		// every message, these included, is then passed to the base class.
		switch (msg.what) {
		case 0:
			bindSections();
			break;
		case 1:
			bindActiveUserSection();
			break;
		default:
			break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onItemEvent(ListItem inItem, int inAction, Object inObject) {
		switch (inAction) {
		case 1: {
			Object model = inObject;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("model", model);
			params.put("source", "home_page");
			// Action 1 (a collection cell) opens the collection's page with the item's model,
			// tagged with source "home_page".
			CollectionDetailController collectionPage = new CollectionDetailController(getPageContext(), null, params);
			presentPage(getPageContext(), collectionPage);
		}
			break;
		// These three codes share one handler that opens a profile for inObject through
		// PageUtils.openUserProfile.
		case 1001:
		case 2001:
		case 3001:
			PageUtils.openUserProfile(this, inObject);
			break;
		case 1002:
		case 2002:
		// These codes open the topic's reply page; pageSource records which section the tap came
		// from and stays null for any other item type.
		case 3002: {
			Object model = inObject;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("model", model);
			Intent intent = new Intent();
			String onItemAction = null;
			if (inItem instanceof HotTopicItem) {
				onItemAction = "hot_topics";
			} else if (inItem instanceof HotImageItem) {
				onItemAction = "hot_images";
			} else if (inItem instanceof HotVideoItem) {
				onItemAction = "hot_videos";
			}

			intent.putExtra("pageSource", onItemAction);
			TopicReplyPage discussPage = new TopicReplyPage(getPageContext(), intent, params);
			presentPage(getPageContext(), discussPage);
		}
			break;
		default:
			break;
		}
	}

	@Override
	public int[] getBindAdapterIds() {
		// Ids of the two horizontal lists, games and active users.
		int[] a = { R.id.lanvotec_hot_activeuser_lv, R.id.lanvotec_hot_game_lv };
		return a;
	}

	@Override
	protected boolean isFullScreen() {
		return true;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		requestHotList(getPageContext(), true);
		// The pull indicator completes right after requestHotList returns, without waiting for the
		// response; the sections are rebound later through message 0.
		getPullRefreshView().onRefreshComplete();
	}
}
