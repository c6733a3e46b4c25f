/*
 * Shows one reply with its sub-replies and lets the user like, reply to, report, delete or manage
 * them. On view creation it pushes a reply input panel into a flipper and requests the reply
 * detail. Only when that request succeeds is the reply stored, the two header views inflated and
 * wired, and the first page of answers bound. The shared reply object also records who the next
 * post answers: header clicks, item events and the first-page match rewrite its sortKey and
 * targetUser, and postReply sends sortKey with the text. Like notifications refresh the header,
 * while deletes and new sub-replies edit the adapter in place and post notifications.
 */
package com.elmetia.account.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.adapter.TopicReplyItem;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.MenuPopup.MenuParams;
import com.elmetia.core.helper.ReplyInputPage;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.topic.ui.DialogUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.account2.LoginManager;
import com.elmetia.model.Answer;
import com.elmetia.model.DraftImage;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.topic.ImageGallery;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.draft.ManageReplyPage;
import com.elmetia.draft.SubReplyDetailPage;
import com.elmetia.draft.TopicActions;
import com.elmetia.draft.TopicReportController;
import com.elmetia.widget.CompoundIconHelper;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PageNavigator;
import com.elmetia.widget.menu.CountryAdapter;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import org.json.JSONObject;

public class SubReplyPage extends BasePage implements View.OnClickListener, EmojiInputListener, ReplyInputPage.SubmitListener, Observer {

    /**
     * Id read from the page data under "replyAnswerId". It is used for the detail request and
     * becomes the reply's first sortKey, so the matching answer is selected and preset as the
     * reply target.
     */
    private Long replyAnswerId;
    /**
     * Null until the detail request succeeds; onSubmit and addHeaderViews check for that. Its
     * sortKey (0 for the reply itself, else an answer id) and targetUser are rewritten to hold the
     * current reply target.
     */
    private Reply reply;
    private ListView replyListView;
    private ReplyInputPage inputPanel;
    private View replyHeaderView;
    private View profileHeaderView;
    /**
     * Defaults to false. The keyboard opens on load only when this is set, an answer on the first
     * page matches sortKey, and the reply is visible.
     */
    private boolean showSoftInput;
    /**
     * Index among the answers, headers not counted, of the answer matching sortKey on the first
     * page. It stays 0 when nothing matches, so the list then scrolls to the first answer.
     */
    private int selectedIndex;
    private PageNavigator inputBar;
    /**
     * Built in addHeaderViews only when reply is non-null, then updated by the like notifications.
     */
    private CompoundIconHelper likeButton;

    /**
     * The data map must hold "replyAnswerId" as a Long. "isShowSoftInput" is optional and must be
     * a Boolean when present.
     */
    public SubReplyPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent);
        replyAnswerId = (Long) data.get("replyAnswerId");
        // The key check avoids unboxing a missing value, which would throw on null; without the
        // key the field keeps false.
        if (data.containsKey("isShowSoftInput")) {
            showSoftInput = (Boolean) data.get("isShowSoftInput");
        }
    }

    @Override
    protected void configure(PageConfig conf) {
        super.configure(conf);
        conf.layoutId = R.layout.kt_user_profile_sub_reply_layout;
        conf.pageName = "reply_from_newstatus";
        conf.trackPageView = true;
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        replyListView = (ListView) rootView.findViewById(R.id.kt_profile_sub_reply_list_view);
        ViewGroup inputArea = (ViewGroup) rootView.findViewById(R.id.kt_input_container);
        // The navigator pushes pages into the flipper that wraps the input container.
        inputBar = new PageNavigator(context, (ViewFlipper) inputArea);
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("maxLength", 200);
        // Passing this as the submit listener routes sent text to onSubmit, which drops it until
        // reply is loaded.
        inputPanel = new ReplyInputPage(getContext(), args, this);
        inputBar.push(getContext(), inputPanel, null, null);
        addChild(inputBar);
        loadReply();
        showContent();
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
        config.showCloseButton = true;
        config.title = SdkCore.getAppContext().getResources().getString(R.string.kt_create_reply);
        return TitleBarBuilder.createTitleBar(getContext(), this, config);
    }


    /**
     * Shows loading, then issues the reply-detail request through requestReplyDetail.
     */
    private void loadReply() {
        showLoading();
        requestReplyDetail();
    }

    /**
     * Wires listeners on both header views. addHeaderViews must have inflated them
     * first, otherwise the findViewById calls hit null fields.
     */
    private void bindHeaderListeners() {
        replyHeaderView.findViewById(R.id.kt_item_menu).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_like).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_sub_replay).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_item_avatar).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_item_title).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_item_time).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_item_content).setOnClickListener(this);
        // Touching the header or the list re-applies the input panel's padding. Returning false
        // leaves the event unconsumed, so scrolling and clicks still work.
        replyHeaderView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                SubReplyPage.this.inputPanel.applyPadding();
                return false;
            }
        });
        replyListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                SubReplyPage.this.inputPanel.applyPadding();
                return false;
            }
        });
        // These two profile-header links open the reply detail page and the topic detail page from
        // onClick.
        profileHeaderView.findViewById(R.id.kt_user_profile_to_replay_detail).setOnClickListener(this);
        profileHeaderView.findViewById(R.id.kt_user_profile_to_topic_detail).setOnClickListener(this);
    }

    /**
     * Inflates both headers and fills the reply header from reply. requestReplyDetail calls it
     * before showReplies sets the first adapter, so the list wraps that adapter in a
     * HeaderViewListAdapter; later pages and deleteSubReply cast to that wrapper.
     */
    private void addHeaderViews() {
        replyHeaderView = (ViewGroup) View.inflate(SdkCore.getAppContext(),
                R.layout.kt_topic_sub_replay_list_header, null);
        profileHeaderView = View.inflate(SdkCore.getAppContext(),
                R.layout.kt_user_profile_sub_reply_header2, null);
        // The reply header is added first and the profile header second, so getHeaderViewsCount is
        // 2 when showReplies offsets the selection.
        replyListView.addHeaderView(replyHeaderView);
        replyListView.addHeaderView(profileHeaderView);

        if (reply != null) {
            ImageView creatorIcon = (ImageView) replyHeaderView.findViewById(R.id.kt_item_avatar);
            // A removed reply passes a null URL, so the creator's avatar is not loaded; its name
            // shows "..." and its time is blank.
            PageUtils.loadImage(reply.isRemoved() ? null : reply.getCreator().headUrl,
                    new ImageLoader(creatorIcon, BitmapCaches.getThumbCache()), creatorIcon, false);
            TextView creatorName = (TextView) replyHeaderView.findViewById(R.id.kt_item_title);
            creatorName.setText(reply.isRemoved() ? "..." : reply.getCreator().nickname);
            TextView creationTime = (TextView) replyHeaderView.findViewById(R.id.kt_item_time);
            creationTime.setText(reply.isRemoved() ? ""
                    : String.valueOf(Tools.formatTimeAgo(getContext(), reply.getCreateTime() * 1000L)));

            KTEmojiText replyContent = (KTEmojiText) replyHeaderView.findViewById(R.id.kt_item_content);
            if (reply.isRemoved()) {
                replyContent.setText(R.string.kt_content_already_removed);
            } else {
                replyContent.setVisibility(View.VISIBLE);
                replyContent.setImageText(reply.getContent().trim());
            }

            List<String> images = reply.getImages();
            ImageView replyImage = (ImageView) replyHeaderView.findViewById(R.id.kt_item_image);
            View imageContainer = replyHeaderView.findViewById(R.id.kt_item_images);
            // A null or empty image list hides both the single image view and the grid container.
            if (images == null || images.isEmpty()) {
                replyImage.setVisibility(View.GONE);
                imageContainer.setVisibility(View.GONE);
            } else {
                ImageGallery gallery = new ImageGallery(replyImage, BitmapCaches.getNormalCache(),
                        LayoutMetrics.replyWidth);
                gallery.setPlaceholderResId(-1);
                PageUtils.bindImageGrid(images, replyImage, imageContainer, false,
                        LayoutMetrics.replyWidth, gallery, this);
            }

            likeButton = new CompoundIconHelper(getContext(), replyHeaderView.findViewById(R.id.kt_like));
            likeButton.setIconResource(R.drawable.kt_icon_like);
            // The badge shows likeCount, and the icon is selected when liked is above 0. The false
            // argument binds without animation, unlike the notification updates.
            likeButton.setBadgeCount(reply.likeCount);
            likeButton.setIconSelectedAnimated(getContext(), reply.liked > 0, false);
            likeButton.getRootView().setVisibility(View.VISIBLE);

            // The reply button only gets its icon here; its clicks go to onClick through the
            // kt_sub_replay id.
            CompoundIconHelper replyButton = new CompoundIconHelper(getContext(),
                    replyHeaderView.findViewById(R.id.kt_sub_replay));
            replyButton.setIconResource(R.drawable.lanvotec_icon_reply);
        }
    }

    /**
     * Wraps each answer in a TopicReplyItem. On the first page it also looks for the answer whose
     * id equals reply.sortKey, then builds a new adapter and scrolls to that answer. Later pages
     * are appended to the existing adapter. reply must already be set, since it is read on the
     * first page.
     */
    private void showReplies(ArrayList<Answer> answers, boolean firstPage) {
        // A null list counts as empty, so a first page with no answers still installs an empty
        // adapter.
        int count = answers == null ? 0 : answers.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        Answer answer;
        for (int i = 0; i < count; i++) {
            answer = answers.get(i);
            items.add(new TopicReplyItem(this, answer));
            // Example: with sortKey 42 and the third answer having id 42, selectedIndex becomes 2
            // and that answer's creator becomes the target user.
            if (firstPage && answer.replyAnswerId == reply.sortKey) {
                selectedIndex = i;
                // preset at target user
                reply.targetUser = answer.creator;
                // Here the hint is the bare nickname, whereas item event 1 builds a "reply-string
                // nickname:" prefix.
                String content = reply.targetUser.nickname;
                inputPanel.setInputHint(content);
                if (showSoftInput && reply.isVisible()) {
                    inputPanel.showInput();
                }
            }
        }

        if (firstPage) {
            ItemAdapter adapter = new ItemAdapter(getContext(), replyListView,
                    items);
            replyListView.setAdapter(adapter);
            // The list position adds the header count to selectedIndex, placed 50 dp below the
            // top. For example, index 2 with two headers selects position 4.
            replyListView.setSelectionFromTop(selectedIndex + replyListView.getHeaderViewsCount(),
                    KeyboardUtil.dpToPx(getContext(), 50.0F));
            // Items are looked up by a string key; deleteSubReply removes rows by an answer id
            // string. The matched item is sent event 0 with argument 1, and the adapter is then
            // redrawn.
            ListItem item = adapter.getItemByKey(reply.sortKey
                    + "");
            if (item != null) {
                item.onEvent(0, 1,
                        null);
                adapter.notifyChanged();
            }

        } else {
            // Unwraps the header wrapper to reach the ItemAdapter set on the first page. This only
            // works after a first page has been shown.
            ItemAdapter adapter = (ItemAdapter) ((HeaderViewListAdapter) replyListView.getAdapter()).getWrappedAdapter();
            adapter.addAll(items);
            adapter.notifyChanged();
        }
    }

    /**
     * On success it stores the reply and resets its sortKey to the requested id, then builds the
     * headers and binds the first page. On failure it toasts the error and shows the content
     * without headers; reply stays null, so submits are ignored.
     */
    private void requestReplyDetail() {
        TopicRequests.requestReplyDetail(replyAnswerId, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean succeed,
                                             Object result, Object userData) {
                // Drops the result when the page was destroyed while waiting, so no views are
                // touched.
                if (isDestroyed()) {
                    return;
                }

                hideLoading();

                if (succeed) {
                    Reply data = (Reply) result;
                    ArrayList<Answer> answers = data.answers;
                    reply = data;
                    reply.sortKey = replyAnswerId;
                    // Order matters: headers must exist before bindHeaderListeners reads their
                    // fields and before showReplies sets the adapter that the list wraps.
                    addHeaderViews();
                    bindHeaderListeners();
                    showReplies(answers, true);
                    showContent();
                } else {
                    KTError error = (KTError) userData;
                    CommonUtils.showToast(error.description);
                    showContentImmediately();
                }
            }
        });
    }

    @Override
    protected String[] getEventNames() {
        return new String[]{"kt.likedreply",
                "kt.unlikedreply"};
    }

    @Override
    public void handleNotification(NotificationEvent e) {
        super.handleNotification(e);
        if (e.matchesName("kt.likedreply")) {
            likeButton.setBadgeCount(reply.likeCount);
            likeButton.setIconSelectedAnimated(getContext(), reply.liked > 0, true);
        } else if (e.matchesName("kt.unlikedreply")) {
            likeButton.setBadgeCount(reply.likeCount);
            likeButton.setIconSelectedAnimated(getContext(), reply.liked > 0, true);
        }
    }

    @Override
    public void onItemEvent(ListItem item, int id, Object param) {
        Answer answer = null;
        if (param instanceof Answer) {
            answer = (Answer) param;
        }
        switch (id) {
            case 0:
                PageUtils.openUserProfile(this, answer.creator);
                break;

            case 1:
                if (reply.isVisible()) {
                    // Setting sortKey to this answer's id makes the next postReply answer it, and
                    // the hint becomes the reply string, the nickname and a colon.
                    reply.sortKey = answer.replyAnswerId;
                    reply.targetUser = answer.creator;
                    String prefix = SdkCore.getAppContext().getString(R.string.kt_create_reply)
                            + " " + answer.creator.nickname + ":";
                    inputPanel.showInput();
                    inputPanel.setInputHint(prefix);
                } else {
                    // A reply that is not visible cannot be answered; a locked toast is shown
                    // instead.
                    CommonUtils.showToast(R.string.kt_locked);
                }
                break;

            case 2:
                inputPanel.applyPadding();
                break;

            case 3:
                // Both user ids are strings parsed as longs. The menu appears only when a user is
                // logged in and that user created the answer.
                long ownerId = Long.parseLong(answer.creator.userId);
                if (LoginManager.getCurrentUser() != null
                        && ownerId == Long.valueOf(LoginManager.getCurrentUser().userId)) {
                    showReplyMenu(item, answer);
                }
                break;

            case 50: {
                // For event 50 the param is the image URL. It is wrapped in a DraftImage and shown
                // with the preview flag set on the intent.
                DraftImage image = new DraftImage();
                image.url = (String) param;
                Intent intent = new Intent();
                HashMap<String, Object> args = new HashMap<String, Object>();
                intent.putExtra("image_isPreview", true);
                args.put("image_single_url", image);
                PageUtils.showImagePreview(intent, args, this);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Routes clicks from the two header views; reply is read without a null check.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.kt_like) {
            // Only a liked value of exactly 1 unlikes; any other value likes.
            if (reply.liked == 1) {
                TopicActions.unlikeReply(getContext(), reply, this);
            } else {
                TopicActions.likeReply(getContext(), reply, this);
            }
        } else if (id == R.id.kt_item_avatar) {
            PageUtils.openUserProfile(this, reply.creator);
        } else if (id == R.id.kt_item_title || id == R.id.kt_item_time
                || id == R.id.kt_item_content || id == R.id.kt_sub_replay) {
            // Tapping the reply's own text, time, name or reply button targets the reply itself.
            // sortKey 0 and no target user are sent by the next postReply.
            if (reply.isVisible()) {
                inputPanel.showInput();
                reply.sortKey = 0L;
                reply.targetUser = null;
            } else {
                CommonUtils.showToast(R.string.kt_locked);
            }
        } else if (id == R.id.kt_item_menu) {
            // The popup is anchored to the menu button, opening toward the top right.
            MenuParams params = new MenuParams();
            params.anchorView = v;
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            // CountryAdapter serves as the Menu that the inflater fills.
            params.menu = new CountryAdapter(getContext());
            ((Activity) getContext()).getMenuInflater().inflate(
                    R.menu.lanvotec_menu_topic, params.menu);

            // Delete stays only for the reply's creator, and Manage only for a logged-in user
            // whose role is non-zero.
            if (!reply.creator.isCurrentUser()) {
                params.menu.removeItem(R.id.kt_menu_delete);
            }

            if (LoginManager.getCurrentUser() == null || LoginManager.getCurrentUser().role == 0) {
                params.menu.removeItem(R.id.kt_menu_manage);
            }

            // Dispatches on the chosen item's id: report and delete go through the login check,
            // and manage opens ManageReplyPage with the reply.
            params.callback = new MenuPopup.Callback() {

                @Override
                public void onItemSelected(MenuPopup menu, MenuItem item) {
                    int itemId = item.getItemId();
                    if (itemId == R.id.kt_menu_report) {
                        reportReply();
                    } else if (itemId == R.id.kt_menu_delete) {
                        deleteReply();
                    } else if (itemId == R.id.kt_menu_manage) {
                        HashMap<String, Object> args = new HashMap<String, Object>();
                        args.put("model", reply);
                        args.put("type", 3);
                        ManageReplyPage manageReplyPage = new ManageReplyPage(getContext(), null, args);
                        presentPage(getContext(), manageReplyPage);
                    }
                }

                @Override
                public void onDismissed(MenuPopup menu) {
                }

            };
            showMenu(params);
        } else if (id == R.id.kt_user_profile_to_replay_detail) {
            // sortKey is reset to 0 on the shared reply before it is passed on. Later posts from
            // this page then also target the reply itself until another answer is picked.
            HashMap<String, Object> params = new HashMap<String, Object>(1);
            reply.sortKey = 0L;
            params.put("model", reply);
            params.put("isShowSoftInput", false);
            SubReplyDetailPage subReplyDetailPage = new SubReplyDetailPage(getContext(), null, params);
            presentPageFromContext(subReplyDetailPage);
        } else if (id == R.id.kt_user_profile_to_topic_detail) {
            // A stub Topic that always reports not removed and carries only the reply's topicId.
            Topic topic = new Topic() {
                @Override
                public boolean isRemoved() {
                    return false;
                }
            };
            topic.topicId = reply.topicId;
            PageUtils.openTopicDetail(getContext(), this, topic);
        }
    }

    /**
     * Anchored at the avatar of the clicked row. Manage and report are removed, and whichever item
     * is chosen, the callback deletes the answer.
     */
    private void showReplyMenu(ListItem item, final Answer answer) {
        MenuParams params = new MenuParams();
        View clickedItem = PageUtils.findViewForItem(replyListView, item);
        params.anchorView = clickedItem.findViewById(R.id.kt_item_avatar);
        params.menu = new CountryAdapter(getContext());
        ((Activity) getContext()).getMenuInflater().inflate(
                R.menu.lanvotec_menu_topic, params.menu);
        params.menu.removeItem(R.id.kt_menu_manage);
        params.menu.removeItem(R.id.kt_menu_report);
        params.callback = new MenuPopup.Callback() {

            @Override
            public void onItemSelected(MenuPopup menu, MenuItem item) {
                deleteSubReply(answer);
            }

            @Override
            public void onDismissed(MenuPopup menu) {
            }
        };
        showMenu(params);
    }

    /**
     * After the login check and a confirm dialog, deletes the answer on the server. On success it
     * removes the row keyed by the answer id string and posts kt.deletedsubreply; on failure it
     * toasts the error.
     */
    private void deleteSubReply(final Answer answer) {
        if (!PageUtils.ensureLoggedInWithIntent(this, null)) {
            return;
        }
        Context context = getContext();
        DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_delete_content), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoading();
                int requestId = TopicRequests.deleteSubReply(answer.replyAnswerId, new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean succeed,
                                                     Object result, Object userData) {
                        hideLoading();
                        if (succeed) {
                            ItemAdapter adapter = (ItemAdapter) ((HeaderViewListAdapter) replyListView.getAdapter()).getWrappedAdapter();
                            adapter.removeByKey(answer.replyAnswerId + "");
                            adapter.notifyChanged();
                            NotificationCenter.postNotificationByName("kt.deletedsubreply");
                        } else {
                            KTError error = (KTError) userData;
                            CommonUtils.showToast(error.description);
                        }
                    }
                });
                onBottomVisibilityChanged(requestId);
            }
        }, true);
    }

    /**
     * Needs a logged-in user, then opens the report page with the reply id and the
     * reportTopicReply type.
     */
    private void reportReply() {
        if (!PageUtils.ensureLoggedInWithIntent(this, null)) {
            return;
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("reportId", reply.replyId);
        data.put("type", "reportTopicReply");
        TopicReportController reportController = new TopicReportController(getContext(), null, data);
        presentPage(getContext(), reportController);
    }

    /**
     * After the login check and confirmation, deletes the whole reply. On success it posts
     * kt.deletedreply with the reply as the event object; on failure it toasts the error.
     */
    private void deleteReply() {
        if (!PageUtils.ensureLoggedInWithIntent(this, null)) {
            return;
        }
        Context context = getContext();
        DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_delete_content), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoading();
                int requestId = TopicRequests.deleteReply(reply.topicId, reply.replyId, new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean succeed,
                                                     Object result, Object userData) {
                        hideLoading();
                        if (succeed) {
                            NotificationEvent event = new NotificationEvent("kt.deletedreply");
                            event.obj = reply;
                            NotificationCenter.postNotification(event);
                            open(getContext(), null, null);
                        } else {
                            KTError error = (KTError) userData;
                            CommonUtils.showToast(error.description);
                        }
                    }
                });
                onBottomVisibilityChanged(requestId);
            }
        }, true);
    }

    /**
     * Sends the reply id, the text and the current sortKey, which is 0 for the reply itself or an
     * answer id. On success it builds a local Answer instead of reloading and appends it as a
     * later page.
     */
    private void postReply(final String content) {
        int requestId = TopicRequests.createSubReply(reply.replyId, content, reply.sortKey, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean succeed,
                                             Object result, Object userData) {
                if (succeed) {
                    JSONObject data = (JSONObject) result;
                    ArrayList<Answer> answers = new ArrayList<Answer>(1);
                    Answer answer = new Answer();
                    // Stored in seconds, the same unit the header assumes when it multiplies the
                    // reply's createTime by 1000.
                    answer.createTime = System.currentTimeMillis() / 1000;
                    answer.creator = LoginManager.getCurrentUser();
                    answer.targetUser = reply.targetUser;
                    // optLong yields 0 if the response lacks the id, so the row's key would then
                    // be "0".
                    answer.replyAnswerId = data.optLong("reply_answer_id");
                    answer.content = content;
                    answers.add(answer);
                    // false appends to the wrapped adapter, which exists only after the first page
                    // was shown.
                    showReplies(answers, false);
                    NotificationCenter.postNotificationByName("kt.createsubreply");
                } else {
                    // Failures with no error data are silent.
                    if (userData != null) {
                        PageUtils.showError(userData);
                    }
                }
            }
        });
        onBottomVisibilityChanged(requestId);
    }

    @Override
    public void onSubmit(String text) {
        // Ignores submits until the detail request has set reply.
        if (reply == null) {
            return;
        }
        postReply(text);
    }

}
