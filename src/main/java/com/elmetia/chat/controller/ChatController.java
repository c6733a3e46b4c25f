/*
 * Runs one chat conversation screen: it builds the message list, the text, emoji, image and voice
 * inputs, and the title bar with its block and profile menu. Work with the chat backend is
 * asynchronous. KTChat calls return their results as named notifications, which handleNotification
 * turns into list updates, and the page Handler's message codes (1, 2, 5, 8, 9, 10, 15) carry
 * recording ticks, the volume meter and sending the voice message. The constructor must set target
 * and currentUser through inflateBody before onViewCreated finds views, binds listeners and loads
 * both avatars, and only then are messages requested. The adapter, playQueue, the recording flags
 * and contentChanged are shared by the touch handler, the notification handler and handleMessage,
 * and onDestroy reports contentChanged to the session list.
 */
package com.elmetia.chat.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.user.AvatarLoader;
import com.elmetia.account.ui.UserProfileView;
import com.elmetia.account2.LoginManager;
import com.elmetia.activity.ItemListCallback;
import com.elmetia.album.AlbumPage;
import com.elmetia.chat.ChatNotificationHelper;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatGroup;
import com.elmetia.chat.KTChatMedia;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.AppConfig;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.PermissionCallback;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.EmojiInputPage;
import com.elmetia.core.helper.MenuPopup.MenuParams;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.core.helper.TitleBarBuilder.TitleBarConfig;
import com.elmetia.topic.ui.DialogUtils;
import com.elmetia.item.ReceivedMessageItem;
import com.elmetia.item.SentMessageItem;
import com.elmetia.model.DraftImage;
import com.elmetia.model.EmojiItem;
import com.elmetia.model.MessageModel;
import com.elmetia.model.UserModel;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.EmojiHelper;
import com.elmetia.tools.ImagePicker;
import com.elmetia.tools.ImagePicker.ImageCallback;
import com.elmetia.tools.SoundManager;
import com.elmetia.widget.ChatVolumeView;
import com.elmetia.widget.PageNavigator;
import com.elmetia.widget.PressDimListener;
import com.elmetia.widget.menu.CountryAdapter;
import com.elmetia.widget.menu.MenuPopup;
import com.elmetia.widget.menu.MenuPopup.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pull-to-refresh list page for one conversation. Pulling down asks KTChat for older history,
 * and list item actions and emoji picks both arrive in onItemEvent as numeric action codes.
 */
@TargetApi(8)
public class ChatController extends PullListPage implements EmojiInputListener {

	/**
	 * Called from the constructor, and again when matching group info arrives, once target is
	 * known. It registers the target id with the notification helper, creates the voice play queue
	 * and marks unread messages read. It then loads the chat-side login user and fills it with the
	 * account profile. With a null target it does nothing, so playQueue and currentUser stay null.
	 */
	private void inflateBody(Context context) {
		if (target != null) {
			ChatNotificationHelper.setCurrentUserId(target.getId());
			//播放缓存
			playQueue = new ArrayList<KTChatMessage>();
			// Messages are marked read only when some are unread, so opening an already-read chat
			// does not set contentChanged and does not cause a session-changed notification in
			// onDestroy.
			if (KTChat.unreadMessageCount(context, target) > 0) {
				KTChat.markMessagesAsRead(getPageContext(), target);
				contentChanged = true;
			}
			
			currentUser = KTChat.currentLoginUser(getPageContext());
			ChatNotificationHelper.fillUserInfo(LoginManager.getCurrentUser(), currentUser);
		}
	}

	/**
	 * Sets the chat layout and the page name, and turns on page-view tracking, before the base
	 * page builds the view.
	 */
	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_chat_layout;
		config.pageName = "chat";
		config.trackPageView = true;
	}

	/**
	 * Notification names handed to the base page. handleNotification has a branch for most of
	 * them. Names without a branch there, such as receive_failed, play.updated or
	 * play.stop.failed, are received but ignored.
	 */
	@Override
	protected String[] getEventNames() {
		return new String[] {
		            "kt.chat.message.receive_success",
		            "kt.chat.message.receive_failed",
		            "kt.chat.message.send.success",
		            "kt.chat.message.send.failed",
		            "kt.chat.messages.get.success",
		            "kt.chat.messages.get.failed",
		            "kt.chat.messages.download.success",
		            "kt.chat.messages.download.failed",
		            "kt.chat.user.block.success",
		            "kt.chat.user.block.failed",
		            "kt.chat.userinfo.get.success",
		            "kt.chat.userinfo.get.failed",
		            "kt.chat.messages.load.success",
		            "kt.chat.messages.load.failed",
		            "kt.chat.user.logout.success",
		            "kt.chat.talk.started",
		            "kt.chat.talk.stopped",
		            "kt.chat.talk.start.failed",
		            "kt.chat.talk.stop.failed",
		            "kt.chat.message.play.failed",
		            "kt.chat.message.play.started",
		            "kt.chat.message.play.stopped",
		            "kt.chat.message.play.updated",
		            "kt.chat.message.play.stop.failed",
		            "kt.chat.message.markasread.success",
		            "kt.chat.talk.stop.time.over",
		            "kt.activity.pause",
		            "kt.activity.resume"
		        };
	}

	/**
	 * Kind of chat, read from args. Only value 1, a chat whose target is a KTChatUser, is handled
	 * in this class. Any other value leaves both the waiting and the normal layout hidden.
	 */
	private int chatType;

	/**
	 * Conversation partner. Wherever chatType is 1 it is cast to KTChatUser, and it is replaced by
	 * a KTChatGroup when group info for groupId arrives.
	 */
	private KTChatTarget target;

	/**
	 * Chat-side record of the logged-in user, set in inflateBody. It is the sender of every
	 * outgoing message and of own messages shown in the list.
	 */
	private KTChatUser currentUser;


	/**
	 * args must hold an Integer under "chatType", because the cast unboxes it. For type 1 the
	 * close button is hidden, the target is taken from args and inflateBody runs, so that target
	 * and currentUser exist before onViewCreated.
	 */
	public ChatController(Context context, Intent receivedIntent, HashMap<String, Object> args) {
		super(context, receivedIntent);
		chatType = (Integer) args.get("chatType");
		switch (chatType) {
			case 1 : {
				fetchPageConfig().hideCloseButton = true;
				
				target = (KTChatTarget) args.get("target");
				
				inflateBody(context);
			}
			break;
			default :
				break;
		}
	}

	/**
	 * Set by the own-avatar callback and checked by the target-avatar callback, so that messages
	 * are requested only after both avatars finish.
	 */
	private boolean selfAvatarLoaded;

	private boolean targetAvatarLoaded;

	/**
	 * Lower bound in milliseconds: a press released sooner than this takes the too-short path, and
	 * a stopped recording must be longer than this to be posted for sending.
	 */
	private int minTalkDuration = 1000;

	/**
	 * Time of the last voice play that was accepted. A second tap less than 400 ms after it, while
	 * another message is queued, is ignored.
	 */
	private long lastPlayTime;
	/**
	 * Set by the activity pause notification and cleared on resume. A recording that finishes
	 * while it is true is discarded instead of sent.
	 */
	private boolean activityPaused = false;
	/**
	 * Milliseconds a worker thread sleeps before starting playback of a voice message.
	 */
	private int playDelayMs = 200;

	/**
	 * Set whenever messages are marked read, received, sent, failed or deleted. onDestroy posts
	 * the session-changed notification only when it is true.
	 */
	private boolean contentChanged;

	/**
	 * Shows the loading state and loads both avatars at the small icon size. Each callback sets
	 * its own flag and checks the other one, so whichever finishes second requests the message
	 * list, hides loading and shows content. An empty avatar URL is passed to the loader as null
	 * instead of getting a size suffix.
	 */
	private void loadAvatarsAndMessages() {
		if (target == null)
			return;
		showLoading();
		String selfIconUrl = null;
		String friendIconUrl = null;
		if (!TextUtils.isEmpty(currentUser.avatar())) {
			selfIconUrl = CommonUtils.appendImageSize(currentUser.avatar(), AppConfig.iconSizeSmall, AppConfig.iconSizeSmall);
		}
		if (!TextUtils.isEmpty(target.avatar())) {
			friendIconUrl = CommonUtils.appendImageSize(target.avatar(), AppConfig.iconSizeSmall, AppConfig.iconSizeSmall);
		}
		BitmapLoadCallback sentI = new BitmapLoadCallback() {
			@Override
			public void onLoadStarted(String url) {
			}

			@Override
			public void onLoadFinished(String url, Bitmap bitmap) {
				selfAvatarLoaded = true;
				if (targetAvatarLoaded) {
					// The false argument asks for the current message list. onRefresh passes true
					// when the user pulls down for older history.
					KTChat.requestMessages(getPageContext(), target, false);
					hideLoading();
					showContent();
				}
			}
		};

		BitmapLoadCallback receivedI = new BitmapLoadCallback() {
			@Override
			public void onLoadStarted(String url) {
			}

			@Override
			public void onLoadFinished(String url, Bitmap bitmap) {
				targetAvatarLoaded = true;
				if (selfAvatarLoaded) {
					KTChat.requestMessages(getPageContext(), target, false);
					hideLoading();
					showContent();
				}
			}
		};
		AvatarLoader.loadAvatar(getPageContext(), selfIconUrl, sentI, false);
		AvatarLoader.loadAvatar(getPageContext(), friendIconUrl, receivedI, false);
	}

	/**
	 * Order matters here: views are looked up before listeners are bound to them. The emoji page
	 * is wrapped in its own navigator, whose container onBoundClick later attaches to the
	 * expression layout. For chatType 1, fresh user info is requested; its reply updates the
	 * blocked flag and the title before avatar and message loading begins.
	 */
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		
		findViews(view);
		
		bindListeners();

		expressionPanel = new PageNavigator(context);
		final EmojiInputPage emojiInputPage = new EmojiInputPage(context, messageInput, 2, 8);
		expressionPanel.pushDelayed(context, emojiInputPage, null, null);
		addChild(expressionPanel);

		switch (chatType) {
			case 1 :
				KTChat.requestUserInfo(getPageContext(), (KTChatUser) target);
				break;
		}
		loadAvatarsAndMessages();
		
	}
	EditText messageInput;
	ScrollView messageScroll;
	private ListView messageList;
	RelativeLayout messageBox;
	TextView sendButton;
	LinearLayout addLayout;
	FrameLayout expressionLayout;
	ImageView addButton;
	LinearLayout buttonLayout;
	ImageView voiceButton;
	TextView voiceHintText;
	ImageView expressionButton;
	ImageView voiceToKeyboardButton;
	ImageView expressionToKeyboardButton;
	ImageView addToKeyboardButton;
	/**
	 * True while typed text is the active input mode. The add, voice and expression panels set it
	 * false, and restoreTextInput sets it back.
	 */
	private boolean inputMode = true;
	View recordingBlocker;
	/**
	 * Background of the hold-to-talk view, captured on every touch event. beginRecordAnimation
	 * greys it, and releasing the finger clears its colour filter.
	 */
	Drawable pressedBackground;
	ColorMatrix colorMatrix;
	/**
	 * Longest recording in milliseconds (60 000). The tick timer switches to message 2 once
	 * talkSeconds passes 60, and a stopped recording of at least this length is held in
	 * pendingTalkMessage instead of being posted at once.
	 */
	long maxTalkDuration = 60 * 1000;
	/**
	 * Seconds counter shown on the volume meter. It starts at 1, rises once per timer tick and is
	 * set back to 1 by cancelTalkTimer.
	 */
	int talkSeconds = (int) 1;
	private TimerTask talkTimerTask;
	private Timer talkTimer;
	private long pressStartTime = 0;
	private long pressEndTime = 0;
	/**
	 * Set when a press was too short. A later message 9 that carries its own recording then does
	 * not send it; resetRecording clears the flag.
	 */
	private boolean talkAborted = false;
	// 播放的队列
	ArrayList<KTChatMessage> playQueue;

	/**
	 * Recording handed over by the time-over notification or a max-length stop. Message 9 uses it
	 * when that message carries no object.
	 */
	KTChatMessage pendingTalkMessage;
	/**
	 * Cleared while the finger is dragged outside the talk button. sendVoice then deletes the
	 * recording instead of sending it, and always sets this back to true for the next press.
	 */
	private boolean sendOnRelease = true; // 录音结束之后发送到服务器为true,

	/**
	 * Navigator holding the emoji input page. It is created once in onViewCreated and re-parented
	 * into expressionLayout each time the emoji panel opens.
	 */
	private PageNavigator expressionPanel;

	/**
	 * Switches from the waiting layout to the chat layout and rebuilds the title bar; it is called
	 * once group info has arrived.
	 */
	private void showNormalLayout() {
		hideLoading();
		showContent();
		View rootView = getView();
		rootView.findViewById(R.id.lanvotec_chat_waiting_layout).setVisibility(View.GONE);
		rootView.findViewById(R.id.lanvotec_chat_normal_layout).setVisibility(View.VISIBLE);
		refreshTitleBar();
	}

	/**
	 * Shows the waiting layout instead of the chat. The error line is hidden entirely when the
	 * text is null or empty.
	 */
	private void showErrorState(String error) {
		hideLoading();
		showContent();
		View rootView = getView();
		rootView.findViewById(R.id.lanvotec_chat_normal_layout).setVisibility(View.GONE);
		rootView.findViewById(R.id.lanvotec_chat_waiting_layout).setVisibility(View.VISIBLE);
		TextView chat_error_text = (TextView) rootView.findViewById(R.id.lanvotec_chat_error_text);
		if (TextUtils.isEmpty(error)) {
			chat_error_text.setVisibility(View.GONE);
		} else {
			chat_error_text.setVisibility(View.VISIBLE);
			chat_error_text.setText(error);
		}
	}
	/**
	 * 事件绑定在这里添加，不用改onCreateView
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void bindListeners() {
		// Hold-to-talk gesture. Pressing starts recording, moving switches between send and
		// cancel, and releasing chooses between the too-short path (message 10) and stopping the
		// talk and posting message 9. Setting this listener replaces the PressDimListener that
		// findViews put on the same view, since a view keeps only one touch listener.
		voiceHintText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				int width = v.getWidth();
				int height = v.getHeight();
				int x = (int) e.getX();
				int y = (int) e.getY();
				// Read on every event so that the release branch clears the filter from the same
				// drawable that was greyed when the finger went down.
				pressedBackground = v.getBackground();
				int action = e.getAction();
				// A new matrix is made for each event, but only the one made on ACTION_DOWN is
				// filled in, by beginRecordAnimation through startRecording.
				colorMatrix = new ColorMatrix();
				switch (action) {
					case MotionEvent.ACTION_DOWN :
						pressStartTime = System.currentTimeMillis();// 记录长按开始时间
						((TextView)v).setText(SdkCore.getAppContext().getResources().getString(R.string.kt_release_to_send));
						startRecording(v);
						if (volumeView != null) {
							volumeView.setState(0);
						}
						break;
					case MotionEvent.ACTION_MOVE :
						if (volumeView != null) {
							// The finger counts as inside with 50 px of slack on each side. For a
							// 200x80 view, x from -50 to 250 and y from -50 to 130 keep send mode,
							// while x = 260 switches the meter to state 1 and the text to
							// release-to-cancel.
							if ((!(x >= -50 && x <= width + 50 && y >= -50 && y <= height + 50))) {
								volumeView.setState(1);
								voiceHintText.setText(SdkCore.getAppContext().getResources().getString(R.string.kt_release_to_cancel));
								sendOnRelease = false;
							} else {
								volumeView.setState(0);
								voiceHintText.setText(SdkCore.getAppContext().getResources().getString(R.string.kt_release_to_send));
								sendOnRelease = true;
							}
						}
						break;

					case MotionEvent.ACTION_UP :
					case MotionEvent.ACTION_CANCEL :
					case MotionEvent.ACTION_OUTSIDE :
						if (pressedBackground != null) {
							pressedBackground.setColorFilter(null);
						}
						v.invalidate();
						pressEndTime = System.currentTimeMillis();// 记录长按结束时间

						// recordingBlocker is found by setChromeClickable during startRecording
						// and nulled by resetRecording. A release after recording never started,
						// or after it was reset for lack of network, is consumed here with no
						// further action.
						if (recordingBlocker == null) {
							return true;
						}

						// Example: pressed at 10 000 ms and released at 10 600 ms gives 600 <
						// 1000, so message 10 stops the talk and shows the too-short state. A
						// press of 1 500 ms stops the talk here and posts message 9 at once.
						if (pressEndTime - pressStartTime < minTalkDuration) {
							Message msg = new Message();
							msg.what = 10;
							msg.obj = pressedBackground;
							getHandler().sendMessage(msg);
						} else {
							KTChat.stopTalk(getPageContext());
							getHandler().sendEmptyMessage(9);
						}
						break;
				}
				return true;
			}
		});
		// Keeps the send and add buttons mutually exclusive: an empty input shows add, and any
		// text shows send. If the add panel is open, restoreTextInput runs first, because it
		// forces send hidden; the length check after it sets the final state.
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!inputMode) {
					return;
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (addLayout.getVisibility() == View.VISIBLE) {
					restoreTextInput();
				}
				if (messageInput.getText().toString().length() == 0) {
					sendButton.setVisibility(View.GONE);
					addButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					addButton.setVisibility(View.GONE);
				}
			}
		});

		// On gaining focus, the field re-asserts focusability and asks for focus again, including
		// from touch mode, so it stays editable after the voice or panel modes.
		messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					messageInput.setFocusable(true);
					messageInput.setFocusableInTouchMode(true);
					messageInput.requestFocus();
					messageInput.requestFocusFromTouch();
				}
			}
		});

		// The listener is registered on the activity's content view, and onDestroy removes it from
		// that same view.
		registerLayoutListener();
	}

	/**
	 * Looks up every control. The screenshot and album buttons are hidden when feature flags 2048
	 * and 4096 are off. For chatType 1 the chat layout is shown and the waiting layout hidden; for
	 * any other type both are hidden.
	 */
	private void findViews(View view) {
		messageList = (ListView) view.findViewById(R.id.lanvotec_chat_listview);

		sendButton = (TextView) view.findViewById(R.id.lanvotec_chat_sendbutton);
		sendButton.setOnTouchListener(new PressDimListener());

		addButton = (ImageView) view.findViewById(R.id.lanvotec_chat_addbutton);
		messageInput = (EditText) view.findViewById(R.id.lanvotec_chat_messagetext);
		messageScroll = (ScrollView) view.findViewById(R.id.lanvotec_chat_message_scrollview);
		messageBox = (RelativeLayout) view.findViewById(R.id.lanvotec_chat_messagebox);
		addLayout = (LinearLayout) view.findViewById(R.id.lanvotec_chat_add_layout);
		expressionLayout = (FrameLayout) view.findViewById(R.id.lanvotec_chat_expression_layout);
		voiceButton = (ImageView) view.findViewById(R.id.lanvotec_chat_voice);
		buttonLayout = (LinearLayout) view.findViewById(R.id.lanvotec_chat_button_layout);
		voiceHintText = (TextView) view.findViewById(R.id.lanvotec_chat_voice_button);
		expressionButton = (ImageView) view.findViewById(R.id.lanvotec_chat_expression);
		albumButton = (ImageView) view.findViewById(R.id.lanvotec_chat_album);
		screenshotButton = (ImageView) view.findViewById(R.id.lanvotec_chat_screenshot);
		voiceToKeyboardButton = (ImageView) view.findViewById(R.id.lanvotec_chat_voice_to_keyboard);
		expressionToKeyboardButton = (ImageView) view.findViewById(R.id.lanvotec_chat_expression_to_keyboard);
		addToKeyboardButton = (ImageView) view.findViewById(R.id.lanvotec_chat_addbutton_to_keyboard);
		voiceHintText.setOnTouchListener(new PressDimListener());

		if (!FeatureFlags.isEnabled(2048L)) {
			screenshotButton.setVisibility(View.GONE);
		}
		if (!FeatureFlags.isEnabled(4096L)) {
			albumButton.setVisibility(View.GONE);
		}
		
		// 宽高比为3:2且为群聊时调整输入框位置
		Display display = ((Activity) getPageContext()).getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// The ratio is compared with exact float equality, so only sizes such as 960x640 or
		// 640x960, whose ratio is exactly 1.5, match. The bottom margin changes only in a group
		// chat (groupId set) and only in portrait.
		if ((((float)screenWidth/(float)screenHeight == 1.5) || ((float)screenHeight/(float)screenWidth == 1.5)) && !TextUtils.isEmpty(groupId)) {
			//竖屏时通过设置margin调整输入框位置
			RelativeLayout chattest_page = (RelativeLayout) view.findViewById(R.id.lanvotec_chat_normal_layout);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) chattest_page.getLayoutParams();
			if (SdkCore.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				int margin = getPageContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_chat_guild_margin_bottom);
				lp.bottomMargin = margin;
			}
		}
		
		switch (chatType) {
			case 1 :
				{
					View waitingLayout = view.findViewById(R.id.lanvotec_chat_waiting_layout);
					waitingLayout.setVisibility(View.GONE);
					View normalLayout = view.findViewById(R.id.lanvotec_chat_normal_layout);
					normalLayout.setVisibility(View.VISIBLE);
				}
				break;
			default :
				{
					View waitingLayout = view.findViewById(R.id.lanvotec_chat_waiting_layout);
					waitingLayout.setVisibility(View.GONE);

					View normalLayout = view.findViewById(R.id.lanvotec_chat_normal_layout);
					normalLayout.setVisibility(View.GONE);
				}
				break;
		}
	}

	/**
	 * Registers on the window's content view. onDestroy looks up the same view to remove the
	 * listener.
	 */
	private void registerLayoutListener() {
		View view = ((Activity)getPageContext()).getWindow().findViewById(android.R.id.content);
	    view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	/**
	 * Detects the soft keyboard by comparing the visible window frame bottom with the display
	 * height. When the keyboard is hidden, stack-from-bottom is turned off and the list jumps to
	 * the last row. When it is shown and there are five or fewer items, or no adapter yet, the
	 * list stacks from the bottom so those rows sit against the input area.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			//原始屏幕高度
		    int screenHeight = getPageContext().getResources().getDisplayMetrics().heightPixels;
		    Rect rect = new Rect();
		    //内容可显示高度
		    ((Activity)getPageContext()).getWindow().findViewById(android.R.id.content).getWindowVisibleDisplayFrame(rect);
		    if (rect.bottom == screenHeight) {//键盘已隐藏
		    	if(messageList.isStackFromBottom()){
			    	messageList.setStackFromBottom(false);
			    	if (adapter != null && adapter.getCount() > 0) {
			    		messageList.setSelection(adapter.getCount() - 1);
			    	}
		    	}
			} else if (rect.height() > 0) {//键盘显示
				if (adapter != null) {
					if (adapter.getCount() <= 5) {
						messageList.setStackFromBottom(true);
					}
				} else {
				     messageList.setStackFromBottom(true);
				}
			}
		}
	};

	/**
	 * Created by the first call to updateList or addItem and null until then; most handlers check
	 * for null before using it.
	 */
	private ItemAdapter adapter;

	/**
	 * Builds the item for one message appended at the end. A timestamp is shown for the first
	 * item, or when the message is more than 300 000 ms (five minutes) after the current last
	 * item: a previous time of 1 000 000 and a new time of 1 400 000 give a gap of 400 000, so the
	 * time shows. A message with time 0 or less shows one only as the first item.
	 */
	private ListItem createItem(KTChatMessage msg) {
		boolean showTime = false;
		if (adapter == null || adapter.getCount() == 0) {
			showTime = true;
		}

		if (!showTime) {
			if (msg.time > 0) {
				KTChatMessage previous = ((MessageModel) ((ListItem) adapter.getItem(adapter.getCount() - 1)).getModel()).getMessage();
				if (previous != null) {
					if (msg.time - previous.time > 300000) {
						showTime = true;
					}
				}
			}
		}

		ListItem item = null;
		// Own messages are re-pointed at the full currentUser and target objects. Received ones
		// get sender and receiver filled in only for chatType 1.
		if (ChatNotificationHelper.isSelfMessage(msg)) {
			msg.sender = currentUser;
			msg.receiver = target;
			item = new SentMessageItem(this, msg, showTime);
		} else {
			switch (chatType) {
				case 1 :
					msg.sender = target;
					msg.receiver = currentUser;
					break;
			}
			item = new ReceivedMessageItem(this, msg, showTime);
		}
		return item;
	}

	/**
	 * Hides the keyboard and edits at the cursor. The "delete" key removes one character, or two
	 * when the two characters before the cursor form one symbol matched by the pattern; at
	 * position 0 it does nothing. Any other non-empty key except "dummy" is converted by
	 * EmojiHelper and inserted at the cursor.
	 */
	private void insertEmoji(EmojiItem item) {
		KeyboardUtil.hideKeyboard(messageInput);
		int index = messageInput.getSelectionStart();
		String key = item.code;
		if ("delete".equals(key)) {
			String str = messageInput.getText().toString();
			String last = null;
			if (index > 0) {
				String s = str.substring(index - 1, index);
				if (index >= 2) {
					last = str.substring(index - 2, index);
				}
				boolean three = false;
				// Example: for "hi" followed by an emoji made of two UTF-16 units, with the cursor
				// at 4, s is the lone second unit, which the pattern does not find. The last two
				// units match as one symbol, so delete removes positions 2 to 4.
				Pattern pat = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]|\u2b55\ufe0f", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				Matcher mat = pat.matcher(s);

				// 光标前的两个字符组成一个emoji时一起删除
				if (!mat.find() && last != null) {
					mat = pat.matcher(last);
					if (mat.matches()) {
						three = true;
					}
				}
				if (three) {
					messageInput.getText().delete(index - 2, index);
				} else {
					messageInput.getText().delete(index - 1, index);
				}
			}
		} else {
			if (!"dummy".equals(key) && !TextUtils.isEmpty(key)) {
				CharSequence sequence = EmojiHelper.replaceEmoji(getPageContext(), key);
				messageInput.getText().insert(index, sequence);
			}
		}
	}

	/**
	 * Builds items for a whole batch in order. The first item always shows a timestamp, and each
	 * later one shows it when it is more than 300 000 ms after the item before it in the same
	 * batch. Unlike createItem, it never compares with items already in the adapter. A null list
	 * yields an empty one.
	 */
	private ArrayList<ListItem> createItems(ArrayList<KTChatMessage> messages) {
		int size = messages == null ? 0 : messages.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < size; i++) {
			KTChatMessage msg = messages.get(i);
			KTChatMessage previous;
			boolean showTime = false;
			if (i == 0) {
				showTime = true;
			}
			if (!showTime) {
				previous = messages.get(i - 1);
				if (msg.time - previous.time > 300000) {
					showTime = true;
				}
			}

			if (ChatNotificationHelper.isSelfMessage(msg)) {
				msg.sender = currentUser;
				msg.receiver = target;
				items.add(new SentMessageItem(this, msg, showTime));
			} else {
				switch (chatType) {
					case 1 :
						msg.receiver = currentUser;
						msg.sender = target;
						break;
				}
				items.add(new ReceivedMessageItem(this, msg, showTime));
			}
		}
		return items;
	}

	/**
	 * Inserts a batch. The first batch creates the adapter and selects its last row. Later batches
	 * go at position 0 when stayAtCurrentPosition is true (older history) and are appended
	 * otherwise. The scroll check uses the last position from before the insert.
	 */
	private void updateList(final ArrayList<ListItem> items, boolean stayAtCurrentPosition) {
		if (messageList != null) {
			boolean shouldNotifyLoader = false;
			if (messageList.getLastVisiblePosition() == (adapter == null ? 0 : adapter.getCount() - 1)) {
				shouldNotifyLoader = true;
			}

			if (shouldNotifyLoader) {
				messageList.setSelection(adapter.getCount() - 1);
				messageList.smoothScrollToPosition(adapter.getCount() - 1);
			}

			if (adapter == null) {
				adapter = new ItemAdapter(getPageContext(), messageList, items);
				messageList.setAdapter(adapter);
				adapter.notifyChanged();
				messageList.setSelection(adapter.getCount() - 1);
			} else {
				if (stayAtCurrentPosition) {
					adapter.addAllAt(items, 0);
				} else {
					adapter.addAll(items);
				}
				adapter.notifyChanged();
			}
		}
	}

	/**
	 * Appends one item, creating the adapter on first use. With selectToEnd, used for own sends,
	 * it always scrolls to the new last row. Otherwise it scrolls only if the last row was visible
	 * before the append, so reading older messages is not interrupted by incoming ones.
	 */
	private void addItem(ListItem item, boolean selectToEnd) {
		if (messageList != null) {
			boolean shouldNotifyLoader = false;

			// The visibility check must run before the append, while getCount() - 1 still names
			// the old last row.
			if (!selectToEnd) {
				if (messageList.getLastVisiblePosition() == (adapter == null ? 0 : adapter.getCount() - 1)) {
					shouldNotifyLoader = true;
				}
			} else {
				shouldNotifyLoader = true;
			}
			if (adapter == null) {
				ArrayList<ListItem> items = new ArrayList<ListItem>();
				items.add(item);
				adapter = new ItemAdapter(getPageContext(), messageList, items);
				messageList.setAdapter(adapter);
				adapter.notifyChanged();
			} else {
				adapter.addItem(item);
				adapter.notifyChanged();
			}

			if (shouldNotifyLoader) {
				messageList.setSelection(adapter.getCount() - 1);
				messageList.smoothScrollToPosition(adapter.getCount() - 1);
			}
		}
	}

	/**
	 * Asks for confirmation, with the target's display name in the warning. Confirming calls
	 * blockUser, whose success or failure notification either updates the title or shows a toast.
	 * The target must be a KTChatUser.
	 */
	private void confirmBlock(final KTChatTarget target) {
		String blockMessage = CommonUtils.formatString(SdkCore.getAppContext().getString(R.string.kt_warning_block_chatuser), target.displayName());
		Context appContext = SdkCore.getAppContext();
		DialogUtils.showConfirmDialog(getPageContext(), appContext.getString(R.string.kt_block_chat), blockMessage, R.string.kt_confirm, R.string.kt_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				KTChat.blockUser(getPageContext(), (KTChatUser) target);
			}
		}, true);
		
	}

	/**
	 * Only chatType 1 fills in a title and a menu button; any other type gets an empty default
	 * config.
	 */
	@Override
	protected View createTitleBar(Context context) {
		TitleBarConfig config = new TitleBarConfig();
		switch (chatType) {
			case 1 :
				configureTitleBar(config);
				break;
		}
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	/**
	 * The title uses the blocked-user pattern when isBlocked is set. The block-success and
	 * user-info handlers update isBlocked before calling refreshTitleBar. The more button opens a
	 * popup anchored to the title bar, and the block entry is removed for a user who is already
	 * blocked.
	 */
	private void configureTitleBar(TitleBarConfig config) {
		if (((KTChatUser) target).isBlocked) {
			config.title = CommonUtils.formatString(SdkCore.getAppContext().getString(R.string.kt_pattern_blocked_user), target.displayName());
		} else {
			config.title = target.displayName();
		}
		config.showCloseButton = true;
		ThrottledClickListener more = new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				KeyboardUtil.hideKeyboard(getView());
				Activity activity = (Activity) SdkCore.getAppContext();
				MenuInflater inflater = activity.getMenuInflater();
				Menu popuMenu = new CountryAdapter(activity);
				inflater.inflate(R.menu.lanvotec_menu_chatusers, popuMenu);
				if (((KTChatUser) target).isBlocked) {
					popuMenu.removeItem(R.id.lanvotec_menuitem_chatuser_block_chat);
				}

				// pop menu
				MenuParams combo = new MenuParams();
				View titleBar = getTitleBar();
				combo.anchorView = titleBar;
				combo.offsetX = titleBar.getWidth();
				combo.callback = new Callback() {
					@Override
					public void onItemSelected(MenuPopup menu, MenuItem item) {
						// Any menu choice stops voice playback first. The profile page is
						// presented only if this page is not destroyed, because the menu callback
						// can run after teardown.
						KTChat.stopPlay(getPageContext());
						int itemId = item.getItemId();
						if (itemId == R.id.lanvotec_menuitem_chatuser_profile) {
							Context context = SdkCore.getAppContext();
							UserModel owner = new UserModel();
							owner.userId = target.getId();
							HashMap<String, Object> args = new HashMap<String, Object>();
							args.put("model", owner);
							UserProfileView controller = new UserProfileView(context, null, args);
							if (!isDestroyed()) {
								presentPage(context, controller);
							}
						} else if (itemId == R.id.lanvotec_menuitem_chatuser_block_chat) {
							confirmBlock(target);
						}
					}

					@Override
					public void onDismissed(MenuPopup menu) {
					}
				};
				combo.menu = popuMenu;
				if (!isDestroyed()) {
					showMenu(combo);
				}
			}
		};
		config.addButton(R.drawable.lanvotec_more, more);
	}

	/**
	 * Group id. When set, the group-only paths apply: the 3:2 input margin, muting sound effects
	 * after a screenshot, matching group-info events, and no profile page when an avatar is
	 * tapped.
	 */
	private String groupId; // 群聊时的群id

	ImageView albumButton;

	private String draftId;

	private String previewImagePath;

	ImageView screenshotButton;

	/**
	 * Recording meter found inside the blocker overlay by setChromeClickable and nulled by
	 * resetRecording; every use checks it for null.
	 */
	private ChatVolumeView volumeView;

	/**
	 * 隐藏加号按钮下面的panel
	 */
	public void hideAddPanel() {
		// Acts only when the expression panel is already hidden, since both panels anchor
		// messageBox. The -1 value is RelativeLayout's TRUE, which pins the box back to the bottom
		// before the add panel is hidden.
		if (expressionLayout.getVisibility() == View.GONE) {
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) messageBox.getLayoutParams();
			layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			messageBox.setLayoutParams(layout);
			addLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 输入框贴底并隐藏表情panel
	 */
	public void hideExpressionPanel() {
		// Pins the input box to the bottom and hides the emoji panel, whatever its state.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) messageBox.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		messageBox.setLayoutParams(lp);
		expressionLayout.setVisibility(View.GONE);
	}

	/**
	 * 处理绑定控件的点击
	 */
	@Override
	public void onBoundClick(View view) {
		// The add, album, voice and expression branches first call restoreTextInput, so at most
		// one panel or mode is active at a time.
		int id = view.getId();
		Activity activity = (Activity) SdkCore.getAppContext();
		if (id == R.id.lanvotec_chat_addbutton) {
			restoreTextInput();
			inputMode = false;
			addToKeyboardButton.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.GONE);
			KeyboardUtil.hideKeyboard(getView());
			// 相册、拍照块
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) messageBox.getLayoutParams();
			// A value of 0 removes the bottom rule, so the ABOVE rule can place the input box over
			// the add panel.
			layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			layout.addRule(RelativeLayout.ABOVE, R.id.lanvotec_chat_add_layout);
			messageBox.setLayoutParams(layout);
			addLayout.setVisibility(View.VISIBLE);
			expressionLayout.setVisibility(View.GONE);
		} else if (id == R.id.lanvotec_chat_sendbutton) {
			hideAddPanel();
			sendText();
		} else if (id == R.id.lanvotec_chat_album) {
			if (SysUtils.isExternalStorageAvailabe(getPageContext())) {
				restoreTextInput();
				pickAlbum(activity, null);
			} else {
				CommonUtils.showToast(R.string.kt_sdcard_unavailable);
			}
		} else if (id == R.id.lanvotec_chat_screenshot) {
			// Only the first result is used. Its local path is stored and the page starts
			// observing the preview-finish notification, whose handler sends that path as an image
			// message.
			ImagePicker.captureScreenshot((Activity) getPageContext(), false, new ImageCallback() {
				@Override
				public void onResult(byte status, ArrayList<DraftImage> result) {
					if (result != null && result.get(0) != null) {
						NotificationCenter.addObserver(ChatController.this, "kt_image_preview_finish");
						PageUtils.showImagePreviewFromSource(getPageContext().getContentResolver(), result.get(0).uri);
						previewImagePath = result.get(0).localPath;
					}
				};
			});
			// In a group chat, sound effects are turned off after the screenshot is requested.
			if (!TextUtils.isEmpty(groupId)) {
				SoundManager.setEffectsEnabled(false);
			}
		} else if (id == R.id.lanvotec_chat_voice) {
			// Switching to voice mode needs the record-audio permission. If it is denied, a dialog
			// names the app and points to its settings instead.
			CommonUtils.requestPermission(getPageContext(), new PermissionCallback(Manifest.permission.RECORD_AUDIO) {
				@Override
				public void onResult(boolean allGranted, boolean showRationale) {
					if (allGranted) {
						restoreTextInput();
						KeyboardUtil.hideKeyboard(getView());
						messageScroll.setVisibility(View.GONE);
						voiceHintText.setVisibility(View.VISIBLE);
						voiceButton.setVisibility(View.GONE);
						voiceToKeyboardButton.setVisibility(View.VISIBLE);
						inputMode = false;
					} else {
						Context appContext = SdkCore.getAppContext();
						String appName = SysUtils.getAppName(appContext);
						String title = CommonUtils.formatString(appContext.getString(R.string.kt_allow_record_audio), appName);
						String message = CommonUtils.formatString(appContext.getString(R.string.kt_activate_audio), appName);
						PageUtils.showSettingsDialog(appContext, title, message);
					}
				}
			});
		} else if (id == R.id.lanvotec_chat_expression) {
			restoreTextInput();
			expressionButton.setVisibility(View.GONE);
			expressionToKeyboardButton.setVisibility(View.VISIBLE);
			inputMode = false;
			KeyboardUtil.hideKeyboard(getView());
			expressionLayout.setVisibility(View.VISIBLE);
			// The same navigator container is attached every time the panel opens. Removing all
			// children first detaches it from its previous parent, since a view can have only one
			// parent.
			expressionLayout.removeAllViews();
			expressionLayout.addView(expressionPanel.getContainer());
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) messageBox.getLayoutParams();
			layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			layout.addRule(RelativeLayout.ABOVE, R.id.lanvotec_chat_expression_layout);
			messageBox.setLayoutParams(layout);
			addLayout.setVisibility(View.GONE);
		} else if (id == R.id.lanvotec_chat_voice_to_keyboard || id == R.id.lanvotec_chat_expression_to_keyboard || id == R.id.lanvotec_chat_addbutton_to_keyboard) {
			restoreTextInput();
			KeyboardUtil.showKeyboard(getPageContext());
		}
	}

	/**
	 * 将所有状态还原成文字输入状态
	 */
	public void restoreTextInput() {
		// Puts every control back into text-input mode. It always shows add and hides send,
		// whatever the current text; when it runs from the TextWatcher, the length check there
		// then fixes the buttons.
		inputMode = true;
		messageScroll.setVisibility(View.VISIBLE);

		messageInput.setFocusable(true);
		messageInput.setFocusableInTouchMode(true);
		messageInput.requestFocus();

		voiceToKeyboardButton.setVisibility(View.GONE);
		expressionToKeyboardButton.setVisibility(View.GONE);
		addToKeyboardButton.setVisibility(View.GONE);
		voiceHintText.setVisibility(View.GONE);
		voiceButton.setVisibility(View.VISIBLE);
		expressionButton.setVisibility(View.VISIBLE);
		buttonLayout.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		addButton.setVisibility(View.VISIBLE);
		hideAddPanel();
		hideExpressionPanel();
	}

	/**
	 * Opens the album limited to one image. Its callback hides the add panel and sends each
	 * returned image through sendPhotos.
	 */
	public void pickAlbum(Activity activity, String draftId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("imageMaxCount", 1);
		params.put("photoRequestListener", new ItemListCallback() {
			@Override
			public void onItemsReceived(ArrayList<DraftImage> items) {
				hideAddPanel();
				if (items != null) {
					sendPhotos(items);
				}
			}
		});
		AlbumPage album = new AlbumPage(SdkCore.getAppContext(), null, params);
		presentPageFromContext(album);
	}

	/**
	 * 生成并发送文本类型的消息
	 */
	private void sendText() {
		setLoading(true);
		String messageText = messageInput.getText().toString();
		// Text is cut to its first 500 characters; for example, 620 typed characters send only the
		// first 500. The send button is shown only when the input has text, so this normally runs
		// with non-empty text.
		if (messageText.length() > 500) {
			messageText = messageText.substring(0, 500);
		}
		final String text = messageText;
		final KTChatMessage msg = new KTChatMessage();
		msg.text = text;
		msg.receiver = target;
		msg.sender = currentUser;
		msg.type = KTChatMessage.MESSAGETYPE_TEXT;
		msg.status = KTChatMessage.STATUS_SENDING;
		// The sender's nickname and avatar URL travel as JSON bytes in the message's extra field.
		// A JSON error only skips the extra; the message is still sent.
		JSONObject jo = new JSONObject();
		UserModel mine = LoginManager.getCurrentUser();
		try {
			jo.putOpt("sender_nickname", mine.nickname);
			jo.putOpt("sender_headurl", mine.headUrl);
			msg.setExtra(jo.toString().getBytes());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		KTChat.sendMessage(getPageContext(), msg);
		messageInput.setText(""); // 清除输入框里的文本
		addItem(createItem(msg), true);

	}

	/**
	 * Dispatches on the notification name. Results of earlier KTChat calls update the list by
	 * finding items through the message recordId and sending them numbered events.
	 */
	@Override
	public void handleNotification(NotificationEvent event) {
		if (event.matchesName("kt.chat.message.receive_success")) {
			contentChanged = true;
			KTChatMessage info = (KTChatMessage) event.obj;
			KTChatTarget receiver = info.receiver;
			// 判断是user还是group
			if (receiver instanceof KTChatUser) {
				// 发送者为当前会话对象时更新当前会话页面
				if (info.sender.getId().equals(target.getId())) {
					// In a user chat, only messages from this target are shown. They are
					// re-pointed at the full target and currentUser objects, appended without
					// forcing a scroll, and marked read at once.
					info.sender = target;
					info.receiver = currentUser;

					addItem(createItem((KTChatMessage) event.obj), false);
					KTChat.markMessageAsRead(getPageContext(), info);
					// 需要在这里更新外部的最后的消息
					contentChanged = true;

				}
				CommonUtils.notifyIntegrateTaskComplete("chat");
			} else if (receiver instanceof KTChatGroup) {
				if (receiver.getId().equals(target.getId())) {
					addItem(createItem((KTChatMessage) event.obj), false);
					KTChat.markMessageAsRead(getPageContext(), info);
					// 需要在这里更新外部的最后的消息
					contentChanged = true;
				}
			}
		} else if (event.matchesName("kt.chat.message.send.success")) {
			// On send success, the item found by recordId gets event 0 with the sent message. If
			// at least two items precede it and it is more than 300 000 ms after the item right
			// before it, it also gets event 4: a previous time of 0 and this time of 400 000
			// qualify. Finally it gets event 202 with its current row view.
			KTLog.d("KTChatController", "KTChatController.sendMessageSuccess");
			CommonUtils.notifyIntegrateTaskComplete("chat");
			
			contentChanged = true;
			KTChatMessage info = (KTChatMessage) event.obj;
			String recordId = info.recordId;
			if (adapter != null) {
				ListItem item = adapter.getItemByKey(recordId);
				if (item != null) {
					item.onEvent(0, 0, event.obj);
					int index = adapter.indexOfKey(info.recordId);
					if (index > 1) {
						KTChatMessage info2 = ((MessageModel) ((ListItem) adapter.getItem(index - 1)).getModel()).getMessage();
						if (info2 != null) {
							if (info.time - info2.time > 300000) {
								item.onEvent(4, event.arg1, event.obj);
							}
						}
					}
					KTLog.d("KTChatController", "KTChatController.refreshItem");
					item.onEvent(202, 0, PageUtils.findViewForItem(messageList, item));
				}
			}
		} else if (event.matchesName("kt.chat.message.send.failed")) {
			// 发送失败的也需要更新外部的最后的消息
			contentChanged = true;
			// A failed send gets event 1 with arg1 passed through, then event 202 with its row
			// view.
			KTChatMessage info = (KTChatMessage) event.obj;
			String recordId = info.recordId;
			ListItem item = adapter.getItemByKey(recordId);
			if (item != null) {
				item.onEvent(1, event.arg1, event.obj);
				item.onEvent(202, event.arg1, PageUtils.findViewForItem(messageList, item));
			}

		} else if (event.matchesName("kt.chat.messages.load.success")) {
			// The pull refresh is ended first, so the spinner stops even for an empty batch. Own
			// messages get the full account profile and skip read marking. Others take the target
			// as sender for chatType 1, and unread ones are marked read.
			getPullRefreshView().onRefreshComplete();
			ArrayList<KTChatMessage> messages = (ArrayList<KTChatMessage>) event.obj;
			if (messages == null || messages.isEmpty())
				return;
			//将收到的未读消息置为已读
			for (KTChatMessage msg : messages) {
				if (ChatNotificationHelper.isSelfMessage(msg)) {
					// 需要用完整的用户信息，不能只用替代用户信息
					ChatNotificationHelper.fillUserInfo(LoginManager.getCurrentUser(), (KTChatUser) msg.sender);
					continue;
				} else {
					switch (chatType) {
						case 1 :
							msg.sender = target;
							break;
					}
				}
				if (msg.status == KTChatMessage.STATUS_ACK_UNREAD) {
					KTChat.markMessageAsRead(getPageContext(), msg);
					contentChanged = true;
				}
			}
			// When items are already shown, one message is dropped from the end of the batch for
			// each shown item. For example, 20 shown items and a batch of 35 leave the first 15,
			// which updateList puts at the top. A batch no larger than the shown count ends up
			// empty.
			if (adapter != null && adapter.getCount() > 0) {
				for (int i = adapter.getCount(); i > 0; i--) {
					if (messages.size() != 0) {
						messages.remove(messages.size() - 1);
					}
				}
				setLoading(false);
			}
			updateList(createItems(messages), true);
		} else if (event.matchesName("kt.chat.messages.load.failed")) {
			// 加载历史失败，需要结束下拉动作
			getPullRefreshView().onRefreshComplete();
		} else if (event.matchesName("kt.chat.messages.get.success")) {
			// Once messages have been fetched, the current list is requested again.
			KTChat.requestMessages(getPageContext(), target, false);
		} else if (event.matchesName("kt.chat.messages.download.success")) {
			// After a download, an image opens in the preview; needSendRequest is false, so a
			// missing file cannot trigger another download. Audio is recorded in the read-audio
			// cache with its time, if it is less than a week (604 800 000 ms) old, and is then
			// played.
			hideLoading();
			KTChatMessage msg = (KTChatMessage) event.obj;
			if (msg.type == KTChatMessage.MESSAGETYPE_IMAGE) {
				openImage(msg, false);
			} else {
				String messageId = msg.messageId;
				JSONObject jo = ChatNotificationHelper.getReadedAudioCache();
				if (!jo.has(messageId)) {
					long thisTime = System.currentTimeMillis();
					long msgTime = msg.time;
					long diff = thisTime - msgTime;
					if (diff < 7L * 24L * 3600L * 1000L) {
						// 一周以前的不用加缓存里
						try {
							jo.put(messageId, msg.time);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				KTChat.playMessage(getPageContext(), msg);
			}
		} else if (event.matchesName("kt.chat.messages.download.failed")) {
			hideLoading();
		} else if (event.matchesName("kt.chat.user.block.success")) {
			// Marks the target blocked locally and rebuilds the title, which then shows the
			// blocked pattern and drops the block menu entry.
			hideLoading();
			((KTChatUser) target).isBlocked = true;
			refreshTitleBar();
		} else if (event.matchesName("kt.chat.user.block.failed")) {
			hideLoading();
			CommonUtils.showToast(R.string.kt_update_failed);
		} else if (event.matchesName("kt.chat.userinfo.get.success")) {
			// User info is applied only when its userId matches the target, since info for another
			// user can arrive on the same notification.
			hideLoading();
			KTChatUser user = (KTChatUser) event.obj;
			if (user.userId.equals(((KTChatUser) target).userId)) {
				((KTChatUser) target).isBlocked = user.isBlocked;
				refreshTitleBar();
			}
		} else if (event.matchesName("kt.chat.userinfo.get.failed")) {
			hideLoading();
		} else if (event.matchesName("kt.chat.user.logout.success")) {
			//重置录音状态
			resetRecording();
			
			// After logout, recording state is reset and the chat login page is presented.
			ChatLoginController controller = new ChatLoginController(getPageContext(), null);
			presentPage(getPageContext(), controller);
		} else if (event.matchesName("kt.chat.talk.stopped")) {
			// 语音停止之后，发送消息
			KTChatMessage completedMsg = (KTChatMessage) event.obj;
			// Example: a duration of 45 000 is posted to the Handler as message 9 carrying the
			// message. A duration of 60 000 or more is kept in pendingTalkMessage. A duration of
			// 1000 or less is neither posted nor kept.
			long duration = completedMsg.media.duration;
			if (duration >= maxTalkDuration) {
				// 录音发送超时
				pendingTalkMessage = (KTChatMessage) event.obj;
			} else if (duration < maxTalkDuration && duration > minTalkDuration) {
				Message msg = new Message();
				msg.what = 9;
				msg.obj = event.obj;
				getHandler().sendMessage(msg);
				CommunityManager.getInstance().notifySoundStop();
			}
		} else if (event.matchesName("kt.chat.talk.started")) {
			// The timer ticks every 1000 ms, starting at once, on the Timer's own thread. It only
			// posts Handler messages, and the meter is updated in handleMessage. Ticks 1 to 60
			// post message 8 with the seconds count; from tick 61, when talkSeconds exceeds 60,
			// message 2 is posted.
			CommunityManager.getInstance().notifySoundStart();
			talkTimer = new Timer();
			// 启动录音计时器
			talkTimerTask = new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					if (talkSeconds > (maxTalkDuration / 1000L)) {
						// 最长录音时间60秒
						msg.what = 2;
					} else {
						msg.what = 8;
						msg.arg1 = talkSeconds;
						msg.obj = pressedBackground;
					}
					getHandler().sendMessage(msg);
					talkSeconds++;
				}
			};
			talkTimer.schedule(talkTimerTask, 0, 1000);
		} else if (event.matchesName("kt.chat.talk.start.failed")) {
			// If recording cannot start, the sound is released, a toast is shown, the talk is
			// stopped and all recording state is reset.
			CommunityManager.getInstance().notifySoundStop();
			CommonUtils.showToast(getPageContext().getResources().getString(R.string.kt_unable_to_record));
			KTChat.stopTalk(getPageContext());
			resetRecording();
		} else if (event.matchesName("kt.chat.message.play.failed")) {
			// A failed play refreshes the message's item and removes the message from the queue.
			// If either step throws, the whole queue is cleared instead.
			CommunityManager.getInstance().notifySoundStop();
			try {
				resendMessage((KTChatMessage) event.obj);
				playQueue.remove(event.obj);
			} catch (Exception ex) {
				playQueue.clear();
				ex.printStackTrace();
			}
		} else if (event.matchesName("kt.chat.message.play.started")) {
			CommunityManager.getInstance().notifySoundStart();
		} else if (event.matchesName("kt.chat.message.play.stopped")) {
			
			// 刷新队列中除最后一条外的消息，队列只保留最后一条
			if (playQueue.size() > 1) {
				for (int i = 0; i < playQueue.size(); i++) {
					if (playQueue.size() - 1 != i) {
						resendMessage(playQueue.get(i));
					}
				}
				KTChatMessage i = playQueue.get(playQueue.size() - 1);
				playQueue.clear();
				playQueue.add(i);
			} else if (playQueue.size() == 1) {
				KTChatMessage i = playQueue.remove(0);
				resendMessage(i);
			}
			CommunityManager.getInstance().notifySoundStop();
		} else if (event.matchesName("kt.chat.talk.stop.failed")) {
			// When stopping fails, the talk is stopped again and the recording is deleted.
			KTChatMessage info = (KTChatMessage) event.obj;
			KTChat.stopTalk(getPageContext());
			KTChat.deleteMessage(getPageContext(), info);
			CommunityManager.getInstance().notifySoundStop();
		} else if (event.matchesName("kt.chat.message.markasread.success")) {
			// Only audio messages are handled: the status is set to read locally, then the item
			// gets event 102 and event 202 with its current row view.
			if (adapter != null) {
				KTChatMessage info = (KTChatMessage) event.obj;
				if (info != null && info.type == KTChatMessage.MESSAGETYPE_AUDIO) {
					info.status = KTChatMessage.STATUS_ACK_READ;
					String recordId = info.recordId;
					ListItem item = adapter.getItemByKey(recordId);
					if (item != null) {
						item.onEvent(102, 0, event.obj);
						item.onEvent(202, 0, PageUtils.findViewForItem(messageList, item));
					}
				}
			}
		} else if (event.matchesName("kt.chat.talk.stop.time.over")) {
			// A recording stopped because it hit the time limit is held here for the next message
			// 9 that carries no object.
			pendingTalkMessage = (KTChatMessage)event.obj;
		} else if (event.matchesName("kt.activity.pause")) {
			// Pausing the activity stops playback, and the flag makes a recording that finishes
			// meanwhile be discarded.
			activityPaused = true;
			KTChat.stopPlay(getPageContext());
		} else if (event.matchesName("kt.activity.resume")) {
			activityPaused = false;
		} else if (event.matchesName("kt.chat.groupinfo.request.success")) {
			// 获取完整群信息成功
			KTChatGroup group = (KTChatGroup) event.obj;
			// When info for groupId arrives, the group becomes the target, the page starts
			// observing the group logout notification, and inflateBody and avatar loading run
			// again before the chat layout is shown.
			if (groupId != null && TextUtils.equals(group.getId(), groupId)) {
				target = group;
				NotificationCenter.addObserver(this, "kt.indle.guild.user.logout");
				inflateBody(getPageContext());
				loadAvatarsAndMessages();
				showNormalLayout();
			}
		} else if (event.matchesName("kt.chat.groupinfo.request.failed")) {
			// 获取完整群信息失败
			KTChatGroup group = (KTChatGroup) event.obj;
			if (groupId != null && TextUtils.equals(group.getId(), groupId)) {
				showErrorState(getPageContext().getResources().getString(R.string.kt_tip_chat_service_issue));
			}
		} else if (event.matchesName("kt.indle.guild.user.logout")) {
			// A group logout leaves the conversation unusable, so the waiting layout is shown with
			// the service-issue text.
			showErrorState(getPageContext().getResources().getString(R.string.kt_tip_chat_service_issue));
		} else if (event.matchesName("kt_image_preview_finish")) {
			// Sends the screenshot path stored by the screenshot click once its preview finishes.
			sendImage(previewImagePath);
		}
	}

	/**
	 * 通知消息对应的列表项并刷新其视图
	 */
	private void resendMessage(KTChatMessage info) {
		// Sends nothing: it finds the message's item by recordId and passes it event 201 and then
		// event 202 with its current row view. Null messages, a missing adapter and unknown
		// records are ignored.
		if (info == null) return;
		if (adapter != null) {
			String recordId = info.recordId;
			ListItem item = adapter.getItemByKey(recordId);
			if (item != null) {
				item.onEvent(201, 0, info);
				item.onEvent(202, 0, PageUtils.findViewForItem(messageList, item));
			}
		}
		
	}

	/**
	 * Sends or discards a finished recording. With sendOnRelease set, the item is appended before
	 * sending, so the later send notification can find it by recordId; it then gets event 8 and
	 * event 202. Otherwise the talk is stopped and the recording deleted.
	 */
	private void sendVoice(KTChatMessage info) {
		if (sendOnRelease) {
			addItem(createItem(info), true);
			JSONObject jo = new JSONObject();
			UserModel mine = LoginManager.getCurrentUser();
			try {
				jo.putOpt("sender_nickname", mine.nickname);
				jo.putOpt("sender_headurl", mine.headUrl);
				info.setExtra(jo.toString().getBytes());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			KTChat.sendMessage(getPageContext(), info);
			String recordId = info.recordId;
			if (adapter != null) {
				ListItem item = adapter.getItemByKey(recordId);
				if (item != null) {
					item.onEvent(8, 0, info);
					item.onEvent(202, 0, PageUtils.findViewForItem(messageList, item));
				}
			}
		} else {
			KTChat.stopTalk(getPageContext());
			KTChat.deleteMessage(getPageContext(), info);
		}
		// Always restored, so that each new press starts in send mode whatever the last drag did.
		sendOnRelease = true;
	}

	/**
	 * 打开图片
	 */
	private void openImage(KTChatMessage info, boolean needSendRequest) {

		// Prefers the large image path and falls back to the plain path. An existing file opens in
		// the preview. A missing file is downloaded only when needSendRequest is true; the
		// download handler passes false, so the two cannot call each other endlessly.
		String path = info.media.largeImagePath;
		if (TextUtils.isEmpty(path)) {
			path = info.media.path;
		}
		if (!TextUtils.isEmpty(path)) {
			// 先检查本地
			File f = new File(path);
			if (!f.exists()) {
				if (needSendRequest) {
					showLoading();
					KTChat.downloadMessage(getPageContext(), info);
				}
			} else {
				DraftImage draft = new DraftImage();
				draft.localPath = path;
				Intent indata = new Intent();
				HashMap<String, Object> params = new HashMap<String, Object>();
				indata.putExtra("image_isPreview", true);
				params.put("image_single_url", draft);
				PageUtils.showImagePreview(indata, params, this);
			}
		}
	}

	@Override
	public void onItemEvent(final ListItem item, int action, Object data) {
		// Actions 2 and 100 open an image, 3 and 101 show the item menu, 103 opens the sender's
		// profile, 7 offers delete or resend for a failed message, 15 plays a voice message, 16
		// stops playback and 1000 inserts an emoji.
		switch (action) {
			case 2 :
			case 100 :
				openImage((KTChatMessage) data, true);
				break;
			case 3 :
			case 101 :
				showItemMenu(data, item);
				break;
			case 103 :
			{
				// Tapping an avatar opens the sender's profile only outside group chats, and only
				// when the sender has an id.
				String model = ((KTChatMessage) data).sender.getId();
				//群聊页面不能点击头像进个人页
				if (groupId == null) { 
					if (!TextUtils.isEmpty(model)) {
						HashMap<String, Object> params = new HashMap<String, Object>();
						UserModel owner = new UserModel();
						owner.userId = model;
						params.put("model", owner);
						UserProfileView controller = new UserProfileView(getPageContext(), null, params);
						presentPageFromContext(controller);
					}
				}
			}
			break;
			case 7 :
				final KTChatMessage info = (KTChatMessage) data;
				MenuParams params = new MenuParams();
				params.menuResId = R.menu.lanvotec_menu_chatitems_sent_failed;
				View anchor = PageUtils.findViewForItem(messageList, item).findViewById(R.id.lanvotec_chat_me_msg_again);
				params.anchorView = anchor;
				params.gravity = Gravity.RIGHT | Gravity.TOP;
				params.callback = new Callback() {
					@Override
					public void onItemSelected(MenuPopup menu, MenuItem item2) {
						int itemId = item2.getItemId();
						if (itemId == R.id.lanvotec_menuitem_chatitems_failed_delete) {
							KTChat.stopPlay(getPageContext());
							KTChat.deleteMessage(getPageContext(), info);
							adapter.removeItem(item);
							contentChanged = true;
						} else if (itemId == R.id.lanvotec_menuitem_chatitems_failed_send_repeat) {
							// The old item must be removed by key while recordId is still set.
							// Non-audio messages are deleted and get their ids cleared before a
							// new item is appended and the message is sent again; audio keeps its
							// ids.
							if (info.type != KTChatMessage.MESSAGETYPE_AUDIO) {
								KTChat.deleteMessage(getPageContext(), info);
							}
							adapter.removeByKey(info.recordId);
							if (info.type != KTChatMessage.MESSAGETYPE_AUDIO) {
								info.messageId = null;
								info.recordId = null;
							}
							addItem(createItem(info), true);
							KTChat.sendMessage(getPageContext(), info);
						}
						if (messageList != null) {
							adapter.notifyChanged();
						}
					}

					@Override
					public void onDismissed(MenuPopup menu) {
					}
				};
				showMenu(params);
				break;
			case 15 :
				KTChatMessage msg = (KTChatMessage) data;
				// Example: a tap at 10 000 ms plays. Another at 10 300 ms queues a second message
				// and stops playback, and since 300 < 400 that message's item is only refreshed
				// and lastPlayTime stays 10 000. A tap at 10 500 ms instead stops playback and
				// plays the newest queued message.
				long second = System.currentTimeMillis() - lastPlayTime; // 间隔时间不小于400毫秒才可以播放
				playQueue.add(msg);
				if (playQueue.size()>1) {
					KTChat.stopPlay(getPageContext());
					if (second < 400) {
						//间隔过短，不播放该条
						resendMessage(msg);
						return;
					}
				}
				lastPlayTime = System.currentTimeMillis();
				final KTChatMessage i = playQueue.get(playQueue.size()-1);
				
				// Own messages are played from a worker thread after playDelayMs. Received ones
				// either go through playVoice, which downloads them if needed, or, when already
				// downloaded, are added to the read-audio cache and played after the same delay.
				String senderId = i.sender.getId();
				String myId = LoginManager.getCurrentUser().getKey(); // 我发出去的

				if (myId.equals(senderId)) {
					Executor pool = CommonUtils.getWorkExecutor();
					pool.execute(new Runnable() {
						public void run() {
							try {
								Thread.sleep(playDelayMs);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							KTChat.playMessage(getPageContext(), i);
						};
					});
					
				} else { // 别人发给我的

					int status = i.media.status;
					// In the not-downloaded case the message is marked read as soon as playback is
					// requested, before the download finishes.
					if(status == i.media.STATUS_DOWNLOAD_DEFAULT) {
						playVoice(i, true);
						if (i.status == KTChatMessage.STATUS_ACK_UNREAD) {
							// 把未读状态设置成已读
							KTChat.markMessageAsRead(SdkCore.getAppContext(), i);
							contentChanged = true;
						}
					} else if (status == i.media.STATUS_DOWNLOADED) { // 已经下载过来的语音也是播放
						Executor pool = CommonUtils.getWorkExecutor();
						pool.execute(new Runnable() {
							
							public void run() {
								try {
									Thread.sleep(playDelayMs);
									JSONObject jo = ChatNotificationHelper.getReadedAudioCache();
									String messageId = i.messageId;
									if (!jo.has(messageId)) {
										long thisTime = System.currentTimeMillis();
										long msgTime = i.time;
										long diff = thisTime - msgTime;
										if (diff < 7L*24L*3600L*1000L) {
											// 一周以前的不用加缓存里
											jo.put(messageId, i.time);
										}
									}
								}catch(Exception ex) {
									ex.printStackTrace();
								}
								KTChat.playMessage(getPageContext(), i);
							}
						});
					}
				}
				break;
			case 16:
				// 停止正在播放的语音并清空播放队列
				if (lastPlayTime > 400) {
					KTChat.stopPlay(getPageContext());
					playQueue.clear();
				}
				break;
			// Emoji picks reach this method as action 1000 with an EmojiItem.
			case 1000 :
				insertEmoji((EmojiItem) data);
				break;
		}
	}

	/**
	 * Looks for the audio at the plain path first, then at the large image path, the reverse of
	 * openImage. A missing file is downloaded only when showLoading is true, and the download
	 * handler plays it. An existing file is added to the read-audio cache, if it is less than a
	 * week old, and played after playDelayMs on a worker thread.
	 */
	private void playVoice(final KTChatMessage info, boolean showLoading) {
		String voicePath = info.media.path; // 拿语音文件的原始路径判断是否下载过
		if (TextUtils.isEmpty(voicePath)) {
			voicePath = info.media.largeImagePath;
		}
		if (!TextUtils.isEmpty(voicePath)) {
			// 先检查本地
			File audioFile = new File(voicePath);
			if (!audioFile.exists()) {
				// 没下载过
				if (showLoading) {
					showLoading();
					KTChat.downloadMessage(getPageContext(), info);
				}
			} else {
				// 下载过了，直接播放
				Executor pool = CommonUtils.getWorkExecutor();
				pool.execute(new Runnable() {
					public void run() {
						try {
							Thread.sleep(playDelayMs);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						String messageId = info.messageId;
						JSONObject jo = ChatNotificationHelper.getReadedAudioCache();
						if (!jo.has(messageId)) {
							long thisTime = System.currentTimeMillis();
							long msgTime = info.time;
							long diff = thisTime - msgTime;
							if (diff < 7L*24L*3600L*1000L) {
								// 一周以前的不用加缓存里
								try {
									jo.put(messageId, info.time);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						KTChat.playMessage(getPageContext(), info);
					};
				});
			}
		}
	}
	/**
	 * 弹出消息菜单
	 */
	private void showItemMenu(Object data, final ListItem item) {
		// Builds the long-press menu for a message. Copy is offered only for text messages, and
		// delete is offered for every message.
		final KTChatMessage info = (KTChatMessage) data;
		Activity activity = (Activity) SdkCore.getAppContext();
		MenuInflater inflater = activity.getMenuInflater();
		final Menu popuMenu = new CountryAdapter(activity);
		inflater.inflate(R.menu.lanvotec_menu_chatitems, popuMenu);
		if (info.type != KTChatMessage.MESSAGETYPE_TEXT) {
			popuMenu.removeItem(R.id.lanvotec_menuitem_chatitems_copy);
		}

		MenuParams combo = new MenuParams();
		combo.menu = popuMenu;
		View anchor = PageUtils.findViewForItem(messageList, item);
		combo.anchorView = anchor;
		combo.gravity = Gravity.CENTER_HORIZONTAL;
		// The offsets centre the popup horizontally on the row and move it up by half the row
		// height.
		combo.offsetX = anchor.getWidth() / 2;
		combo.offsetY = -anchor.getHeight() / 2;
		combo.callback = new Callback() {
			@Override
			public void onItemSelected(MenuPopup menu, MenuItem item2) {
				if (item2.getItemId() == R.id.lanvotec_menuitem_chatitems_copy) {
					copyToClipboard(info.text);
				} else if (item2.getItemId() == R.id.lanvotec_menuitem_chatitems_delete) {
					KTChat.stopPlay(getPageContext());
					KTChat.deleteMessage(getPageContext(), info);
					if (messageList != null) {
						adapter.removeItem(item);
						adapter.notifyChanged();
					}
					// Deleting a received message also removes its id from the read-audio cache,
					// so the cache holds no entry for a message that is no longer shown.
					if (!ChatNotificationHelper.isSelfMessage(info)) {
						// 需要在已读语音缓存中删除掉该条消息
						JSONObject jo = ChatNotificationHelper.getReadedAudioCache();
						String messageId = info.messageId;
						if (jo.has(messageId)) {
							jo.remove(messageId);
						}
						
					}
				}
			}

			@Override
			public void onDismissed(MenuPopup menu) {
			}
		};
		showMenu(combo);
	}

	/**
	 * Copies through the older text ClipboardManager. Empty text is not copied.
	 */
	protected void copyToClipboard(String text) {
		// 复制到粘贴板
		if (text.length() > 0) {
			ClipboardManager clipboard = (ClipboardManager) SdkCore.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
	}

	/**
	 * Left empty: history is requested through KTChat in loadAvatarsAndMessages and onRefresh
	 * instead.
	 */
	@Override
	protected void requestItems() {
	}

	@Override
	protected int[] getClickableIds() {
		// Each id listed here has a matching branch in onBoundClick.
		return new int[] { 
				R.id.lanvotec_chat_addbutton, 
				R.id.lanvotec_chat_sendbutton,
				R.id.lanvotec_chat_album,
				R.id.lanvotec_chat_screenshot,
				R.id.lanvotec_chat_voice_to_keyboard,
				R.id.lanvotec_chat_expression_to_keyboard,
				R.id.lanvotec_chat_addbutton_to_keyboard,
				R.id.lanvotec_chat_voice,
				R.id.lanvotec_chat_expression
		};
	}

	public static long sharedTimestamp;

	@Override
	public void onDestroy(Context context) {
		// Teardown order: stop playback, clear the current chat id in the helper and deactivate
		// the session. If anything changed, post the session-changed event with the target, then
		// remove the keyboard layout listener before the base page is destroyed.
		KTChat.stopPlay(getPageContext());
		ChatNotificationHelper.setCurrentUserId(null);
		KTChat.deactivateSession(context, target);
		if (contentChanged) {
			NotificationEvent sessionEvent = new NotificationEvent("kt.chat.session.content.changed");
			sessionEvent.obj = target;
			NotificationCenter.postNotification(sessionEvent);
		}
		// 移除键盘监听事件
		View view = ((Activity)getPageContext()).getWindow().findViewById(android.R.id.content);
	    view.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
	    
		super.onDestroy(context);

	}
	

	

	/**
	 * 发选中相册照片
	 */
	private void sendPhotos(ArrayList<DraftImage> items) {
		// Sends each picked image that has a local path and skips those that do not.
		if (items != null) {
			for (DraftImage item : items) {
				if (item.localPath != null) {
					sendImage(item.localPath);
				}
			}
		}
	}

	/**
	 * 生成并发送图片类型的消息
	 */
	private void sendImage(final String path) {
		// Builds an image message in the same way as sendText. The current input text goes along
		// as its text and the input is then cleared. The local path is used both as path and as
		// large image path, so openImage finds the file before any upload.
		setLoading(true);
		final String text = messageInput.getText().toString();
		KTChatMessage msg = new KTChatMessage();
		msg.text = text;
		msg.receiver = target;
		msg.sender = currentUser;
		msg.type = KTChatMessage.MESSAGETYPE_IMAGE;
		msg.status = KTChatMessage.STATUS_SENDING;
		JSONObject jo = new JSONObject();
		UserModel mine = LoginManager.getCurrentUser();
		try {
			jo.putOpt("sender_nickname", mine.nickname);
			jo.putOpt("sender_headurl", mine.headUrl);
			msg.setExtra(jo.toString().getBytes());
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		KTChatMedia media = new KTChatMedia();
		media.path = path;
		media.largeImagePath = path;
		msg.media = media;
		KTChat.sendMessage(getPageContext(), msg);
		messageInput.setText(""); // 清除输入框里的文本
		addItem(createItem(msg), true);
	}

	/**
	 * Back is ignored while a recording is in progress. Otherwise any pending sound release is
	 * finished, and the page closes only when draftId is empty.
	 */
	@Override
	public void onBackPressed(Context context) {
		if (recording) {
			return;
		}
		if (pendingRelease) {
			pendingRelease = false;
			CommunityManager.getInstance().notifySoundStop();
		}
		if (TextUtils.isEmpty(draftId)) {
			hideAddPanel();
			super.onBackPressed(context);
		}
	}

	private boolean pendingRelease;

	// 处理录音计时、音量和发送的消息
	@Override
	public boolean handleMessage(Message msg) {
		// Handler codes: 1 shows the current input volume, 2 shows the maximum seconds, 5 sends an
		// image path, 8 shows elapsed seconds, 9 finishes a recording, 10 handles a too-short
		// press, and 15 starts talking. Every message is also passed to the base handler.
		final int what = msg.what;
		switch (what) {
			case 1 :
				if (volumeView != null) {
					int volume = KTChat.talkingPower(getPageContext());
					volumeView.setInputVolume(volume);
				}
				break;
			case 2 :
				if (volumeView != null) {
					volumeView.setInputTime((int) (maxTalkDuration / 1000L));
				}
				break;
			case 5 :
				sendImage((String) msg.obj);
				break;
			case 8 :
				int seconds = msg.arg1;
				if (volumeView != null) {
					volumeView.setInputTime(seconds);
				}
				break;

			// Without network, or while the activity is paused, the branch resets recording state
			// and calls deleteMessage instead of sending.
			case 9 :
				if (!SysUtils.isNetworkAvailable(SdkCore.getAppContext())) {
					CommonUtils.showToast(R.string.kt_failed_to_record);
					resetRecording();
					if (msg.obj != null) {
						KTChat.deleteMessage(getPageContext(), (KTChatMessage) msg.obj);
					} else {
						KTChat.deleteMessage(getPageContext(), pendingTalkMessage);
						CommunityManager.getInstance().notifySoundStop();
					}
				} else if (activityPaused) {
					activityPaused = false;
					resetRecording();
					if (msg.obj != null) {
						KTChat.deleteMessage(getPageContext(), (KTChatMessage) msg.obj);
					} else {
						KTChat.deleteMessage(getPageContext(), pendingTalkMessage);
						CommunityManager.getInstance().notifySoundStop();
					}
				} else {
					// Otherwise a recording carried in the message is sent, unless the press was
					// marked too short. With no object, a pending time-over recording is sent
					// instead. Recording state is reset in both cases.
					if (msg.obj != null) {
						if (!talkAborted)
							sendVoice((KTChatMessage) msg.obj);
					} else if (pendingTalkMessage != null) {
						sendVoice(pendingTalkMessage);
						CommunityManager.getInstance().notifySoundStop();
					}
					resetRecording();
				}
				break;
			// The talk is stopped. If the meter exists, the press is marked aborted, the meter
			// shows state 2 with a value of 2, and an empty message 9 is posted after 2000 ms,
			// which resets the recording state.
			case 10 :
				KTChat.stopTalk(getPageContext());
				if (volumeView != null) {
					talkAborted = true;
					volumeView.setState(2);
					volumeView.setInputTime(2);
					Drawable bg = (Drawable) msg.obj;
					Message s = new Message();
					s.what = 9;
					getHandler().sendMessageDelayed(s, 2000);
				}
				break;
			// Starts recording to the target, with the 60 000 ms limit passed as an int.
			case 15 :
				KTChat.startTalk(getPageContext(), target, 0, true, (int) maxTalkDuration);
				break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onRefresh() {
		// Pull-down refresh hides the keyboard and requests older messages. The load success or
		// failure notification ends the refresh.
		KTLog.v("KTChatController", "TopicList refresh...");
		super.onRefresh();
		// 收回键盘
		KeyboardUtil.hideKeyboard(getView());
		KTChat.requestMessages(getPageContext(), target, true);
	}

	private void setLoading(boolean b) {
	}

	@SuppressLint("NewApi")
	public void startRecording(View view) {
		// Without network, the user is told and all state is reset. Otherwise the static flag is
		// set, playback stops, the chrome is locked (which also finds the overlay and meter that
		// the release check needs) and the press animation starts.
		if (!SysUtils.isNetworkAvailable(SdkCore.getAppContext())) {
			CommonUtils.showToast(R.string.kt_failed_to_record);
			resetRecording();
			return;
		}
		recording = true;
		KTChat.stopPlay(getPageContext());
		setChromeClickable(false);
		beginRecordAnimation(view);
	}
	/**
	 * Undoes startRecording: unlocks the chrome, restores the hint text, cancels the tick timer
	 * and clears every recording field. Setting recording to false also ends the meter polling
	 * loop.
	 */
	private void resetRecording() {
		setChromeClickable(true);
		((TextView)voiceHintText).setText(getPageContext().getResources().getString(R.string.kt_hold_to_record));
		cancelTalkTimer();
		recording = false;
		recordingBlocker = null;
		pendingTalkMessage = null;
		talkAborted = false;
		volumeView = null;
	}

	/**
	 * Static, so it is shared by every instance. It blocks the back button and keeps the volume
	 * polling loop running while true.
	 */
	public static boolean recording = false;
	// 按下效果动画
	public void beginRecordAnimation(View view) {
		// 按下后背景变灰
		setGrayMatrix(colorMatrix, (float) 0.3888889);
		// Greys the pressed background, posts message 15 so talking starts on the Handler's
		// thread, and starts a worker loop that posts message 1 about every 60 ms (roughly 16
		// volume updates a second) until recording turns false.
		if (pressedBackground != null) {
			pressedBackground.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}

		view.invalidate();
		getHandler().sendEmptyMessage(15);
		CommonUtils.getWorkExecutor().execute(new Runnable() {
			@Override
			public void run() {
				while (recording) {
					try {
						getHandler().sendEmptyMessage(1);
						Thread.sleep(60L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * 停止录音计时器并重置计时状态
	 */
	private void cancelTalkTimer() {
		// Cancelling the Timer stops all future ticks. The seconds counter goes back to 1 and both
		// press times to 0.
		if (talkTimer != null) {
			talkTimer.cancel();
			talkTimer = null;
		}
		if (talkTimerTask != null) {
			talkTimerTask = null;
		}
		talkSeconds = 1;
		pressStartTime = 0;
		pressEndTime = 0;
	}

	/**
	 * Builds a matrix that keeps each colour channel and adds the same offset to red, green and
	 * blue.
	 */
	private void setGrayMatrix(ColorMatrix cm, float scale) {
		// Example: scale 0.3888889 becomes -0.5 * 1.3888889 + 0.5 = -0.1944444, and times 255 this
		// gives an offset of about -49.6, which darkens every channel.
		scale = -0.5F * (scale + 1) + 0.5F;
		float colorMat = 255 * scale;
		cm.set(new float[] { 1, 0, 0, 0, colorMat, 0, 1, 0, 0, colorMat, 0, 0, 1, 0, colorMat, 0, 0, 0, 1, 0 });
	}

	/**
	 * 设置标题栏按钮是否可点击，并切换录音遮罩层
	 */
	public void setChromeClickable(boolean b) {
		// Works on the overlay root view, and does nothing when it is null. It sets the close
		// button and every tab indicator child to the given clickability, shows the blocker layers
		// while locked and hides them when unlocked, and stores the blocker and its volume meter
		// for the touch handler and handleMessage.
		View bar = OverlayController.getRootView();
		if (bar != null) {
			bar.findViewById(R.id.kt_close).setClickable(b); // 返回按钮
			ViewGroup overlay = (ViewGroup) bar.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
			int childCount = overlay.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = overlay.getChildAt(i);
				child.setClickable(b);
			}
			// 录音时显示遮罩层
			View child2 = bar.findViewById(R.id.lanvotec_chat_cannot_click_layer_overlay);
			recordingBlocker = bar.findViewById(R.id.lanvotec_chat_cannot_click_layer);
			if (recordingBlocker != null) {
				if (b) {
					recordingBlocker.setVisibility(View.GONE);
					child2.setVisibility(View.GONE);
				} else {
					recordingBlocker.setVisibility(View.VISIBLE);
					child2.setVisibility(View.VISIBLE);
				}
				volumeView = (ChatVolumeView) recordingBlocker.findViewById(R.id.lanvotec_chat_recording_view);
			}
		}
	}
	/**
	 * The chat page keeps the normal window chrome instead of running full screen.
	 */
	@Override
	protected boolean isFullScreen() {
		return false;
	}
	/**
	 * Gives the pull-to-refresh base page the message list that findViews looked up.
	 */
	@Override
	protected ListView findListView() {
		return messageList;
	}
}
