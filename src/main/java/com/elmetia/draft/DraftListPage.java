/*
 * Shows the stored drafts in a list and acts on events from each draft's row. rebuildList reads
 * the drafts through TopicDraftManager, keeps those with status 0, wraps each in a DraftCell, and
 * replaces the list adapter every time. Row events either delete, submit or reopen a draft, and
 * both resume and queued task notifications rebuild the list. Drafts reopened here are given
 * source "draft", which DraftEditPage uses to skip its save toast.
 */
package com.elmetia.draft;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationEvent;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.LoadFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.feed.cell.DraftCell;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.topic.TopicDraft;
import com.elmetia.topic.TopicDraftManager;
import com.elmetia.topic.ui.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//草稿箱
public class DraftListPage extends BasePage implements EmojiInputListener {
        private View footerView;
        private TextView footerText;
        private ListView listView;
        
        public DraftListPage(Context context, Intent launchIntent, HashMap<String, Object> data) {
                super(context, launchIntent, data);
                // Clears load flag 0x200 each time the page is built.
                LoadFlags.setFlag(0x200, false);
                // Marks the page config as persistent.
                fetchPageConfig().persistent = true;
        }

        @Override
        protected void configure(PageConfig config) {
                super.configure(config);                
                config.layoutId = R.layout.kt_draft;
                config.pageName     = "drafts";
                config.trackPageView = true;
        }
        
        @Override
        protected String[] getEventNames() {
                // Queued task success and failure both rebuild the list, so drafts whose status
                // changed drop out or come back.
                return new String[] { "kt.queuedtask.failed", 
                        "kt.queuedtask.succes" };
        }
        
        @Override
        protected void onViewCreated(Context context, View pageView) {
                super.onViewCreated(context, pageView);
                listView = (ListView)pageView.findViewById(R.id.kt_list);
                // The page context must be an Activity for this cast. The footer is inflated with
                // no parent and is attached to the list later, in rebuildList.
                footerView = ((Activity)getPageContext()).getLayoutInflater().inflate(R.layout.lanvotec_adapterview_footer, null);
                footerText = (TextView)footerView.findViewById(R.id.lanvotec_footerview_text);
                // The list is built before showContent, so the first frame already holds the
                // drafts or the empty-state footer.
                rebuildList();
                showContent();
        }

        private void rebuildList() {
                List<TopicDraft> drafts =  TopicDraftManager.getDrafts();
                List<ListItem> items = new ArrayList<ListItem>();
                for(TopicDraft draft:drafts) {
                        // Only drafts with status 0 are listed. DraftEditPage also saves on exit
                        // only when status is 0.
                        if(draft.status == 0) {
                                items.add(new DraftCell(this, draft));
                        }
                }
                
                // Adds the footer only the first time, because rebuildList runs again on every
                // resume and notification.
                if(listView.getFooterViewsCount() == 0){
                        listView.addFooterView(footerView);
                }
                // The footer tells "no more drafts" apart from "no drafts yet" by whether any
                // status-0 draft was found.
                if(items != null && items.size() > 0) {
                        footerText.setText(R.string.kt_no_more_drafts);
                } else {
                        footerText.setText(R.string.kt_no_draft_yet);
                }
                // A new adapter is made on each rebuild, and later actions look it up again with
                // ItemAdapter.ofView.
                ItemAdapter adapter = new ItemAdapter(this.getPageContext(), listView, items);
                listView.setAdapter(adapter);                           
        }
        @Override
        protected View createTitleBar(Context context) {
            TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();   
            
            config.showCloseButton = true;
            // The title string is read from the app context's resources, while the bar itself is
            // built with the page context.
            Context localcontext = SdkCore.getAppContext();
            Resources localResources = localcontext.getResources();
            config.title = localResources.getString(R.string.kt_drafts);
            return TitleBarBuilder.createTitleBar(getPageContext(), this, config);
        }

        @Override
        public void onItemEvent(final ListItem item, final int action, final Object data) {
                switch(action)
                {
                // Action 4 asks for confirmation. Only the positive button removes the draft from
                // storage and drops its row.
                case 4:
                {
                        DialogUtils.showConfirmDialog(getPageContext(), null, getPageContext().getString(R.string.kt_warning_delete_content), R.string.kt_confirm, R.string.kt_cancel,
                                        new DialogInterface.OnClickListener() {              
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                        switch (which)
                                                        {
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                                // The event data must be the row's TopicDraft. Its
                                                                // topicId is the key for removal.
                                                                TopicDraft draft = (TopicDraft) data;
                                                                TopicDraftManager.removeDraft(getPageContext(),draft.topicId);
                                                                ItemAdapter adapter = ItemAdapter.ofView(listView);
                                                                adapter.removeItem(item);
                                                                refreshList();
                                                                break;
                                                        default:
                                                                break;
                                                        }
                                                }
                                        }, 
                                        true);
                        break;
                }
                case 3:
                {
                        // Action 3 reopens the draft in DraftEditPage with no launch intent, so
                        // its screenshot and standalone flags stay false.
                        TopicDraft draft = (TopicDraft) data;
                        HashMap<String, Object> pageData = new HashMap<String, Object>();
                        pageData.put("draft", draft);   
                        pageData.put("source", "draft");        
                        DraftEditPage draftEditPage = new DraftEditPage(getPageContext(), null, pageData);
                        presentPage(getPageContext(), draftEditPage);
                        break;
                }
                case 5:
                {
                        TopicDraft draft = (TopicDraft) data;
                        // Same video feature check as DraftEditPage.sendDraft, so a video draft is
                        // not submitted while video is disabled.
                        if(draft.video != null && !FeatureFlags.video.isEnabled()) {
                                CommonUtils.showToast(R.string.kt_can_not_video);
                                return;
                        }
                        // Action 5 submits directly, then removes the row right away instead of
                        // waiting for the queued task notification.
                        TopicActions.submitDraft(draft);                        
                        ItemAdapter adapter = ItemAdapter.ofView(listView);
                        adapter.removeItem(item);
                        refreshList();
                        break;
                }
                case 6: {
                        TopicDraft draft = (TopicDraft) data;
                        HashMap<String, Object> pageData = new HashMap<String, Object>();
                        // Action 6 opens the reply page with the draft's original topic as "model"
                        // and the draft itself as "source_draft".
                        pageData.put("model", draft.originalTopic);
                        pageData.put("source_draft", draft);    
                        TopicReplyPage replyPage = new TopicReplyPage(getPageContext(), null, pageData);
                        this.presentPage(getPageContext(), replyPage);
                        break;
                }
                case 11: {
                        // Action 11 finds the row's view and sends it back to the item as event 4,
                        // together with that view.
                        final View cell = PageUtils.findViewForItem(listView, item);
                        item.onEvent(4, 0, cell);
                        break;
                }
                case 50: {
                        // Action 50 expects the data to be an image path string, and previews it
                        // over the list.
                        TopicActions.previewImage((String)data, listView, this, false);
                        break;
                }
                default:
                        break;
                }
        }

        /**
         * Notifies the current adapter and then rebuilds anyway. The rebuild replaces that adapter
         * with one read fresh from TopicDraftManager.
         */
        private void refreshList() {
                if(listView != null) {
                        ItemAdapter adapter = ItemAdapter.ofView(listView);
                        if(adapter != null) {
                                adapter.notifyChanged();
                        }
                }
                rebuildList();
        }
        
        @Override
        public void onResume(Context context) {
                super.onResume(context);
                // Rebuilding on resume shows any drafts saved or removed by a DraftEditPage opened
                // from this list.
                refreshList();
        }
        
        @Override
        public void handleNotification(NotificationEvent event) {
                super.handleNotification(event);
                if(event.matchesName("kt.queuedtask.failed")
                || event.matchesName("kt.queuedtask.succes")) {
                        rebuildList();
                }
        }
        
        @Override
        public void onDestroy(Context context) {
                super.onDestroy(context);
        }

        @Override
        public int[] getBindAdapterIds() {
                return new int[] { R.id.kt_list };
        }
        

}
