/*
 * Renders one user feed item in one of four layouts chosen by mode. buildHolder fixes the
 * mode-dependent structure once per view: line limits, the reference line for modes 2 and 3, the
 * video area for mode 1, and the placeholder for mode 4. bindHolder fills avatar, name, time,
 * heading, action label, content, video, image grid and parent reference from the FeedItem.
 * afterBind sends event 1, 2 or 3 to the listener for row, reference and avatar clicks.
 */
package com.elmetia.feed.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.FeatureFlags;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.topic.ImageGallery;
import com.elmetia.draft.TopicActions;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.video.ui.VideoSettings;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;

import java.util.List;

@SuppressLint("ResourceAsColor")
public class UserTopicCell extends ListItem {

    /**
     * The item shown; cleared by release, after which bindHolder returns early and clicks send
     * nothing.
     */
    private FeedItem topic;
    private ImageLoader videoLoader;
    private ImageLoader imageLoader;
    /**
     * Layout variant, handled as 1 to 4 by the branches below. Any other value gets no action
     * text, no images and no reference line.
     */
    private int mode;

    public UserTopicCell(EmojiInputListener listener, FeedItem topic, int mode) {
        setListener(listener);
        this.topic = topic;
        this.mode = mode;
        // imageLoader feeds the image grid. ownedLifecycle loads avatars from the thumbnail cache,
        // with the default head icon as placeholder.
        imageLoader = new ImageGallery(this, null, LayoutMetrics.replyWidth);
        imageLoader.setPlaceholderResId(-1);
        ownedLifecycle = new ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
        ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
        // The video loader is created only when media is enabled and the item has a video at
        // construction; otherwise it stays null.
        if (FeatureFlags.MediaUtils.isEnabled() && this.topic.getVideo() != null) {
            videoLoader = new ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
        }
    }

    @Override
    public View bindView(View convertView, boolean idle) {
        View view = super.bindView(convertView, idle);
        bound = true;
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.lanvotec_adapter_usertopic;
    }

    @Override
    public Keyed getModel() {
        return topic;
    }

    @Override
    protected Object createHolder(View rootView) {
        return buildHolder(rootView);
    }

    /**
     * Looks up the row's views once. Modes 2 and 3 cap content at one line here; bindHolder later
     * sets one line for mode 2 and two for every mode except 3.
     */
    protected UserTopicHolder buildHolder(View rootView){
        UserTopicHolder holder = new UserTopicHolder();
        holder.rootView = rootView;
        holder.avatar = (ImageView) rootView.findViewById(R.id.kt_item_avatar);
        holder.title = (TextView) rootView.findViewById(R.id.kt_item_title);
        holder.time = (TextView) rootView.findViewById(R.id.kt_item_time);
        holder.action = (TextView) rootView.findViewById(R.id.kt_action);
        holder.headingText = (KTEmojiText) rootView.findViewById(R.id.kt_item_heading);
        holder.contentText = (KTEmojiText) rootView.findViewById(R.id.kt_item_content);

        if(mode == 3 || mode == 2){
            holder.contentText.setMaxLines(1);
        }

        holder.singleImage = (ImageView) rootView.findViewById(R.id.kt_item_image);
        holder.imageGrid = (KTNoScrollGridView) rootView.findViewById(R.id.kt_item_images);
        holder.referenceText = (KTEmojiText) rootView.findViewById(R.id.kt_reference);
        // The reference line shows only in modes 2 and 3, with one line for mode 3 and two for
        // mode 2.
        if (mode == 3 || mode == 2) {
            holder.referenceText.setVisibility(View.VISIBLE);
            holder.referenceText.setMaxLines(mode == 3 ? 1 : 2);
        } else {
            holder.referenceText.setVisibility(View.GONE);
        }

        holder.videoView = rootView.findViewById(R.id.kt_video);

        // At build time the video area shows only in mode 1 with media on. Whenever media is on,
        // bindHolder decides again from the item's video.
        boolean needShowVideo = mode == 1 && FeatureFlags.MediaUtils.isEnabled();
        int videoViewVisibility = needShowVideo ? View.VISIBLE : View.GONE;
        holder.videoView.setVisibility(videoViewVisibility);

        holder.placeholder = rootView.findViewById(R.id.kt_placeholder);
        holder.placeholder.setVisibility(mode == 4 ? View.VISIBLE : View.GONE);
        return holder;
    }

    @Override
    @SuppressLint("ResourceAsColor")
    protected void bindHolder(final Object holder, boolean idle) {
        UserTopicHolder h = (UserTopicHolder) holder;
        Context context = SdkCore.getAppContext();
        if (topic == null || h == null) {
            return;
        }
        // A removed item shows no avatar, "..." as its name and no time. Otherwise getCreator must
        // be non-null.
        PageUtils.loadImage(topic.isRemoved() ? null : topic.getCreator().headUrl, ownedLifecycle, h.avatar, idle);
        h.title.setText(topic.isRemoved() ? "..." : topic.getCreator().nickname);
        // createTime is multiplied by 1000L, so a value of 90 becomes 90000. The long literal
        // keeps large values from overflowing int.
        h.time.setText(topic.isRemoved() ? "" : String.valueOf(Tools.formatTimeAgo(context, topic.getCreateTime() * 1000L)));

        // A non-empty title shows as a trimmed single-line heading.
        if(!TextUtils.isEmpty(topic.getTitle())){
            h.headingText.setVisibility(View.VISIBLE);
            h.headingText.setMaxLines(1);
            h.headingText.setImageText(topic.getTitle().trim());
        }else {
            h.headingText.setVisibility(View.GONE);
        }

        String actionText = null;
        // Modes 1 and 4 get the created-topic label and mode 3 the replied label. Mode 2 gets the
        // reply-to label with the parent creator's nickname filled in, or null when there is no
        // parent, which clears the action text.
        switch (mode) {
            case 1:
            case 4:
                actionText = SdkCore.getAppContext().getString(R.string.kt_updates_created_topic);
                break;
            case 2:
                if (topic != null && topic.getParent() != null) {
                    actionText = CommonUtils.formatString(SdkCore.getAppContext().getString(
                            R.string.kt_reply_to),
                            new Object[]{topic.getParent().getCreator().nickname});
                }
                break;
            case 3:
                actionText = SdkCore.getAppContext().getString(R.string.kt_updates_replied_topic);
                break;
            default:
                break;
        }
        h.action.setText(actionText);
        // A removed item shows the removed-content string. Otherwise mode 3 hides the heading and
        // shows the content, or the bracketed image tip when content is empty and the item has
        // images but no video. Other modes show content, not bold, at one line for mode 2 and two
        // lines otherwise.
        if(topic.isRemoved()){
            h.contentText.setImageText(SdkCore.getAppContext().getResources().getString(R.string.kt_content_already_removed));
        }else {
            h.contentText.setVisibility(View.VISIBLE);
            List imageList = topic.getImages();
            if (mode == 3) {
                h.headingText.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(topic.getContent())) {
                    h.contentText.setImageText(topic.getContent());
                } else {
                    if (imageList != null && !imageList.isEmpty() && topic.getVideo() == null) {
                        // an image-only item shows an [image] tag instead of text
                        StringBuilder img = new StringBuilder()
                                .append('[')
                                .append(SdkCore.getAppContext().getString(R.string.kt_tip_chattype_image))
                                .append(']');
                        h.contentText.setImageText(img.toString());
                    }
                }

            } else {
                h.contentText.setMaxLines(mode == 2 ? 1 : 2);
                h.contentText.getPaint().setFakeBoldText(false);
                h.contentText.setImageText(topic.getContent());
            }
        }
        // Only an object whose class is exactly Topic is checked. When it is highlighted, its
        // content line is made visible and set by setRecommendedTopicText, replacing the text set
        // above.
        if (this.topic.getClass() == Topic.class) {
            Topic t = (Topic) this.topic;
            if (t.highlighted) {
                h.contentText.setVisibility(View.VISIBLE);
                TopicActions.setRecommendedTopicText(h.contentText, t, false);
            }
        }

        // With media off, this block is skipped and the video area keeps its build-time
        // visibility. With a video, the card width is 80% of replyWidth truncated, so 600 gives
        // 480, and the item is cast to Topic.
        if (FeatureFlags.MediaUtils.isEnabled()) {
            if (topic.getVideo() != null) {
                h.videoView.setVisibility(View.VISIBLE);
                //bind video
                VideoSettings videoSettings = new VideoSettings();
                videoSettings.video = topic.getVideo();
                videoSettings.topic = (Topic) topic;
                videoSettings.container = h.videoView;
                videoSettings.width = (int) (LayoutMetrics.replyWidth * 0.8F);
                videoSettings.ready = idle;
                videoSettings.controller = videoLoader;

                PageUtils.bindVideoCard(videoSettings);
            } else {
                h.videoView.setVisibility(View.GONE);
            }
        }

        // Images appear only in modes 1 and 2, and only when there is no video; other modes hide
        // both image views.
        if (mode == 2 || mode == 1) {
            List imageList = topic.getImages();
            if (imageList == null || imageList.isEmpty() || topic.getVideo() != null) {
                h.singleImage.setVisibility(View.GONE);
                h.imageGrid.setVisibility(View.GONE);
            } else {
                PageUtils.bindImageGrid(imageList, h.singleImage, h.imageGrid, idle,
                                        LayoutMetrics.replyWidth, imageLoader, itemListener);
            }
        } else {
            h.singleImage.setVisibility(View.GONE);
            h.imageGrid.setVisibility(View.GONE);
        }
        // In modes 2 and 3 the reference line replaces the heading. Its text is a label, original
        // topic for a Topic parent (tested first) or original reply for another FeedItem. A space
        // and the parent's title follow, or its content when the title is empty. If both are
        // empty, the bracketed image tip is appended without a space. A missing parent shows the
        // removed-content string.
        if (mode == 2 || mode == 3) {
            if (topic.getParent() != null) {
                h.headingText.setVisibility(View.GONE);
                CharSequence referenceText = topic.getParent().getTitle();
                StringBuilder prefix = new StringBuilder();
                if (topic.getParent() instanceof Topic) {
                    prefix.append(SdkCore.getAppContext().getString(R.string.kt_original_topic));
                } else if (topic.getParent() instanceof FeedItem) {
                    prefix.append(SdkCore.getAppContext().getString(R.string.kt_original_reply));
                }
                if (TextUtils.isEmpty(referenceText)) {
                    referenceText = topic.getParent().getContent();
                }
                if (TextUtils.isEmpty(referenceText)) {
                    StringBuilder img = new StringBuilder()
                            .append('[')
                            .append(SdkCore.getAppContext().getString(R.string.kt_tip_chattype_image))
                            .append(']');
                    prefix.append(img);
                } else {
                    prefix.append(" " + referenceText);
                }

                h.referenceText.setImageText(prefix);
            } else {
                h.referenceText.setText(R.string.kt_content_already_removed);
            }

        }
    }

    @Override
    protected void afterBind(Object holder) {
        // Listeners are reattached on each bind and check topic at click time. The row sends 1,
        // the reference line sends 2 in modes 2 and 3 only, and the avatar sends 3.
        UserTopicHolder h = (UserTopicHolder) holder;
        if (h == null) {
            return;
        }
        h.rootView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (topic != null) {
                    notifyListener(1, topic);
                }
            }
        });
        if (mode == 2 || mode == 3) {
            h.referenceText.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (topic != null) {
                        notifyListener(2, topic);
                    }
                }
            });
        }
        h.avatar.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (topic != null) {
                    notifyListener(3, topic);
                }
            }
        });
    }

    /**
     * View references for one row, held as the view tag between binds.
     */
    static class UserTopicHolder {
        ImageView avatar;
        TextView title;
        TextView time;
        TextView action;
        KTEmojiText headingText;
        KTEmojiText contentText;
        ImageView singleImage;
        KTNoScrollGridView imageGrid;
        KTEmojiText referenceText;
        View videoView;
        View placeholder;
        View rootView;
    }

    @Override
    public String getKey() {
        // The key comes from the item itself.
        return topic.getKey();
    }

    @Override
    public void release() {
        this.topic = null;
        super.release();
    }

    @Override
    protected ImageLoader[] getLifecycles() {
        // Passes the avatar and video loaders to the base class. videoLoader may be null, and
        // imageLoader is not included.
        return new ImageLoader[]{ownedLifecycle, videoLoader};
    }
}
