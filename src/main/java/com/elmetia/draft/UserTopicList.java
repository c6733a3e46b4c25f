/*
 * Shows a pull-to-refresh list of one user's feed items in one of four modes picked by the integer
 * "type" parameter: 1 the user's topics, 2 the user's replies, 3 reply notifications, 4 topics in
 * review. The type picks the request in requestItems, the page name and tracking in configure, the
 * title in createTitleBar and the footer texts. For type 1, each loaded page of topics triggers a
 * second request for topic summaries, whose states are merged into the topics before they are
 * shown. Taps on cells are routed by onItemEvent to detail, profile or image pages, and the four
 * reply notifications in getEventNames cause a full reload.
 */
package com.elmetia.draft;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.account.ui.SubReplyPage;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.LoadFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.feed.cell.FeedItem;
import com.elmetia.feed.cell.UserTopicCell;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.model.Answer;
import com.elmetia.model.FeedModel;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class UserTopicList extends PullListPage implements EmojiInputListener {
    private UserModel user;
    private int type;
    private ListView listView;
    private boolean isMyProfile;

    /**
     * Both "user" and "type" must be in inParameters: the Integer cast is unboxed into an int, so
     * a missing "type" throws. The profile flag comes only from the intent and is false when the
     * intent is null.
     */
    public UserTopicList(Context context, Intent intent, HashMap<String, Object> inParameters) {
        super(context, intent, inParameters);
        user = (UserModel) inParameters.get("user");
        type = (Integer) inParameters.get("type");
        isMyProfile = intent != null ? intent.getBooleanExtra("is_myprofile", false) : false;
    }

    /**
     * Every loaded object must be a FeedItem; the cell also gets the page type so it can render
     * per mode.
     */
    @Override
    protected ListItem toItem(Object data) {
        return new UserTopicCell(this, (FeedItem) data, type);
    }


    @Override
    protected void requestItems() {
        // Offset and size are read once and handed to the listener, so the callback shows items at
        // the position that was asked for (for example size 20, offset 40 places the page from row
        // 40).
        final int size = getPageSize();
        final int offset = getPullStartOffset();
        showLoading();
        // Types 1 and 4 also send the last update time; types 2 and 3 do not. Any other type sends
        // no request.
        if (1 == type) {
            dispatchRequest(TopicRequests.getUserTopics(user.userId, offset,
                    size, getLastUpdateTime(), createRequestListener(offset, size)));
        } else if (4 == type) {
            dispatchRequest(TopicRequests.getInReviewTopics(user.userId, offset, size, getLastUpdateTime(),
                    createRequestListener(offset, size)));
        } else if (2 == type) {
            dispatchRequest(TopicRequests.getUserReplies(user.userId, offset,
                    size,
                    createRequestListener(offset, size)));
        } else if (3 == type) {
            dispatchRequest(TopicRequests.getReplyNotifications(user.userId, offset,
                    size,
                    createRequestListener(offset, size)));
        }


    }

    /**
     * Builds the callback for one page request. On success, type 1 goes through the summary fetch
     * and the other types show items at once; on failure an error is shown. Either way
     * onDataLoaded gets the result (null on failure), the failure flag and the requested size, and
     * the refresh spinner stops.
     */
    private KTNetRequestListener createRequestListener(final int offset, final int size) {
        return new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success,
                                             Object resultObject, Object errorObject) {
                hideLoading();
                Paginator result = null;
                if (success) {
                    result = (Paginator) resultObject;
                    if (type == 1) {//create topics
                        //查询相关信息
                        final ArrayList list = result.getItems();
                        if (list != null && list.size() > 0) {
                            // Joins the ids of the Topic entries with commas, e.g. topics 7 and 9
                            // give "7,9," and the trailing comma is dropped below; entries that
                            // are not Topic are skipped.
                            StringBuilder spec = new StringBuilder();
                            int size = list.size();
                            for (int i = 0; i < size; i++) {
                                if (list.get(i) instanceof Topic) {
                                    spec.append(((Topic) list.get(i)).topicId).append(",");
                                }
                            }
                            spec.deleteCharAt(spec.length() - 1);
                            // The summary call only builds the request and returns its id; it is
                            // sent by dispatchRequest below.
                            int fetchId = TopicRequests.getTopicSummaries(spec.toString(), null, new KTNetRequestAdapter() {
                                @Override
                                public void onNetRequestComplete(KTNetRequest req, boolean success,
                                                                 Object resultObject, Object errorObject) {
                                    hideLoading();
                                    if (success) {
                                        Paginator result = (Paginator) resultObject;
                                        if (result != null && result.getItems() != null) {
                                            final ArrayList<Topic.TopicState> topicStateList = result.getItems();
                                            int topicStateSize = topicStateList.size();
                                            // For each returned state, finds the topic with the
                                            // same id in the captured page list and applies the
                                            // state to it; break stops at the first match, and a
                                            // state with no matching topic is ignored.
                                            for (int i = 0; i < topicStateSize; i++) {
                                                Topic.TopicState topicState = topicStateList.get(i);
                                                for (int j = 0; j < list.size(); j++) {
                                                    JsonModel bean = (JsonModel) list.get(j);
                                                    if (bean instanceof Topic) {
                                                        if (((Topic) bean).topicId == topicState.topicId) {
                                                            topicState.applyTo((Topic) bean);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            // The page is shown only when the summary result and
                                            // its items are non-null; otherwise the content view
                                            // is shown without adding this page.
                                            showItems(list, offset);
                                        }
                                        showContent();
                                    } else {
                                        // If the state fetch fails, a toast is shown and this page
                                        // of topics is shown without its states.
                                        CommonUtils.showToast(((KTError) errorObject).description);
                                        showItems(list, offset);
                                        showContent();
                                    }
                                }
                            });
                            dispatchRequest(fetchId);
                        } else {
                            showItems(result.getItems(), offset);
                            showContent();
                        }
                    } else {//other types
                        showItems(result.getItems(), offset);
                        showContent();
                    }
                } else {
                    // On failure the result stays null and the content view is shown right away.
                    PageUtils.showError(errorObject);
                    showContentImmediately();
                }

                // For type 1 with items this runs before the summary callback, so onDataLoaded
                // sees the page before its items reach the list.
                onDataLoaded(result, !success, size);
                getPullRefreshView().stopRefreshing();
            }

        };
    }

    /**
     * The same resetPull then reloadItems pair is what handleNotification runs for each matching
     * event.
     */
    @Override
    public void onRefresh() {
        resetPull();
        reloadItems();
    }

    @Override
    protected ListView findListView() {
        return listView;
    }

    /**
     * The list keeps at most 20 items. Page name and tracking depend on type and, for types 1 and
     * 2, on whether this is the user's own profile; all four types end with tracking on. Other
     * type values keep whatever super.configure set.
     */
    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.kt_user_topics;
        config.maxItems = 20;
        config.pageType = 1;
        if (1 == type) {
            config.pageName = isMyProfile ? "my_topics" : "user_ptopics";
            config.trackPageView = isMyProfile ? true : true;
        } else if (4 == type) {
            config.pageName = "my_inreview_topics";
            config.trackPageView = true;
        } else if (2 == type) {
            config.pageName = isMyProfile ? "my_replies" : "user_replies";
            config.trackPageView = isMyProfile ? true : true;
        } else if (3 == type) {
            config.pageName = "my_notifacations";
            config.trackPageView = true;
        }
    }

    /**
     * These four names must match the ones checked in handleNotification, or a subscribed event
     * would not refresh the list.
     */
    @Override
    protected String[] getEventNames() {
        return new String[]{"kt.deletedreply",
                "kt.deletedsubreply",
                "kt.createdreply",
                "kt.createsubreply",
        };
    }

    /**
     * listView must be set and bound before reloadItems, because findListView returns this field.
     * After loading starts, type 4 clears LoadFlags bit 1024 and type 3 clears bit 8.
     */
    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        listView = (ListView) view.findViewById(R.id.kt_list);
        bindList(listView);
        reloadItems();
        if (4 == type) {
            LoadFlags.setFlag(1024, false);
        } else if (3 == type) {
            LoadFlags.setFlag(8, false);
        }
    }

    /**
     * The title string is chosen by type; the close button is always shown.
     */
    @Override
    protected View createTitleBar(Context context) {
        TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
        config.showCloseButton = true;
        int titleResId = 0;
        switch (type) {
            case 1:
                titleResId = R.string.kt_create_topic;
                break;
            case 2:
                titleResId = R.string.kt_create_reply;
                break;
            case 3:
                titleResId = R.string.kt_reply_notify;
                break;
            case 4:
                titleResId = R.string.kt_in_review;
                break;
            default:
                break;
        }
        config.title = SdkCore.getAppContext().getResources().getString(titleResId);
        return TitleBarBuilder.createTitleBar(getPageContext(), this, config);
    }


    /**
     * Action 1 opens the tapped item, action 2 its parent, action 3 the creator's profile, and
     * action 50 previews an image. For action 1, type 1 opens topic detail, types 2 and 3 open a
     * reply or answer page, and type 4 does nothing.
     */
    @Override
    public void onItemEvent(ListItem item, int action, Object itemData) {
        switch (action) {
            case 1: {
                if (1 == type) {
                    PageUtils.openTopicDetail(getPageContext(), this, itemData);
                } else if (3 == type || 2 == type) {
                    FeedModel cell = (FeedModel) itemData;
                    if (cell.type == 0) {
                        HashMap<String, Object> extra = new HashMap<String, Object>(1);
                        Reply reply = cell.reply;
                        // A reply cell without a reply opens nothing.
                        if (reply == null) {
                            return;
                        }
                        // These writes change the same Reply object the list cell holds, not a
                        // copy.
                        reply.sortKey = 0;
                        reply.targetUser = null;
                        extra.put("model", reply);
                        SubReplyDetailPage detail = new SubReplyDetailPage(getPageContext(), null, extra);
                        presentPage(getPageContext(), detail);
                    } else if (cell.type == 1 && cell.replyAnswer != null) {
                        HashMap<String, Object> extra = new HashMap<String, Object>(1);
                        extra.put("replyAnswerId", cell.replyAnswer.replyAnswerId);
                        SubReplyPage detail = new SubReplyPage(getPageContext(), null, extra);
                        presentPage(getPageContext(), detail);
                    }
                }
            }
            break;
            // The parent's class decides the target: a Reply opens the sub-reply detail the same
            // way as action 1, a Topic opens topic detail, and an Answer opens SubReplyPage,
            // preferring targetReplyAnswer's id over replyAnswer's. A null parent opens nothing.
            case 2: {
                FeedModel cell = (FeedModel) itemData;
                FeedItem data = (FeedItem) cell.getParent();
                if (data != null && data instanceof Reply) {
                    HashMap<String, Object> extra = new HashMap<String, Object>(1);
                    Reply reply = (Reply) data;
                    reply.sortKey = 0;
                    reply.targetUser = null;
                    extra.put("model", reply);
                    SubReplyDetailPage detail = new SubReplyDetailPage(getPageContext(), null, extra);
                    presentPage(getPageContext(), detail);
                } else if (data != null && data instanceof Topic) {
                    PageUtils.openTopicDetail(getPageContext(), this, data);
                } else if (data != null && data instanceof Answer) {
                    HashMap<String, Object> extra = new HashMap<String, Object>(1);
                    if (cell.targetReplyAnswer != null) {
                        extra.put("replyAnswerId", cell.targetReplyAnswer.replyAnswerId);
                    } else {
                        extra.put("replyAnswerId", cell.replyAnswer.replyAnswerId);
                    }
                    SubReplyPage detail = new SubReplyPage(getPageContext(), null, extra);
                    presentPage(getPageContext(), detail);
                }
            }
            break;
            case 3: {
                FeedItem data = (FeedItem) itemData;
                PageUtils.openUserProfile(this, data.getCreator());
            }
            break;
            // Here itemData is the image URL, and the preview is anchored on the list view.
            case 50: {
                String url = (String) itemData;
                TopicActions.previewImage(url, listView, this, true);
            }
            break;
        }
    }

    /**
     * Does nothing before the view exists or when no ItemAdapter is bound to the list.
     */
    private void notifyListChanged() {
        if (listView != null) {
            ItemAdapter adapter = ItemAdapter.ofView(listView);
            if (adapter != null) {
                adapter.notifyChanged();
            }
        }
    }

    /**
     * Redraws the cells on return so changes made to shared models while other pages were on top
     * show up.
     */
    @Override
    public void onResume(Context context) {
        super.onResume(context);
        notifyListChanged();
    }


    /**
     * super runs first; then any of the four reply events reloads the list from the start.
     */
    @Override
    public void handleNotification(NotificationEvent notification) {
        super.handleNotification(notification);
        if (notification.matchesName("kt.deletedreply")
                || notification.matchesName("kt.deletedsubreply")
                || notification.matchesName("kt.createdreply")
                || notification.matchesName("kt.createsubreply")) {
            onRefresh();
        }
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    @Override
    public int[] getBindAdapterIds() {
        return new int[]{R.id.kt_list};
    }

    /**
     * Each pair holds the "no more" text first and the "none yet" text second. Topic modes 1 and 4
     * share one pair, reply modes 2 and 3 share the other, and other types get null.
     */
    @Override
    protected int[] getFooterTexts() {
        switch (type) {
            case 1:
                return new int[]{R.string.kt_no_more_topic, R.string.kt_no_topic_yet};
            case 2:
                return new int[]{R.string.kt_no_more_reply, R.string.kt_no_reply_yet};
            case 3:
                return new int[]{R.string.kt_no_more_reply, R.string.kt_no_reply_yet};
            case 4:
                return new int[]{R.string.kt_no_more_topic, R.string.kt_no_topic_yet};
            default:
                return null;
        }
    }
}
