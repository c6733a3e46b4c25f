/*
 * Runs a page where the user picks a video signature from a horizontal list and previews it over
 * the video. The constructor reads the video and a signature name from the extras. onViewCreated
 * finds the views; initSignatureViews then sets up an account-binding link and the video source,
 * and loadItems fills the list, preselects the named signature and schedules its preview on
 * handler2. The OK button either posts "kt_video_signature_ok" or first asks for account binding.
 * handleNotification then stores the chosen key for this user and calls open, and onDestroy stops
 * the player and clears the lists.
 */
package com.elmetia.video.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.PrefStore;
import com.lanvotec.util.SysUtils;
import com.elmetia.adapter.VideoSignatureItem;
import com.elmetia.analytics.EventTracker;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.AppConfig;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.NetworkUtil;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.model.VideoModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.user.AvatarLoader;
import com.elmetia.video.VideoHelper;
import com.elmetia.widget.CustomDialog;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.KTLinkableTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 视频签名界面
 */
public class VideoSignatureFragment extends BasePage implements MediaPlayer.OnCompletionListener, View.OnClickListener, EmojiInputListener {


    /**
     * Must be present in extras under "KTVideo"; initSignatureViews and the click listener read
     * it without a null check.
     */
    private VideoModel video;
    /**
     * Set in onViewCreated and used until onDestroy, which stops, releases and nulls it; delayed
     * callbacks call it, so they must not run after that.
     */
    private VideoPlayer player;
    private ImageView backButton;
    private ImageView okButton;

    private ViewGroup playContainer;

    private ItemAdapter adapter;
    /**
     * Signatures from VideoSignatureHelper.getSignatures; loadItems wraps each in a
     * VideoSignatureItem, and onDestroy clears the list.
     */
    private List<VideoSignature> items;
    /**
     * Only element 0 matters downstream: its key decides the OK-button path and is what
     * handleNotification saves, and the list itself is sent as the notification payload.
     */
    private ArrayList<VideoSignatureItem> selectedItems;
    /**
     * The signature whose name came in the extras; loadItems preselects the list entry with the
     * same name, and onDestroy hides it.
     */
    private VideoSignature currentItem;
    /**
     * Current user's id, used as the suffix of the saved preference key and passed to isTryout.
     */
    private String userKey;
    private AdapterView.OnItemClickListener itemClickListener;
    private View rootView;
    private KTLinkableTextView linkText;
    /**
     * The clickable phrase inside the link text; the link listener compares the clicked text
     * against it, so only this phrase starts binding.
     */
    private String linkClickText = "";
    /**
     * Set true when the preselected preview starts, and false on playback completion or destroy.
     */
    private boolean playing;

    /**
     * Base delay in ms: the preselected preview fires after 2 × 1000 = 2000 ms, a clicked preview
     * after 1000 ms, and seeks go to slide duration minus 1000.
     */
    private int delayMs = 1000;

    /**
     * Holds the latest delayed task; message 0 is removed before each reschedule and in onDestroy,
     * so a stale preview does not run after a new selection.
     */
    private Handler handler2;

    /**
     * Resolves the signature name to a VideoSignature here, so loadItems can match list entries by
     * name; getCurrentUser must return a user, because userId is read directly.
     */
    public VideoSignatureFragment(Context context, Intent fromSettings, HashMap<String, Object> extras) {
        super(context, fromSettings, extras);

        AvatarLoader.refreshProfile(true);
        video = (VideoModel) extras.get("KTVideo");
        String name = (String) extras.get("KTVideoSignature");
        currentItem = VideoSignatureHelper.getSignatureByName(getPageContext(), name);

        selectedItems = new ArrayList<VideoSignatureItem>();
        userKey = LoginManager.getCurrentUser().userId;
    }

    /**
     * Views are looked up before initSignatureViews, because it and loadItems use linkText, player
     * and playContainer.
     */
    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Paired with notifySoundStop in onDestroy.
        CommunityManager.getInstance().notifySoundStart();
        rootView = view;
        // The layout view must be a KTVideoViewExo, or this cast throws.
        player = (KTVideoViewExo) view.findViewById(R.id.kt_video_signature_view);
        backButton = (ImageView) view.findViewById(R.id.kt_video_signature_layer_selecter_back);
        okButton = (ImageView) view.findViewById(R.id.kt_video_signature_layer_selecter_ok);
        playContainer = (ViewGroup) view.findViewById(R.id.kt_video_signature_play);
        linkText = (KTLinkableTextView) view.findViewById(R.id.kt_video_signature_des);
        initSignatureViews();
        bindButtonListeners(view);
    }

    private void initSignatureViews() {
        // handleNotification depends on this observer, and postSignatureOk posts the event
        // it listens for.
        NotificationCenter.addObserver(this, "kt_video_signature_ok");

        // Chooses between email and phone wording for the link text, the clickable phrase and the
        // binding dialog.
        boolean isEmail = NetworkUtil.prefersEmail();

        // The link appears only for a logged-in user with account binding enabled; otherwise it is
        // hidden and no link listener is set.
        if (LoginManager.isLoggedIn() && FeatureFlags.accountBinding.isEnabled()) {
            String linkText = "";
            // Tryout users get the verify wording, and all other users get the try-verify wording.
            if (VideoSignatureHelper.isTryout(getPageContext(), userKey)) {
                if (isEmail) {
                    linkText = getPageContext().getString(R.string.kt_verify_email_signature);
                } else {
                    linkText = getPageContext().getString(R.string.kt_verify_number_signature);
                }
            } else {
                if (isEmail) {
                    linkText = getPageContext().getString(R.string.kt_try_verify_email_signature);
                } else {
                    linkText = getPageContext().getString(R.string.kt_try_verify_number_signature);
                }
            }

            if (isEmail) {
                linkClickText = getPageContext().getString(R.string.kt_click_email_signature);

            } else {
                linkClickText = getPageContext().getString(R.string.kt_click_number_signature);
            }
            // The phrase is registered before the text is set, so clicks on it reach the listener
            // below.
            this.linkText.addLinkPattern(linkClickText);
            this.linkText.setOnTextLinkClickListener(new KTLinkableTextView.OnTextLinkClickListener() {

                @Override
                public void onTextLinkClick(View textView, String clickText) {
                    if (linkClickText.equals(clickText)) {
                        // Bind results reach handleNotification only after this registration.
                        // Failure events get no handling of their own there, only what the super
                        // handler does.
                        NotificationCenter.addObserver(VideoSignatureFragment.this, "kt.email.bind.success");
                        NotificationCenter.addObserver(VideoSignatureFragment.this, "kt.email.bind.failure");
                        NotificationCenter.addObserver(VideoSignatureFragment.this, "kt.phone.bind.success");
                        NotificationCenter.addObserver(VideoSignatureFragment.this, "kt.phone.bind.failure");

                        HashMap<String, String> values = new HashMap<String, String>();
                        values.put("source_module", "video_signature");
                        values.put("source_submodule", "text_link");
                        EventTracker.track("account_binding", values);
                        if (LoginManager.isLoggedIn()) {
                            PageUtils.requestAccountBinding(VideoSignatureFragment.this, 3);
                        }
                        // Redraws the link text after the click.
                        VideoSignatureFragment.this.linkText.invalidate();
                    }
                }
            });
            this.linkText.setLinkText(linkText);
        } else {
            this.linkText.setVisibility(View.GONE);
        }

        int lastIndex = video.urls.size() - 1;

        // With no URI the player keeps no source; the click listener applies the same check before
        // restarting playback.
        if (video.uri != null) {
            player.setVideoURI(video.uri);
        }

        // Loads the list after the video source is set, because preselection in loadItems seeks
        // and starts the player.
        items = VideoSignatureHelper.getSignatures(getPageContext());
        loadItems(items);
    }

    private void bindButtonListeners(View view) {
        backButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    protected View createTitleBar(Context context) {
        View view = super.createTitleBar(context);
        return view;
    }

    /**
     * Uses the signature layout, hides the close button and tracks page views under this page
     * name.
     */
    @Override
    protected void configure(PageConfig config) {
        super.configure(config);

        config.layoutId = R.layout.kt_video_signature_player_layout;
        config.hideCloseButton = true;
        config.pageName = "video_edit_signiture";
        config.trackPageView = true;
    }

    /**
     * Stops and releases the player before dropping the references, then cancels handler2's
     * pending message so a preview or reset does not touch a null player.
     */
    @Override
    public void onDestroy(Context context) {
        playing = false;
        video = null;
        player.stop();
        player.release();
        CommunityManager.getInstance().notifySoundStop();
        player = null;
        backButton = null;
        okButton = null;
        linkText = null;

        playContainer = null;
        adapter = null;
        if (items != null) {
            items.clear();
            items = null;
        }
        if (selectedItems != null) {
            selectedItems.clear();
            selectedItems = null;
        }
        if (currentItem != null) {
            // Hides the current signature's overlay before the reference is dropped.
            currentItem.setHidden(true);
        }
        currentItem = null;
        itemClickListener = null;
        if (handler2 != null) {
            handler2.removeMessages(0);
            handler2 = null;
        }

        super.onDestroy(context);
        // Leaves fullscreen after the base page is destroyed, matching onPause.
        OverlayController.setFullScreen(false);
    }

    @Override
    protected void handleNotification(NotificationEvent event) {
        super.handleNotification(event);
        // && binds tighter than ||, so emailVerified gates only the email success event. For
        // example, "kt.phone.bind.success" passes even when emailVerified is false, and
        // "kt.email.bind.success" with emailVerified false does not.
        if (event.matchesName("kt_video_signature_ok")
                || event.matchesName("kt.phone.bind.success")
                || event.matchesName("kt.email.bind.success")
                && LoginManager.getCurrentUser().emailVerified) {
            // Saves the first selected key as "kt_video_signature_model_" plus userKey. With
            // nothing selected, the editor is still committed with no change before open is
            // called.
            SharedPreferences.Editor editor = PrefStore.edit(getPageContext());
            if (selectedItems != null && selectedItems.size() > 0) {
                String key = selectedItems.get(0).getKey();
                editor.putString("kt_video_signature_model_" + userKey, key);
            }
            PrefStore.commit(editor);
            open(getPageContext(), null, null);
        }
    }

    /**
     * With account binding enabled, a tryout user must bind unless they picked "default". Everyone
     * else posts the OK event directly: a non-tryout user, or anyone when binding is disabled. For
     * example, a logged-in tryout user with a non-default choice gets the dialog, and a logged-out
     * tryout user posts directly.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            pushPage(getPageContext());
        } else if (v.getId() == okButton.getId()) {
            if (VideoSignatureHelper.isTryout(getPageContext(), userKey) || !FeatureFlags.accountBinding.isEnabled()) {
                if (LoginManager.isLoggedIn() && FeatureFlags.accountBinding.isEnabled()) {
                    // Reached only when binding is enabled and the user is a tryout user, because
                    // the outer condition then passes only through isTryout.
                    if (selectedItems != null && selectedItems.size() > 0) {
                        VideoSignatureItem item = selectedItems.get(0);
                        if (item.getKey().equals("default")) {
                            postSignatureOk();
                            return;
                        }
                    }

                    showBindingDialog();
                } else {
                    postSignatureOk();
                }
            } else {
                postSignatureOk();
            }
        }
    }

    /**
     * This page observes the same event, so posting it also triggers handleNotification here,
     * which saves the selection.
     */
    private void postSignatureOk() {
        NotificationEvent notification = new NotificationEvent("kt_video_signature_ok");
        notification.obj = selectedItems;
        NotificationCenter.postNotification(notification);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playing = false;
    }

    /**
     * The dialog's positive button registers for bind results and requests binding. Its negative
     * button calls pushPage, the same as the back button.
     */
    private void showBindingDialog() {
        // getPageContext must be an Activity here, or the cast throws.
        Activity activity = (Activity) getPageContext();
        String info = "";
        boolean isEmail = NetworkUtil.prefersEmail();
        if (isEmail) {
            info = activity.getString(R.string.kt_notice_email_signature);

        } else {
            info = activity.getString(R.string.kt_notice_number_signature);
        }

        CustomDialog dialog = new CustomDialog(activity, R.layout.lanvotec_dialog);
        dialog.setTitle(activity.getString(R.string.kt_signature));
        dialog.setMessage(info);
        dialog.setPositiveButton(activity.getString(R.string.kt_verify_confirm_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                NotificationCenter.addObserver(VideoSignatureFragment.this, "kt.email.bind.success");
                NotificationCenter.addObserver(VideoSignatureFragment.this, "kt.email.bind.failure");
                NotificationCenter.addObserver(VideoSignatureFragment.this, "kt.phone.bind.success");
                NotificationCenter.addObserver(VideoSignatureFragment.this, "kt.phone.bind.failure");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("source_module", "video_signature");
                values.put("source_submodule", "action_done");
                EventTracker.track("account_binding", values);
                if (LoginManager.isLoggedIn()) {
                    PageUtils.requestAccountBinding(VideoSignatureFragment.this, 3);
                }
            }
        });
        dialog.setNegativeButton(activity.getString(R.string.kt_verify_confirm_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pushPage(getPageContext());
            }
        });
        dialog.show();
    }

    /**
     * 150 dp converted to pixels when a preselection happens; loadItems multiplies it by
     * selectedIndex to scroll the list.
     */
    int itemWidth = 0;
    /**
     * Index to scroll to, one less than the match when the match is the last item.
     */
    int selectedIndex = 0;

    /**
     * Does nothing for a signature without a view. Otherwise it lays the signature out fullscreen
     * over the player inside playContainer, then resets the player 5000 ms later. handler2 is
     * replaced without removing messages because its earlier message has already been delivered to
     * call this.
     */
    @TargetApi(11)
    private void playItem(VideoSignature item, String text) {
        if (item.getView() != null) {
            VideoHelper.layoutFullscreen(getPageContext(), item, (View) player, playContainer, LoginManager.getCurrentUser(), true, text);
            handler2 = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    player.reset();
                    return false;
                }
            });
            handler2.sendEmptyMessageDelayed(0, 5000L);

        }
    }

    /**
     * Must run after the page view exists, because it looks up the list view from getView(). It
     * marks the preselected item, schedules its preview, attaches the adapter, scrolls to the
     * selection and installs the shared click listener.
     */
    private void loadItems(List<VideoSignature> items) {

        Context context = getPageContext();

        ArrayList<ListItem> containerItems = new ArrayList<ListItem>();
        // A null list gives zero items and an empty adapter.
        int n = items == null ? 0 : items.size();
        for (int i = 0; i < n; i++) {
            VideoSignatureItem item = new VideoSignatureItem(this, (VideoSignature) items
                    .get(i), getPageContext());
            // Matching is by name, so a name found in no signature leaves nothing selected and
            // nothing playing.
            if (currentItem != null && currentItem.getName().equals(items.get(i).getName())) {
                final VideoSignature item1 = items.get(i);
                selectedItems.add(item);
                // Event 2 is what the click listener sends to a newly chosen item, and event 1 is
                // what it sends to the dropped one.
                item.onEvent(2, 0, null);
                int index = i;
                // For example, with n = 5 and the match at 4, selectedIndex becomes 3; with n = 1
                // it becomes -1, and the later check skips scrolling.
                if (i == n - 1) {
                    index = i - 1;
                }
                selectedIndex = index;
                itemWidth = SysUtils.dip2px(getPageContext(), 150);
                currentItem.setHidden(true);
                // Clears any earlier overlay and cancels a pending preview before scheduling the
                // new one.
                playContainer.removeAllViews();
                if (handler2 != null) {
                    handler2.removeMessages(0);
                }
                handler2 = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        playItem(item1, "");
                        return false;
                    }
                });
                // The preview starts 2000 ms later, after the seek and the 500 ms start below.
                handler2.sendEmptyMessageDelayed(0, delayMs * 2);
                player.getView().requestFocus();
                // Seeks to slide duration minus 1000, so the preview plays over the tail of the
                // video.
                player.seekTo(AppConfig.slideParams.duration - delayMs);
                playing = true;
                // Starts the player 500 ms later on the page's handler; onDestroy does not cancel
                // this runnable.
                getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        player.start();
                    }
                }, 500);
            }
            containerItems.add(item);
        }
        final HorizontalListView listView = (HorizontalListView) this.getView().findViewById(R.id.kt_video_signature_vp);
        adapter = new ItemAdapter(context, listView, containerItems);

        // Sends the selected mark again through the adapter's lookup by key, so the adapter's item
        // for each selected key shows as selected.
        int selectedNum = selectedItems.size();
        for (int i = 0; i < selectedNum; i++) {
            String key = selectedItems.get(i).getKey();
            ListItem selectedItem = adapter.getItemByKey(key);
            if (selectedItem != null) {
                selectedItem.onEvent(2, 0, null);
            }
        }

        listView.setAdapter(adapter);

        // Scrolls only for an index above 1, 350 ms after the adapter is set; for example, index 3
        // scrolls to 3 × itemWidth.
        if (selectedIndex > 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.scrollTo(itemWidth * selectedIndex, 500);
                }
            }, 350);
        }

        adapter.notifyDataSetChanged();
        adapter.notifyChanged();
        // Built once and reused if loadItems runs again.
        if (itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    VideoSignatureItem item = (VideoSignatureItem) adapter.getItem(position);
                    // Clicking the already selected item changes nothing except the final
                    // notifyChanged.
                    if (!selectedItems.contains(item)) {
                        if (!selectedItems.isEmpty()) {
                            for (int i = 0; i < selectedItems.size(); i++) {
                                // Removes the old selection and sends it event 1 so it shows as
                                // unselected before the new item is added.
                                VideoSignatureItem item_ = selectedItems.remove(i);
                                String key = item_.getKey();
                                ListItem selectedItem = adapter.getItemByKey(key);
                                if (selectedItem != null) {
                                    selectedItem.onEvent(1, 0, null);
                                }
                            }
                        }
                        selectedItems.add(item);
                        String key = item.getKey();
                        ListItem selectedItem = adapter.getItemByKey(key);
                        if (selectedItem != null) {
                            selectedItem.onEvent(2, 0, null);
                            // For a signature with a view: hide the old overlay, restart the video
                            // near its end, then schedule the overlay after delayMs.
                            final VideoSignature signature = (VideoSignature) item.getModel();
                            if (signature.getView() != null) {
                                signature.setHidden(true);
                                playContainer.removeAllViews();
                                player.stop();
                                if (video.uri != null) {
                                    player.setVideoURI(video.uri);
                                }
                                player.seekTo(AppConfig.slideParams.duration - delayMs);
                                player.start();
                                if (handler2 != null) {
                                    handler2.removeMessages(0);
                                }
                                handler2 = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        playItem(signature, "");
                                        return false;
                                    }
                                });
                                handler2.sendEmptyMessageDelayed(0, delayMs);
                            } else {
                                signature.setHidden(true);
                                playContainer.removeAllViews();
                            }
                        }
                    }

                    // refresh content view
                    adapter.notifyChanged();
                }
            };
        }
        ((HorizontalListView) rootView.findViewById(R.id.kt_video_signature_vp)).setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onItemEvent(ListItem listItem, int eventType, Object param) {

    }

    @Override
    public void onResume(Context context) {
        // Enters fullscreen before the base resume, and onPause leaves it before the base pause.
        OverlayController.setFullScreen(true);
        super.onResume(context);

    }

    @Override
    public void onPause(Context context) {
        OverlayController.setFullScreen(false);
        super.onPause(context);
    }
}
