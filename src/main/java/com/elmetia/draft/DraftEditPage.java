/*
 * Runs the screen for writing a new topic or a reply from a TopicDraft: a title and a body field,
 * and below them a row of tool icons that swap pages in a PageNavigator (category, image, video or
 * emoji picker). The constructor picks or creates the draft, onViewCreated either asks for login
 * or calls initViews, and a later login notification calls initViews again. The title-bar send
 * button runs sendDraft, which copies the fields into the draft, saves it, submits it and marks it
 * as saved. onDestroy saves or removes the draft unless it was already sent. A global layout
 * listener shrinks the body field while the soft keyboard is showing.
 */
package com.elmetia.draft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.SysUtils;
import com.elmetia.account2.LoginManager;
import com.elmetia.account2.LoginSettings;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputPage;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.validation.InputChecker;
import com.elmetia.validation.SelectionBar;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.UserModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.EmojiHelper;
import com.elmetia.topic.TopicDraft;
import com.elmetia.topic.TopicDraftManager;
import com.elmetia.video.ui.VideoSignatureHelper;
import com.elmetia.widget.PageNavigator;

import java.util.HashMap;

/**
 * Draft type 0 is a new topic with title, category and video tools. Type 1 is a reply, which has
 * no title and only offers the image and emoji tools.
 */
public class DraftEditPage extends BasePage {
        private TopicDraft draft;
        private InputChecker contentChecker;    
        private SelectionBar keyboardHelper;
        /**
         * Taken from the launch intent only for type 0. When true, the image tool opens first even
         * if the draft has no images.
         */
        private boolean shareScreenshot;
        /**
         * Standalone mode shows a back button, turns off registration on the login screen, and
         * sends an overlay action after sending instead of pushing a page.
         */
        private boolean standalone;
        /**
         * Cleared when login is required, and then passed to the image select page as
         * "hasPreviewImageAnimation".
         */
        private boolean previewAnimation = true;
        /**
         * Set by sendDraft so onDestroy does not save the sent draft a second time or show the
         * save toast.
         */
        private boolean draftSaved = false;
        private int orientation;
        private ViewGroup contentContainer;
        private EditText titleEdit;
        private EditText contentEdit;
        /**
         * The field that emoji are inserted into. It starts as the body field and follows focus
         * through the two focus listeners.
         */
        private EditText focusedEdit;
        private PageNavigator flipper;
        private View titleLayout;
        private View toolsLayout;
        /**
         * When false, the layout listener only shrinks the body once the keyboard height passes a
         * computed threshold. When true, the threshold is 0.
         */
        private boolean resizeFlag;
        /**
         * Height of the body field before the keyboard shrank it. 0 means it is not shrunk right
         * now.
         */
        int savedHeight;
        /**
         * "draft" when opened from the drafts list. It is also forwarded to the video select page.
         */
        private String source = null;
        public DraftEditPage(Context context, Intent launchIntent, HashMap<String, Object> data) {
                super(context, launchIntent, data);

                // The "draft" key is required in data (data itself must not be null). A missing
                // entry falls back to a new text draft.
                draft = (TopicDraft) data.get("draft");
                if(draft == null) {
                        // no draft passed in: start a new one
                        draft = TopicDraftManager.createTextDraft(context);
                }
                source = (String) data.get("source");
                switch(draft.type) {
                case 0:
                {
                        if(launchIntent != null) {
                                // The intent may be null, as when DraftListPage builds this page,
                                // and then both flags stay false.
                                shareScreenshot = launchIntent.getBooleanExtra("screenshot", false);
                                standalone = launchIntent.getBooleanExtra("standalone-mode", false);
                        }

                        HashMap<String, Object> arguments = new HashMap<String, Object>();
                        arguments.put("draft", draft);   
                        break;
                }
                default:
                        break;
                }       
        }

        @Override
        protected void configure(PageConfig config) {
                super.configure(config);                
                config.layoutId = R.layout.lanvotec_create_or_reply_topic_layout;
                // Type 0 is tracked as "topic_create". Any other type is tracked as the reply
                // creation page.
                config.pageName = draft.type == 0 ? "topic_create" : "topic_reply_create";
                config.trackPageView = draft.type == 0 ? true:true;
        }
        
        @Override
        protected String[] getEventNames() {
                // Selected images and tags arrive through these notifications, along with login.
                // handleNotification reacts to each of them.
                return new String[] { 
                                "kt.selectedimage", 
                                "kt.selectedtag", 
                                "kt.login",                                   
                };
        }
        
        @Override
        protected View createTitleBar(Context context) {
                TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();                   
                if(draft.type == 0) {
                        // Only new topics can show a back button. For replies the default of the
                        // config is kept.
                        config.showBackButton = standalone;
                }                       
                config.showCloseButton = true;
                // The send button is throttled. When offline it only shows a toast; otherwise
                // sendDraft runs the submit flow.
                config.addButton(R.drawable.lanvotec_btn_title_selecter, new ThrottledClickListener() {
                        @Override
                          public void onSafeClick(View v) {
                                //send 
                                if (!SysUtils.isNetworkAvailable(SdkCore.getAppContext())) {
                                        CommonUtils.showToast(R.string.kt_connection_failed);
                                } else {
                                        sendDraft();
                                }
                          }
                        }, 
                        R.id.kt_createtopic_layout, false);
                return TitleBarBuilder.createTitleBar(context, this, config);
        }



        @Override
        protected void onViewCreated(Context context, View pageView) {
                super.onViewCreated(context, pageView);
                // When not logged in, the views are not set up here. The login event that
                // handleNotification receives later runs initViews instead.
                if (!LoginManager.isLoggedIn()) {
                        previewAnimation = false;
                        LoginSettings settings = new LoginSettings();
                        settings.registerEnabled = !standalone;
                        settings.pageCount = 1;
                        PageUtils.ensureLoggedInWithSettings(this, settings, null);     
                } else {
                        initViews(context, pageView);
                }
        }

        /**
         * Binds the fields and tools and restores the draft text. This can run twice: once from
         * onViewCreated, and again after login.
         */
        private void initViews(Context context, View view) {

                contentContainer = (ViewGroup) view.findViewById(R.id.kt_sub_controller_content);
                // Clears any pages left from an earlier call before a new PageNavigator is put on
                // this container.
                contentContainer.removeAllViews();
                
                titleLayout = view.findViewById(R.id.lanvotec_createtopic_title_layout);
                titleEdit = (EditText) view.findViewById(R.id.lanvotec_createtopic_title);
                if (titleEdit != null) {
                        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFoucs) {
                                        if (hasFoucs) {
                                                focusedEdit = titleEdit;
                                                if (emojiPanel != null) {
                                                        emojiPanel.setInputField(focusedEdit);
                                                }
                                        }
                                }
                        });
                }
                if(draft.type == 0){
                        // The title row is shown only for new topics and otherwise keeps its
                        // layout visibility. Replies still copy the hidden title field into the
                        // draft.
                        titleLayout.setVisibility(View.VISIBLE);
                }
                contentEdit = (EditText) view.findViewById(R.id.lanvotec_createtopic_content);

                if(contentEdit != null) {
                        focusedEdit = contentEdit;
                        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFoucs) {
                                        if(hasFoucs) {
                                                focusedEdit = contentEdit;
                                                if(emojiPanel != null) {
                                                        emojiPanel.setInputField(contentEdit);
                                                }
                                        }
                                }
                        });
                }
                String content_hint;
                content_hint = context.getString(R.string.kt_publish_content_placeholder);
                contentEdit.setHint(content_hint);
                
                contentEdit.setMaxLines(1000);
                toolsLayout = view.findViewById(R.id.lanvotec_createtopic_content_tools_layout);
                orientation = getPageContext().getResources().getConfiguration().orientation;
                if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // Adding 0.5f before the int cast rounds the pixel size: 120.4 becomes 120
                        // and 120.6 becomes 121.
                        int landscapeHeight = (int) (getPageContext().getResources().getDimension(R.dimen.lanvotec_topic_content_h_landspace) + 0.5f);
                        // Body height is the list area minus a fixed margin for the orientation
                        // and minus the tools row. getHeight is 0 if the row has not been laid out
                        // yet.
                        contentEdit.setHeight(LayoutMetrics.listRect.height() -  landscapeHeight - toolsLayout.getHeight());    
                } else {
                        int contentHeight = (int) (getPageContext().getResources().getDimension(R.dimen.lanvotec_topic_content_h) + 0.5f);
                        contentEdit.setHeight(LayoutMetrics.listRect.height() - contentHeight - toolsLayout.getHeight());
                }
                BasePage controller = null;
                // The first tool page depends on the draft type: category selection for topics and
                // image selection for replies. Other types push a null controller.
                switch (draft.type) {
                case 0:
                {
                        HashMap<String, Object> arguments = new HashMap<String, Object>();
                        arguments.put("draft", draft);
                        controller = new TopicCategoryPage(context, null, arguments);                   
                        break;
                }
                case 1:
                        controller = createImageSelectPage();
                        break;
                default:
                        break;
                }
                flipper = new PageNavigator(context, (ViewFlipper)contentContainer);
                flipper.push(context, controller, null, null);
                this.addChild(flipper);
                
                final TextView surplusText = (TextView) view.findViewById(R.id.s_kt_input_surplus_characters);
                // The counter starts at the full limit, matching the 1000-character LengthFilter
                // below.
                surplusText.setText("1000");

                InputFilter[] filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(1000);
                contentEdit.setFilters(filters);
                
                contentEdit.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                                final Resources res = getPageContext().getResources();
                                if(draft.type == 0) {
                                        // Each body edit sets a community flag for the draft type
                                        // and posts a "kt.useraction" notification.
                                        CommunityManager.addFlags(2);
                                }else if (draft.type == 1) {
                                        CommunityManager.addFlags(4);
                                }
                                NotificationCenter.postNotificationByName("kt.useraction");

                                // For example, 990 characters leave 10 and use the theme color. An
                                // empty field leaves 1000 and shows gray. 1000 characters leave 0
                                // and use the hint color.
                                int surplus = 1000 - s.length();
                                if (surplus <= 0) {
                                        surplusText.setTextColor(res.getColor(R.color.kt_theme_hint_textcolor));
                                }
                                else if(surplus == 1000){
                                        surplusText.setTextColor(Color.GRAY);
                                }
                                else {
                                        surplusText.setTextColor(res.getColor(R.color.kt_theme_color));
                                }
                                surplusText.setText(Integer.toString(surplus));
                        }
                });
                
                if (!TextUtils.isEmpty(draft.title) && draft.type == 0) {
                        CharSequence dealedStr = EmojiHelper.replaceEmoji(getPageContext(),draft.title);
                        // The stored title is inserted before the notifyChanged watchers exist, so
                        // the insert never reaches contentChecker while it is still null.
                        titleEdit.getText().insert(0, dealedStr);
                }
                
                if(!TextUtils.isEmpty(draft.content)) {
                        CharSequence dealedStr = EmojiHelper.replaceEmoji(getPageContext(),draft.content);
                        contentEdit.getText().insert(0, dealedStr);
                        // Puts the cursor at the end of the restored text. The length is taken
                        // from the raw draft content, not from the emoji-replaced text.
                        contentEdit.setSelection(draft.content.length());
                        contentEdit.requestFocus();                           
                }
                
                if(draft.type == 0) {                        
                        view.findViewById(R.id.kt_icon_select_tag).setSelected(true);
                        //视频特性是否开启
                        boolean videoFeatureOpened = FeatureFlags.video.isEnabled();
                        if(videoFeatureOpened) {
                                View videoView = view.findViewById(R.id.kt_icon_select_video);
                                videoView.setVisibility(View.VISIBLE);
                        } else {
                                View videoView = view.findViewById(R.id.kt_icon_select_video);
                                videoView.setVisibility(View.GONE);
                        }
                } else if(draft.type == 1) {
                        // replies only offer the image and emoji tools
                        view.findViewById(R.id.kt_icon_select_tag).setVisibility(View.GONE);    
                        view.findViewById(R.id.kt_icon_select_video).setVisibility(View.GONE);
                        ViewGroup.MarginLayoutParams imageLayoutParams = (ViewGroup.MarginLayoutParams) view.findViewById(R.id.kt_icon_select_image).getLayoutParams();
                        imageLayoutParams.leftMargin = KeyboardUtil.dpToPx(getPageContext(), 10.0f);
                        ViewGroup.MarginLayoutParams emojiLayoutParams = (ViewGroup.MarginLayoutParams) view.findViewById(R.id.kt_icon_select_emoji).getLayoutParams();
                        emojiLayoutParams.leftMargin = KeyboardUtil.dpToPx(getPageContext(), 52.0f);
                        view.findViewById(R.id.kt_icon_select_image).setSelected(true);
                }
                // A draft with images, or a screenshot share, opens on the image tool. A draft
                // with only a video opens on the video tool. Otherwise the page pushed above
                // stays.
                if (draft.images.isEmpty() && !shareScreenshot) {
                        if (draft.video != null) {
                                showVideoTool();
                        }
                } else {
                        showImageTool();
                }
                
                // Passed false, so keyboard resizing uses the height threshold. onDestroy removes
                // this listener.
                registerLayoutListener(false);
                titleEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                                // Each title edit makes the selection bar recheck contentChecker.
                                contentChecker.notifyChanged();
                        }
                });
                contentEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                                contentChecker.notifyChanged();
                        }
                });
                
                keyboardHelper = new SelectionBar(view.findViewById(R.id.kt_createtopic_layout));
                // Sending is allowed when any trimmed field has text or the draft has images. A
                // title of only spaces counts as empty, and replies ignore the title.
                contentChecker = new InputChecker() {
                        @Override
                        public boolean isValid() {
                                if(draft.type == 0) {
                                        return !TextUtils.isEmpty(titleEdit.getText().toString().trim())
                                                        || !TextUtils.isEmpty(contentEdit.getText().toString().trim())
                                                        || (draft.images != null && !draft.images.isEmpty());
                                } else {
                                        return !TextUtils.isEmpty(contentEdit.getText().toString().trim())
                                                        || (draft.images != null && !draft.images.isEmpty());
                                }
                        }
                };
                // refresh applies the checker straight away, so the bar state matches the restored
                // draft.
                keyboardHelper.setInputChecker(contentChecker);
                keyboardHelper.refresh();
                showContent();
        }
        
        /**
         * The last tool chosen, replayed by onResume. 0 means none has been chosen yet.
         */
        private int selectedToolId;
        /**
         * Copies the field text into the draft and turns title line breaks into spaces, so
         * "a\r\nb" becomes "a b". When both fields are null, as when initViews never ran, the
         * draft is left as it is and null is returned.
         */
        private TopicDraft copyFieldsToDraft() {
                // The existing comment above covers this; only the case where both fields are null
                // returns early.
                if(contentEdit == null && titleEdit == null) {
                        return null;
                }
                String content = contentEdit.getEditableText().toString().trim();
                String title = titleEdit.getEditableText().toString().trim();
                draft.content = content;
                draft.title = title.replaceAll("(\r\n|\n)", " ");                     
                return draft;
        }
        private void sendDraft() {
                // Checked before login, so a video draft shows the toast without opening the login
                // screen.
                if (draft.video != null && !FeatureFlags.video.isEnabled()) {
                        CommonUtils.showToast(R.string.kt_can_not_video);
                        return;
                }
                // Returns when login is not in place, and sendDraft then does nothing more.
                if (!PageUtils.ensureLoggedInWithIntent(this, null)) {
                        hideLoading();
                        return;
                }

                // long videos: show the tryout notice for the current user
                if (FeatureFlags.videoTryout.isEnabled() && draft.video != null && draft.video.duration >= 15000L) {
                        UserModel user = LoginManager.getCurrentUser();
                        if (user != null) {
                                VideoSignatureHelper.listenTryout(getPageContext(), user.userId);
                        }
                }
                
                scheduleLoading(false, false);
                KeyboardUtil.hideKeyboard(getView());
                // Copies the fields only after the keyboard is hidden and loading is scheduled.
                // When null comes back, nothing is saved or submitted.
                TopicDraft newDraft = copyFieldsToDraft();
                if (newDraft == null) {
                        return;
                }
                // Set before saving so that onDestroy treats this draft as already handled.
                draftSaved = true;
                TopicDraftManager.saveDraft(this.getPageContext(), newDraft);
                // The draft is saved first and then submitted.
                TopicActions.submitDraft(draft);

                if (!standalone) {
                        // Turns off the topic list's auto refresh when not in standalone mode.
                        TopicListController.autoRefresh = false;
                }
                if (standalone) {
                        // In standalone mode, action 1001 is sent to the overlay with pageSource
                        // instead of pushing a page.
                        OverlayController.sendAction(1001, pageSource);
                } else {
                        pushPage(getPageContext());
                }
        }

        @Override
        public int[] getClickableIds() {
                // The four tool icons. Their clicks go to onBoundClick.
                return new int[] {R.id.kt_icon_select_tag, R.id.kt_icon_select_image, R.id.kt_icon_select_emoji, R.id.kt_icon_select_video };
        }
        
        @Override
        public void onBoundClick(View view) {
                final int id = view.getId();            
                // The tag and emoji branches update the icons themselves. The image and video
                // branches first refuse a draft that already holds the other media, then delegate.
                if(id == R.id.kt_icon_select_tag)
                {
                        selectedToolId = id;
                        final View view2 = this.getView();
                        view2.findViewById(R.id.kt_icon_select_tag).setSelected(true);
                        view2.findViewById(R.id.kt_icon_select_image).setSelected(false);
                        view2.findViewById(R.id.kt_icon_select_emoji).setSelected(false);
                        view2.findViewById(R.id.kt_icon_select_video).setSelected(false);
                        KeyboardUtil.hideKeyboard(this.getView());
                        // Returns to a category page already on the stack, and only builds a new
                        // one when none is found.
                        if (!flipper.popToClass(getPageContext(), TopicCategoryPage.class, null, null)) {
                                HashMap<String, Object> arguments = new HashMap<String, Object>();
                                arguments.put("draft", draft);   
                                TopicCategoryPage controller = new TopicCategoryPage(getPageContext(), null, arguments);
                                flipper.push(getPageContext(), controller, null, null);
                        }
                }else if(id == R.id.kt_icon_select_image)
                {
                        // A draft holds either a video or images, never both. Choosing images
                        // while a video is attached only shows a toast.
                        if (draft.video != null) {
                                CommonUtils.showToast(R.string.kt_video_and_images);
                                return;
                        }
                        showImageTool();                        
                }else if(id == R.id.kt_icon_select_emoji)
                {
                        selectedToolId = id;
                        final View view0 = this.getView();
                        view0.findViewById(R.id.kt_icon_select_emoji).setSelected(true);
                        view0.findViewById(R.id.kt_icon_select_tag).setSelected(false);
                        view0.findViewById(R.id.kt_icon_select_image).setSelected(false);
                        view0.findViewById(R.id.kt_icon_select_video).setSelected(false);
                        KeyboardUtil.hideKeyboard(this.getView());
                        if (!flipper.popToClass(getPageContext(), EmojiInputPage.class, null, null)) {
                                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        // The panel is bound to whichever field had focus. Focus
                                        // changes later move it through setInputField.
                                        emojiPanel = new EmojiInputPage(getPageContext(), focusedEdit, 2,14);// 传递数值是：行，列
                                } else {
                                        emojiPanel = new EmojiInputPage(getPageContext(), focusedEdit, 3,9);// 传递数值是：行，列
                                }
                                flipper.push(getPageContext(), emojiPanel, null, null);    
                        }
                }else if(id == R.id.kt_icon_select_video)
                {                       
                        if (draft.images != null && !draft.images.isEmpty()) {
                                CommonUtils.showToast(R.string.kt_video_and_images);
                                return;
                        }
                        showVideoTool();
                }
        }

        /**
         * Marks video as the current tool and shows its picker, reusing a picker already on the
         * navigator stack.
         */
        private void showVideoTool() {
                selectedToolId = R.id.kt_icon_select_video;
                // 视频被选中
                final View view = this.getView();
                view.findViewById(R.id.kt_icon_select_emoji).setSelected(false);
                view.findViewById(R.id.kt_icon_select_tag).setSelected(false);
                view.findViewById(R.id.kt_icon_select_image).setSelected(false);
                view.findViewById(R.id.kt_icon_select_video).setSelected(true);
                KeyboardUtil.hideKeyboard(this.getView());
                if (!flipper.popToClass(getPageContext(), TopicVideoSelectPage.class, null, null)) {
                        HashMap<String, Object> arguments = new HashMap<String, Object>();
                        arguments.put("draft", draft);
                        arguments.put("source", source);
                        TopicVideoSelectPage controller = new TopicVideoSelectPage(getPageContext(), arguments);
                        flipper.push(getPageContext(), controller, null, null);    
                }
                
        }

        /**
         * Hands the draft and its image list to the picker so selections end up in the same draft
         * object.
         */
        private TopicImageSelectPage createImageSelectPage() {
                HashMap<String, Object> arguments = new HashMap<String, Object>();
                arguments.put("hasPreviewImageAnimation", previewAnimation);
                arguments.put("isShareScreenshot", shareScreenshot);      
                
                if(draft.images != null) {
                        arguments.put("images", draft.images);
                }
                arguments.put("draft", draft);   
                arguments.put("isShareScreenshot", shareScreenshot);              
                return new TopicImageSelectPage(getPageContext(), arguments);
        }

        private void showImageTool() {
                selectedToolId = R.id.kt_icon_select_image;
                final View view = this.getView();
                view.findViewById(R.id.kt_icon_select_image).setSelected(true);
                view.findViewById(R.id.kt_icon_select_tag).setSelected(false);
                view.findViewById(R.id.kt_icon_select_emoji).setSelected(false);
                view.findViewById(R.id.kt_icon_select_video).setSelected(false);
                KeyboardUtil.hideKeyboard(this.getView());
                // Pops back to an existing image picker, so its state survives switching tools. A
                // new one is only built when none is on the stack.
                if (!flipper.popToClass(getPageContext(), TopicImageSelectPage.class, null, null)) {
                        TopicImageSelectPage controller = createImageSelectPage();
                        flipper.push(getPageContext(), controller, null, null);    
                }
        }

        private void registerLayoutListener(boolean flag) {
                resizeFlag = flag;
                // The page context must be an Activity, because the listener is attached to the
                // window's content view.
                Activity activity = (Activity) getPageContext();
                activity.getWindow().findViewById(android.R.id.content).getViewTreeObserver()
                                .addOnGlobalLayoutListener(layoutListener);
        }
        private EmojiInputPage emojiPanel = null;
        /**
         * Compares the visible window frame with the screen height to find the keyboard height,
         * then shrinks or restores the body field.
         */
        private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                        int screenHeight = getPageContext().getResources().getDisplayMetrics().heightPixels;
                        Rect rect = new Rect();
                        Activity activity = (Activity) getPageContext();
                        activity.getWindow().findViewById(android.R.id.content).getWindowVisibleDisplayFrame(rect);

                        // For example, a screen of 1920 with a visible bottom of 1100 and a
                        // content top of 50 gives 820 - 100 = 720 px.
                        int softHeight = screenHeight - rect.bottom;
                        ViewGroup.LayoutParams layoutParam = toolsLayout.getLayoutParams();
                        int maxSoftHeight = 0;
                        if (!resizeFlag) {
                                // With resizeFlag false, the threshold is the space left in the
                                // content area after the title bar, the tools row and the body
                                // field.
                                maxSoftHeight = LayoutMetrics.contentRect.height()
                                                - LayoutMetrics.titleRect.height() 
                                                - layoutParam.height
                                                - contentEdit.getHeight();
                        }
                        softHeight = softHeight - (LayoutMetrics.contentRect.top << 1);
                        // Shrinks only once, while savedHeight is 0. The body becomes the list
                        // height minus the keyboard height and the tools row, and the old height
                        // is kept.
                        if (softHeight > maxSoftHeight && savedHeight == 0) {
                        
                                int resizeHeight = LayoutMetrics.listRect.height() - softHeight - layoutParam.height;
                                savedHeight = contentEdit.getHeight();
                                contentEdit.setHeight(resizeHeight);
                        } else if (rect.bottom == screenHeight && savedHeight != 0) {
                                contentEdit.setHeight(savedHeight);
                                savedHeight = 0;
                        }
                }
        };
        
        @Override
        public void onBackPressed(Context context) {                    
                super.onBackPressed(context);
        }

        @Override
        public void onDestroy(Context context) {
                // Copies the fields before deciding, so text typed but never sent is checked. If
                // initViews never ran, the draft keeps its stored values.
                copyFieldsToDraft();
                if (draft.isEmpty()) {
                        // An empty draft is dropped from storage by its topic id instead of being
                        // saved.
                        TopicDraftManager.removeDraft(getPageContext(), draft.topicId);
                }
                else if (draft.status == 0) {
                        // 只保存编辑状态
                        if (draft.updateContentHash() && !draftSaved) {
                                TopicDraftManager.saveDraft(getPageContext(), draft);
                                // 非草稿箱里进入的草稿、直接退出，才提示保存。
                                if (!"draft".equals(source)) {
                                        CommonUtils.showToast(SdkCore.getAppContext().getString(R.string.kt_save_draft));
                                }
                        }
                }
                Activity activity = (Activity)getPageContext();
                // Removes the listener added in registerLayoutListener, which refers back to this
                // page.
                activity.getWindow().findViewById(android.R.id.content).getViewTreeObserver()
                                .removeGlobalOnLayoutListener(layoutListener);
                if(keyboardHelper != null) {
                        keyboardHelper.release();
                }
                super.onDestroy(context);
        }
        
        
        @Override
        public void onResume(Context context) {
                super.onResume(context);
                // Replays the last tool click so the navigator shows that tool's page again after
                // the page resumes.
                if(selectedToolId > 0) {
                        onBoundClick(getView().findViewById(selectedToolId));
                }
        }
        
        @Override
        public void handleNotification(NotificationEvent event) {
                if(event.matchesName("kt.selectedimage")) {
                        contentChecker.notifyChanged();         
                } else if (event.matchesName("kt.selectedtag")) {                       
                        // The tag event's extra must be a TopicCategory, and its id is stored in
                        // the draft.
                        KTBaseInfo.TopicCategory category = (KTBaseInfo.TopicCategory) event.extra;
                        draft.category = category.categoryId;
                } else if(LoginManager.isLoginEvent(event)) {
                        Context context = this.getPageContext();
                        View view = this.getView();
                        // Runs the setup that onViewCreated skipped while the user was not logged
                        // in.
                        initViews(context, view);
                }
        }


}
