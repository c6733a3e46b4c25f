/*
 * Static helpers for topic actions: opening share editors and notification targets, liking,
 * favoriting, reporting and deleting topics and replies, search suggestions, badge drawing and
 * image preview. When the class loads, the static block registers one observer for
 * publish-completion and topic/reply change events, and creates a main-looper Handler. The public
 * share and open methods only post message codes 1 to 5 to that Handler, which builds the draft
 * editor, reply page or collection page on the main thread. The like, favorite and reply methods
 * first check login and then send a TopicRequests call. On success they change the model and post
 * a NotificationEvent, and the observer answers the topic events by dropping cached topic
 * responses. Drafts are published through one shared TaskQueue that is created on first use.
 */
package com.elmetia.draft;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.NetUtils;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.Task;
import com.lanvotec.util.TaskQueue;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.MenuPopup;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.topic.ui.DialogUtils;
import com.elmetia.model.Collection2;
import com.elmetia.model.DraftImage;
import com.elmetia.model.Reply;
import com.elmetia.model.SearchRecord;
import com.elmetia.model.SearchResult;
import com.elmetia.model.Topic;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.page.BasePage;
import com.elmetia.tagging.Tagging;
import com.elmetia.topic.TopicDraft;
import com.elmetia.topic.TopicDraftManager;
import com.elmetia.topic.TopicPublishTask;
import com.elmetia.feed.cell.FeedItem;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.tools.CommonUtils;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PageNavigator;
import com.elmetia.widget.menu.CountryAdapter;
import com.elmetia.widget.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 关于topic的一些动作信息
 *
 * 1. 编辑器相关跳转 <br>
 * 1.1 quickShare shareScreenshot<br>
 * 1.2 quickShare quickShareImage<br>
 */
@TargetApi(8)
public class TopicActions {

	/**
	 * Created in the static block on the main looper. The public entry methods post message codes
	 * 1 to 5 here, so pages are built and shown on the main thread whatever thread the caller
	 * uses.
	 */
	private static Handler				  handler;
	/**
	 * Holds the last input given to loadSearchSuggestions, trimmed when non-empty. The search
	 * response reads it when it arrives, so a later call that stores an empty value makes a
	 * pending response dismiss the popup instead of showing it.
	 */
	private static String				  searchKeyword;
	/**
	 * Shared publish queue, created on the first getTaskQueue call.
	 */
	private static TaskQueue			  taskQueue;
	/**
	 * Badge drawable built the first time setRecommendedTopicText or setRecommendedText runs, then
	 * reused for every view.
	 */
	private static BitmapDrawable			recommendedTagDrawable;
	
	
	static {
		// One observer serves all seven event names registered below and tells them apart inside
		// update.
		Observer observer=new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				// With the global flag off, every event is ignored, including the cache clearing
				// below.
				if (!FeatureFlags.enabled) {
                    return;
				}
				// Anything that is not a NotificationEvent is ignored.
				if (data == null || !(data instanceof NotificationEvent)) {
					return;
				}
				
				NotificationEvent ev=(NotificationEvent) data;
				
				// Only completion events whose obj is "topic" are counted, and extra must then be
				// a List<Task>. States 3 and 4 count as failures; the toast appears only while
				// ElmeTia is showing, so a background publish finishes silently.
				if (ev.matchesName("kt.queuedtask.execute.complete")) {
					if ("topic".equals(ev.obj)) {
                        int completed = 0;
                        int failed = 0;
						List<Task> list=(List<Task>) ev.extra;
                        // Example: three tasks with states 2, 3 and 4 give completed 1 and failed
                        // 2, so the partial-failure toast is built with 2. A task in any other
                        // state counts toward neither total.
                        for (Task task : list) {
                            if (task.state == 2) {
                                ++completed;
                            }
                            if (task.state == 3 || task.state == 4) {
                                ++failed;
                            }
                        }
                        if (ElmeTia.isShowing()) {
                            if (failed == 0) {
								CommonUtils.showToast(R.string.kt_create_topic_success);
							} else {
								// The failure count is formatted into the kt_upload_failed_part
								// string as its only argument.
								String tips=CommonUtils.formatString(SdkCore.getAppContext().getResources().getString(R.string.kt_upload_failed_part), new Object[]{failed});
								CommonUtils.showToast(tips);
							}
                        }
					}
				} else if (ev.matchesName("kt.likedtopic") || ev.matchesName("kt.unlikedtopic") ||
                        ev.matchesName("kt.unfavoritedtopic") || ev.matchesName("kt.favoritedtopic") ||
                        ev.matchesName("kt.createdreply") || ev.matchesName("kt.deletedreply")) {
                    // A like, unlike, favorite, unfavorite, reply-created or reply-deleted event
                    // removes every cached network entry whose key starts with the topic request
                    // prefix, so stale counts are not served from cache.
                    NetUtils.removeByPrefix(TopicRequests.getCachePrefix());
                }
			}
		};
		
		// Registration happens once, when the class is first loaded, so none of these events are
		// observed before some member of TopicActions is first used.
		NotificationCenter.addObserver(observer, "kt.queuedtask.execute.complete");
		
		NotificationCenter.addObserver(observer, "kt.likedtopic");
		NotificationCenter.addObserver(observer, "kt.unlikedtopic");
		NotificationCenter.addObserver(observer, "kt.unfavoritedtopic");
		NotificationCenter.addObserver(observer, "kt.favoritedtopic");
		
		NotificationCenter.addObserver(observer, "kt.createdreply");
		NotificationCenter.addObserver(observer, "kt.deletedreply");
		
		// Every case returns false. Because the Handler is not subclassed, its own handleMessage,
		// which then also runs, is the default that does nothing.
		handler=new Handler(Looper.getMainLooper(), new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message message) {
				switch (message.what) {
				// Screenshot share. obj is {title, content} from shareScreenshot, and the draft
				// editor opens as a standalone overlay with a new text draft filled in.
				case 1:{
					Context context=SdkCore.getAppContext();
					Intent intent=new Intent();
					String[] strings=(String[]) message.obj;
					intent.putExtra("standalone-mode", true);
					intent.putExtra("screenshot", true);
					intent.putExtra("pageSource", "quick_share_screenshot");
					TopicDraft draft=TopicDraftManager.createTextDraft(context);
					draft.title=strings[0];
					draft.content=strings[1];
					
					HashMap<String, Object> params=new HashMap<String, Object>();
					params.put("draft", draft);
					
					DraftEditPage page=new DraftEditPage(context, intent, params);
					OverlayController.showWithPage(page);
					Tagging.trackLabel(SdkCore.getAppContext(), "quick_share_screenshot",String.valueOf(LoginManager.isLoggedIn()));
					CommonUtils.notifyIntegrateTaskComplete("take_screenshot");//完成抓取截屏任务
					break;}
				// Image share. obj is {imgPath, title, content} from quickShareImage, so here the
				// title is element 1, while in case 1 it is element 0. The image is attached to
				// the draft by path through addImage.
				case 2:{
					Intent intent=new Intent();
					String[] strings=(String[]) message.obj;
					TopicDraft draft=TopicDraftManager.createTextDraft(SdkCore.getAppContext());
					draft.title=strings[1];
					draft.content=strings[2];//content
					draft.addImage(null, strings[0], true);//imgUrl
					intent.putExtra("standalone-mode", true);
					HashMap<String, Object> params=new HashMap<String, Object>();
					params.put("draft", draft);
					intent.putExtra("pageSource", "quick_share_image");
					DraftEditPage page=new DraftEditPage(SdkCore.getAppContext(), intent, params);
					OverlayController.showWithPage(page);
					Tagging.trackLabel(SdkCore.getAppContext(), "quick_share_image",String.valueOf(LoginManager.isLoggedIn()));
					
					CommonUtils.notifyIntegrateTaskComplete("quick_share");//完成快速分享任务
					break;}
				// Open topic. obj is the map built by openTopicFromNotification. Only topicId is
				// set on the new Topic, and the reply page receives it under "model".
				case 3:{
					Map<String, Object> params=(Map<String, Object>) message.obj;
					boolean inlineModel=(Boolean) params.get("inline");
					Intent intent=new Intent();
					intent.putExtra("standalone-mode", !inlineModel);
					Topic topic=new Topic();
					topic.topicId=(Long) params.get("topicId");
					int from=(Integer) params.get("from");
					String pageSource=null;
					// from 0 maps to mid_notification, 1 to interstitial_notification and 2 to
					// link. Any other value leaves pageSource null, and that null is passed to the
					// intent and to the tracking label.
					if (from == 0) {
						pageSource="mid_notification";
					} else if (from == 1) {
						pageSource="interstitial_notification";
					} else if (from == 2) {
						pageSource="link";
					}
					intent.putExtra("pageSource", pageSource);
					HashMap< String, Object> param=new HashMap<String, Object>();
					param.put("model", topic);
					TopicReplyPage page=new TopicReplyPage(SdkCore.getAppContext(), intent, param);
					
					// Inline mode presents the page over whatever page the open overlay panel
					// shows, and does nothing when no panel exists. Only the standalone branch
					// records a tracking label.
					if (inlineModel) {
						PageNavigator navigator=OverlayController.getPanel();
						if (navigator != null) {
							// The panel's current page must be a BasePage, or this cast throws
							// ClassCastException.
							BasePage peer=(BasePage) navigator.getCurrentPage();
							peer.presentPage(SdkCore.getAppContext(), page);
						}
					} else {
						OverlayController.showWithPage(page);
						Tagging.trackLabel(SdkCore.getAppContext(), pageSource,String.valueOf(LoginManager.isLoggedIn()));
					}
					break;}
				// Video share. obj is {videoPath, title, content}, and the path goes into a new
				// VideoModel attached as draft.video.
				case 4:{
					Intent intent=new Intent();
					String[] strings=(String[]) message.obj;
					TopicDraft draft=TopicDraftManager.createTextDraft(SdkCore.getAppContext());
					draft.title=strings[1];
					draft.content=strings[2];
					VideoModel videoModel=new VideoModel();
					videoModel.path=strings[0];
					draft.video=videoModel;
					intent.putExtra("standalone-mode", true);
					HashMap<String, Object> params=new HashMap<String, Object>();
					params.put("draft", draft);
					intent.putExtra("pageSource", "quick_share_video");
					DraftEditPage page=new DraftEditPage(SdkCore.getAppContext(), intent, params);
					OverlayController.showWithPage(page);
					Tagging.trackLabel(SdkCore.getAppContext(), "quick_share_video",String.valueOf(LoginManager.isLoggedIn()));
					break;}
				// Open collection. Works like case 3, but the long id is stored through toString
				// (42L becomes "42") and the page also gets source "notification". Only from
				// values 0 and 1 are mapped here, so 2 leaves pageSource null.
				case 5: {
					Map<String, Object> params = (Map<String, Object>) message.obj;
					boolean inlineModel = (Boolean) params.get("inline");
					Intent intent = new Intent();
					intent.putExtra("standalone-mode", !inlineModel);
					Collection2 c2 = new Collection2();
					c2.collectionId = params.get("collectionId").toString();
					int from = (Integer) params.get("from");
					String pageSource = null;
					if (from == 0)
						pageSource = "mid_notification";
					else if (from == 1)
						pageSource = "interstitial_notification";
					intent.putExtra("pageSource", pageSource);
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("model", c2);
					param.put("source", "notification");

					CollectionDetailController page = new CollectionDetailController(SdkCore.getAppContext(), intent, param);
					if (inlineModel) {
						PageNavigator navigator = OverlayController.getPanel();
						if (navigator != null) {
							BasePage peer = (BasePage) navigator.getCurrentPage();
							peer.presentPage(SdkCore.getAppContext(), page);
						}
					} else {
						OverlayController.showWithPage(page);
						Tagging.trackLabel(SdkCore.getAppContext(), pageSource,String.valueOf(LoginManager.isLoggedIn()));
					}
					break;
				}
				default:
					break;
				}
				return false;
			}
		});
	}

	/**
	 * 截图分享，进入编辑器
	 */
	public static void shareScreenshot(String title, String content) {
		// Both the global flag and the flag checked by isEnabled(2048L) must be on, or the call is
		// dropped without any feedback.
		if (!FeatureFlags.enabled) {
            return;
        }
		if (!FeatureFlags.isEnabled(2048L)) {
            return;
        }
		String[] msg={title, content};
		// Only the message is posted here. Handler case 1 builds the page, so this method may be
		// called from any thread.
		handler.obtainMessage(1, msg).sendToTarget();
	}
	
	/**
	 * 从notification直接进入帖子内容内容页面
	 */
	public static void openTopicFromNotification(long topicId, int from, boolean inline) {
		// The values are boxed here and unboxed with casts to Long, Integer and Boolean in handler
		// case 3, so the keys and types must stay in step with that case.
		Map<String, Object> params=new HashMap<String, Object>();
		params.put("topicId", topicId);
		params.put("from", from);
		params.put("inline", inline);
		handler.obtainMessage(3, params).sendToTarget();
	}

	/**
	 * Posts code 5 with the same keys as openTopicFromNotification. Neither of these two methods
	 * checks FeatureFlags, so the page opens whenever the handler runs.
	 */
	public static void openCollectionFromNotification(long collectionId, int from, boolean inline) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("collectionId", collectionId);
		params.put("from", from);
		params.put("inline", inline);
		handler.obtainMessage(5, params).sendToTarget();
	}
	/**
	 * 直接进入编辑器，并带有初始图片
	 * @param imgPath 图片url
	 * @param title title
	 * @param content content
	 */
	public static void quickShareImage(String imgPath, String title, String content) {
		// Only the global flag is checked here, with no further switch as in shareScreenshot and
		// quickShareVideo.
		if (!FeatureFlags.enabled){
            return;
        }
		// Element order must match handler case 2: path, then title, then content.
		String[] msg={imgPath, title, content};
		handler.obtainMessage(2, msg).sendToTarget();
	}

    /**
     * 直接进入编辑器，并带有初始视频
     */
    public static void quickShareVideo(String videoPath, String title,
                            String content) {
        // Needs both the global flag and shareSwitch to be enabled.
        if (!FeatureFlags.enabled || !FeatureFlags.shareSwitch.isEnabled()) {
            return;
        }
        String[] msg = {videoPath,title,content};
        handler.obtainMessage(4,msg).sendToTarget();
    }

	/**
	 * 检测是否可以显示quickSharePage
	 */
	public static boolean isShareImageAction() {
		// True only when the launch intent's action extra names the share-image action and
		// OverlayController has not yet marked that action handled. getLaunchIntent must not
		// return null here.
		return "ui-action-share-image".equals(OverlayController.getLaunchIntent().getStringExtra("action"))&&!OverlayController.isActionHandled("ui-action-share-image");
	}
	
	
	/**
	 * Shows the kt_item_tag label for official users or users with role above 0, and recolors the
	 * title to match. Null itemView or user leaves the views untouched.
	 */
	public static void updateAdminTag(Context context, View itemView, UserModel user, boolean isWhiteTheme) {
		if (itemView == null || user == null) {
            return;
        }
		
		View tagView = itemView.findViewById(R.id.kt_item_tag);
		
		// official takes precedence in the label text: an official user with role 2 gets the admin
		// string, not the moderator one.
		boolean showTag = user.official ||  (user.role > 0);
		
		if (tagView != null) {
			tagView.setVisibility(showTag ? View.VISIBLE : View.GONE);
			if (showTag) {
				((TextView)tagView).setText(user.official ? R.string.kt_account_adm : R.string.kt_account_mod);
			}
		}
		
		// Unlike the tag view, the title is not null-checked, so itemView must contain
		// kt_item_title.
		TextView title = (TextView) itemView.findViewById(R.id.kt_item_title);
		Resources re=context.getResources();
        // Tagged users get the theme color. Others get the dark primary text color on the white
        // theme and the hint color otherwise.
        title.setTextColor(showTag ? re.getColor(R.color.kt_theme_color) : (isWhiteTheme ? re.getColor(R.color.kt_theme_primary_textcolor_dark) : re.getColor(R.color.kt_theme_hint_textcolor)));
	}
	
	/**
	 * The intent carries the current page name as pageSource. When ensureLoggedInWithIntent
	 * returns false, no report page is created.
	 */
	public static void reportTopic(final Context context,final  Topic topic, final BasePage page) {
		Intent intent=new Intent();
		intent.putExtra("pageSource", page.getPageConfig().pageName);
		if (false==PageUtils.ensureLoggedInWithIntent(page, intent)) {
            return;
        }
		
		HashMap<String, Object> param=new HashMap<String, Object>();
		param.put("reportId", topic.topicId);
		param.put("type","reportTopic");
		TopicReportController reportPage=new TopicReportController(context, intent, param);
		page.presentPage(context, reportPage);
		
	}
	
	/**
	 * Login is checked before the confirm dialog appears. The delete request is sent only from the
	 * dialog's click listener, after the user confirms.
	 */
	public static void deleteTopic(final Context context,final  Topic topic, final BasePage page) {
		if (false==PageUtils.ensureLoggedInWithIntent(page, null)) {
            return;
        }
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				page.showLoading();
				int reqId=TopicRequests.deleteTopic(topic.topicId, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean success, Object selfObject, Object error) {
						page.hideLoading();
						if (success) {
							// This event is posted without obj, so listeners receive no topic
							// reference.
							NotificationCenter.postNotification(new NotificationEvent("kt.deletedtopic"));
						} else {
							PageUtils.showError(error);
						}
					}
				});
				
				// Every request method in this class passes the id returned by TopicRequests to
				// page.onBottomVisibilityChanged right after starting the request.
				page.onBottomVisibilityChanged(reqId);
				
			}
			
		};
		
		DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_delete_content), listener, true);
	}
	
	/**
	 * The model changes only after the server confirms: favoriteCount drops by one, favorited
	 * becomes false, and the posted event carries the topic so other views can refresh and the
	 * static observer clears the topic cache.
	 */
	public static void unfavoriteTopic(final Context context,final  Topic topic, final BasePage page) {
		Intent intent=new Intent();
		intent.putExtra("pageSource", page.getPageConfig().pageName);
		if (false==PageUtils.ensureLoggedInWithIntent(page, intent)) {
            return;
        }
		page.showLoading();
		int reqId=TopicRequests.unfavoriteTopic(topic.topicId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object selfObject, Object error) {
				page.hideLoading();
				if (success) {
                    --topic.favoriteCount;
                    topic.favorited=false;
					NotificationEvent ev=new NotificationEvent("kt.unfavoritedtopic");
					ev.obj=topic;
					NotificationCenter.postNotification(ev);
				} else {
					// The error object is cast to KTError, so the failure path depends on the
					// request layer passing that type.
					KTError errorObj=(KTError)error;
					CommonUtils.showToast(errorObj.description);
				}
				
			}
		});
		page.onBottomVisibilityChanged(reqId);
	}
	
	/**
	 * Same flow as favoriteTopic, but the id is sent as a string ("" + 123 gives "123") rather
	 * than as a long.
	 */
	public static void likeTopic(final Context context,final  Topic topic, final BasePage page) {
		Intent intent=new Intent();
		intent.putExtra("pageSource", page.getPageConfig().pageName);
		if (false==PageUtils.ensureLoggedInWithIntent(page, intent)) {
            return;
        }
		page.showLoading();
		int reqId=TopicRequests.likeTopic("" + topic.topicId, new KTNetRequestAdapter() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object selfObject, Object error) {
				page.hideLoading();
				if (success) {
                    // The counter changes locally only on success, for example likeCount 7 becomes
                    // 8. A failure leaves both likeCount and liked as they were.
                    ++topic.likeCount;
                    topic.liked=true;
					NotificationEvent ev=new NotificationEvent("kt.likedtopic");
					ev.obj=topic;
					NotificationCenter.postNotification(ev);
				} else {
					KTError errorObj=(KTError)error;
					CommonUtils.showToast(errorObj.description);
				}
			}
		});
		
		page.onBottomVisibilityChanged(reqId);
	}
	
	/**
	 * Mirror of likeTopic: on success likeCount drops by one, liked becomes false and
	 * kt.unlikedtopic is posted.
	 */
	public static void unlikeTopic(final Context context,final  Topic topic, final BasePage page) {
		Intent intent=new Intent();
		intent.putExtra("pageSource", page.getPageConfig().pageName);
		if (false==PageUtils.ensureLoggedInWithIntent(page, intent)) {
            return;
        }
		page.showLoading();
		int reqId=TopicRequests.unlikeTopic("" + topic.topicId, new KTNetRequestAdapter() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object selfObject, Object error) {
				page.hideLoading();
				if (success) {
                    --topic.likeCount;
                    topic.liked=false;
					NotificationEvent ev=new NotificationEvent("kt.unlikedtopic");
					ev.obj=topic;
					NotificationCenter.postNotification(ev);
				} else {
					KTError errorObj=(KTError)error;
					CommonUtils.showToast(errorObj.description);
				}
			}
		});
		
		page.onBottomVisibilityChanged(reqId);
	}
	
	/**
	 * Mirror of unfavoriteTopic: on success favoriteCount rises by one, favorited becomes true and
	 * kt.favoritedtopic is posted.
	 */
	public static void favoriteTopic(final Context context,final  Topic topic, final BasePage page) {
		Intent intent=new Intent();
		intent.putExtra("pageSource", page.getPageConfig().pageName);
		if (false==PageUtils.ensureLoggedInWithIntent(page, intent)) {
            return;
        }
		page.showLoading();
		int reqId=TopicRequests.favoriteTopic(topic.topicId, new KTNetRequestAdapter() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object selfObject, Object error) {
				page.hideLoading();
				if (success) {
                    ++topic.favoriteCount;
                    topic.favorited=true;
					NotificationEvent ev=new NotificationEvent("kt.favoritedtopic");
					ev.obj=topic;
					NotificationCenter.postNotification(ev);
				} else {
					KTError errorObj=(KTError)error;
					CommonUtils.showToast(errorObj.description);
				}
			}
		});
		
		page.onBottomVisibilityChanged(reqId);
	}
	
	/**
	 * Null or empty input dismisses the popup. Otherwise, in portrait only, the trimmed keyword
	 * selects up to two history matches, a search request runs, and both lists are merged by
	 * showSearchSuggestions. In landscape nothing is requested or dismissed.
	 */
	public static void loadSearchSuggestions(final View view, final BasePage page, String input, final com.elmetia.widget.menu.MenuPopup.Callback callback){
		searchKeyword=input;
		if(TextUtils.isEmpty(searchKeyword)){
			MenuPopup.dismissMenu();
			return;
		} else {
			searchKeyword=searchKeyword.trim();
			Resources re=view.getResources();
			int currentOrientation=re.getConfiguration().orientation;
			if(currentOrientation==Configuration.ORIENTATION_PORTRAIT){
				// Input made only of spaces trims to length 0 and reaches the dismiss branch, for
				// example "  " becomes "".
				if (searchKeyword.length() >= 1) {
					final ArrayList<SearchRecord> history=findMatchingHistory(searchKeyword);
					int reqId=TopicRequests.searchTopics(input, "5", new KTNetRequestAdapter() {
						
						@Override
						public void onNetRequestComplete(KTNetRequest request,
								boolean success, Object selfObject, Object error) {
							if(success){
								SearchResult result=(SearchResult) selfObject;
								ArrayList<SearchRecord> recommends=null;
								if(result!=null){
									recommends=result.records;
								}
								// This check happens when the response arrives, not when the
								// request was sent. A failed response leaves the popup as it is.
								if(!TextUtils.isEmpty(searchKeyword)){
									showSearchSuggestions(view,history,recommends,callback);
								}else{
									MenuPopup.dismissMenu();
								}
							}
						}
					});
					
					page.onBottomVisibilityChanged(reqId);
				}else{
					MenuPopup.dismissMenu();
				}
			}
		}
	}
	/**
	 * 检索出与监听弹出窗口输入关键字相关数据
	 */
	private static ArrayList<SearchRecord> findMatchingHistory(String keyword) {
		// Keeps entries whose keyword contains the given text (case-sensitive) and stops at the
		// second match. Returns null when no history list loads, and an empty list when nothing
		// matches. Example: history cat, dog, catalog, category with keyword "cat" gives cat and
		// catalog.
		ArrayList<SearchRecord> list=SearchHistory.loadSearchHistory(SdkCore.getAppContext());
		ArrayList<SearchRecord> recentList=null;
		if (list != null) {
			recentList=new ArrayList<SearchRecord>();
			for (SearchRecord r : list) {
				// Each record's keyword must be non-null, since contains is called on it.
				if(!TextUtils.isEmpty(keyword)&&r.keyword.contains(keyword)){
					recentList.add(r);
					if (recentList.size() == 2) {
						return recentList;
					}
				}
			}
		}
		return recentList;
	}
	/**
	 * 配置并显示搜索建议弹出窗口相关数据
	 */
	private static void showSearchSuggestions(View view,ArrayList<SearchRecord> histories, ArrayList<SearchRecord> recommends, com.elmetia.widget.menu.MenuPopup.Callback callback) {
		
		Context context=SdkCore.getAppContext();
		
		CountryAdapter adapter=new CountryAdapter(context);
		
		// History items come first with the recent icon. Empty keywords are skipped and at most
		// two are added.
		if(histories != null){
			int hisCount=0;
			for(int i=0;i<histories.size();i++){
				String text=histories.get(i).keyword;
				if(TextUtils.isEmpty(text)) {
                    continue;
                }
				MenuItemImpl item=new MenuItemImpl(context);
				item.setTitle(text);
				//历史记录
                item.setIcon(R.drawable.lanvotec_icon_recent);
                adapter.add(item);
				hisCount++;
				if (hisCount == 2) {
					break;
				}
			}
		}
		
		// Recommendations follow with the search icon. A keyword already present as a title,
		// whether from history or an earlier recommendation, is skipped. Example: history cat with
		// recommends cat and cats gives cat (recent) then cats (search).
		if(recommends != null){
			int recountCount=0;
			for(int i=0;i<recommends.size();i++){
				SearchRecord record=recommends.get(i);
				String text=record.keyword;
				if(TextUtils.isEmpty(text)) {
					continue;
				}
				boolean contain=false;//是否已包含
				for(int j=0;j<adapter.size();j++){
					if(adapter.getItem(j).getTitle().equals(text)) {
						contain=true;
						break;
					}
				}
				if(!contain){
					MenuItemImpl item=new MenuItemImpl(context);
					item.setTitle(text);
					//搜索推荐
                    item.setIcon(R.drawable.lanvotec_icon_search);
                    adapter.add(item);
					recountCount++;
				}
				
				// The cap is checked after every record, skipped duplicates included, so the loop
				// ends as soon as five new items have been added.
				if (recountCount == 5) {
					break;
				}
			}
		}
		
		// When every keyword was empty or both lists were null, the popup is closed rather than
		// shown empty.
		if(adapter.size()==0){
			MenuPopup.dismissMenu();
			return;
		}
		
		MenuPopup.MenuParams params=new MenuPopup.MenuParams();
        params.menu = adapter;
        params.fixedWidth = true;
        params.anchorView = view;
        params.callback = callback;
        params.checkable = false;
        PageUtils.setPopupBounds(params);
        
        // The app context is cast to Activity, so SdkCore.getAppContext must return an Activity
        // for this call to succeed.
        MenuPopup.showMenu((Activity)context, params);
	}
	
	/**
	 * No loading indicator is shown. On success likeCount rises by one, liked becomes 1 and
	 * kt.likedreply is posted with the reply. On failure the KTError description is shown as a
	 * toast.
	 */
	public static void likeReply(final Context context, final Reply reply, final BasePage page) {
		if (false==PageUtils.ensureLoggedInWithIntent(page, null)) {
            return;
        }
		int reqId=TopicRequests.likeReply(reply.replyId, reply.topicId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object selfObject, Object error) {
				if (success) {
                    ++reply.likeCount;
                    reply.liked = 1;
					NotificationEvent ev=new NotificationEvent("kt.likedreply");
					ev.obj=reply;
					NotificationCenter.postNotification(ev);
				} else {
					CommonUtils.showToast(((KTError)error).description);
				}
			}
		});
		
		page.onBottomVisibilityChanged(reqId);
	}
	
	/**
	 * On success likeCount drops by one, liked becomes 0 and kt.unlikedreply is posted with the
	 * reply.
	 */
	public static void unlikeReply(final Context context, final Reply reply, final BasePage page) {
		if (false==PageUtils.ensureLoggedInWithIntent(page, null)) {
            return;
        }
		int reqId=TopicRequests.unlikeReply(reply.replyId, reply.topicId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object selfObject, Object error) {
				page.hideLoading();
				if (success) {
                    --reply.likeCount;
                    reply.liked = 0;
					NotificationEvent ev=new NotificationEvent("kt.unlikedreply");
					ev.obj=reply;
					NotificationCenter.postNotification(ev);
				} else {
					CommonUtils.showToast(((KTError)error).description);
				}
			}
		});
		
		page.onBottomVisibilityChanged(reqId);
	}
	
	/**
	 * The text after the "recommended" token is chosen in this order: trimmed title, then content,
	 * then the bracketed image label when hasAttachment is set, else nothing. The badge drawable
	 * is registered with cacheEmoji under the same "recommended" key that prefixes the text.
	 */
	public static void setRecommendedTopicText(KTEmojiText view,Topic topic,boolean hasAttachment){
		Context context=SdkCore.getAppContext();
		if(recommendedTagDrawable==null){
			recommendedTagDrawable =createRecommendedTagDrawable();
		}
		view.cacheEmoji("recommended", recommendedTagDrawable);
		CharSequence content=topic.getContent();
		if(!TextUtils.isEmpty(topic.title)){
			view.setImageText("recommended"+" "+topic.title.trim());
		}else if(!TextUtils.isEmpty(content)){
			view.setImageText("recommended"+" "+content);
		}else if(hasAttachment){
			String replaceString="["+context.getString(R.string.kt_tip_chattype_image)+"]";
			view.setImageText("recommended"+" "+replaceString);
		}else{
			view.setImageText("recommended"+" ");
		}
	}
	
	/**
	 * The text is joined as a String, so any spans in a Spanned argument are lost after the badge
	 * token.
	 */
	public static void setRecommendedText(KTEmojiText view,CharSequence text){
		if(recommendedTagDrawable==null){
			recommendedTagDrawable =createRecommendedTagDrawable();
		}
		view.cacheEmoji("recommended", recommendedTagDrawable);
		view.setImageText("recommended"+" "+text);
	}
	
	/**
	 * Draws the kt_recommended_topics string inside a rounded outline in one red color on a new
	 * ARGB_8888 bitmap. Its width fits the measured text; its height comes from a dimension
	 * resource.
	 */
	public static BitmapDrawable createRecommendedTagDrawable(){
		Context context=SdkCore.getAppContext();
		Resources re=context.getResources();
		String recommend=re.getString(R.string.kt_recommended_topics);
		int textPadding=SysUtils.dip2px(context, 4);
    	int verticalPadding=SysUtils.dip2px(context,2);
    	int backgroundColor=0xffe74c3c;
    	
    	Paint recommendedPaint=new Paint();
    	recommendedPaint.setColor(backgroundColor);
    	recommendedPaint.setTextSize(re.getDimensionPixelSize(R.dimen.lanvotec_text_size_medium));
    	
    	Rect bounds=new Rect();

    	recommendedPaint.getTextBounds(recommend, 0, recommend.length(), bounds);
    	
    	// Width is the measured text width plus textPadding on each side. Height is the
    	// kt_topic_recommended_icon_heigh dimension plus verticalPadding above and below, not the
    	// measured text height. Example: text 60px wide with padding 8px gives 76; a 32px
    	// dimension with padding 4px gives 40.
    	int bitmapWidth=bounds.width()+textPadding*2;
    	int textSize=re.getDimensionPixelSize(R.dimen.kt_topic_recommended_icon_heigh);
    	int bitmapHeight=textSize+verticalPadding*2;
    	Bitmap topicBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
                Bitmap.Config.ARGB_8888);
    	Canvas recommendedCanvas = new Canvas(topicBitmap);

    	RectF recommendedRect = new RectF();
    	int strokeWidth=SysUtils.dip2px(context, 1);
    	
        // Continuing the 76 by 40 example with a 2px stroke, the outline spans (2,2) to (72,36).
        recommendedRect.top = strokeWidth;
        recommendedRect.left = strokeWidth;
        recommendedRect.right = bitmapWidth - strokeWidth*2;
        recommendedRect.bottom = bitmapHeight - strokeWidth*2;
        
        recommendedPaint.setStyle(Style.STROKE);
        recommendedPaint.setAntiAlias(true);
        recommendedPaint.setStrokeWidth(SysUtils.dip2px(context, 1));
        recommendedCanvas.drawRoundRect(recommendedRect, strokeWidth, strokeWidth,
                recommendedPaint);
     
        recommendedPaint.setStyle(Style.FILL);
        recommendedPaint.setFakeBoldText(true);
        recommendedPaint.setTextAlign(Align.CENTER);
        // The text is centered at half the width. Its baseline is (height minus ascent) / 2 minus
        // the stroke, and ascent is negative: height 40 with ascent -22 and stroke 2 gives (40 +
        // 22) / 2 - 2 = 29.
        recommendedCanvas.drawText(recommend, bitmapWidth / 2,
                (bitmapHeight - recommendedPaint.ascent()) / 2 - strokeWidth, recommendedPaint);
        
        BitmapDrawable drawable=new BitmapDrawable(re, topicBitmap);
        // Bounds are set here, so the drawable has a size before any caller sets one.
        drawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
        return drawable;
	}
	
	/**
	 * synchronized so that concurrent first calls create only one queue. The queue is limited with
	 * setMaxSize(5).
	 */
	public static synchronized TaskQueue getTaskQueue() {
		if (null == taskQueue) {
			taskQueue = new TaskQueue();
			taskQueue.setMaxSize(5);
		}
		return taskQueue;
	}
	
	/**
	 * The draft's status is set to 1 before it is attached, then a new TopicPublishTask is
	 * attached to the shared queue from getTaskQueue.
	 */
	public static void submitDraft(TopicDraft draft) {
		TopicPublishTask task=new TopicPublishTask();
		draft.status=1;
		task.draft=draft;
		task.attach(getTaskQueue());
	}
	
	/**
	 * Appends, in adapter order, every image URL of the FeedItem models to imageList, then returns
	 * the index of the first URL equal to imgUrl ignoring case. Example: items with a, b and c
	 * with imgUrl "C" return 2. With no match the result equals imageList.size(), here 3.
	 */
	public static int findImagePosition(ItemAdapter adapter, String imgUrl, List<DraftImage> imageList) {
		if (adapter != null && !TextUtils.isEmpty(imgUrl)) {
			List<ListItem> l = adapter.getItems();
			if (l != null) {
				for (ListItem item : l) {
					Keyed model = item.getModel();
					List<String> list = null;
					if(model instanceof FeedItem){
						list = ((FeedItem)model).getImages();
					}
					if (list != null) {
						int size = list.size();
						for (int i = 0; i < size; i++) {
							String url = list.get(i);
							DraftImage draftImage = new DraftImage();
							draftImage.url = url;
							imageList.add(draftImage);
						}
					}
				}
			}
		}
		// When adapter is null or imgUrl is empty, nothing is collected and the search runs over
		// whatever imageList already holds. A null imgUrl then throws if that list is non-empty.
		int ret = 0;
		for (DraftImage img : imageList) {
			if (imgUrl.equalsIgnoreCase(img.url)) {
				break;
			}
			ret++;
		}
		return ret;
	}
	
	public static void previewImage(String imgUrl, ListView listView, BasePage page, boolean promoteEnabled) {
		ArrayList<DraftImage> imageList=new ArrayList<DraftImage>();
		Intent intent=new Intent();
		HashMap<String, Object> params=new HashMap<String, Object>();
		intent.putExtra("image_isPreview", true);
		// findImagePosition fills imageList as a side effect, so by the time it is put under
		// image_urls below the list is complete and lines up with the position.
		intent.putExtra("image_postion", findImagePosition(ItemAdapter.ofView(listView), imgUrl, imageList));
		intent.putExtra("promote_enabled", promoteEnabled);
		params.put("image_urls", imageList);
		PageUtils.showImagePreview(intent, params, page);
	}
	
	/**
	 * Joins name, centor and ext, then colors them: name primary, centor hint (only when
	 * non-empty), ext secondary. Example: "Ann", " 5m ", "reply" give spans 0 to 3, 3 to 7 and 7
	 * to 12. name and ext must be non-null.
	 */
	public static Spanned buildColoredText(String name, String centor, String ext) {
		Resources re=SdkCore.getAppContext().getResources();
		int primaryColor=re.getColor(R.color.kt_theme_primary_textcolor);
		int hintColor=re.getColor(R.color.kt_theme_hint_textcolor);
		int secondaryColor=re.getColor(R.color.kt_theme_secondary_textcolor);
		
		ForegroundColorSpan nameColorSpan=new ForegroundColorSpan(primaryColor);
		ForegroundColorSpan timeColorSpan=new ForegroundColorSpan(hintColor);
		ForegroundColorSpan extColorSpan=new ForegroundColorSpan(secondaryColor);
		
		SpannableString span=new SpannableString(name + centor + ext);
		int i = 0;
	
		span.setSpan(nameColorSpan, i,  i + name.length(), 0);
		i += name.length();
		if (!TextUtils.isEmpty(centor)) {
			span.setSpan(timeColorSpan, i, i + centor.length(), 0);
			i += centor.length();
		}
		span.setSpan(extColorSpan, i, i +  ext.length(), 0);
	
		return span;
	}
}
