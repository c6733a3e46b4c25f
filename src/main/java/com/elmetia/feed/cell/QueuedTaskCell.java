/*
 * Shows one pending publish task as a row: a title, a progress bar while the task is in state 1,
 * and a close button that cancels the task. bindHolder and afterBind both skip finished tasks, so
 * such a row keeps whatever its view last showed. Progress arrives through onEvent with the bound
 * view, whose tag holds the QueuedTaskHolder, and is written to both the bar and the task.
 */
package com.elmetia.feed.cell;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvotec.util.KTLog;
import com.elmetia.core.ListItem;
import com.elmetia.core.Keyed;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.EmojiHelper;
import com.elmetia.topic.TopicPublishTask;

@SuppressLint("ResourceAsColor")
public class QueuedTaskCell extends ListItem {

    /**
     * Source of every field shown in the row; cleared by release.
     */
    private TopicPublishTask task;
    public QueuedTaskCell(EmojiInputListener listener, TopicPublishTask task) {
        setListener(listener);
        this.task = task;
    }

    @Override
    public View bindView(View convertView, boolean idle) {
        // Sets the inherited bound flag after the base class returns the view.
        View view = super.bindView(convertView, idle);
        bound = true;
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.lanvotec_adapter_item_queuedtask;
    }

    @Override
    protected Object createHolder(View rootView) {
        return buildHolder(rootView);
    }

    /**
     * Looks up the title, close button and progress bar once per inflated row.
     */
    protected QueuedTaskHolder buildHolder(View rootView){
        QueuedTaskHolder holder = new QueuedTaskHolder();
        holder.title = (TextView) rootView.findViewById(R.id.kt_item_title);
        holder.closeButton = rootView.findViewById(R.id.kt_close);
        holder.progressBar = (ProgressBar) rootView.findViewById(R.id.kt_progress);
        return holder;
    }
    @Override
    @SuppressLint("ResourceAsColor")
    protected void bindHolder(final Object holder, boolean idle) {
        // A null or finished task leaves the row as it is.
        if (task == null || task.isFinished()) {
            return;
        }
        QueuedTaskHolder h = (QueuedTaskHolder) holder;

        if (task == null || h == null) {
            return;
        }
        // Uses the draft title, or its content when the title is empty. When the draft has images,
        // the bracketed image tip string and a space are put in front, so an empty title with
        // content hi gives "[tip] hi". Emoji replacement runs last, over the whole text.
        CharSequence text = TextUtils.isEmpty(task.draft.title) ? task.draft.content : task.draft.title;
        if(task.draft.hasImages()){
            StringBuilder img = new StringBuilder()
                    .append('[')
                    .append(SdkCore.getAppContext().getString(R.string.kt_tip_chattype_image))
                    .append(']')
                    .append(' ');
            text = img.append(text);
        }
        text = EmojiHelper.replaceEmoji(SdkCore.getAppContext(), text);
        h.title.setText(text);
        // State 1 colours the title with the theme colour and shows the progress bar at
        // task.progress. Any other state uses the default dark text colour and hides the bar.
        int colorResId = task.state == 1 ? R.color.kt_theme_color : R.color.kt_primary_text_default_material_dark;
        h.closeButton.setVisibility(task.isFinished() ? View.GONE : View.VISIBLE);
        h.title.setTextColor(SdkCore.getAppContext().getResources().getColor(colorResId));

        if (task.state == 1) {
            h.progressBar.setVisibility(View.VISIBLE);
            h.progressBar.setProgress(task.progress);
        } else {
            h.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void afterBind(Object holder) {
        // Skipped for a null or finished task, so no close listener is attached then.
        if (task == null || task.isFinished()) {
            return;
        }
        QueuedTaskHolder h = (QueuedTaskHolder) holder;

        // A close tap cancels the task and shows the save-draft toast string.
        h.closeButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSafeClick(View v) {
                task.cancel();
                CommonUtils.showToast(SdkCore.getAppContext().getString(R.string.kt_save_draft));
            }
        });
    }

    /**
     * View references for one row, read back from the view tag in onEvent.
     */
    static class QueuedTaskHolder {
        TextView title;
        View closeButton;
        ProgressBar progressBar;
    }

    @Override
    protected boolean isViewTagValid(Object tag) {
        return tag != null && tag instanceof QueuedTaskHolder;
    }

    @Override
    public Keyed getModel() {
        return task.draft;
    }

    @Override
    public String getKey() {
        return String.valueOf(task.draft.topicId);
    }

    @Override
    public void onEvent(int eventId, int arg1, Object obj) {
        switch (eventId) {
            // progress update for the bound view
            case 1: {
                // obj is the row's view, and its tag must be a QueuedTaskHolder. The bar and
                // task.progress change only when arg1 differs from the bar: with the bar at 35,
                // arg1 40 sets both to 40, while arg1 35 does nothing.
                View v = (View) obj;
                if (v != null) {
                    KTLog.d("", "dbg.handleEvent:arg1=" + arg1 + ",obj=" + obj);
                    QueuedTaskHolder holder = (QueuedTaskHolder) v.getTag();
                    if (holder.progressBar.getProgress() != arg1) {
                        task.progress = arg1;
                        holder.progressBar.setProgress(arg1);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void release() {
        // After this, bindHolder and afterBind return early.
        this.task = null;
        super.release();
    }
}
