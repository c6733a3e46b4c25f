/*
 * Builds the detail view of one topic: author row, like and reply counts, title and content text,
 * a video card or image grid, and, for style 1, a poll shown as a list of VoteItem rows. User
 * actions go to the item listener as numeric events through notifyListener: 1008 for the menu,
 * 1003 or 1004 for like or unlike, 1005 for the avatar, and 1010 for submitting the chosen option
 * numbers. Results come back through onEvent, where type 1 refreshes and type 2 applies a vote
 * result. Poll choices live in selectedItems as zero-based option indices and are rebuilt into
 * rows on each refreshVoteUi. VoteItem.clickDisabled is a static switch shared with every row.
 */
package com.elmetia.topic.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.adapter.VoteItem;
import com.elmetia.account2.LoginManager;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.draft.TopicActions;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Topic;
import com.elmetia.model.Vote;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.topic.ImageGallery;
import com.elmetia.video.ui.VideoSettings;
import com.elmetia.widget.CompoundIconHelper;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTListViewInScrollView;
import com.elmetia.widget.KTNoScrollGridView;

import java.util.ArrayList;
import java.util.StringTokenizer;

@SuppressWarnings("deprecation")
public class TopicDetailView extends ListItem implements EmojiInputListener {
    private View view;
    private Topic topicData;
    private ImageView avatarImage;
    private ImageView itemImage;
    private KTNoScrollGridView imageGrid;
    KTEmojiText titleEmojiText;
    KTEmojiText contentEmojiText;
    private ImageView menuImage;
    private TextView voteText;
    public TextView voteButton;

    private LinearLayout voteLayout;
    private LinearLayout voteButtonLayout;

    private TextView timeText;
    private TextView replyCountText;
    private CompoundIconHelper likeView;
    private String replyCountFormat;
    private ImageView videoImage;
    private ImageView videoMaskImage;
    private View videoLayer;
    private KTListViewInScrollView voteList;
    private ItemAdapter voteAdapter = null;

    /**
     * Choices held as zero-based optionIndex values; selectedIdsString turns them into one-based
     * numbers for submission.
     */
    public  ArrayList<VoteItem> selectedItems = new ArrayList<VoteItem>();

    public TopicDetailView(Topic data_, EmojiInputListener listener_) {
        this.topicData = data_;
        this.setItemListener(listener_);
        this.replyCountFormat = SdkCore.getAppContext().getString(R.string.kt_replies_count);
        // secondaryLifecycle exists only when media support is available, and loadVideo passes it
        // to the video card only under the same condition.
        if (FeatureFlags.MediaUtils.isAvailable()) {
            this.secondaryLifecycle = new ImageLoader(this, BitmapCaches.getNormalCache());
        }
        // bindHeader must run first, because it finds the views that bindListeners and refresh
        // use.
        this.initAll();
    }

    private void initAll() {
        this.bindHeader();
        this.bindListeners();
        this.loadVotes();
    }


    public void setTopicData(Topic data) {
        this.topicData = data;
        // The static click switch is reopened before refresh, which turns it off again if the poll
        // has expired.
        VoteItem.clickDisabled = false;
        this.refresh(false);
    }

    @Override
    public View bindView(View v, boolean isVirtual) {
        return null;
    }

    @Override
    public Keyed getModel() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected Object createHolder(View convertView) {
        return null;
    }

    @Override
    protected void bindHolder(Object holder, boolean virtualItem) {

    }

    @Override
    protected void afterBind(Object item) {
    }

    /**
     * Type 2 carries the result of a vote submission. errorCode 1 copies topicId, total and
     * counters from the returned Vote when one is given, marks the poll voted, locks the rows,
     * hides the button and rebuilds the rows. Any other code reopens the rows and the button so
     * the user can try again.
     */
    @Override
    public void onEvent(int notifyType_, int errorCode, Object data) {
        switch (notifyType_) {
            case 1: {
                this.refresh(true);
                break;
            }
            case 2: {
                if (errorCode == 1) {
                    Vote returnVote = (Vote)data;
                    if(returnVote != null) {
                        topicData.voteData.topicId = returnVote.topicId;
                        topicData.voteData.total = returnVote.total;
                        topicData.voteData.counters = returnVote.counters;
                    }

                    topicData.voteData.voted = true;
                    VoteItem.clickDisabled = true;
                    voteButtonLayout.setVisibility(View.GONE);
                    refreshVoteUi();
                } else {
                    VoteItem.clickDisabled = false;
                    voteButton.setEnabled(true);
                }
                break;
            }
            default:
                break;
        }
    }

    private void bindHeader() {
        final Context context = SdkCore.getAppContext();
        // The app context must be an Activity for this cast. Texts set here are set again by
        // refresh, which the constructor runs next through loadVotes.
        LayoutInflater inflater_ = ((Activity) context).getLayoutInflater();
        View itemView_ = inflater_.inflate(R.layout.lanvotec_topic_detail, null);
        this.avatarImage = (ImageView) itemView_.findViewById(R.id.kt_item_avatar);
        TopicActions.updateAdminTag(context, itemView_, topicData.creator, false);
        ((TextView) itemView_.findViewById(R.id.kt_item_title)).setText(topicData.creator.nickname);
        this.timeText = ((TextView) itemView_.findViewById(R.id.kt_item_time));
        if (this.topicData.locked) {
            this.timeText.setText("[" + context.getString(R.string.kt_locked) + "]");
        } else {
            this.timeText.setText("" + Tools.formatTimeAgo(context, this.topicData.createTimeMillis));
        }
        this.likeView = new CompoundIconHelper(context, itemView_.findViewById(R.id.kt_like));
        this.likeView.setIconResource(R.drawable.kt_icon_like);
        this.likeView.setBadgeCount(this.topicData.likeCount);
        this.likeView.setIconSelected(context, this.topicData.liked);

        replyCountText = ((TextView) itemView_.findViewById(R.id.lanvotec_topic_detail_replay_count));
        // The reply count is formatted into the kt_replies_count string and hidden when it is
        // zero.
        replyCountText.setText(CommonUtils.formatString(this.replyCountFormat, new Object[]{this.topicData.replyCount}));
        if (this.topicData.replyCount > 0) {
            this.replyCountText.setVisibility(View.VISIBLE);
        } else {
            this.replyCountText.setVisibility(View.GONE);
        }
        this.videoLayer = itemView_.findViewById(R.id.kt_video);
        this.videoImage = (ImageView) itemView_.findViewById(R.id.lanvotec_video_image);
        this.videoMaskImage = (ImageView) itemView_.findViewById(R.id.lanvotec_video_mask_image);
        // The video area is hidden from the start when media support is not available, and
        // loadVideo keeps it hidden.
        if (!FeatureFlags.MediaUtils.isAvailable()) {
            this.videoLayer.setVisibility(View.GONE);
        }
        titleEmojiText = (KTEmojiText) itemView_.findViewById(R.id.kt_item_topic_title);
        contentEmojiText = (KTEmojiText) itemView_.findViewById(R.id.kt_item_content);
        // For a highlighted topic with a title, the title gets the recommended styling and the
        // content shows the display text. With an empty title, the recommended styling goes to the
        // content view instead and the title is hidden.
        if (topicData.highlighted) {
            if (!TextUtils.isEmpty(topicData.title.trim())) {
                titleEmojiText.setVisibility(View.VISIBLE);
                TopicActions.setRecommendedTopicText(titleEmojiText, topicData, false);
                CharSequence showString = topicData.getDisplayContent();
                if (TextUtils.isEmpty(showString)) {
                    contentEmojiText.setText("");
                    contentEmojiText.setVisibility(View.GONE);
                } else {
                    contentEmojiText.setVisibility(View.VISIBLE);
                    contentEmojiText.setImageText(showString);
                }
            } else {
                titleEmojiText.setVisibility(View.GONE);
                contentEmojiText.setVisibility(View.VISIBLE);
                TopicActions.setRecommendedTopicText(contentEmojiText, topicData, false);
            }
        } else {
            if (TextUtils.isEmpty(topicData.title.trim())) {
                titleEmojiText.setText("");
                titleEmojiText.setVisibility(View.GONE);
            } else {
                titleEmojiText.setVisibility(View.VISIBLE);
                titleEmojiText.setImageText(topicData.title.trim());
            }
            CharSequence showString = topicData.getDisplayContent();
            if (TextUtils.isEmpty(showString)) {
                contentEmojiText.setText("");
                contentEmojiText.setVisibility(View.GONE);

            } else {
                contentEmojiText.setVisibility(View.VISIBLE);
                contentEmojiText.setImageText(showString);
            }
        }
        menuImage = ((ImageView) itemView_.findViewById(R.id.kt_item_menu));
        this.voteText = ((TextView) itemView_.findViewById(R.id.kt_vote_text));
        this.voteButton = ((TextView) itemView_.findViewById(R.id.kt_vote_button));
        this.voteLayout = (LinearLayout)itemView_.findViewById(R.id.kt_vote_layout);
        this.voteButtonLayout = (LinearLayout)itemView_.findViewById(R.id.kt_vote_button_layout);
        this.voteList = (KTListViewInScrollView)itemView_.findViewById(R.id.kt_vote_list);
        itemImage = (ImageView) itemView_.findViewById(R.id.kt_item_image);
        imageGrid = (KTNoScrollGridView) itemView_.findViewById(R.id.kt_item_gridview);
        // Avatars load through the thumbnail cache and show the default head image as a
        // placeholder.
        this.avatarLoader = new ImageLoader(avatarImage, BitmapCaches.getThumbCache());
        this.avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
        this.view = itemView_;
    }

    /**
     * The tag's comma-separated tokens are each followed by a comma, with a leading comma, and then
     * searched for the whole number. For example, "1,3" becomes ",1,3,", which contains ",3,".
     */
    public boolean containsOption(int num) {
        // tag must be non-null; buildVoteItems calls this only when tag is not empty.
        String optionChoiceString = this.topicData.tag;
        StringTokenizer tokens = new StringTokenizer(optionChoiceString, ",");
        StringBuffer output = new StringBuffer(",");
        while (tokens.hasMoreTokens()) {
            output.append(tokens.nextToken().trim()).append(",");
        }
        if (output.indexOf("," + num + ",") >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds one row per entry in voteData.counters. A row is selected when its index is in
     * selectedItems, unless the poll has expired or has been voted, in which case selection is
     * dropped. A row is picked when tag contains its one-based number, so tag "2" picks index 1.
     */
    private ArrayList<ListItem> buildVoteItems() {
        ArrayList<ListItem> voteItems = new ArrayList<ListItem>();
        int size = 0;
        if(this.topicData != null && this.topicData.voteData != null && this.topicData.voteData.counters != null)
             size = this.topicData.voteData.counters.size();
        for (int i = 0; i < size; i++) {
            boolean selected = false;
            boolean picked = !TextUtils.isEmpty(this.topicData.tag) && containsOption(i + 1);
            for (VoteItem item: this.selectedItems) {
                if (i == item.optionIndex) {
                    selected = true;
                    if (!TextUtils.isEmpty(this.topicData.tag) && containsOption(i + 1)) {
                        picked = true;
                    }
                    if(this.topicData.styleOptions.duration <= 0 || this.topicData.voteData.voted) {
                        selected = false;
                    }
                    break;
                }
            }
            VoteItem voteItem = new VoteItem(this,this.topicData, i ,selected, picked );
            voteItems.add(voteItem);
        }
        return voteItems;
    }

    private void setVoteAdapter(ArrayList<ListItem> voteItems) {
        // Each rebuild makes a new adapter, replacing all previous rows.
        this.voteAdapter = new ItemAdapter(SdkCore.getAppContext(), this.voteList, voteItems);
        this.voteList.setAdapter(this.voteAdapter);
    }

    private void loadVotes() {
        // Opens the rows before the first refresh; refreshVoteUi closes them again for an expired
        // poll.
        VoteItem.clickDisabled = false;
        this.refresh(false);
    }

    public void refreshVoteUi() {
        // Any style other than 1 hides the poll and returns before the rows or the button are
        // touched.
        if(this.topicData.style != 1) {
            this.voteLayout.setVisibility(View.GONE);
            return;
        }

        ArrayList<ListItem> voteItems =  this.buildVoteItems();
        this.setVoteAdapter(voteItems);

        // The button is enabled only while at least one option is chosen.
        this.voteButton.setEnabled(!this.selectedItems.isEmpty());

        int voteStatus = 0;
        // A vote time left (styleOptions.duration, in seconds) of zero or less counts as expired
        // and takes precedence over having voted. Clicks are disabled here but are never turned
        // back on in this method.
        if(this.topicData.styleOptions.duration <= 0) {
             voteStatus = 2;//end
            VoteItem.clickDisabled = true;
        }else
        if (this.topicData.voteData.voted) {
            voteStatus = 1;//voted
        }

        // The status picks the prompt: expired and voted both hide the button, while an open poll
        // keeps it visible and invites a vote.
        if (voteStatus == 2) {
            this.voteButtonLayout.setVisibility(View.GONE);
            this.voteText.setText(SdkCore.getAppContext().getResources().getString(R.string.kt_vote_expired));
        } else if (voteStatus == 1) {
            this.voteButtonLayout.setVisibility(View.GONE);
            this.voteText.setText(SdkCore.getAppContext().getResources().getString(R.string.kt_vote_thank));
        } else {
            this.voteText.setText(SdkCore.getAppContext().getResources().getString(R.string.kt_vote_now));
        }
    }

    /**
     * The flag is not read. This rebuilds the poll, animates the like icon to the current liked
     * state, and updates the reply count, avatar, time line, title and content, and the media
     * area.
     */
    public void refresh(boolean notify) {
            this.refreshVoteUi();

            final Context context = SdkCore.getAppContext();

            this.likeView.setBadgeCount(this.topicData.likeCount);
            this.likeView.setIconSelectedAnimated(context, this.topicData.liked, true);

            if (this.topicData.replyCount > 0) {
                this.replyCountText.setVisibility(View.VISIBLE);
            } else {
                this.replyCountText.setVisibility(View.GONE);
            }
            this.replyCountText.setText(CommonUtils.formatString(this.replyCountFormat, new Object[]{this.topicData.replyCount}));

            boolean isOwn = LoginManager.isLoggedIn() &&
                                               LoginManager.getCurrentUser().userId.equals(this.topicData.creator.userId);
            if (!TextUtils.isEmpty(this.topicData.creator.headUrl)) {
                // The avatar URL is sized to AppConfig.iconSizeSmall in both dimensions; without a
                // URL the default head image is shown.
                final String avatarUrl = CommonUtils.appendImageSize(this.topicData.creator.headUrl, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall);
                this.avatarLoader.load(avatarUrl, this.avatarImage);
            } else {
                this.avatarImage.setImageResource(R.drawable.lanvotec_default_icon_head);
            }

            if (this.topicData.locked) {
                this.timeText.setText("[" + SdkCore.getAppContext().getString(R.string.kt_locked) + "]");
            } else {
                this.timeText.setText("" + Tools.formatTimeAgo(SdkCore.getAppContext(), this.topicData.createTimeMillis));
            }

            if (this.topicData.highlighted) {
                if (!TextUtils.isEmpty(this.topicData.title.trim())) {
                    this.titleEmojiText.setVisibility(View.VISIBLE);
                    TopicActions.setRecommendedTopicText(titleEmojiText, this.topicData, false);
                    CharSequence showString = this.topicData.getDisplayContent();
                    if (TextUtils.isEmpty(showString)) {
                        this.contentEmojiText.setText("");
                        this.contentEmojiText.setVisibility(View.GONE);
                    } else {
                        this.contentEmojiText.setVisibility(View.VISIBLE);
                        this.contentEmojiText.setImageText(showString);
                    }
                } else {
                    this.titleEmojiText.setVisibility(View.GONE);
                    this.contentEmojiText.setVisibility(View.VISIBLE);
                    TopicActions.setRecommendedTopicText(contentEmojiText, this.topicData, false);

                }
            } else {
                if (TextUtils.isEmpty(this.topicData.title.trim())) {
                    this.titleEmojiText.setText("");
                    this.titleEmojiText.setVisibility(View.GONE);
                } else {
                    this.titleEmojiText.setVisibility(View.VISIBLE);
                    this.titleEmojiText.setImageText(this.topicData.title.trim());
                }
                CharSequence showString = this.topicData.getDisplayContent();
                if (TextUtils.isEmpty(showString)) {
                    this.contentEmojiText.setText("");
                    this.contentEmojiText.setVisibility(View.GONE);
                } else {
                    this.contentEmojiText.setVisibility(View.VISIBLE);
                    this.contentEmojiText.setImageText(showString);
                }
            }
            this.loadVideo();
        }

    /**
     * Shows a video card when the topic has a videoStyle and media support is available. Otherwise
     * it hides the video area and binds the image grid, storing a new ImageGallery in
     * ownedLifecycle on each call.
     */
    public void loadVideo() {
        if (this.topicData.videoStyle != null && FeatureFlags.MediaUtils.isAvailable()) {
            this.videoLayer.setVisibility(View.VISIBLE);
            VideoSettings settings= new VideoSettings();
            // The video card gets the list width, with an aspect ratio of 2.3.
            settings.width=LayoutMetrics.listRect.width();
            // Height follows from the list width divided by this 2.3 ratio inside the video card
            // binding.
            settings.aspectRatio = 2.3;
            settings.video = topicData.videoStyle;
            settings.topic = topicData;
            settings.visible = true;
            settings.container = this.videoLayer;
            settings.controller = secondaryLifecycle;
            PageUtils.bindVideoCard(settings);
        } else {
            this.videoLayer.setVisibility(View.GONE);
            this.ownedLifecycle = new ImageGallery(this.itemImage, null, LayoutMetrics.cardWidth);
            // The grid receives itemListener, so taps on the images go to the same listener as the
            // other actions.
            PageUtils.bindImageGrid(this.topicData.images, this.itemImage, this.imageGrid, false, LayoutMetrics.cardWidth, this.ownedLifecycle, this.itemListener);
        }

    }

    private void bindListeners() {
        this.menuImage.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                notifyListener(1008, topicData);
            }
        });

        // topicData.liked is not changed here; the listener must update it and call refresh for
        // the icon to change.
        this.likeView.getRootView().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A liked topic sends 1004 and an unliked one sends 1003, passing the topic.
                if (topicData.liked) {
                    notifyListener(1004, topicData);
                } else {
                    notifyListener(1003, topicData);
                }
            }
        });
        this.avatarImage.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                notifyListener(1005, TopicDetailView.this.topicData.creator);
            }
        });
        // Unlike the other buttons this is a plain click listener; onEvent type 2 later reports
        // the outcome.
        this.voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListener(1010, selectedIdsString());
            }
        });
    }

    /**
     * Keeps the selection order and drops the trailing comma: indices 0 then 2 give "1,3". No
     * selection gives "".
     */
    private String selectedIdsString() {
        String ids = "";
        if(this.selectedItems != null) {
            for(int i=0; i<this.selectedItems.size(); i++) {
                int id = this.selectedItems.get(i).optionIndex;
                ids += (id + 1) + ",";
            }
            if(ids.length() > 0) {
                ids = ids.substring(0, ids.length()-1);
            }
        }
        return ids;
    }

    public View getView() {
        return this.view;
    }

    @Override
    public void onItemEvent(ListItem sender, int eventType, Object data) {
        switch (eventType) {
            case 1: {
                if(topicData.styleOptions.duration <= 0 || topicData.voteData.voted) {
                    return;
                }
                selectItem((VoteItem)data);
                break;
            }
            case 2:{
                deselectItem((VoteItem)data);
                break;
            }
            case 3: {
                notifyListener(50,data);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * voteData.type 1 is single choice: each previously chosen row gets event 1 and the adapter is
     * told to redraw, then the list holds only the new item. Other types allow several choices,
     * replacing any entry with the same optionIndex before appending.
     */
    public void selectItem(VoteItem item) {
        if (this.topicData.voteData.type != 1) {
            for (VoteItem selectItem: selectedItems) {
                if (item.optionIndex == selectItem.optionIndex) {
                    this.selectedItems.remove(selectItem);
                    break;
                }
            }
            this.selectedItems.add(item);
        } else {
            // single choice: deselect every previous option first
            if (voteAdapter != null) {
                for(VoteItem selectItem: selectedItems) {
                    // Rows are looked up by the decimal string of their optionIndex.
                    ListItem item_ = voteAdapter.getItemByKey(selectItem.optionIndex+"");
                    item_.onEvent(1, 0, null);
                }
                voteAdapter.notifyChanged();
            }
            this.selectedItems.clear();
            this.selectedItems.add(item);
        }
        this.voteButton.setEnabled(!selectedItems.isEmpty());
    }

    /**
     * Removes the first entry with the same optionIndex; an item that is not chosen leaves the
     * list unchanged, and the button state is updated either way.
     */
    public void deselectItem(VoteItem item) {
        for(VoteItem selectItem: selectedItems) {
            if (item.optionIndex == selectItem.optionIndex) {
                this.selectedItems.remove(selectItem);
                break;
            }
        }

        this.voteButton.setEnabled(!selectedItems.isEmpty());
    }

    /**
     * Assigned in bindHeader and used by refresh to load the author's avatar.
     */
    ImageLoader avatarLoader;
}
