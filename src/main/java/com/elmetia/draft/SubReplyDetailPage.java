/*
 * Shows one reply as list headers, with its sub-replies as a paged list underneath and an input
 * bar for answering. onViewCreated binds the views, builds the ReplyInputPage inside a
 * PageNavigator and calls setupViews. setupViews inflates the headers and starts onRefresh, and
 * bindHeaderListeners wires clicks afterwards. Loading runs onRefresh, then reloadItems, then
 * requestItems and loadReplies, and ends in showReplies. The first page replaces the adapter;
 * later pages append to it. The shared Reply model's sortKey and targetUser choose who a new reply
 * answers: header taps clear them, item action 1 sets them, and createReply sends sortKey. Like
 * counts come from notifications, and the header menu reports, deletes or manages the reply.
 */
package com.elmetia.draft;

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

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account2.LoginManager;
import com.elmetia.adapter.TopicReplyItem;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.MenuPopup.MenuParams;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ReplyInputPage;
import com.elmetia.core.helper.ReplyInputPage.SubmitListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.helper.TitleBarBuilder.TitleBarConfig;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Answer;
import com.elmetia.model.DraftImage;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.topic.ImageGallery;
import com.elmetia.topic.ui.DialogUtils;
import com.elmetia.widget.CompoundIconHelper;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PageNavigator;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.menu.CountryAdapter;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 回复/主题 详情页面. 该页面即时请求资讯数据，无缓存
 */
public class SubReplyDetailPage extends PullListPage implements View.OnClickListener, EmojiInputListener, SubmitListener {

    /**
     * 输入框容器
     */
    private ViewGroup inputContainer;

    /**
     * 输入框
     */
    private ReplyInputPage inputPresenter;

    /**
     * 导航器
     */
    private PageNavigator inputBar;

    /**
     * list header view
     */
    private ViewGroup replyHeaderView;
    /**
     * This is the second list header. The only listener set on it is the one for its topic-detail
     * link.
     */
    private View subReplyHeaderView;

    /**
     * 回复附属model
     */
    private Reply model;

    /**
     * 回复列表
     */
    private ListView listView;

    /**
     * 赞按钮
     */
    private CompoundIconHelper likeButton;

    /**
     * 滚动的位置
     */
    private int scrollPosition;

    /**
     * 滚动的偏移位置
     */
    private int scrollOffset;

    /**
     * 是否显示软键盘
     */
    private boolean showSoftInput;

    /**
     * 是第一次载入的标识
     */
    private boolean firstLoad = true;

    /**
     * The data map must hold a Reply under "model". "isShowSoftInput" is optional and, when
     * present, must be a Boolean.
     */
    public SubReplyDetailPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        model = (Reply) data.get("model");
        if (data.containsKey("isShowSoftInput")) {
            showSoftInput = ((Boolean) data.get("isShowSoftInput")).booleanValue();
        }
        // The keyboard opens only if the flag was true and the reply is visible. A true flag on a
        // hidden reply ends as false.
        showSoftInput &= model.isVisible();
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.lanvotec_reply_details;
        config.pageName = "reply";
        config.trackPageView = true;
    }

    @Override
    protected String[] getEventNames() {
        return new String[] {
                "kt.likedreply",
                "kt.unlikedreply"
        };
    }

    /**
     * Order matters here. bindViews supplies inputContainer and listView. inputPresenter must
     * exist before setupViews prefills its text. bindHeaderListeners attaches listeners to
     * header views that exist only after setupViews has inflated them.
     */
    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        bindViews(rootView);

        // kt_input_container must be a ViewFlipper in the layout, or this cast throws
        // ClassCastException.
        inputBar = new PageNavigator(context, ((ViewFlipper) inputContainer));

        HashMap<String, Object> extra = new HashMap<String, Object>();
        // This caps the reply text that ReplyInputPage accepts at 200 characters, passed through
        // the extra map.
        extra.put("maxLength", 200);
        inputPresenter = new ReplyInputPage(this.getPageContext(), extra, this);
        inputBar.push(this.getPageContext(), inputPresenter, null, null);
        this.addChild(inputBar);
        setupViews(rootView);

        bindHeaderListeners();
        showContent();
    }

    private void bindViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.kt_sub_reply_listview);
        inputContainer = (ViewGroup) rootView.findViewById(R.id.kt_input_container);
    }

    /**
     * 初始化列表头部
     */
    private void inflateHeaderViews() {
        // Both headers are inflated with the application context, not the page context.
        replyHeaderView = (ViewGroup) View.inflate(SdkCore.getAppContext(), R.layout.kt_topic_sub_replay_list_header, null);

        subReplyHeaderView = View.inflate(SdkCore.getAppContext(), R.layout.kt_user_profile_sub_reply_header2, null);

        //列表不显示头部帖子标题
        subReplyHeaderView.findViewById(R.id.kt_user_profile_to_replay_detail).setVisibility(View.GONE);
        // Also hides the tag in the second header, next to the hidden title link.
        subReplyHeaderView.findViewById(R.id.kt_tag).setVisibility(View.GONE);

        // The headers are added before bindList sets the adapter. From then on,
        // listView.getAdapter() returns a HeaderViewListAdapter, which is why later code unwraps
        // it.
        listView.addHeaderView(replyHeaderView);
        listView.addHeaderView(subReplyHeaderView);
        // Header content is filled only when a model is present.
        if (model != null) {
            ImageView itemAvatarView = (ImageView) replyHeaderView.findViewById(R.id.kt_item_avatar);
            // A removed reply shows a null avatar URL, "..." as the title and an empty time.
            PageUtils.loadImage(this.model.isRemoved() ? null : this.model.getCreator().headUrl,
                    new ImageLoader(itemAvatarView, BitmapCaches.getThumbCache()),
                    itemAvatarView,
                    false);
            ((TextView) replyHeaderView.findViewById(R.id.kt_item_title)).setText(this.model.isRemoved() ? "..." : this.model.getCreator().nickname);
            ((TextView) replyHeaderView.findViewById(R.id.kt_item_time)).setText(this.model.isRemoved() ? "" : String.valueOf(Tools.formatTimeAgo(
                    this.getPageContext(), this.model.getCreateTime() * 1000L)));

            KTEmojiText contentView = (KTEmojiText) replyHeaderView.findViewById(R.id.kt_item_content);
            if (model.isRemoved()) {
                contentView.setText(R.string.kt_content_already_removed);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setImageText(this.model.getContent().trim());
            }
            List<String> imageUrls = model.getImages();
            ImageView singleImageView = (ImageView) replyHeaderView.findViewById(R.id.kt_item_image);
            View galleryContainer = replyHeaderView.findViewById(R.id.kt_item_images);
            // A non-empty image list is laid out by bindImageGrid. A null or empty list hides both
            // the single-image view and the grid.
            if (imageUrls != null && !imageUrls.isEmpty()) {
                ImageGallery gallery = new ImageGallery(singleImageView, BitmapCaches.getNormalCache(), LayoutMetrics.replyWidth);
                gallery.setPlaceholderResId(-1);
                PageUtils.bindImageGrid(imageUrls,
                        singleImageView,
                        galleryContainer,
                        false,
                        LayoutMetrics.replyWidth,
                        gallery,
                        this);
            } else {
                singleImageView.setVisibility(View.GONE);
                galleryContainer.setVisibility(View.GONE);
            }

            //赞 回复
            likeButton = new CompoundIconHelper(getPageContext(), replyHeaderView.findViewById(R.id.kt_like));
            likeButton.setIconResource(R.drawable.kt_icon_like);
            likeButton.setBadgeCount(model.likeCount);
            // The like icon is selected when liked > 0. It is not animated here; the notification
            // handler animates it.
            likeButton.setIconSelectedAnimated(getPageContext(), model.liked > 0, false);
            likeButton.getRootView().setVisibility(View.VISIBLE);

            // Clicks for this button are wired by view id in bindHeaderListeners.
            CompoundIconHelper replyButton = new CompoundIconHelper(getPageContext(), replyHeaderView.findViewById(R.id.kt_sub_replay));
            replyButton.setIconResource(R.drawable.lanvotec_icon_reply);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.kt_like) {
            // A liked value equal to 1 sends unlike. Any other value sends like.
            if (this.model.liked == 1) {
                TopicActions.unlikeReply(getPageContext(), this.model, this);
            } else {
                TopicActions.likeReply(getPageContext(), this.model, this);
            }
        } else if (id == R.id.kt_item_avatar) {
            PageUtils.openUserProfile(this, this.model.creator);
        } else if (id == R.id.kt_item_title || id == R.id.kt_item_time || id == R.id.kt_item_content
                || id == R.id.kt_sub_replay) {
            if (this.model.isVisible()) {
                inputPresenter.showInput();
                //清除回复信息
                this.model.sortKey = 0;
                this.model.targetUser = null;
            } else {
                CommonUtils.showToast(R.string.kt_locked);
            }
        } else if (id == R.id.kt_item_menu) {
            MenuParams menuParams = new MenuParams();
            menuParams.anchorView = v;
            menuParams.gravity = Gravity.TOP | Gravity.RIGHT;
            menuParams.menu = new CountryAdapter(getPageContext());
            ((Activity) getPageContext()).getMenuInflater().inflate(
                    R.menu.lanvotec_menu_topic,
                    menuParams.menu
            );

            // Delete stays in the menu only for the reply's own creator. Manage is removed when no
            // one is logged in or the user's role is 0.
            if (!(this.model.creator.isCurrentUser())) {
                menuParams.menu.removeItem(R.id.kt_menu_delete);
            }
            if (LoginManager.getCurrentUser() == null ||
                    LoginManager.getCurrentUser().role == 0) {
                menuParams.menu.removeItem(R.id.kt_menu_manage);
            }
            menuParams.callback = new MenuPopup.Callback() {
                @Override
                public void onItemSelected(MenuPopup popup, MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.kt_menu_report) {
                        // The report item calls hideFooter, which opens the report page once login
                        // is confirmed.
                        hideFooter();
                    } else if (menuItem.getItemId() == R.id.kt_menu_delete) {
                        deleteTopicReply();
                    } else if (menuItem.getItemId() == R.id.kt_menu_manage) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("model", model);
                        // The type value 3 is passed to ManageReplyPage as it stands.
                        data.put("type", 3);
                        ManageReplyPage page = new ManageReplyPage(getPageContext(), null, data);
                        presentPage(getPageContext(), page);
                    }
                }

                @Override
                public void onDismissed(MenuPopup popup) {
                }
            };
            showMenu(menuParams);
        } else if (id == R.id.kt_user_profile_to_topic_detail) {
            // This anonymous Topic carries only topicId, and its isVisible always returns false.
            Topic topic = new Topic() {
                @Override
                public boolean isVisible() {
                    return false;
                }
            };
            topic.topicId = model.topicId;
            PageUtils.openTopicDetail(getPageContext(), SubReplyDetailPage.this, topic);
        }
    }

    /**
     * 设置输入框.
     */
    private void setupViews(View rootView) {
        inflateHeaderViews();

        // A non-zero sortKey means the page opened already aimed at a sub-reply, so the hint names
        // that user. targetUser must then be non-null.
        if (this.model.sortKey != 0) {
            String message = SdkCore.getAppContext().getString(R.string.kt_create_reply) + " " + this.model.targetUser.nickname + ":";
            inputPresenter.setInputHint(message);
        }

        // The order is: bind the list, show the loading state, then load the first page through
        // onRefresh.
        bindList(listView);
        showLoading();
        onRefresh();
    }

    /**
     * Must run after inflateHeaderViews, since replyHeaderView and subReplyHeaderView are null
     * before it.
     */
    private void bindHeaderListeners() {
        replyHeaderView.findViewById(R.id.kt_item_menu).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_like).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_sub_replay).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_item_avatar).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_item_title).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_item_time).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_item_content).setOnClickListener(this);

        // Each touch only calls applyPadding on the input. Returning false lets the list keep
        // scrolling and the header keep getting clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                inputPresenter.applyPadding();
                return false;
            }
        });
        replyHeaderView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                inputPresenter.applyPadding();
                return false;
            }
        });
        subReplyHeaderView.findViewById(R.id.kt_user_profile_to_topic_detail).setOnClickListener(this);
    }

    /**
     * For the first page, scrollPosition is set to the index of the item whose replyAnswerId
     * equals sortKey; a later match overwrites an earlier one. For example, if sortKey is 42 and
     * it sits at index 3, scrollPosition becomes 3. A null list counts as zero items.
     */
    private void showReplies(ArrayList<? extends JsonModel> replies, int startOffset) {

        int count = replies == null ? 0 : replies.size();
        ArrayList<ListItem> list = new ArrayList<ListItem>();
        for (int i = 0; i < count; i++) {
            Answer reply = (Answer) replies.get(i);

            list.add(new TopicReplyItem(this, reply));
            //找到当前位置
            if (isFirstPage(startOffset) && reply.replyAnswerId == this.model.sortKey) {
                scrollPosition = i;
            }
        }
        // Later pages are appended to the ItemAdapter inside the HeaderViewListAdapter. The first
        // page replaces the adapter instead.
        if (!isFirstPage(startOffset)) {
            ((ItemAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).addAll(list);
        } else {
            // firstLoad is cleared after the first page, so the keyboard opens at most once even
            // across refreshes.
            if (firstLoad && showSoftInput) {
                inputPresenter.showInput();
            }
            firstLoad = false;
            ItemAdapter adapter = new ItemAdapter(getPageContext(), listView, list);
            listView.setAdapter(adapter);
        }

    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarConfig config = new TitleBarConfig();
        config.showCloseButton = true;
        config.title = SdkCore.getAppContext().getResources().getString(R.string.kt_create_reply);

        return TitleBarBuilder.createTitleBar(getPageContext(), this, config);
    }

    /**
     * Sends the parent replyId, the text and the current sortKey. Success posts
     * "kt.createsubreply" and reloads. Failure shows an error only when an exception object is
     * present.
     */
    private void createReply(String content) {
        int requestId = TopicRequests.createSubReply(this.model.replyId,
                content,
                this.model.sortKey,
                new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object result, Object exception) {

                        if (succeed) {
                            NotificationCenter.postNotificationByName("kt.createsubreply");
                            //刷新列表
                            onRefresh();
                        } else {
                            if (exception != null) {
                                PageUtils.showError(exception);
                            }
                        }
                    }
                });
        // The request id is passed to trackRequest.
        this.trackRequest(requestId);
    }

    /**
     * Opens the report page for this reply only when ensureLoggedInWithIntent returns true.
     */
    private void hideFooter() {
        if (PageUtils.ensureLoggedInWithIntent(this, null)) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("reportId", this.model.replyId);
            data.put("type", "reportTopicReply");
            TopicReportController reportController = new TopicReportController(this.getPageContext(), null, data);
            presentPage(getPageContext(), reportController);
        }
    }

    /**
     * After confirmation, deletes by topicId and replyId. Success posts "kt.deletedreply" with the
     * model as its object, then calls open. Failure expects the exception to be a KTError.
     */
    private void deleteTopicReply() {
        if (PageUtils.ensureLoggedInWithIntent(this, null)) {
            Context context = getPageContext();
            DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_delete_content), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoading();
                    int requestId = TopicRequests.deleteReply(SubReplyDetailPage.this.model.topicId, SubReplyDetailPage.this.model.replyId, new KTNetRequestAdapter() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object result, Object exception) {
                            hideLoading();
                            if (succeed) {
                                NotificationEvent event = new NotificationEvent("kt.deletedreply");
                                event.obj = SubReplyDetailPage.this.model;
                                NotificationCenter.postNotification(event);
                                open(getPageContext(), null, null);
                            } else {
                                CommonUtils.showToast(((KTError) exception).description);
                            }
                        }
                    });
                    trackRequest(requestId);
                }
            }, true);
        }
    }

    /**
     * On success the row is removed from the unwrapped adapter by its key, the replyAnswerId as a
     * string (42 becomes "42"), and "kt.deletedsubreply" is posted.
     */
    private void deleteSubReply(final Answer answer) {
        if (PageUtils.ensureLoggedInWithIntent(this, null)) {
            Context context = getPageContext();
            DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_delete_content), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoading();
                    int requestId = TopicRequests.deleteSubReply(answer.replyAnswerId, new KTNetRequestAdapter() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object result, Object exception) {
                            hideLoading();
                            if (succeed) {
                                ItemAdapter adapter = ((ItemAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter());
                                adapter.removeByKey(answer.replyAnswerId + "");
                                adapter.notifyChanged();

                                NotificationCenter.postNotificationByName("kt.deletedsubreply");
                            } else {
                                CommonUtils.showToast(((KTError) exception).description);
                            }
                        }
                    });
                    trackRequest(requestId);
                }
            }, true);
        }
    }

    /**
     * Both events redraw the badge and the icon from this.model's likeCount and liked, not from
     * the event. The model must therefore be updated before the event arrives.
     */
    @Override
    public void handleNotification(NotificationEvent event) {
        super.handleNotification(event);
        if (event.matchesName("kt.likedreply")) {
            likeButton.setBadgeCount(this.model.likeCount);
            likeButton.setIconSelectedAnimated(getPageContext(), this.model.liked > 0, true);
        } else if (event.matchesName("kt.unlikedreply")) {
            likeButton.setBadgeCount(this.model.likeCount);
            likeButton.setIconSelectedAnimated(getPageContext(), this.model.liked > 0, true);
        }
    }

    @Override
    public void onItemEvent(ListItem listItem, int action, Object extra) {
        // extra is an Answer for actions 0, 1 and 3. For action 50 it is a String, so answer is
        // null there.
        final Answer answer = (Answer) ((extra instanceof Answer) ? extra : null);
        switch (action) {
            case 1:// 回复当前回复
                if (this.model.isVisible()) {
                    // Storing the sub-reply's id and creator makes the next createReply answer
                    // that sub-reply.
                    this.model.sortKey = answer.replyAnswerId;
                    this.model.targetUser = answer.creator;

                    String text = SdkCore.getAppContext().getString(R.string.kt_create_reply) + " " + answer.creator.nickname + ":";
                    inputPresenter.showInput();

                    // 回复输入框
                    inputPresenter.setInputHint(text);
                } else {
                    CommonUtils.showToast(R.string.kt_locked);
                }
                break;
            case 2:// 点击content
                inputPresenter.applyPadding();
                break;
            case 0:// 点击头像
                PageUtils.openUserProfile(this, answer.creator);
                break;
            case 3:

                // userId is parsed as a long. A non-numeric id throws NumberFormatException. The
                // menu opens only when the id matches the current user's.
                long creatorId = Long.parseLong(answer.creator.userId);
                if (LoginManager.getCurrentUser() != null && creatorId == Long.valueOf(LoginManager.getCurrentUser().userId)) {
                    showSubReplyMenu(listItem, answer);
                }
                break;
            case 50:// 查看图片
                final String selectedImage = (String) extra;

                ArrayList<DraftImage> images = new ArrayList<DraftImage>();
                // The preview list is built from the header reply's images. findImagePosition gets
                // the list adapter, the tapped URL and this list to pick the start index.
                if (this.model.getImages() != null) {
                    for (String imageUrl : this.model.getImages()) {
                        DraftImage draftImage = new DraftImage();
                        draftImage.url = imageUrl;
                        images.add(draftImage);
                    }
                }
                int position = TopicActions.findImagePosition(ItemAdapter.ofView(listView), selectedImage, images);

                Intent intent = new Intent();
                HashMap<String, Object> data2 = new HashMap<String, Object>();

                intent.putExtra("image_isPreview", true);
                intent.putExtra("image_postion", position);
                intent.putExtra("promote_enabled", true);
                data2.put("image_urls", images);
                PageUtils.showImagePreview(intent, data2, this);
                break;

            default:
                break;
        }
    }

    /**
     * Manage and report are removed, and the callback deletes on any selection.
     */
    private void showSubReplyMenu(ListItem listItem, final Answer answer) {
        MenuParams menuParams = new MenuParams();
        // The popup is anchored to the avatar inside the row's view for this item.
        View replyHeader = PageUtils.findViewForItem(listView, listItem);
        menuParams.anchorView = replyHeader.findViewById(R.id.kt_item_avatar);
        menuParams.menu = new CountryAdapter(getPageContext());

        ((Activity) getPageContext()).getMenuInflater().inflate(
                R.menu.lanvotec_menu_topic,
                menuParams.menu
        );

        menuParams.menu.removeItem(R.id.kt_menu_manage);
        menuParams.menu.removeItem(R.id.kt_menu_report);
        menuParams.callback = new MenuPopup.Callback() {
            @Override
            public void onItemSelected(MenuPopup popup, MenuItem menuItem) {
                deleteSubReply(answer);
            }

            @Override
            public void onDismissed(MenuPopup popup) {
            }
        };
        showMenu(menuParams);
    }

    @Override
    protected void requestItems() {
        loadReplies();
    }

    @Override
    protected ListView getListView() {
        return listView;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Refreshes the existing adapter first, then requests data again through
        // requestItems.
        if (pullHelper != null && pullHelper.getAdapter() != null) {
            // The null checks skip this redraw when pullHelper or its adapter is not set yet.
            pullHelper.getAdapter().notifyChanged();
        }
        reloadItems();
    }

    private void loadReplies() {
        // startOffset is a page index, so the request offset is startOffset * pageSize. For
        // example, page 2 with a size of 20 requests from 40.
        final int startOffset = this.getPullStartOffset();
        final int pageSize = this.getPageSize();
        TopicRequests.loadSubReplies(this.model.replyId, startOffset * pageSize, pageSize, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object result, Object exception) {
                // Nothing runs after the page is destroyed, since the views below may be gone.
                if (isDestroyed()) {
                    return;
                }
                hideLoading();
                PullRefreshView pullRefreshView = (PullRefreshView) getPageView().findViewById(R.id.lanvotec_pull_refresh_viewgroup);
                pullRefreshView.refreshDone();
                Paginator p = null;
                if (succeed) {
                    p = ((Paginator) result);
                    ArrayList<Answer> replies = p.getItems();
                    showReplies(replies, startOffset);
                    showContent();
                } else {
                    CommonUtils.showToast(((KTError) exception).description);
                    showContentImmediately();
                }
                // On failure p stays null and the error flag is true, so onDataLoaded gets no
                // items.
                onDataLoaded(p, !succeed, pageSize);
            }
        });
    }

    @Override
    public void onSubmit(String content) {
        // The first visible position, and the top of the first child (0 when there is none), are
        // saved before the reply is sent and the list reloads.
        scrollPosition = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        scrollOffset = view == null ? 0 : view.getTop();
        createReply(content);
    }
}
