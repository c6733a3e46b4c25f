/*
 * Builds and fills the header shown above a topic collection's detail list: a cover image sized to
 * the list width at 2:5, title, description, view and like counts, and the number of topics, with
 * a tap on the cover opening an image preview. Although it extends ListItem, its adapter methods
 * return null, 0 or nothing, so callers take the view from getHeaderView rather than binding it
 * through an adapter. The constructor inflates, binds text and installs the click listener in that
 * order. setTopic and onEvent type 1 go through refresh, which rebinds the text and reloads the
 * cover.
 */
package com.elmetia.topic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.draft.CommunityTopicPage;
import com.elmetia.model.Collection2;
import com.elmetia.model.DraftImage;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.topic.ImageGallery;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PageNavigator;

import java.util.HashMap;

public class TopicDetailHeader extends ListItem implements EmojiInputListener {
    private String topicLabel;
    private TextView valueText;
    private ImageView coverImage;
    private TextView topicCountText;
    private View headerView;
    private Collection2 topic;
    private KTEmojiText titleText;
    private KTEmojiText contentText;
    private ItemAdapter headerController = null;

    public TopicDetailHeader(Collection2 topic_, EmojiInputListener listener_) {
        this.topic = topic_;
        this.setItemListener(listener_);
        Context appContext = SdkCore.getAppContext();
        // Read once at construction and used as the prefix of the topic count text.
        this.topicLabel = appContext.getString(R.string.kt_topics);
        // Must run after topic is set, because bindData reads it immediately.
        this.initViews();
    }

    @Override
    public View bindView(View itemView, boolean virtualItem) {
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

    @Override
    public void onEvent(int notifyType_, int errorCode_, Object data_) {
        switch (notifyType_) {
            case 1: {
                this.refresh(true);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onItemEvent(ListItem sender_, int itemEvent_, Object data_) {
    }

    private void initViews() {
        this.inflateHeader();
        this.bindData();
        this.bindListeners();
    }

    public void setTopic(Collection2 data) {
        this.topic = data;
        // Passes false, but refresh does not read its flag, so this behaves the same as an
        // event-driven refresh.
        this.refresh(false);
    }

    /**
     * The flag is not read; both callers get the same rebind and cover reload.
     */
    public void refresh(boolean netloaded_) {
        this.bindData();
        this.loadCoverImage();
    }

    /**
     * The constructor does not call this, so the cover appears only after refresh or setTopic.
     * Each call stores a new ImageGallery in ownedLifecycle. An empty cover URL leaves the current
     * image as it is, and a null bitmap from the cache is ignored.
     */
    public void loadCoverImage() {
        this.ownedLifecycle = new ImageGallery(this.coverImage, null, LayoutMetrics.cardWidth);
        if (!TextUtils.isEmpty(this.topic.coverIconUrl)) {
            // The requested size comes from AppConfig.topicImageWidth and topicImageHeight, not
            // from the view's measured size.
            String coverUrl = CommonUtils.appendImageSize(this.topic.coverIconUrl, AppConfig.topicImageWidth, AppConfig.topicImageHeight);
            BitmapCaches.getNormalCache().load(coverUrl, new BitmapLoadCallback() {
                @Override
                public void onLoadStarted(String s) {

                }

                @Override
                public void onLoadFinished(String s, Bitmap bitmap) {
                    if (bitmap != null) {
                        TopicDetailHeader.this.coverImage.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    private void inflateHeader() {
        // SdkCore.getAppContext must return an Activity here, or the cast throws a
        // ClassCastException.
        Activity context = (Activity) SdkCore.getAppContext();
        LayoutInflater inflater_ = ((Activity) context).getLayoutInflater();
        View headerView_ = inflater_.inflate(R.layout.lanvotec_collections_detail_header, null);
        ImageView avatarImage_ = (ImageView) headerView_.findViewById(R.id.kt_item_image);
        ViewGroup.LayoutParams lp_ = avatarImage_.getLayoutParams();
        lp_.width = LayoutMetrics.listRect.width();
        // Height is two fifths of the list width with integer division: a width of 1000 gives 400,
        // and 1001 also gives 400.
        lp_.height = lp_.width * 2 / 5;
        avatarImage_.setLayoutParams(lp_);

        this.coverImage = avatarImage_;
        this.titleText = (KTEmojiText) headerView_.findViewById(R.id.kt_item_title);
        this.valueText = (TextView) headerView_.findViewById(R.id.kt_item_value);
        this.contentText = (KTEmojiText) headerView_.findViewById(R.id.kt_item_content);
        this.topicCountText = (TextView) headerView_.findViewById(R.id.lanvotec_topic_detail_topic_count);

        this.headerView = headerView_;
    }

    private void bindData() {
        Context context_ = SdkCore.getAppContext();
        // title, content and topics must be non-null; title and content are trimmed before
        // display.
        this.titleText.setImageText(topic.title.trim());
        this.topicCountText.setText(this.topicLabel + " " + this.topic.topics.size());
        // Visibility is reset to VISIBLE first so a header hidden for an earlier topic shows again
        // when counts appear.
        this.valueText.setVisibility(View.VISIBLE);
        // Both counts zero hides the line; a single zero shows only the other count; both nonzero
        // shows the views count, then " · ", then the likes count.
        if (this.topic.viewCount == 0 && this.topic.likeCount == 0) {
            valueText.setVisibility(View.GONE);
        } else if (this.topic.viewCount == 0) {
            valueText.setText(SdkCore.getAppContext().getString(R.string.kt_like) + " " + Tools.formatCount(this.topic.likeCount));
        } else if (this.topic.likeCount == 0) {
            valueText.setText(SdkCore.getAppContext().getString(R.string.kt_views) + " " + Tools.formatCount(this.topic.viewCount));
        } else {
            valueText.setText(SdkCore.getAppContext().
                    getString(R.string.kt_views) +
                    " " +
                    Tools.formatCount(this.topic.viewCount) +
                    " · " +
                    SdkCore.getAppContext().getString(R.string.kt_like) +
                    " " +
                    Tools.formatCount(this.topic.likeCount));
        }
        this.contentText.setImageText(this.topic.content.trim());
        // The count text is always set, but it is hidden when the collection has no topics.
        if (this.topic.topics.size() > 0) {
            this.topicCountText.setVisibility(View.VISIBLE);
        } else {
            this.topicCountText.setVisibility(View.GONE);
        }
    }

    private void bindListeners() {
        // ThrottledClickListener is used so rapid repeated taps are handled through onSafeClick.
        this.coverImage.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View view) {
                DraftImage image = new DraftImage();
                image.url = topic.coverIconUrl;
                Intent intent = new Intent();
                // The preview opens over the top panel page, or over the top page of its
                // PageNavigator when that page is a CommunityTopicPage with a navigator.
                BasePage page = (BasePage) OverlayController.getPanel().getTop();
                if (page instanceof CommunityTopicPage) {
                    PageNavigator pn = ((CommunityTopicPage) page).getPageNavigator();
                    if (pn != null) {
                        page = (BasePage) pn.getTop();
                    }
                }
                HashMap<String, Object> extra = new HashMap<String, Object>();
                // Marks the intent as a preview; the cover URL travels in the extra map as a
                // DraftImage under "image_single_url".
                intent.putExtra("image_isPreview", true);

                extra.put("image_single_url", image);
                PageUtils.showImagePreview(intent, extra, page);
            }
        });
    }

    public View getHeaderView() {
        return this.headerView;
    }

}
