/*
 * Keeps the logged-in player in a static UserModel and routes the login methods through one result
 * handler. Each login method may first save an SsoLoginUser describing how to log in again, then
 * sends one AccountApi request and passes the response to handleLoginResult. handleLoginResult
 * stores last-login fields, calls setCurrentUser and then the caller's listener. setCurrentUser
 * compares the old and new user, persists the new one as Base64-encoded JSON under
 * "kt_login_user", and posts login, logout, status and avatar notifications. showLogin posts
 * LoginSettings to the main looper, where showLoginDialog builds the dialog and its first page;
 * finishLogin later closes it, and a DismissListener reports the outcome once "kt.login.dismiss"
 * is posted.
 */
package com.elmetia.account2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.PluginCenter;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefStore;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountPage;
import com.elmetia.account.login.LoginLandingPage;
import com.elmetia.analytics.EventTracker;
import com.elmetia.core.AppConfig;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.core.NetworkUtil;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.model.CountryCode;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.PermissionModel;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.PageNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

@TargetApi(8)
public class LoginManager {
	
	/**
	 * Dialog last opened by showLoginDialog; while it is showing, further showLoginDialog calls
	 * return without doing anything.
	 */
	static LoginDialog loginDialog;

	/**
	 * Null means logged out, and isLoggedIn tests only this field. The reference is replaced only
	 * through setCurrentUser, which also posts the change notifications.
	 */
	private static UserModel currentUser;
	/**
	 * SNS plugin name from the last successful loginWithSnsUser; logoutSns uses it to clear that
	 * plugin's authorization and then resets it to null.
	 */
	private static String snsPlatform;
	/**
	 * When true, most credential logins first save an SsoLoginUser for a later relogin, and
	 * showLoginDialog skips the saved-accounts page.
	 */
	private static boolean externalLogin;
	private static String source;
	/**
	 * Single listener that notifyStatusChanged calls on the main thread; setting a new one
	 * replaces the old.
	 */
	private static KTAccountManager.OnLoginStatusChangedListener statusListener;
	
	/**
	 * Reloads the user saved by persistUser with persist false, so the value just read is not
	 * written back. Login notifications still fire whenever the loaded user differs from
	 * currentUser. Saved SSO accounts are then loaded in the background.
	 */
	final static public void restoreSession(Context context) {
		setCurrentUser(loadUser(context), false);
		SsoAccountManager.loadAccountsAsync(context, false, null);
	}
	
	/**
	 * Handler bound to the main looper: message 0 carries a LoginSettings and opens the dialog, so
	 * showLogin can run on any thread while the views are built on the UI thread. Returning false
	 * also passes the message to the handler's own handleMessage.
	 */
	private static Handler createHandler() {
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what) {
				case 0:
					showLoginDialog((LoginSettings) msg.obj);
					break;
				}
				return false;
			}
		});
	}
	
	/**
	 * Collects the login result and reports it to the wrapped listener once the login UI is dismissed.
	 */
	static class DismissListener implements KTAccountManager.KTLoginListener, Observer {
		
		/**
		 * Caller's listener. It is nulled after the first dismiss notification, so the result is
		 * delivered at most once.
		 */
		private KTAccountManager.KTLoginListener listener;
		/**
		 * Last result given to onLoginResult, held until the dialog is dismissed.
		 */
		private boolean resultSuccess;
		private KTUser resultUser;
		private KTError resultError;
		
		DismissListener(KTAccountManager.KTLoginListener listener) {
			this.listener = listener;
			NotificationCenter.addObserver(this, "kt.login.dismiss");
		}

		/**
		 * Only records the result. Nothing reaches the wrapped listener until update runs on
		 * dismissal, and a later call overwrites an earlier one.
		 */
		@Override
		public void onLoginResult(boolean success, KTUser user,
				KTError e) {
			resultUser = user;
			resultSuccess = success;
			resultError = e;
		}

		/**
		 * Unsubscribes first, so only the first notification received is handled. If no success
		 * was recorded but a user is logged in anyway, this counts as success with the current
		 * user. A failure without an error becomes "Cancelled": a dismissal with nothing recorded
		 * and nobody logged in gives (false, null, Cancelled).
		 */
		@Override
		public void update(Observable observable, Object data) {
			NotificationCenter.removeObserver(this);
			
			if(((NotificationEvent)data).matchesName("kt.login.dismiss") && listener != null) {
				if (!resultSuccess) {
					resultSuccess = isLoggedIn();
					if (resultSuccess) {
						resultUser = getCurrentUser().toUser();
					}
				}
				if (!resultSuccess && resultError == null) {
					final String noError = "Cancelled";
					resultError = new KTError(noError, noError, noError);
				}
				
				listener.onLoginResult(resultSuccess, resultUser, resultError);
			}
			
			// Clears the held result and drops the listener so this instance cannot report again.
			resultSuccess = false;
			resultError = null;
			resultUser = null;
			listener = null;
		}
	}
	
	/**
	 * Answers through the listener at once in two cases: the base info has been parsed and marks
	 * the feature inactive, or a user is already logged in. Otherwise it wraps the listener in a
	 * DismissListener and posts the settings to the main thread. pageCount 1 tells finishLogin to
	 * close the whole dialog rather than pop pages.
	 */
	public static void showLogin(boolean canCancel, int requestCode, KTAccountManager.KTLoginListener listener) {
		if (KTBaseInfo.isParsed() && !KTBaseInfo.isActive()) {
			if (listener != null) {
				String msg = "ElmeTia Feature is disabled in portal side";
				listener.onLoginResult(false, null, new KTError(msg, msg, msg));
			}
			
			return;
		}
		
		if (isLoggedIn()) {
			if (listener != null) {
				listener.onLoginResult(true, getCurrentUser().toUser(), null);
			}
			
			return;
		}
		
		// The wrapper subscribes to the dismiss notification in its constructor, before any dialog
		// exists.
		listener = new DismissListener(listener);
		
		LoginSettings settings = new LoginSettings();
		settings.cancelable = canCancel;
		settings.registerEnabled = false;
		settings.loginListener = listener;
		settings.autoLoginEnabled = true;
		settings.loginListener = listener;
		settings.requestCode = requestCode;
		settings.pageCount = 1;
		
		// A new main-looper handler on each call; sendMessage only queues the message, so the
		// dialog opens after this method returns, even when called on the UI thread.
		Handler handler = createHandler();
		handler.sendMessage(handler.obtainMessage(0, settings));
	}
	
	/**
	 * Returns at once while a dialog is already showing. The SDK app context is later cast to
	 * Activity for its inflater, so that context has to be an Activity when this runs.
	 */
	public static void showLoginDialog(LoginSettings loginSettings) {
		if (loginDialog != null && loginDialog.isShowing()) {
			return;
		}
		
		Context context = SdkCore.getAppContext();
		Resources r = context.getResources();
		
		// Frame aspect ratio from two integer resources. Dividing by a float keeps the fraction:
		// values 4 and 3 give about 1.33 rather than integer 1.
		LayoutMetrics.scale = r.getInteger(R.integer.kt_frame_ratio_standalone_long) / 
				(float) r.getInteger(R.integer.kt_frame_ratio_standalone_short);
		LayoutMetrics.margin = r.getDimensionPixelSize(R.dimen.kt_frame_padding_standalone);
		LayoutMetrics.navbarEnabled = false;
		LayoutMetrics.layout(context);
		
		final int frameWidth = LayoutMetrics.contentRect.width();
		final int frameHeight = LayoutMetrics.contentRect.height();
		
		// Saved accounts read synchronously; the raw list goes to AccountPage as "userModels".
		ArrayList accounts = 
				SsoAccountManager.loadAccounts(SdkCore.getAppContext(), true);
		
		BasePage initPage;
		final PageNavigator navigator = new PageNavigator(context);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("login_settings", loginSettings);
		
		Intent intent = new Intent();
		intent.putExtra("pageSource", "show_login");
		
		// The account chooser opens only when saved accounts exist, no login type is locked and
		// external login is off. Every other case starts at the landing page.
		if (accounts != null && accounts.size() != 0 && TextUtils.isEmpty(Tools.getLockLoginType()) && !isExternalLogin()) {
			data.put("userModels", accounts);
			initPage = new AccountPage(context, intent, data);
		} else {
			initPage = new LoginLandingPage(context, intent, data);
		}

		final LoginDialog dialog = new LoginDialog(context, navigator);
		// The first page is pushed before the window is set up; its container is attached to the
		// frame only after show.
		navigator.push(context, initPage, null, null);
		
		Window window = dialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Keeps the dialog for the re-entry check and links it to the settings. callback lets
		// finishLogin dismiss the dialog, and resultHolder is the page finishLogin pops back to.
		loginDialog = dialog;
		loginSettings.callback = dialog;
		loginSettings.resultHolder = initPage;
		
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		final ViewGroup frame = (ViewGroup) inflater.inflate(R.layout.lanvotec_standalone_frame, null);
		dialog.setContent(frame);
		
		View closeButton = frame.findViewById(R.id.kt_close);
		// When not cancelable, the close button is both hidden and disabled.
		if(loginSettings.cancelable) {
			closeButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSafeClick(View v) {
					dialog.dismissDialog(context);
				}
			});
		} else {
			closeButton.setVisibility(View.GONE);
			closeButton.setEnabled(false);
		}
		
		// Sizes the frame to the content rect that LayoutMetrics.layout computed above from the
		// scale and margin set just before it.
		ViewGroup.LayoutParams lp = frame.getLayoutParams();
		lp.width = frameWidth;
		lp.height = frameHeight;
		frame.setLayoutParams(lp);
		
		dialog.show();		

		// The navigator's container goes into the content slot after show, so the pages render
		// inside the sized frame.
		ViewGroup c = (ViewGroup) frame.findViewById(R.id.kt_content);
		c.addView(navigator.getContainer());
		
		EventTracker.trackLoginShown(context);
		
		CommonUtils.notifyIntegrateTaskComplete("standalone_login");
	}
	
	/**
	 * Posts "kt.register" carrying the current user. handleLoginResult calls it after
	 * setCurrentUser, so the object is the newly logged-in user.
	 */
	private static void notifyRegister() {
		NotificationEvent evt = new NotificationEvent("kt.register");
		evt.obj = getCurrentUser();
		NotificationCenter.postNotification(evt);
	}
	
	/**
	 * If asked to wait while base info is unparsed, registers a one-shot observer and returns 0
	 * without sending a request. The retry passes false, so it cannot wait again. Otherwise it
	 * logs out any current user and its SNS authorization, then logs in by game user id without
	 * persisting the session or last-login fields. It returns what AccountApi.gameUserLogin
	 * returns.
	 */
	public static final int loginGameUser(
		final String gameUserId, final boolean waitForBaseInfo,
		final KTAccountManager.KTGameUserLoginListener listener) {
		// Defer the login until the base info has been received.
		if(waitForBaseInfo && !KTBaseInfo.isParsed()) {
			Observer bi = new Observer() {

				@Override
				public void update(Observable observable, Object data) {
					// Ignores every notification except "kt.bi.updated"; only that one
					// unsubscribes the observer and retries.
					if(data == null || !(data instanceof NotificationEvent)
							|| !((NotificationEvent)data).matchesName("kt.bi.updated")) {
						return;
					}
					
					NotificationCenter.removeObserver(this);
					loginGameUser(gameUserId, false, listener);
				}
			};
			
			NotificationCenter.addObserver(bi, "kt.bi.updated");
			return 0;
		}
		
		if(isExternalLogin()) {
			final SsoLoginUser su = new SsoLoginUser();
			// Writes a type-4 relogin entry keyed by the game user id before the request, so the
			// entry exists even if the login fails.
			su.loginType = 4;
			su.gameUserId = gameUserId;
			su.save(SdkCore.getAppContext());
		}
		
		if(isLoggedIn())
			logoutSns();
		
		// Adapts the plain login result to the game-user listener, adding the id the caller
		// passed.
		final KTAccountManager.KTLoginListener loginListener = new KTAccountManager.KTLoginListener() {

				@Override
				public void onLoginResult(boolean success, KTUser user, KTError e) {
					if(listener != null)
						listener.onLoginResult(success, gameUserId, user, e);
				}
		};

		return AccountApi.gameUserLogin(gameUserId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest sender,
			                                 boolean success, Object successObj,
			                                 Object failObj) {
				// persist false makes the user current without writing it or any last-login fields
				// to preferences.
				handleLoginResult(success, successObj, failObj, loginListener, false);
				
				if(success) {
					CommonUtils.notifyIntegrateTaskComplete("game_login");
					
					// successObj is cast only on success, where it holds the UserModel. A new
					// account gets both "kt.register" from handleLoginResult and
					// "kt.register.dispatch" here.
					UserModel user = (UserModel) successObj;
					if(user.newRegistered){
						NotificationCenter.postNotificationByName("kt.register.dispatch");
					}
				}
			}
		});
	}
	
	
	/**
	 * With external login on, saves a type-2 entry holding the username and password, then logs in
	 * with persistence through handleLoginResult.
	 */
	final public static int loginWithUsername(final String username, final String password, 
			final KTAccountManager.KTLoginListener listener) {
		
		if(isExternalLogin()) {
			final SsoLoginUser su = new SsoLoginUser();
			su.loginType = 2;
			su.username = username;
			su.password = password;
			su.save(SdkCore.getAppContext());
		}
		
		KTNetRequestAdapter callback = new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest sender, boolean success, Object successObj, Object failObj) {
				handleLoginResult(success, successObj, failObj, listener);
			}
		};
		
		return AccountApi.usernameLogin(username, password, callback);
	}
	
	/**
	 * Saves no relogin entry even with external login on; the verification code is passed as an
	 * int.
	 */
	public static final int loginWithPhoneCode(final String regionCode, final String phone, final int code,
			final KTAccountManager.KTLoginListener listener) {
		
		KTNetRequestAdapter callback = new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest sender, boolean success, Object successObj, Object failObj) {
				handleLoginResult(success, successObj, failObj, listener);
			}
		};
		
		return AccountApi.phoneCodeLogin(regionCode, phone, code, callback);
	}

	/**
	 * countryCode must be non-null, since both the relogin entry and the request dereference it.
	 * The verify code is saved as the entry's password; the token is sent but not saved.
	 */
	final public static int loginWithPhoneToken(final CountryCode countryCode,
			final String phoneNumber, 
			final String verifyCode,
			final String verifyToken,
			final KTAccountManager.KTLoginListener listener) {
		if(isExternalLogin()) {
			final SsoLoginUser su = new SsoLoginUser();
			su.loginType = 5;
			su.phone = phoneNumber;
			su.password = verifyCode;
			su.countryCode = countryCode.countryCode;
			su.save(SdkCore.getAppContext());
		}
		
		KTNetRequestAdapter callback = new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest sender, boolean success, Object successObj, Object failObj) {
				handleLoginResult(success, successObj, failObj, listener);
			}
		};
		
		return AccountApi.phoneTokenLogin(countryCode.countryCode, phoneNumber, verifyCode, verifyToken, callback);
	}
	
	/**
	 * Saves the same type-5 relogin entry as loginWithPhoneToken, but the request carries no
	 * token.
	 */
	final public static int loginWithPhone(final CountryCode countryCode,
			final String phoneNumber, 
			final String verifyCode,
			final KTAccountManager.KTLoginListener listener) {
		if(isExternalLogin()) {
			final SsoLoginUser su = new SsoLoginUser();
			su.loginType = 5;
			su.phone = phoneNumber;
			su.password = verifyCode;
			su.countryCode = countryCode.countryCode;
			su.save(SdkCore.getAppContext());
		}
		
		KTNetRequestAdapter callback = new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest sender, boolean success, Object successObj, Object failObj) {
				handleLoginResult(success, successObj, failObj, listener);
			}
		};
		
		return AccountApi.phoneLogin(countryCode.countryCode, phoneNumber, verifyCode, callback);
	}
	
	/**
	 * Saves the same type-2 entry as loginWithUsername; only the API call differs.
	 */
	final public static int loginWithAccount(final String account, final String password,
	                                        final KTAccountManager.KTLoginListener listener) {
		if(isExternalLogin()) {
			final SsoLoginUser su = new SsoLoginUser();
			su.loginType = 2;
			su.username = account;
			su.password = password;
			su.save(SdkCore.getAppContext());
		}
		
		KTNetRequestAdapter callback = new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest sender, boolean success, Object successObj, Object failObj) {
				handleLoginResult(success, successObj, failObj, listener);
			}
		};
		
		return AccountApi.accountLogin(account, password, callback);
	}
	
	/**
	 * Registers the account (a username or an email) with the password; the player is then logged
	 * in with it, as after loginWithAccount.
	 */
	final public static int register(final String account, final String password,
	                                 final KTAccountManager.KTLoginListener listener) {
		// The entry is saved before the request, so it is kept even if registration fails.
		if(isExternalLogin()) {
			final SsoLoginUser su = new SsoLoginUser();
			su.loginType = 2;
			su.username = account;
			su.password = password;
			su.save(SdkCore.getAppContext());
		}
		
		KTNetRequestAdapter callback = new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest sender, boolean success, Object successObj, Object failObj) {
				handleLoginResult(success, successObj, failObj, listener);
			}
		};
		
		return AccountApi.register(account, password, callback);
	}
	
	/**
	 * Logs in with the account of this device. There is no listener: the result shows in the
	 * "kt.login" notification.
	 */
	final public static int quickLogin() {
		// Saves a type-1 relogin entry, but only when external login is on.
		saveQuickLoginUser();
		
		KTNetRequestAdapter callback = new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest sender, boolean success, Object successObj, Object failObj) {
				handleLoginResult(success, successObj, failObj, null);
			}
		};
		
		// The generated device id identifies the account. With a null listener, the result is seen
		// only through setCurrentUser's notifications.
		return AccountApi.quickLogin(SysUtils.generateDeviceId(SdkCore.getAppContext()), callback);
	}
	
	/**
	 * Saves a type-6 relogin entry holding the email and password when external login is on.
	 */
	final public static int loginWithEmail(final String email, final String password,
	                                         final KTAccountManager.KTLoginListener listener) {
		if(isExternalLogin()) {
			final SsoLoginUser su = new SsoLoginUser();
			su.loginType = 6;
			su.email = email;
			su.password = password;
			su.save(SdkCore.getAppContext());
		}
		
		KTNetRequestAdapter callback = new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest sender, boolean success, Object successObj, Object failObj) {
				handleLoginResult(success, successObj, failObj, listener);
			}
		};
		
		return AccountApi.emailLogin(email, password, callback);
	}

	/**
	 * user must be non-null. On success the platform is remembered for logoutSns, and the profile
	 * is then filled from the SNS account in the background.
	 */
	final public static int loginWithSnsUser(final String snsType,
	                                         final KTSNSUser user,
	                                         final KTAccountManager.KTLoginListener listener) {
		if(isExternalLogin()) {
			final SsoLoginUser su = new SsoLoginUser();
			su.loginType = 3;
			su.snsType = snsType;
			su.snsUserId = user.getUserId();
			su.save(SdkCore.getAppContext());
		}
		
		final String userId = user.getUserId();
		
		KTNetRequestAdapter callback = new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest sender, boolean success, Object successObj, Object failObj) {
				if (success) {
					// Set before handleLoginResult, so the platform is already recorded when the
					// listener runs.
					snsPlatform = snsType;
				}
				
				if (failObj != null) {
					((KTError)failObj).context = userId;
				}
				
				handleLoginResult(success, successObj, failObj, listener);
				if (success) {
					// A copy is passed, so syncSnsProfile edits a detached profile; the current
					// user changes only when the later save succeeds.
					syncSnsProfile(((UserModel) successObj).copy(), user, false);
				}
			}
		};
		
		return AccountApi.snsLogin(snsType, userId, callback);
	}

	/**
	 * Runs the SNS plugin authorization. When it yields an account, the method logs in with that
	 * account's user; failures are turned into a KTError by onSnsAuthError.
	 */
	final public static void authorizeSns(final String snsPlatform, final KTAccountManager.KTLoginListener listener) {
		KTSNS.authorize(SdkCore.getAppContext(), snsPlatform, new KTPluginExecutor.CallbackAdapter() {
			@Override
			public void onExecutionSuccess(Object obj) {
				KTSNSAccount account = (KTSNSAccount) obj;				
				if (account != null) {
					loginWithSnsUser(snsPlatform, account.toSNSUser(), listener);
				} else {
					// Here obj is null, so the cast passes null and onSnsAuthError reports the
					// fixed "SNS Plugin Error".
					onSnsAuthError((KTPluginError) obj, listener);
				}
			}

			@Override
			public void onExecutionFailure(KTPluginError obj) {
				onSnsAuthError(obj, listener);
			}
		});
	}
	
	/**
	 * Copies description, failure reason, recovery suggestion and code from the plugin error;
	 * without one it builds a fixed message. Does nothing without a listener.
	 */
	private static final void onSnsAuthError(KTPluginError err, KTAccountManager.KTLoginListener l) {
		if (l != null) {
			if (err != null) {
				KTError kerr = new KTError(err.description, err.failureReason, err.recoverySuggestion);
				kerr.code = err.code;
				l.onLoginResult(false, null, kerr);	
			} else {
				final String msg = "SNS Plugin Error";
				KTError kerr = new KTError(msg, msg, msg);
				l.onLoginResult(false, null, kerr);
			}
		}	
	}
	
	
	/**
	 * Hands the identifier back with the result; on failure failObj is cast to KTError.
	 */
	final public static void resetPassword(final String identifier, 
	                                       final ElmeTiaAPIInternal.OnResetPasswordListener listener) {
		AccountApi.resetPassword(identifier, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest sender,
			                                 boolean success, Object successObj,
			                                 Object failObj) {
				if (listener == null) return;
				
				if (success) {
					listener.onResetPasswordResult(true, identifier, null);
				} else {	
					KTError e = (KTError) failObj;
					listener.onResetPasswordResult(false, identifier, e);
				}
			}
		});
	}
	
	/**
	 * Needs a logged-in user, otherwise it fails at once with unauthorizedError. It saves a copy
	 * of the current user with the new nickname and does not update the current user itself.
	 */
	final public static void setNickname(final String nickname, final KTAccountManager.OnSetNicknameListener listener) {
		if (!isLoggedIn()) {
			if (listener != null) {
				listener.onSetNicknameResult(false, nickname, null, unauthorizedError());
			}
			
			return;
		}
		
		final UserModel profile = getCurrentUser().copy();
		profile.nickname = nickname;
		
		AccountApi.saveProfile(profile, null, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest sender,
			                                 boolean success, Object successObj,
			                                 Object failObj) {
				if (listener == null) return;
				
				if (success) {
					UserModel model = (UserModel) successObj;
					listener.onSetNicknameResult(true, nickname, model.toUser(), null);
				} else {
					KTError e = (KTError) failObj;
					listener.onSetNicknameResult(false, nickname, null, e);
				}
			}
		});
	}

	/**
	 * Checks in order: logged in, gender within 0..2, a decodable avatar file, then at least one
	 * change. Gender 0 with an empty nickname and no image fails as "Invalid parameter", so 0
	 * counts as no change; parameter errors use code -2.
	 */
	final public static void updateProfile(final String nickname, final String headImagePath, final int gender, 
			final KTAccountManager.OnUpdateProfileListener listener) {
		if (!isLoggedIn()) {
			if (listener != null) {
				listener.onUpdateProfileResult(false, null, unauthorizedError());
			}
			
			return;
		}
		
		if (gender < 0 ||  gender > 2) {
			if (listener != null) {
				listener.onUpdateProfileResult(false, null, new KTError(-2, "Invalid parameter:gender " + gender));
			}
			
			return;
		}

		byte[] headBmp = null;
		
		if (!TextUtils.isEmpty(headImagePath)) {
			// Loads the image with topicImageHeight passed as both bounds before JPEG encoding. A
			// null bitmap rejects the path.
			Bitmap bmp = BitmapUtil.optimizeBitmap(headImagePath, AppConfig.topicImageHeight, AppConfig.topicImageHeight);
			if (bmp == null) {
				if (listener != null) {
					listener.onUpdateProfileResult(false, null, 
							new KTError(-2, "Invalid parameter:avatarPath " + headImagePath));
				}
				
				return;
			}
			
			headBmp  = BitmapUtil.bitmapToJpeg(bmp);
		}

		if (TextUtils.isEmpty(nickname) && gender == 0 && headBmp == null) {
			if (listener != null) {
				listener.onUpdateProfileResult(false, null, new KTError(-2, "Invalid parameter"));
			}
			
			return;
		}
		
		// A fresh model, not a copy of the current user, so only gender and nickname are set in
		// the request.
		final UserModel profile = new UserModel();
		profile.gender = gender;
		profile.nickname = nickname;
		
		AccountApi.saveProfile(profile, headBmp, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest sender,
			                                 boolean success, Object successObj,
			                                 Object failObj) {
				if (success) {
					UserModel model = (UserModel) successObj;
					if (listener != null) {
						listener.onUpdateProfileResult(true, model.toUser(), null);
					}
					// A successful save with a non-empty nickname sets the
					// "kt_set_nickname_enable" preference to true.
					if (!TextUtils.isEmpty(profile.nickname)) {
						PrefStore.putBoolean(SdkCore.getAppContext(), "kt_set_nickname_enable", true);
					}
				} else {
					KTError e = (KTError) failObj;
					if (listener != null) {
						listener.onUpdateProfileResult(false, null, e);
					}
				}
			}
		});
	}
	
	/**
	 * Fetches the SNS profile and copies city, gender and nickname onto the given profile. It
	 * saves with the avatar when the SNS gives one and the profile has none; otherwise it saves
	 * only when a nickname is required or overwriting is asked and the SNS has a nickname. A
	 * successful save copies five fields onto the current user, stores it and posts one change
	 * notification per field. Plugin failure is ignored.
	 */
	private static void syncSnsProfile(final UserModel profile, 
			final KTSNSUser sns,
	                                   final boolean overwriteNickname) {
		KTSNS.requestUserInfo(SdkCore.getAppContext(), sns.getSnsType(), new KTPluginExecutor.CallbackAdapter() {
			@Override
			public void onExecutionSuccess(Object obj) {
				final KTNetRequestAdapter adapter = new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest sender,
					                                 boolean success,
					                                 Object successObj,
					                                 Object failObj) {
						if (success) {
							UserModel m = (UserModel) successObj;
							UserModel current = LoginManager.getCurrentUser();
							// Nothing is applied when the response is empty or no user is logged
							// in any more, for example after a logout during the request.
							if (m == null || current == null) return;
							
							current.headUrl = m.headUrl;
							current.city = m.city;
							current.gender = m.gender;
							current.nickname = m.nickname;
							current.username = m.username;
							
							// Persisted explicitly because the fields are edited in place and
							// setCurrentUser is not called.
							LoginManager.saveCurrentUser(SdkCore.getAppContext());
							
							NotificationCenter.postNotificationByName("kt.avatar.changed");
							NotificationCenter.postNotificationByName("kt.gender.changed");
							NotificationCenter.postNotificationByName("kt.city.changed");
							NotificationCenter.postNotificationByName("kt.nickname.changed");
							NotificationCenter.postNotificationByName("kt.username.changed");
						} else {
							KTError e = (KTError) failObj;
							KTLog.d("KTLoginManager", "setValueAndEventNickName.netUserAccountModifyprofile failed, errorCode = " + e.code);
						}
					}
				};
				
				KTSNSUser sns = (KTSNSUser) obj;
				
				profile.city = sns.getCity();
				profile.gender = sns.getGender();
				KTLog.v("KTLoginManager", "syncSNS:sns.nickname=" + sns.getNickname());
				profile.nickname = sns.getNickname();
				KTLog.v("KTLoginManager", "syncSNS:user.nickname=" + profile.nickname);
				
				String headUrl = sns.getLargeAvatarUrl();
				// Falls back to the normal avatar URL when no large one is given.
				if (TextUtils.isEmpty(headUrl)) headUrl = sns.getAvatarUrl();
				
				// Upload the SNS avatar only when the user has none yet.
				if (!TextUtils.isEmpty(headUrl) && 
				    TextUtils.isEmpty(profile.headUrl)) {
					BitmapLoader loader = new BitmapLoader();
					loader.setSkipResolver(true);
					loader.loadWithDefaultSize(headUrl, new BitmapLoadCallback() {
						@Override
						public void onLoadStarted(String url) {
						}

						@Override
						public void onLoadFinished(String url, Bitmap bmp) {
							// A failed download still saves the profile, only without image data.
							byte[] data = null;
							if (bmp != null) {
								data = BitmapUtil.bitmapToJpeg(bmp, AppConfig.imageQuality);
							}
							
							AccountApi.saveProfile(profile, data, adapter);
						}
					});
						
				} else if ((profile.requireNickname || overwriteNickname) && 
				           !TextUtils.isEmpty(sns.getNickname())) {
					// Reached only when no avatar is uploaded; when neither condition holds,
					// nothing is saved.
					AccountApi.saveProfile(profile, null, adapter);
				}
			}

			@Override
			public void onExecutionFailure(KTPluginError obj) {
				
			}
		});
	}
		
	final public static UserModel getCurrentUser() {
		return currentUser;
	}
	
	final public static boolean saveCurrentUser(Context context) {
		return persistUser(context, getCurrentUser());
	}
	
	/**
	 * Writes the user as UTF-8 JSON, Base64-encoded, under "kt_login_user" and records it as an
	 * SSO account; a null user removes the key and returns true. Returns false without writing
	 * when loginUserId is set, or when encoding or saving throws.
	 */
	final public static boolean persistUser(Context context, UserModel user) {
		if(user != null) {
			if(!TextUtils.isEmpty(user.loginUserId)) {
				return false;
			}
			
			try {
				PrefStore.putString(context, "kt_login_user", 
						Base64.encodeToString(user.toJSON().toString().getBytes("utf-8"), Base64.DEFAULT));
				SsoAccountManager.saveAccountInfo(context, user);
			} catch(Exception e) {
				return false;
			}
		} else {
			PrefStore.remove(context, "kt_login_user");
		}
		
		return true;
	}
	
	/**
	 * Reverses persistUser: Base64, then UTF-8, then JSON. A missing or unreadable value gives
	 * null, which restoreSession turns into a logged-out state.
	 */
	final private static UserModel loadUser(Context context) {
		SharedPreferences prefs = PrefStore.getPrefs(context);
		String loginUserString = prefs.getString("kt_login_user", null);
		if(!TextUtils.isEmpty(loginUserString)) {
			try {
				byte[] c = Base64.decode(loginUserString, Base64.DEFAULT);
				loginUserString = new String(c, "utf-8");
				
				return UserModel.createFromJSON(new JSONObject(loginUserString));
			} catch(Exception e) {
				KTLog.e("KTLoginManager", "loadUserInfo failed", e);
			}
		}
		return null;
	}

	/**
	 * Persists by default; restoreSession and the non-persisting login result pass false instead.
	 */
	final static public void setCurrentUser(UserModel loginUser) {
		setCurrentUser(loginUser, true);
	}
	
	/**
	 * Replaces the URL and calls clearAvatar on the current user in place, then posts
	 * "kt.avatar.changed"; does nothing when no user is logged in.
	 */
	final static public void updateAvatar(String headUrl) {
		UserModel model = LoginManager.getCurrentUser();
		if (model != null) {
			model.headUrl = headUrl;
			model.clearAvatar();
			
			NotificationEvent evt = new NotificationEvent("kt.avatar.changed");
			NotificationCenter.postNotification(evt);
		}
	}
		
	/**
	 * Login status changes when the reference changes, or, with both users non-null, when userId
	 * differs. Setting a refreshed copy of the same user therefore posts no login events. The old
	 * user's userId must be non-null for this comparison.
	 */
	final static public void setCurrentUser(UserModel loginUser, boolean persist) {
		KTLog.v("LanvotecAccount", "setLoginUser:" + loginUser);
		boolean statChanged = (currentUser != loginUser);
		if (currentUser != null && loginUser != null) {
			statChanged = !currentUser.userId.equals(loginUser.userId);
		}
		// The avatar counts as changed whenever either user is null. Otherwise headUrl is compared
		// in both directions: two null URLs count as unchanged, while a null and a set URL count
		// as changed.
		boolean avatarChanged = true;
		if (currentUser == null || loginUser == null) {
			avatarChanged = true;
		} else if ((currentUser.headUrl != null && !currentUser.headUrl.equals(loginUser.headUrl)) ||
				   (loginUser.headUrl != null && !loginUser.headUrl.equals(currentUser.headUrl))) {
			avatarChanged = true;
		} else {
			avatarChanged = false;
		}
		// The field is set before any notification, so observers calling getCurrentUser or
		// isLoggedIn see the new state.
		currentUser = loginUser;
		Context context = SdkCore.getAppContext();
		if(persist && context != null) {
			LoginManager.persistUser(context, loginUser);
		}
		
		// Posts "kt.login" or "kt.logout", followed by "kt.loginstatus.changed", each carrying the
		// new user.
		if(statChanged){
			NotificationEvent evt = null;
			if(loginUser != null) {
				evt = new NotificationEvent("kt.login");
			} else {
				evt = new NotificationEvent("kt.logout");
			}
			evt.obj = loginUser;
			NotificationCenter.postNotification(evt);
			evt = new NotificationEvent("kt.loginstatus.changed");
			evt.obj = loginUser;
			NotificationCenter.postNotification(evt);
		}
		
		if(avatarChanged){
			NotificationCenter.postNotification(new NotificationEvent("kt.avatar.changed"));
		}
		
	}
	
	/**
	 * The last-login getters read keys that handleLoginResult writes only when persisting; each
	 * returns null if the key was never stored.
	 */
	final static public String getLastLoginUsername() {
		return 	PrefStore.getPrefs(SdkCore.getAppContext()).getString("kt_last_login_username", null);
	}
	
	final static public String getLastLoginEmail() {
		return 	PrefStore.getPrefs(SdkCore.getAppContext()).getString("kt_last_login_email", null);
	}
	
	final static public String getLastLoginRegionCode() {
		return PrefStore.getPrefs(SdkCore.getAppContext()).getString("kt_last_login_phone_regioncode", null);
	}
	
	final static public String lastPhoneNumber() {
		return PrefStore.getPrefs(SdkCore.getAppContext()).getString("kt_last_login_phonenumber", null);
	}
	
	/**
	 * Persisting form, used by every login method here except loginGameUser.
	 */
	final public static void handleLoginResult(boolean success, Object successObj, Object failObj, KTAccountManager.KTLoginListener listener) {
		handleLoginResult(success, successObj, failObj, listener, true);
	}
	
	/**
	 * On success, stores each non-empty contact field as a last-login value, so an empty field
	 * keeps the older value. It then sets the current user, requests permissions, posts
	 * "kt.register" for new accounts and reports to the listener. On failure, codes 150101 and
	 * 150104 also clear the current user before the listener gets the error.
	 */
	final public static void handleLoginResult(boolean success, Object successObj, Object failObj, KTAccountManager.KTLoginListener listener, boolean persist) {
		if (success) {
			UserModel loginUser = (UserModel) successObj;
			if(persist) {
				SharedPreferences.Editor editor = PrefStore.getEditor(SdkCore.getAppContext());
				if(!TextUtils.isEmpty(loginUser.username))
					editor.putString("kt_last_login_username", loginUser.username);
				if(!TextUtils.isEmpty(loginUser.email))
					editor.putString("kt_last_login_email", loginUser.email);
				if(!TextUtils.isEmpty(loginUser.phoneRegionCode))
					editor.putString("kt_last_login_phone_regioncode", loginUser.phoneRegionCode);
				if(!TextUtils.isEmpty(loginUser.phoneNumber))
					editor.putString("kt_last_login_phonenumber", loginUser.phoneNumber);
				
				PrefStore.commit(editor);
			}
			
			LoginManager.setCurrentUser(loginUser, persist);
			PermissionModel.requestPermissions();
			
			//从服务端获取注册标志，发送通知
			if(success){
				UserModel user = (UserModel) successObj;
				if(user.newRegistered){
					notifyRegister();
				}
			}
			
			if (listener != null) {
				listener.onLoginResult(true, loginUser.toUser(), null);
			}
			return;
		} else {
			// The failure path reads e.code, so callers pass a KTError as failObj.
			KTError e = (KTError) failObj;
			switch (e.code) {
			case 150101:
			case 150104:
				LoginManager.setCurrentUser((UserModel) null);
				break;
			default:
				break;
			}
		}
		
		if (listener != null) {
			listener.onLoginResult(false, null, (KTError)failObj);
		}				
	}

	/**
	 * Logs out and removes the saved user, then asks the remembered SNS plugin, if it is still
	 * registered, to clear its authorization. snsPlatform is reset in both cases.
	 */
	public static final void logoutSns() {
		setCurrentUser((UserModel) null);
		
		if (snsPlatform != null) {
			if (PluginCenter.getPlugin(snsPlatform) != null) {
				KTPluginExecutor.execute(SdkCore.getAppContext(), snsPlatform, "clearAuthorization", null,  null);
			}
			
			snsPlatform = null;
		}
	}

	public static final boolean isLoggedIn() {
		return (currentUser != null);
	}
	
	public static final boolean isExternalLogin() {
		return externalLogin;
	}
	
	public static final void setExternalLogin(boolean enabled) {
		externalLogin = enabled;
	}
	
	/**
	 * The same flag as setExternalLogin: while it is on, each login is recorded for relogin.
	 */
	public static final void setLoginFlag(boolean enabled) {
		setExternalLogin(enabled);
	}
	
	/**
	 * The saved-accounts chooser is skipped in game login mode (isExternalLogin).
	 */
	public static final boolean shouldSkipAccountChoice() {
		return isExternalLogin();
	}
	
	/**
	 * The type-1 entry carries no credentials.
	 */
	public static final void saveQuickLoginUser() {
		if(externalLogin) {
			final SsoLoginUser su = new SsoLoginUser();
			su.loginType = 1;
			su.save(SdkCore.getAppContext());
		}
	}
	
	public static final void setSource(String s) {
		source = s;
	}
	
	/**
	 * Not-logged-in error with code 11101, returned by setNickname and updateProfile.
	 */
	public static final KTError unauthorizedError() {
		final String msg = "UnauthorizeError,please login";
		KTError ktError = new KTError(msg, msg, msg);
		ktError.code = 11101;
		return ktError;
	}
	
    public static void setStatusListener(KTAccountManager.OnLoginStatusChangedListener listener) {
    	statusListener = listener;
    }
    
    /**
     * Delivers on the main thread through a one-off handler. The listener field is read when the
     * message runs, so a listener set in between receives the call. A null user is reported as
     * logged out.
     */
    public static void notifyStatusChanged(final KTUser user) {
    	if (statusListener == null) {
    		return;
    	}
    	
    	new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (user == null) {
					statusListener.onLoginStatusChanged(false, null);
				} else {
					statusListener.onLoginStatusChanged(true, user);
				}
				
				return false;
			}
		}).sendEmptyMessage(0);
    }
    
	public static void finishLogin(final Context context, final LoginSettings loginSettings, final BasePage page) {
		finishLogin(context, loginSettings, page, true);
	}
	
	/**
	 * Always posts "kt.loginregister.finish", and stops there on failure. A single-page flow with
	 * a dialog only dismisses it, leaving DismissListener to report. Otherwise it pops back to
	 * resultHolder and one page further, or calls pushPageSimple when there is none, and reports
	 * success directly to loginListener, which needs a logged-in user.
	 */
	public static void finishLogin(final Context context, final LoginSettings loginSettings, 
			final BasePage page, boolean success) {
		NotificationCenter.postNotificationByName("kt.loginregister.finish");
		
		if (!success) {
			return;
		}
		
		if (loginSettings.pageCount == 1 && loginSettings.callback != null) {
			loginSettings.callback.dismissDialog(context);
		} else {
			if (loginSettings.resultHolder != null) {
				// Pops to resultHolder and then one more page, so resultHolder itself is removed
				// too.
				PageNavigator pn = page.getOwner();
				pn.popTo(context, loginSettings.resultHolder);
				pn.pop(context, null, null);
			} else {
				page.pushPageSimple(context);
			}
			
			if (loginSettings.loginListener != null) {
				loginSettings.loginListener.onLoginResult(true, getCurrentUser().toUser(), null);	
			}
		}
	}

	/**
	 * Returns false when the account feature is off. In email mode binding is needed until an
	 * email is set and its activation is known; otherwise it is needed until a phone number is
	 * set. The current user is read without a null check, so call this only while logged in.
	 */
	public static boolean needsAccountBinding() {
		boolean res = false;
		if (FeatureFlags.accountEnabled) {
			final boolean emailMode = NetworkUtil.isEmailMode();
			final UserModel user = getCurrentUser();
			
			if (emailMode) {
				/* we require the logined user to make sure the email was actived. */
				res = TextUtils.isEmpty(user.email) || !user.emailActiveKnown;
			} else {
				res = TextUtils.isEmpty(user.phoneNumber);
			}
		}
		
		return res;
	}
	
	/**
	 * True when the logged-in player has an email or a phone number bound to the account.
	 */
	public static boolean hasBoundAccount() {
		final UserModel user = getCurrentUser();
		return user != null && (!TextUtils.isEmpty(user.email) || !TextUtils.isEmpty(user.phoneNumber));
	}

	/**
	 * Checks both the event name and the current state, so a stale "kt.login" arriving after a
	 * logout gives false.
	 */
	public static boolean isLoginEvent(NotificationEvent event) {
		return isLoggedIn() && event != null && event.matchesName("kt.login"); 
	}
	
	/**
	 * Also checks the current state, so a "kt.logout" handled after a new login gives false.
	 */
	public static boolean isLogoutEvent(NotificationEvent event) {
		return !isLoggedIn() && event != null && event.matchesName("kt.logout");
	}
}
