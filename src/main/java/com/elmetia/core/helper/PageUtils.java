/*
 * Static helpers that open SDK pages and dialogs, gate actions behind login, and bind topic images
 * and video cards to views. Login flows run from ensureLoggedIn through handleUserTokenExpired to
 * openLoginPageWithSettings and createLoginPage, which picks a landing page or a saved-account
 * chooser. Image preview and video pages are built on the main looper inside a fullscreen Dialog
 * whose content view is a PageNavigator container. The static popupView and popupDialog are shared
 * by showImagePreview and showLayeredPage, and the navigator's destroy dismisses and nulls the
 * dialog. The image and video binders tag each ImageView with its path under R.id.kt_tag, so
 * rebinding the same path keeps the shown bitmap instead of reloading it.
 */
package com.elmetia.core.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountPage;
import com.elmetia.account.login.LoginLandingPage;
import com.elmetia.adapter.ImageGridItem;
import com.elmetia.analytics.EventTracker;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.draft.CommunityTopicPage;
import com.elmetia.draft.TopicReplyPage;
import com.elmetia.core.AppConfig;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.ExpandState;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.NetworkUtil;
import com.elmetia.core.SdkCore;
import com.elmetia.image.ImageLoader;
import com.elmetia.account2.LoginManager;
import com.elmetia.account2.LoginSettings;
import com.elmetia.account2.SsoAccountManager;
import com.elmetia.model.CountryCode;
import com.elmetia.model.DraftImage;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.SsoUser;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicListResult;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;
import com.elmetia.msgbox.MsgBoxListPage;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tagging.Tagging;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.SoundManager;
import com.elmetia.tools.TimeFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.account.ui.BindEmailSentFragment;
import com.elmetia.account.ui.BindPhonePage;
import com.elmetia.account.ui.ChangeUserInfoFragment;
import com.elmetia.account.ui.UserProfileView;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NotEmptyRule;
import com.elmetia.validation.TextViewChecker;
import com.elmetia.video.ui.TopicVideoLayer;
import com.elmetia.video.ui.VideoPlayerFragment;
import com.elmetia.video.ui.VideoSelectLayer;
import com.elmetia.video.ui.VideoSettings;
import com.elmetia.video.ui.VideoSignatureFragment;
import com.elmetia.widget.CustomDialog;
import com.elmetia.widget.DatePicker;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.LifecycleView;
import com.elmetia.widget.PageNavigator;
import com.elmetia.widget.menu.CountryAdapter;
import com.elmetia.widget.menu.MenuItemImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

@TargetApi(Build.VERSION_CODES.DONUT)
public class PageUtils {
	/**
	 * Navigator hosted by the latest preview or video dialog; the dialogs' onBackPressed read it
	 * at press time to forward the back key to its top page. showImagePreview always replaces it,
	 * while showLayeredPage replaces it only when no dialog exists.
	 */
	public static PageNavigator popupView;
	/**
	 * Dialog that holds popupView; set back to null in the navigator's destroy, which is what lets
	 * showLayeredPage build a new dialog on its next call instead of reshowing the old one.
	 */
	private static Dialog popupDialog;

	/**
	 * Acts on the result code: 1 toasts and pops the page from its owner; 2 toasts, forces
	 * needsLogin on the settings (creating them when null) and opens login; 3 opens login with the
	 * settings as given and no toast; any other code does nothing. A null page returns before any
	 * of this.
	 */
	public static void handleUserTokenExpired(final BasePage page, final int result, LoginSettings indicator, final Intent data) {
		if (page == null) {
			return;
		}
		final Context context = SdkCore.getAppContext();
		KTLog.v("YpPageUtils", "processUserTokenExpired " + page.getClass().getName());
		switch (result) {
			case 1: {
				// logged out
				CommonUtils.showToast(R.string.kt_login_expired);
				page.getOwner().pop(context, null, null);
				break;
			}
			case 2: {
				// login expired
				CommonUtils.showToast(R.string.kt_login_expired);
				if (indicator == null) {
					indicator = new LoginSettings();
				}
				indicator.needsLogin = true;
				openLoginPageWithSettings(page, indicator, data);
				break;
			}
			case 3: {
				// login required
				openLoginPageWithSettings(page, indicator, data);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Logged-in users go straight to the binding page; others are sent to login with needsLogin
	 * set. The analytics event is reported in both cases, typed "email" or "phone" from
	 * NetworkUtil.isEmailMode.
	 */
	public static void requestAccountBinding(final BasePage page, final int type) {
		Context context = SdkCore.getAppContext();
		LoginSettings settings = new LoginSettings();
		settings.needsLogin = true;
		if (LoginManager.isLoggedIn()) {
			PageUtils.startAccountBinding(page, context, type);
		} else {
			openLoginPageWithSettings(page, settings, null);
		}
		// The cast relies on getEventMap returning a HashMap; the map is then filled and reported.
		HashMap<String, String> eventProperties = (HashMap<String, String>) EventTracker.getEventMap("account_binding", false);
		eventProperties.put("type", NetworkUtil.isEmailMode() ? "email" : "phone");
		EventTracker.reportEvent(context, "account_binding_request", eventProperties);
	}

	/**
	 * Does nothing unless FeatureFlags.accountBindingEnabled. In email mode an account with no
	 * email gets ChangeUserInfoFragment with type extra 2, an unverified email gets
	 * BindEmailSentFragment, and a verified email gets nothing; otherwise the phone binding page
	 * opens. The binding type and originating page ride in the params map.
	 */
	private static void startAccountBinding(final BasePage page, Context context, int bindingType) {
		boolean emailMode = NetworkUtil.isEmailMode();
		if (FeatureFlags.accountBindingEnabled) {
			// The user is dereferenced below, so this needs a logged-in user, which
			// requestAccountBinding checks before calling.
			UserModel user = LoginManager.getCurrentUser();
			HashMap<String, Object> intentParams = new HashMap<String, Object>();
			intentParams.put("bindingType", bindingType);
			intentParams.put("originController", page);
			if (emailMode) {
				if (!TextUtils.isEmpty(user.email)) {
					if (!user.emailVerified) {
						intentParams.put("email", user.email);
						page.presentPageFromContext(new BindEmailSentFragment(context, intentParams));
					}
				} else {
					Intent mIntent = new Intent();
					mIntent.putExtra("type", 2);
					page.presentPage(context, new ChangeUserInfoFragment(context, mIntent, intentParams));
				}
			} else {
				page.presentPage(context, new BindPhonePage(context, null, intentParams));
			}
		}
	}

	/**
	 * Returns true at once when logged in; otherwise hands the response code to
	 * handleUserTokenExpired so the login or pop flow starts, and returns false so the caller
	 * stops its action.
	 */
	public static boolean ensureLoggedIn(BasePage requester, int response, LoginSettings settings, Intent data) {
		if (LoginManager.isLoggedIn()) {
			return true;
		} else {
			PageUtils.handleUserTokenExpired(requester, response, settings, data);
			return false;
		}
	}

	public static boolean ensureLoggedInWithSettings(BasePage requester, LoginSettings settings, Intent data) {
		// Code 3 opens login with the given settings and shows no expiry toast.
		return ensureLoggedIn(requester, 3, settings, data);
	}

	public static boolean ensureLoggedInWithIntent(BasePage requester, Intent data) {
		return ensureLoggedInWithSettings(requester, new LoginSettings(), data);
	}

	/**
	 * Needs either a single image under "image_single_url" or a non-empty "image_urls" list, else
	 * nothing happens. The page, when given, is paused while the dialog shows and resumed when its
	 * window detaches; with a null page the source is "topic_create" and no pause or resume
	 * occurs.
	 */
	public static void showImagePreview(final Intent intent, HashMap<String, Object> intentMap, BasePage page) {
		final DraftImage selectImage = (DraftImage) intentMap.get("image_single_url");
		final List<DraftImage> imageUrls = (List<DraftImage>) intentMap.get("image_urls");
		final List<DraftImage> selectImages = (List<DraftImage>) intentMap.get("selected_image_urls");

		if (selectImage != null || (imageUrls != null && imageUrls.size() > 0)) { // only show preview when > 0 images exist

			// When both are present the list wins; the single image is only wrapped into a
			// one-element list when no list was passed.
			List<DraftImage> imageList = imageUrls;
			if (imageList == null) {
				imageList = new ArrayList<DraftImage>();
				imageList.add(selectImage);
			}

			final HashMap<String, Object> tempMap = new HashMap<String, Object>();
			tempMap.put("image_urls", imageList);
			tempMap.put("selected_image_urls", selectImages);

			// Posting to a main-looper Handler lets callers on any thread trigger the preview
			// while the Dialog and views are still created on the UI thread.
			new Handler(Looper.getMainLooper(), new Handler.Callback() {

				@Override
				public boolean handleMessage(Message arg0) {
					final Context context = SdkCore.getAppContext();
					// Theme.Black.NoTitleBar.Fullscreen
					popupDialog = new Dialog(context, 16973834) {

						@Override
						public void onDetachedFromWindow() {
							// Detaching the dialog window is the point where the covered page
							// becomes visible again, so it is resumed here.
							if (page != null) {
								page.onResume(SdkCore.getAppContext());
							}
						};

						public void onBackPressed() {
							// Back presses go to the navigator's top page rather than closing the
							// dialog directly, so each page decides whether to pop or finish.
							LifecycleView view = popupView.getTop();
							if (view != null) {
								view.onBackPressed(SdkCore.getAppContext());
							}
						};

					};
					if (page != null && !TextUtils.isEmpty(page.getPageConfig().pageName)) {
						intent.putExtra("pageSource", page.getPageConfig().pageName);
					} else {
						intent.putExtra("pageSource", "topic_create");
					}
					ImagePreview previewPage = new ImagePreview(context, intent, tempMap);
					popupView = new PageNavigator(context) {

						@Override
						public void destroy(Context context) {
							super.destroy(context);
							KeyboardUtil.dismissDialog(popupDialog);
							popupDialog = null;
						}
					};

					View container = popupView.getContainer();
					popupDialog.setContentView(container);

					// The preview page is pushed only after the navigator's container has become
					// the dialog's content view.
					popupView.pushDelayed(context, previewPage, null, null);
					if (page != null)

					{
						page.onPause(context);
					}

					popupDialog.show();
					popupDialog.getWindow().setWindowAnimations(R.style.kt_fade_animation);
					return false;
				}
			}).sendEmptyMessage(0);
		}
	}

	/**
	 * Reuses popupDialog when it is still set and only reshows it; otherwise builds a dialog and
	 * navigator holding a VideoPlayerFragment. Either way the page is paused and the dialog shown.
	 * Building dereferences page.getPageConfig(), so a null page is only tolerated when a dialog
	 * already exists.
	 */
	public static void showLayeredPage(final Intent intent, HashMap<String, Object> intentMap, BasePage page) {
		new Handler(Looper.getMainLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message arg0) {
				final Context context = SdkCore.getAppContext();
				if (popupDialog == null) {
					// Theme.Black.NoTitleBar.Fullscreen
					popupDialog = new Dialog(context, 16973834) {

						@Override
						public void onDetachedFromWindow() {
							// Unlike showImagePreview, detaching resumes whatever page is on top
							// of the overlay panel, not the page that was passed in.
							PageNavigator navigator = OverlayController.getPanel();
							if (navigator != null) {
								LifecycleView view = navigator.getTop();
								if (view != null) {
									view.onResume(context);
								}
							}
						};

						public void onBackPressed() {
							LifecycleView view = popupView.getTop();
							if (view != null) {
								view.onBackPressed(context);
							}
						};

					};
					popupView = new PageNavigator(context) {

						@Override
						public void destroy(Context context) {
							super.destroy(context);
							KeyboardUtil.dismissDialog(popupDialog);
							popupDialog = null;
						}
					};

					popupDialog.getWindow().setBackgroundDrawableResource(R.color.kt_theme_background);
					// An empty page name falls back to "topics" as the page source.
					if (TextUtils.isEmpty(page.getPageConfig().pageName)) {
						intent.putExtra("pageSource", "topics");
					} else {
						intent.putExtra("pageSource", page.getPageConfig().pageName);
					}
					VideoPlayerFragment playerPage = new VideoPlayerFragment(context, intent, intentMap);
					View playerView = popupView.getContainer();
					popupDialog.setContentView(playerView);
					popupView.pushDelayed(context, playerPage, null, null);
				}
				if (page != null) {
					page.onPause(context);
				}
				popupDialog.getWindow().setWindowAnimations(R.style.kt_fade_animation);
				popupDialog.show();
				return false;
			}
		}).sendEmptyMessage(0);

	}

	/**
	 * Pushes the page straight onto the overlay panel without a dialog, so the panel must exist
	 * when this is called.
	 */
	public static void showVideoPage(final Intent intent, HashMap<String, Object> intentMap, BasePage page) {
		Context context = SdkCore.getAppContext();
		VideoSignatureFragment videoPage = new VideoSignatureFragment(context, intent, intentMap);
		PageNavigator overlayNav = OverlayController.getPanel();
		overlayNav.push(context, videoPage, null, null);
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public static void showImagePreviewFromSource(final ContentResolver contentResolver, final Object source) {
		if (source == null)
			return;
		SoundManager.setEffectsEnabled(true);
		SoundManager.play(SoundManager.SOUND_CAMERA);
		new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message arg0) {
				final Context context = SdkCore.getAppContext();
				Intent intent = new Intent();
				HashMap<String, Object> intentMap = null;
				if (source instanceof String) {
					String path = (String) source;
					if (!TextUtils.isEmpty(path)) {
						intent.putExtra("image_path", (String) source);
					}
				} else if (source instanceof Uri) {
					intent.putExtra("image_path", (Uri) source);
				}

				// Theme.Black.NoTitleBar.Fullscreen
				final Dialog popupDialog = new Dialog(context, 16973834);
				ScreenshotPreviewPage previewPage = new ScreenshotPreviewPage(context, contentResolver, intent, intentMap);
				PageNavigator navigator = new PageNavigator(context) {
					@Override
					public void destroy(Context context) {
						super.destroy(context);
						KeyboardUtil.dismissDialog(popupDialog);
						// Besides dismissing the dialog, destroy posts "kt_image_preview_finish"
						// so listeners know the preview closed.
						NotificationCenter.postNotification(new NotificationEvent("kt_image_preview_finish"));
					}
				};
				View container = navigator.getContainer();
				popupDialog.setContentView(container);
				navigator.pushDelayed(context, previewPage, null, null);
				popupDialog.show();
				return false;
			}
		}).sendEmptyMessage(0);
	}

	/**
	 * Only a KTError is shown, as a toast of its description; null and every other type are
	 * silently ignored.
	 */
	public static final void showError(Object data) {
		if (data instanceof KTError) {
			KTError error = (KTError) data;
			CommonUtils.showToast(error.description);
		}
	}

	/**
	 * Does nothing unless userModel is a UserModel and page is non-null; the profile page gets the
	 * model under "model" and the caller's page name as its source.
	 */
	public static final void openUserProfile(BasePage page, Object userModel) {
		if (userModel != null && userModel instanceof UserModel && page != null) {
			Context context = SdkCore.getAppContext();
			UserModel user = (UserModel) userModel;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("model", user);
			Intent userProfileIntent = new Intent();
			userProfileIntent.putExtra("pageSource", page.getPageConfig().pageName);
			BasePage userProfile = new UserProfileView(context, userProfileIntent, params);
			page.presentPage(context, userProfile);
		}
	}

	public static final void openLoginPage(BasePage referencePage, Intent data) {
		LoginSettings indicator = new LoginSettings();
		openLoginPageWithSettings(referencePage, indicator, data);
	}

	/**
	 * referencePage must be non-null; the login page is shown on top of it.
	 */
	public static final void openLoginPageWithSettings(BasePage referencePage, LoginSettings indicator, Intent data) {
		BasePage loginPage = createLoginPage(indicator, data);
		final Context context = SdkCore.getAppContext();
		referencePage.showPage(context, loginPage);
	}

	/**
	 * Picks LoginLandingPage when no saved SSO account list is returned, a locked login type is
	 * set, or LoginManager says to skip account choice; otherwise AccountPage lists the saved
	 * accounts. A non-null but empty list still leads to AccountPage. The created page is stored
	 * in the settings' resultHolder before returning.
	 */
	public static final BasePage createLoginPage(LoginSettings indicator, Intent data) {
		final Context context = SdkCore.getAppContext();
		if (indicator == null) {
			indicator = new LoginSettings();
		}
		BasePage loginPage = null;

		ArrayList<SsoUser> userModels = SsoAccountManager.loadAccounts(SdkCore.getAppContext(), true);
		HashMap<String, Object> intentMap = new HashMap<String, Object>();
		intentMap.put("login_settings", indicator);
		if (userModels == null || !TextUtils.isEmpty(Tools.getLockLoginType()) || LoginManager.shouldSkipAccountChoice()) {
			loginPage = new LoginLandingPage(context, data, intentMap);
		} else {
			intentMap.put("userModels", userModels);
			loginPage = new AccountPage(context, data, intentMap);
		}
		if (indicator != null) {
			indicator.resultHolder = loginPage;
		}

		return loginPage;
	}

	/**
	 * With notifications enabled, opens the overlay on a standalone message box page and records
	 * the open with its login state; otherwise just shows the overlay.
	 */
	public static final void showNotificationPage() {
		if (FeatureFlags.notificationEnabled) {
			Intent intent = new Intent();
			intent.putExtra("standalone-mode", true);
			intent.putExtra("pageSource", "mid_notification");
			OverlayController.showWithPage(new MsgBoxListPage(SdkCore.getAppContext(), intent, null));

			Tagging.trackCommunityOpen(SdkCore.getAppContext(), "mid_notification", LoginManager.isLoggedIn());
		} else {
			OverlayController.show();
		}
	}

	/**
	 * Passwords must be non-empty and fall within the length bounds 6 and 18 checked by
	 * LengthRule.
	 */
	public static final void addPasswordRules(TextViewChecker checker) {
		checker.addRule(NotEmptyRule.getInstance());
		checker.addRule(new LengthRule(6, 18));
	}

	/**
	 * Shows loading and returns the request value from AccountApi. On completion loading is hidden
	 * first, even for a destroyed page, and then a destroyed page stops there. Success casts the
	 * result to TopicListResult and presents its items in AccountListPage; failure goes through
	 * showError.
	 */
	public static int requestAccountInfo(final Context context, final BasePage page) {
		page.showLoading();
		return AccountApi.getAccountInfo(new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean successful, Object successObject, Object failureObject) {
				page.hideLoading();
				if (page.isDestroyed()) {
					return;
				}
				if (successful) {
					TopicListResult result = (TopicListResult) successObject;
					AccountListPage accountInfoPage = new AccountListPage(SdkCore.getAppContext(), result.items, null);
					page.presentPage(context, accountInfoPage);
				} else {
					PageUtils.showError(failureObject);
				}
			}
		});
	}

	/**
	 * Only direct children lose focus; deeper descendants are reached only through these
	 * children's clearFocus.
	 */
	public static void clearChildFocus(ViewGroup viewGroup) {
		if (viewGroup != null) {
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				viewGroup.getChildAt(i).clearFocus();
			}
		}
	}

	/**
	 * Replaces any scroll listener already set on the list. Focus is cleared from the rows only
	 * when the user starts a touch scroll, not during flings or idle.
	 */
	public static void clearFocusOnScroll(AbsListView absListView) {
		if (absListView != null) {
			absListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						clearChildFocus((ViewGroup) view);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		}
	}

	/**
	 * Searches only visible positions and matches by reference, not equals. The child index is the
	 * position minus the first visible one: first 10 and a match at 12 give child 2. Returns null
	 * for a null list or an item not on screen.
	 */
	public static final View findViewForItem(AdapterView list, Object itemValue) {
		View itemView = null;
		if (list != null) {
			int first = list.getFirstVisiblePosition();
			int last = list.getLastVisiblePosition();
			for (int i = first; i <= last; i++) {
				boolean found = (list.getItemAtPosition(i) == itemValue);
				if (found) {
					int deltaIndex = i - first;
					itemView = list.getChildAt(deltaIndex);
					break; // found
				}
			}
		}
		return itemView;
	}

	/**
	 * An item found by key but not currently bound counts as absent and yields null.
	 */
	public static final ListItem findItemByTag(AdapterView list, String tag) {
		ItemAdapter itemAdapter = ItemAdapter.ofView(list);
		ListItem item = itemAdapter.getItemByKey(tag);
		if (item != null && item.isBound()) {
			return item;
		}
		return null;
	}

	/**
	 * Without a preselected code the device locale's country is looked up. Each country becomes a
	 * menu item whose id is its list index and whose tag is the CountryCode. The anchor is cast to
	 * Activity, so it must be one.
	 */
	public static void showCountryCodePicker(Context anchor, CountryCode preSelect, MenuPopup.MenuParams menuParams) {
		if (null == preSelect) {
			String isoCode = anchor.getResources().getConfiguration().locale.getCountry();
			preSelect = CountryCodes.findByCountryCode(anchor, isoCode);
		}
		ArrayList<CountryCode> countries = CountryCodes.getCountries(anchor);
		CountryAdapter menuAdapter = new CountryAdapter(anchor);
		int index = 0;
		for (CountryCode c : countries) {
			MenuItemImpl item = new MenuItemImpl(anchor);
			// Titles read as the name followed by the dialing code in parentheses, e.g. name then
			// "( +1 )".
			item.setTitle(c.name + "( +" + c.countryCode + " )");
			item.setItemId(index);
			item.setTag(c);
			// If several entries share the region code, the last one is checked, as each match
			// overwrites the index.
			if (c.regionCode.equalsIgnoreCase(preSelect.regionCode)) {
				menuParams.checkedItemIndex = index;
			}
			menuAdapter.add(item);
			index++;
		}

		menuParams.menu = menuAdapter;
		MenuPopup.showMenu((Activity) anchor, menuParams);
	}

	/**
	 * Skips destroyed pages and missing title bars or headers, but assumes the header always
	 * contains the kt_newmsg badge.
	 */
	public static void setNewMessageVisible(BasePage page, int headerId, boolean visible) {
		if (page != null && !page.isDestroyed()) {
			View titleBar = page.getTitleBar();
			if (titleBar != null) {
				View titleView = titleBar.findViewById(headerId);
				if (titleView != null) {
					View newMsgView = titleView.findViewById(R.id.kt_newmsg);
					newMsgView.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			}
		}
	}

	/**
	 * One path shows the single ImageView and hides the grid; two or more show the grid and hide
	 * the image; null or empty hides both. The first path is the image opened by a click in the
	 * single-image case.
	 */
	public static void bindImageGrid(List<String> imagesPath, View imageView, View gridView, final boolean scrolling,
			int sizeHint, ImageLoader controller, EmojiInputListener listener) {
		if (imagesPath != null && !imagesPath.isEmpty()) {
			ArrayList<DraftImage> draftImages = new ArrayList<DraftImage>();
			for (int i = 0; i < imagesPath.size(); i++) {
				DraftImage temp = new DraftImage();
				temp.url = imagesPath.get(i);
				draftImages.add(temp);
			}

			DraftImage selected = new DraftImage();
			selected.url = imagesPath.get(0);
			if (imagesPath.size() == 1) {
				ImageView img = (ImageView) imageView;
				img.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
				loadContentImage(imagesPath.get(0), img, scrolling, sizeHint, selected, controller, listener);
			} else {
				GridView grid = (GridView) gridView;
				grid.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
				setupImageGrid(imagesPath, grid, scrolling, sizeHint, null, draftImages, listener);
			}
		} else {
			imageView.setVisibility(View.GONE);
			gridView.setVisibility(View.GONE);
		}
	}

	/**
	 * A new path clears the old bitmap first so a recycled view never shows the previous image.
	 * While scrolling it returns after that, so no load and no click listener are set until a
	 * later bind. The same path with a live bitmap is only invalidated; anything else is retagged
	 * and reloaded.
	 */
	private static void loadContentImage(String path, ImageView content, boolean scrolling, int sizeHint,
			final DraftImage selected, final ImageLoader controller, final EmojiInputListener listener) {
		KTLog.v("YpPageUtils", "updateContentImage,limitWidth=" + sizeHint);
		int tagKey = R.id.kt_tag;
		String existTag = (String) content.getTag(tagKey);
		if (!path.equals(existTag)) {
			content.setImageBitmap(null);
		}
		if (scrolling) {
			return;
		}
		if (path.equals(existTag) && content.getDrawable() != null && content.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) content.getDrawable()).getBitmap() != null) {
			// image has already been set
			content.invalidate();
		} else {
			content.setTag(tagKey, path);
			content.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSafeClick(View v) {
					boolean fired = false;
					if (listener != null) {
						// A listener, when given, takes the click as event 50 with the image URL,
						// and the built-in preview is skipped.
						listener.onItemEvent(null, 50, selected.url);
						fired = true;
					}
					if (!fired) {
						Intent intent = new Intent();
						HashMap<String, Object> intentMap = new HashMap<String, Object>();
						intent.putExtra("image_isPreview", true);
						intentMap.put("image_single_url", selected);
						// Passing no page makes the preview use "topic_create" as its source and
						// skips pausing any page.
						showImagePreview(intent, intentMap, null);
					}
				}
			});
			// scrolling is always false by this point, so the third argument is always true.
			controller.load(CommonUtils.appendImageSize(path, AppConfig.topicImageWidth, AppConfig.topicImageHeight),
					content, !scrolling);
		}
	}

	/**
	 * Reuses the existing adapter when its items match the paths in order, in which case only the
	 * scrolling flag and a refresh are applied; otherwise the grid is resized and a new adapter is
	 * built.
	 */
	private static void setupImageGrid(List<String> imagesPath, final GridView grid, final boolean scrolling, int sizeHint,
			final DraftImage selected, final ArrayList<DraftImage> photos, final EmojiInputListener listener) {

		ItemAdapter adapter = (ItemAdapter) grid.getAdapter();
		boolean restore = false;
		if (adapter != null) {
			restore = true;
			int viewCount = adapter.getCount();
			int sizeCount = imagesPath.size();
			// Counts match either exactly or when more paths than cells exist and the grid is
			// already at the cap: with a cap of 9, twelve paths and nine cells are compared on the
			// first nine.
			restore = restore && (sizeCount == viewCount || (sizeCount > viewCount && viewCount == AppConfig.topicImageMaxCount));
			if (restore) {
				for (int i = 0; i < viewCount; i++) {
					ImageGridItem existItem = (ImageGridItem) adapter.getItem(i);
					DraftImage existImage = (DraftImage) existItem.getModel();
					String existPath = existImage.url;
					if (!existPath.equals(imagesPath.get(i))) {
						restore = false;

						break;
					}
				}
			}
		}
		if (restore) {
			adapter.setScrolling(scrolling);
			adapter.notifyChanged();
		} else {
			ArrayList<ListItem> items = new ArrayList<ListItem>();
			Context context = SdkCore.getAppContext();
			// Cell width is a third of sizeHint minus 2dp, capped by the dimension: sizeHint 300
			// and 2dp as 4px give 96, unless the dimension is smaller.
			int itemWidth = Math.min(sizeHint / 3 - SysUtils.dip2px(context, 2.0F),
					context.getResources().getDimensionPixelSize(R.dimen.kt_image_grid_item_width));
			grid.setColumnWidth(itemWidth);

			android.view.ViewGroup.LayoutParams param = grid.getLayoutParams();
			int w = 0;
			int h = 0;
			// The grid is sized to whole cells plus 2dp gaps: 2 and 3 images take one row, 4 take
			// 2x2, 5–6 take 3x2, and 7 or more take 3x3. With 96px cells and 4px gaps, four images
			// give 196 by 196.
			switch (imagesPath.size()) {
				case 2:
					w = itemWidth * 2 + SysUtils.dip2px(context, 2.0F) * 1;
					h = itemWidth;
					break;
				case 3:
					w = itemWidth * 3 + SysUtils.dip2px(context, 2.0F) * 2;
					h = itemWidth;
					break;
				case 4:
					w = itemWidth * 2 + SysUtils.dip2px(context, 2.0F) * 1;
					h = itemWidth * 2 + SysUtils.dip2px(context, 2.0F) * 1;
					break;
				case 5:
				case 6:
					w = itemWidth * 3 + SysUtils.dip2px(context, 2.0F) * 2;
					h = itemWidth * 2 + SysUtils.dip2px(context, 2.0F) * 1;
					break;
				case 7:
				case 8:
				case 9:
					w = itemWidth * 3 + SysUtils.dip2px(context, 2.0F) * 2;
					h = itemWidth * 3 + SysUtils.dip2px(context, 2.0F) * 2;
					break;
				default:
					w = itemWidth * 3 + SysUtils.dip2px(context, 2.0F) * 2;
					h = itemWidth * 3 + SysUtils.dip2px(context, 2.0F) * 2;
					break;
			}

			if (param == null) {
				param = new ViewGroup.LayoutParams(w, h);
			} else {
				param.width = w;
				param.height = h;
			}

			grid.setLayoutParams(param);

			// Paths beyond AppConfig.topicImageMaxCount get no cell.
			int imageCount = Math.min(imagesPath.size(), AppConfig.topicImageMaxCount);
			for (int i = 0; i < imageCount; i++) {
				DraftImage photo = new DraftImage();
				photo.url = imagesPath.get(i);
				ImageGridItem item = new ImageGridItem(photo, itemWidth, selected, photos);
				item.setItemListener(listener);
				items.add(item);
			}

			// Four images use two columns to form a square; every other count uses three.
			grid.setNumColumns(imagesPath.size() == 4 ? 2 : 3);

			((KTNoScrollGridView) grid).setOnTouchInvalidPositionListener(new KTNoScrollGridView.OnTouchInvalidPositionListener() {

				@Override
				public boolean onTouchInvalidPosition(int arg0) {
					return false;
				}
			});
			ItemAdapter gridAdapter = new ItemAdapter(SdkCore.getAppContext(), grid, items, true);
			gridAdapter.setScrolling(scrolling);
			grid.setAdapter(gridAdapter);
		}
	}

	/**
	 * With a topic, records a view, passes its id as int, its title or display content when the
	 * title is empty, its creator and a TopicVideoLayer; without one, the current user is the
	 * creator and a VideoSelectLayer is used. The result opens through showLayeredPage.
	 */
	public static void showVideoPreview(VideoModel video, final Topic topic, BasePage page) {
		HashMap<String, Object> intentMap = new HashMap<String, Object>();
		if (topic != null) {
			sendViewStatistic((int) topic.topicId);
			int topicId = (int) topic.topicId;
			intentMap.put("topicId", topicId);
			intentMap.put("topicContent", TextUtils.isEmpty(topic.title) ? topic.getDisplayContent() : topic.title);
			intentMap.put("creator", topic.creator);
		} else {
			intentMap.put("creator", LoginManager.getCurrentUser());
		}
		intentMap.put("KTVideo", video);
		if (topic != null) {
			ArrayList<Object> layers = new ArrayList<Object>();
			layers.add(new TopicVideoLayer(topic));
			intentMap.put("layers", layers);
		} else {
			ArrayList<Object> layers = new ArrayList<Object>();
			layers.add(new VideoSelectLayer());
			intentMap.put("layers", layers);
		}
		showLayeredPage(new Intent(), intentMap, page);
	}

	/**
	 * All three sections start hidden. When the video switch is off, only the incompatible
	 * placeholder shows, sized to placeholder height (and width too when settings.visible is
	 * false), with text chosen by the blocking key, and the method returns. Otherwise the play
	 * count, duration, click handler, size and thumbnail are bound.
	 */
	public static void bindVideoCard(final VideoSettings settings) {
		final int tagKey = R.id.kt_tag;
		Context context = SdkCore.getAppContext();
		final View videoLayout = settings.container.findViewById(R.id.lanvotec_video_layout);
		View placeholderLayout = settings.container.findViewById(R.id.kt_video_incompatible_placeholder);
		View videoPlaceholder = settings.container.findViewById(R.id.kt_video_placeholder);
		videoLayout.setVisibility(View.GONE);
		videoPlaceholder.setVisibility(View.GONE);
		placeholderLayout.setVisibility(View.GONE);
		FeatureSwitch.SwitchState switchState = FeatureFlags.MediaUtils.getVideoSwitchState();
		if (!switchState.enabled) {
			placeholderLayout.setVisibility(View.VISIBLE);
			android.view.ViewGroup.LayoutParams layoutParams = settings.container.getLayoutParams();
			Resources resources = context.getResources();
			if (!settings.visible) {
				layoutParams.width = resources.getDimensionPixelSize(R.dimen.kt_video_placeholder_width);
			}
			layoutParams.height = resources.getDimensionPixelSize(R.dimen.kt_video_placeholder_height);

			TextView noticeText = (TextView) placeholderLayout.findViewById(R.id.kt_video_placeholder_text);
			if ("osVersion".equalsIgnoreCase(switchState.blockedKey)) {
				noticeText.setText(R.string.kt_system_support);
			} else if ("plugin".equalsIgnoreCase(switchState.blockedKey)) {
				noticeText.setText(R.string.kt_app_version_support);
			}

			return;
		}

		TextView playNumber = (TextView) settings.container.findViewById(R.id.lanvotec_video_play_number);
		View videoPlayButton = settings.container.findViewById(R.id.lanvotec_video_play);
		// The play count comes from the video's timestamp field; without a topic both the count
		// and the play button are hidden.
		if (settings.topic != null) {
			playNumber.setText(Tools.formatCount((int) settings.video.timestamp));
			playNumber.setVisibility(View.VISIBLE);
		} else {
			playNumber.setVisibility(View.GONE);
			videoPlayButton.setVisibility(View.GONE);
		}
		TextView playTime = (TextView) settings.container.findViewById(R.id.lanvotec_video_play_time);
		long duration = settings.video.duration;
		// Durations of videos without a local path are scaled by 1000 before formatting, so 90
		// becomes 90000.
		if (TextUtils.isEmpty(settings.video.path)) {
			duration *= 1000L;
		}
		playTime.setText(TimeFormatter.formatDuration(duration));

		final ImageView videoImage = (ImageView) settings.container.findViewById(R.id.lanvotec_video_image);
		videoLayout.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View view) {
				ArrayList serverUrls = settings.video.urls;
				String localUrl = settings.video.path;
				// Server videos need a network. The toast appears only while ElmeTia is showing,
				// but the click is dropped in both cases.
				if (serverUrls != null && serverUrls.size() > 0 && !SysUtils.isNetworkAvailable(SdkCore.getAppContext())) {
					if (ElmeTia.isShowing()) {
						CommonUtils.showToast(R.string.kt_network_unavailable);
					}
					return;
				}
				if ((serverUrls != null && serverUrls.size() > 0) || localUrl != null) {
					// Picks the page to launch from: the overlay panel's top page, or, when that
					// is a CommunityTopicPage, the top of its own navigator.
					BasePage currentPage = (BasePage) OverlayController.getPanel().getTop();
					if (currentPage instanceof CommunityTopicPage) {
						PageNavigator topicNavigator = ((CommunityTopicPage) currentPage).getPageNavigator();
						if (topicNavigator != null) {
							currentPage = (BasePage) topicNavigator.getTop();
						}
					}
					PageUtils.showVideoPreview(settings.video, settings.topic, currentPage);
				} else {
					// Reached when the video has neither server URLs nor a local path.
					CommonUtils.showToast(R.string.kt_error_150103);
				}
			}
		});
		android.view.ViewGroup.LayoutParams layoutParams = settings.container.getLayoutParams();
		int w = settings.width;
		// Height is the width divided by aspectRatio, e.g. 300 and 1.5 give 300x200.
		int h = (int) (settings.width / settings.aspectRatio);
		layoutParams.width = w;
		layoutParams.height = h;
		settings.container.setLayoutParams(layoutParams);
		String imagePath = settings.video.getThumbnailUrl();
		// With a thumbnail, a matching tag and drawable show the card at once; otherwise the view
		// is retagged and the card stays hidden until the load callback runs. Without a thumbnail
		// the card shows with the generic placeholder.
		if (!TextUtils.isEmpty(imagePath)) {
			final View imageLoadPlaceholder = settings.container.findViewById(R.id.lanvotec_video_imageload_placeholder);
			imageLoadPlaceholder.setVisibility(View.VISIBLE);
			videoImage.setVisibility(View.VISIBLE);
			String existTag = (String) videoImage.getTag(tagKey);
			if (!imagePath.equals(existTag)) {
				videoImage.setImageBitmap(null);
			}
			if (imagePath.equals(existTag) && videoImage.getDrawable() != null) {
				videoLayout.setVisibility(View.VISIBLE);
				videoImage.invalidate();
				imageLoadPlaceholder.setVisibility(View.GONE);
			} else {
				videoImage.setTag(tagKey, imagePath);
				settings.controller.setListener(new BitmapLoadCallback() {

					@Override
					public void onLoadStarted(String path) {
					}

					@Override
					public void onLoadFinished(String path, Bitmap bitmap) {
						if (bitmap != null) {
							videoImage.setImageBitmap(bitmap);
						} else {
							// A failed load clears the tag so the next bind reloads instead of
							// treating the empty view as loaded.
							videoImage.setTag(tagKey, null);
						}
						videoLayout.setVisibility(View.VISIBLE);
						imageLoadPlaceholder.setVisibility(View.GONE);
					}
				});
				// The load flag is the inverse of settings.ready.
				settings.controller.load(
						CommonUtils.appendImageSize(settings.video.getThumbnailUrl(), AppConfig.topicImageWidth, AppConfig.topicImageHeight),
						videoImage, !settings.ready);
			}
		} else {
			videoImage.setVisibility(View.GONE);
			videoLayout.setVisibility(View.VISIBLE);
			videoPlaceholder.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Counts a topic view; the completion callback ignores the result, so failures are not
	 * reported.
	 */
	public static void sendViewStatistic(int topicId) {
		TopicRequests.countTopicView(KTBaseInfo.gameId, topicId, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean successful, Object successObject, Object failureObject) {

			}
		});
	}

	public static void reserved() {
	}

	/**
	 * Spans the list's horizontal extent, starts below the title bar and ends at half the screen
	 * height minus the title height: 1920px high with a 100px title gives top 100 and bottom 860.
	 */
	public static void setPopupBounds(MenuPopup.MenuParams params) {
		params.bounds = new Rect();
		params.bounds.left = LayoutMetrics.listRect.left;
		params.bounds.top = LayoutMetrics.titleRect.height();
		params.bounds.right = LayoutMetrics.listRect.right;
		DisplayMetrics metrics = SdkCore.getAppContext().getResources().getDisplayMetrics();
		params.bounds.bottom = (metrics.heightPixels >> 1) - LayoutMetrics.titleRect.height();
	}

	/**
	 * Removes and forgets previously registered pre-draw listeners, then shows readMore only when
	 * the state is not expanded and the view reports more than 10 lines. lineCount is read from
	 * the current layout, so the result depends on the view having been laid out.
	 */
	public static void collapseLongText(final TextView textView, CharSequence text, final View readMore,
			final ExpandState state, Vector<ViewTreeObserver.OnPreDrawListener> insDrawListener) {
		for (ViewTreeObserver.OnPreDrawListener l : insDrawListener) {
			textView.getViewTreeObserver().removeOnPreDrawListener(l);
		}
		insDrawListener.clear();
		int width = textView.getWidth();
		final int MAX_LINE_COUNT = 10;
		int lineCount = textView.getLineCount();
		Paint tp = textView.getPaint();
		float actualWidth = tp.measureText(textView.getText().toString());
		if (!state.expanded && lineCount > MAX_LINE_COUNT) {

			readMore.setVisibility(View.VISIBLE);
			readMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener removes itself so a second tap cannot run again; setting
					// expanded keeps later rebinds of the same state from collapsing the text.
					v.setOnClickListener(null);
					if (readMore.getVisibility() == View.VISIBLE) {
						textView.setMaxLines(Integer.MAX_VALUE); // show all lines
						readMore.setVisibility(View.GONE);
						state.expanded = true;
					}
				}
			});
		} else {
			readMore.setVisibility(View.GONE);
		}
	}

	public static final void loadImage(String path, ImageLoader controller, ImageView imageView, boolean scrolling) {
		loadImageSized(path, controller, imageView, scrolling, 0);
	}

	/**
	 * A size of 0 means AppConfig.iconSizeSmall, used for both dimensions. An empty path clears
	 * the tag and shows the default head icon, so a later real path is never mistaken for the
	 * loaded one.
	 */
	public static final void loadImageSized(String path, ImageLoader controller, ImageView imageView, boolean scrolling, int size) {
		if (!TextUtils.isEmpty(path)) {
			int url_size = size == 0 ? AppConfig.iconSizeSmall : size;
			controller.load(CommonUtils.appendImageSize(path, url_size, url_size), imageView, !scrolling);
		} else {
			imageView.setTag(R.id.kt_tag, null);
			imageView.setImageResource(R.drawable.lanvotec_default_icon_head);
		}
	}

	/**
	 * Ignores anything that is not a Topic and topics marked removed; the detail page gets the
	 * topic under "model" and a from_topic_list flag.
	 */
	public static final void openTopicDetail(Context context, BasePage page, Object topic) {
		if (topic != null && topic instanceof Topic) {
			Topic topicModel = (Topic) topic;
			if (topicModel.isRemoved()) {
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("from_topic_list", true);
			HashMap<String, Object> intentMap = new HashMap<String, Object>();
			intentMap.put("model", topic);
			BasePage detailPage = new TopicReplyPage(context, intent, intentMap);
			page.presentPage(context, detailPage);
		}
	}

	/**
	 * Years start at 1900. Chinese locales get numeric year, month and day formats with localized
	 * suffixes; others set only a short month name. The popup is five item widths wide and seven
	 * item heights plus the action bar and bottom padding tall.
	 */
	public static void showDateSelector(Context context, View anchor, Handler callback) {
		Resources res = context.getResources();
		DatePicker.DatePickerConfig mConfig = new DatePicker.DatePickerConfig();
		mConfig.minYear = 1900;
		mConfig.layoutId = R.layout.kt_dateselector_container;
		mConfig.padding = R.layout.kt_dateselector_item;
		mConfig.anchor = anchor;
		mConfig.itemHeight = res.getDimensionPixelSize(R.dimen.kt_dateselector_item_height);
		Locale defLoc = Locale.getDefault();
		if (Locale.SIMPLIFIED_CHINESE.getLanguage().equalsIgnoreCase(defLoc.getLanguage())) {
			mConfig.yearFormat = new SimpleDateFormat("yyyy" + res.getString(R.string.kt_time_year));
			mConfig.monthFormat = new SimpleDateFormat("MM" + res.getString(R.string.kt_time_month));
			mConfig.dayFormat = new SimpleDateFormat("dd" + res.getString(R.string.kt_time_day));
		} else {
			mConfig.monthFormat = new SimpleDateFormat("MMM");
		}
		int width_ = res.getDimensionPixelSize(R.dimen.kt_dateselector_item_width) * 5;
		int height_ = mConfig.itemHeight * 7
				+ res.getDimensionPixelSize(R.dimen.kt_dateselector_action_height)
				+ res.getDimensionPixelSize(R.dimen.kt_dateselector_paddingbottom);
		mConfig.popupBounds = new Rect(0, 0, width_, height_);
		int screenHeight = res.getDisplayMetrics().heightPixels;
		// The offset is half the gap between content and screen height: content 1800 on a 1920
		// screen gives -60.
		mConfig.offsetY = (LayoutMetrics.contentRect.height() - screenHeight) / 2;
		new DatePicker().show(context, mConfig, callback);
	}

	/**
	 * The positive button opens the system app-details settings screen for this package; the
	 * negative button has no listener, so it only closes the dialog.
	 */
	public static void showSettingsDialog(final Context context, String title, String message) {
		CustomDialog mDialog = new CustomDialog(context, R.layout.lanvotec_dialog);
		mDialog.setTitle(title);
		mDialog.setMessage(message);
		mDialog.setPositiveButtonRes(R.string.kt_app_settings, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				// This action string is the one behind
				// Settings.ACTION_APPLICATION_DETAILS_SETTINGS.
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				Uri uri = Uri.fromParts("package", context.getPackageName(), null);
				intent.setData(uri);
				context.startActivity(intent);
			}
		});
		mDialog.setNegativeButtonRes(R.string.kt_not_now, null);
		mDialog.show();
	}
}
