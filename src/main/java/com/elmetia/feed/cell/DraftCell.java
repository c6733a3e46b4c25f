/*
 * Renders one saved draft as a list row. buildHolder looks up the row's views once, bindHolder
 * fills them from the TopicDraft on each bind, and afterBind wires the row and its edit, delete
 * and resend buttons to the listener with numeric event codes. Two image loaders live as long as
 * the cell: avatarLoader feeds the draft's local image grid, and ownedLifecycle drives the video
 * thumbnail. getLifecycles hands both loaders to the base class. release clears the draft, after
 * which bindHolder does nothing.
 */
package com.elmetia.feed.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.FeatureFlags;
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
import com.elmetia.topic.TopicDraft;
import com.elmetia.tools.Tools;
import com.elmetia.video.ui.VideoSettings;
import com.elmetia.widget.CompoundIconHelper;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class DraftCell extends ListItem {

    /**
     * The draft shown by this row; set once in the constructor and cleared by release, which makes
     * bindHolder return early.
     */
    private TopicDraft draft;
    /**
     * Loader passed to PageUtils.bindImageGrid for the draft's local images; it is an ImageGallery
     * sized to LayoutMetrics.replyWidth.
     */
    private ImageLoader avatarLoader;

    public DraftCell(EmojiInputListener listener, TopicDraft draft) {
        setListener(listener);
        this.draft = draft;
        avatarLoader = new ImageGallery(this, null, LayoutMetrics.replyWidth);
        avatarLoader.setPlaceholderResId(-1);

        // The inherited ownedLifecycle loader, backed by the normal bitmap cache, is given to the
        // video card as its controller in bindVideo.
        ownedLifecycle = new ImageLoader(this, BitmapCaches.getNormalCache());
    }

    @Override
    public View bindView(View convertView, boolean idle) {
        // Runs the base bind first, then sets the inherited bound flag, so the flag is set only
        // once a view has been returned.
        View view = super.bindView(convertView, idle);
        bound = true;
        return view;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.lanvotec_adapter_item_draft;
    }

    @Override
    public Keyed getModel() {
        return draft;
    }

    @Override
    protected Object createHolder(View rootView) {
        return buildHolder(rootView);
    }

    /**
     * Looks up every view once per inflated row. It is protected and returns DraftHolder, so a
     * subclass can extend the lookup. Reply text is capped at two lines here, once, rather than on
     * each bind.
     */
    protected DraftHolder buildHolder(View rootView) {
        DraftHolder holder = new DraftHolder();
        holder.rootView = rootView;
        holder.title = (TextView) rootView.findViewById(R.id.kt_item_title);
        holder.createTime = (TextView) rootView.findViewById(R.id.lanvotec_topic_item_create_time);
        holder.videoTime = (TextView) rootView.findViewById(R.id.lanvotec_video_play_time);
        holder.replyText = (KTEmojiText) rootView.findViewById(R.id.lanvotec_topic_item_reply);
        holder.replyText.setMaxLines(2);
        holder.replyLayout = (RelativeLayout) rootView.findViewById(R.id.lanvotec_topic_item_reply_layout);
        holder.videoView = rootView.findViewById(R.id.kt_video);

        // With media support off, the video area is hidden at build time. The video branch in
        // bindHolder also requires the flag, so it never shows the area in that case.
        if(!FeatureFlags.MediaUtils.isEnabled()){
            holder.videoView.setVisibility(View.GONE);
        }

        holder.contentText = (KTEmojiText) rootView.findViewById(R.id.kt_item_content);
        holder.headingText = (KTEmojiText) rootView.findViewById(R.id.kt_item_heading);
        holder.contentImage = (ImageView) rootView.findViewById(R.id.lanvotec_topic_item_image);
        holder.videoPlayIcon = (ImageView) rootView.findViewById(R.id.lanvotec_video_play);
        holder.videoCameraIcon = (ImageView) rootView.findViewById(R.id.lanvotec_video_camera);
        holder.videoImage = (ImageView) rootView.findViewById(R.id.lanvotec_video_image);
        holder.videoMask = (ImageView) rootView.findViewById(R.id.lanvotec_video_mask_image);
        holder.imageGrid = (KTNoScrollGridView) rootView.findViewById(R.id.lanvotec_topic_item_gridview);
        // All three action buttons follow one pattern: wrap the view in CompoundIconHelper, then
        // set the label text and icon from resources.
        Context ctx = SdkCore.getAppContext();
        holder.editButton = new CompoundIconHelper(ctx, rootView.findViewById(R.id.kt_edit));
        holder.editButton.setCompoundText(SdkCore.getAppContext().getResources().getString(R.string.kt_edit));
        holder.editButton.setIconResource(R.drawable.lanvotec_draft_icon_edit);
        holder.deleteButton = new CompoundIconHelper(ctx, rootView.findViewById(R.id.kt_delete));
        holder.deleteButton.setCompoundText(SdkCore.getAppContext().getResources().getString(R.string.kt_delete));
        holder.deleteButton.setIconResource(R.drawable.lanvotec_draft_icon_delete);

        holder.resendButton = new CompoundIconHelper(ctx, rootView.findViewById(R.id.kt_resend));
        holder.resendButton.setCompoundText(SdkCore.getAppContext().getResources().getString(R.string.kt_resend));
        holder.resendButton.setIconResource(R.drawable.lanvotec_draft_icon_resend);

        holder.errorText = (TextView) rootView.findViewById(R.id.kt_error_description);
        return holder;
    }

    @Override
    @SuppressLint("ResourceAsColor")
    protected void bindHolder(final Object holder, boolean idle) {
        // The cast comes before the null check; a null holder casts to null and is caught just
        // below.
        DraftHolder holder2 = (DraftHolder) holder;
        Context context = SdkCore.getAppContext();
        if (draft == null || holder2 == null) {
            return;
        }
        // formatTimeAgo turns lastModifiedTime into a relative label, and String.valueOf makes it
        // a String for setText.
        holder2.createTime.setText(String.valueOf(Tools.formatTimeAgo(context, draft.lastModifiedTime)));

        // Content and heading each show only when non-empty, and both are trimmed before emoji
        // rendering; content is capped at five lines.
        if (!TextUtils.isEmpty(draft.content)) {
            holder2.contentText.setVisibility(View.VISIBLE);
            holder2.contentText.setMaxLines(5);
            holder2.contentText.setImageText(draft.content.trim());
        }else{
            holder2.contentText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(draft.title)) {
            holder2.headingText.setVisibility(View.VISIBLE);
            holder2.headingText.setImageText(draft.title.trim());
        } else {
            holder2.headingText.setVisibility(View.GONE);
        }

        // Type 1 gets the reply heading and type 0 the create-topic heading; any other value
        // leaves the title text untouched.
        if (draft.type == 1) {
            holder2.title.setText(context.getText(R.string.kt_create_reply));
        } else if (draft.type == 0) {
            holder2.title.setText(context.getText(R.string.kt_create_topic));
        }

        // A video is bound only for type 0 drafts with media enabled. A null path still binds,
        // while a path whose file no longer exists on disk hides the video area instead.
        if (FeatureFlags.MediaUtils.isEnabled() && draft.video != null && draft.type == 0) {
            //video draft
            String path = draft.video.path;
            if (path != null) {
                File file = new File(path);
                //if exist view
                if (file.exists()) {
                    bindVideo(holder2, idle);
                } else {
                    holder2.videoView.setVisibility(View.GONE);
                }
            } else {
                bindVideo(holder2, idle);
            }

        } else {
            holder2.videoView.setVisibility(View.GONE);
        }

        // Collects each image's localPath in order. draft.images must be non-null; an empty list
        // gives bindImageGrid an empty list.
        List imageList = new ArrayList();
        for (int i = 0; i < draft.images.size(); i++) {
            imageList.add( draft.images.get(i).localPath );
        }
        // This runs after the video step, so whatever bindImageGrid sets on contentImage and
        // imageGrid is what remains on screen.
        PageUtils.bindImageGrid(imageList, holder2.contentImage, holder2.imageGrid,
                idle, LayoutMetrics.replyWidth, avatarLoader, itemListener);

        // Type 1 drafts show the original topic in the reply box, so originalTopic must be
        // non-null for them. If that topic has images but no text, the box shows the image tip
        // string in square brackets; otherwise it shows the topic's text.
        if (draft.type == 1) {
            final Topic topic = draft.originalTopic;
            boolean isImageReply = topic.images != null && !topic.images.isEmpty();
            CharSequence text = topic.getContent();
            boolean noText = TextUtils.isEmpty(text);
            if (isImageReply && noText) {
                holder2.replyText.setText(new StringBuilder().append('[').append(SdkCore.getAppContext().getString(R.string.kt_tip_chattype_image)).append(']'));
            } else {
                holder2.replyText.setImageText(text);
            }
            holder2.replyLayout.setVisibility(View.VISIBLE);
        } else {
            holder2.replyLayout.setVisibility(View.GONE);
        }
        // The error line appears only for a non-empty failureReason, and a rebind hides it again
        // once the reason is cleared.
        if (TextUtils.isEmpty(draft.failureReason)) {
            holder2.errorText.setVisibility(View.GONE);
        } else {
            holder2.errorText.setVisibility(View.VISIBLE);
            holder2.errorText.setText(draft.failureReason);
        }
    }

    @Override
    protected void afterBind(Object holder) {
        // Listeners are set on each bind and read the draft field at click time. The row and the
        // edit button both send event 3, delete sends 4, resend 5 and the reply box 6, each with
        // the draft.
        DraftHolder h = (DraftHolder) holder;
        if (h == null) {
            return;
        }
        h.replyLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                notifyListener(6, draft);
            }
        });
        h.rootView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                notifyListener(3, draft);
            }
        });
        h.editButton.getRootView().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                notifyListener(3, draft);
            }
        });
        h.deleteButton.getRootView().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                notifyListener(4, draft);
            }
        });
        h.resendButton.getRootView().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                notifyListener(5, draft);
            }
        });

    }

    /**
     * Cached view references for one row. The base class keeps this holder as the view tag, so
     * recycled rows skip findViewById.
     */
    static class DraftHolder {
        android.view.View rootView;
        TextView title;
        TextView createTime;
        KTEmojiText replyText;
        KTEmojiText contentText;
        KTEmojiText headingText;
        ImageView contentImage;
        KTNoScrollGridView imageGrid;
        CompoundIconHelper editButton;
        CompoundIconHelper deleteButton;
        CompoundIconHelper resendButton;

        RelativeLayout replyLayout;
        TextView errorText;

        android.view.View videoView;
        ImageView videoImage;
        ImageView videoPlayIcon;
        ImageView videoCameraIcon;
        TextView videoTime;
        ImageView videoMask;
    }

    @Override
    protected boolean isViewTagValid(Object tag) {
        // A recycled view is reused only if its tag is a DraftHolder; instanceof already rejects
        // null.
        return tag != null && tag instanceof DraftHolder;
    }

    @Override
    public String getKey() {
        // The key is the draft's topicId as a decimal string, so 42 gives "42".
        return String.valueOf(draft.topicId);
    }

    @Override
    public void onEvent(int eventId, int arg1, Object obj) {
        // Adds nothing to the base handling.
        super.onEvent(eventId, arg1, obj);
    }

    @Override
    public void release() {
        // Drops the draft before the base release; after that bindHolder returns early and click
        // listeners pass null.
        draft = null;
        super.release();
    }

    private void bindVideo(DraftHolder holder, boolean idle) {
        //bind video show
        holder.contentImage.setVisibility(View.GONE);
        holder.imageGrid.setVisibility(View.GONE);
        holder.videoView.setVisibility(View.VISIBLE);
        holder.videoCameraIcon.setVisibility(View.VISIBLE);
        holder.videoPlayIcon.setVisibility(View.GONE);

        VideoSettings settings = new VideoSettings();
        // Width is 80% of the card width truncated to int, so 1000 gives 800, with a fixed aspect
        // ratio of 1.67. ready mirrors idle, and ownedLifecycle loads the thumbnail.
        settings.width = (int)(LayoutMetrics.cardWidth * 0.8);
        settings.aspectRatio = 1.67;
        settings.video = draft.video;
        settings.topic = draft.originalTopic;
        settings.visible = true;
        settings.container = holder.videoView;
        settings.ready = idle;
        settings.controller = ownedLifecycle;

        PageUtils.bindVideoCard(settings);
    }

    @Override
    protected ImageLoader[] getLifecycles() {
        // Returns both loaders so the base class can manage them together.
        return new ImageLoader[]{ownedLifecycle, avatarLoader};
    }
}
