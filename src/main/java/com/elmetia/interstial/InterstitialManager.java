/*
 * Decides whether an interstitial ad may be shown for a placement point and, if so, shows it in a
 * full-screen dialog on the main thread. tryShow compares the ad with the row that the Store keeps
 * for that point in a local SQLite database, and it returns early when the stored limit, click or
 * delay rule forbids a show. Otherwise it records the ad in static state and calls
 * showLoginDialog, which posts message 0 to a main-looper Handler that runs showInterstitial. That
 * method pushes an InterstitialPage into the shared PageNavigator, reports the show, and hosts the
 * navigator's container in the dialog. All state is static, and reset tears it down.
 */
package com.elmetia.interstial;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.analytics.EventTracker;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.interstial.api.InterstitialApi;
import com.elmetia.model.InterstitialAd;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.widget.PageNavigator;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

@TargetApi(8)
public class InterstitialManager {
	/**
	 * Created lazily by getPopup; reset destroys and nulls it, so each show after a reset gets a
	 * fresh navigator.
	 */
	private static PageNavigator popup;
	private static InterstitialAd gameInfo;
	/**
	 * Set by a tryShow that passes; cleared by reset, by the close button, or copied from the
	 * page's close callback.
	 */
	public static boolean pending = false;

	private static Handler createHandler()  {
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Message 0 carries ShowParams to showInterstitial. Message 1 resets everything
				// and asks SdkCore for the next interstitial, but only while a show is pending.
				switch (msg.what) {
				case 0:
					showInterstitial((ShowParams)msg.obj);
					break;
				case 1:
					if(InterstitialManager.pending) {
						reset();
						InterstitialManager.pending = false;
						SdkCore.showNextInterstitial();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	public static synchronized PageNavigator getPopup() {
		if (InterstitialManager.popup == null)
			InterstitialManager.popup = new PageNavigator(SdkCore.getAppContext());
		return InterstitialManager.popup;
	}

	public static void tryShow(final int mode, final KTAccountManager.KTLoginListener listener,final InterstitialAd gameInfo,String point,ElmeTia.OnInterstialNotificationEventListener listenerInterstial) {
		if (dialog != null && dialog.isShowing())
			return;

		long endTime = gameInfo.endTime;
		// endTime is compared with System.currentTimeMillis, so it is a millisecond timestamp. An
		// expired ad is dropped before the store is opened.
		if( System.currentTimeMillis() >= endTime ){
			return;
		}

		boolean active = KTBaseInfo.isActive();
		// When the feature is inactive, the login listener, if any, gets a failure with the same
		// message in all three KTError fields.
		if(!active) {
			if(listener != null) {
				String msg = "ElmeTia Feature is disabled in portal side";
				KTError error = new KTError(msg,msg,msg);
				listener.onLoginResult(false,null,error);
			}
			return;
		}

		// The store goes into the static field so that the close callback can update it and reset
		// can close it later.
		Store interstitialStore = new Store(SdkCore.getAppContext());
		store = interstitialStore;
		interstitialStore.open();
		// query returns an empty InterstitialAd when the point has no row, so adId is then null
		// and every rule is skipped.
		InterstitialAd interstitialEntity =  interstitialStore.query(point);
		String adId = interstitialEntity.adId;
		int showLimit = interstitialEntity.showLimit;
		int stopOnClick = interstitialEntity.stopOnClick;
		long showDelay = interstitialEntity.showDelay;
		int showClickCount = interstitialEntity.showCount;
		long currentTime = interstitialEntity.lastShownTime;
		int showAmount = interstitialEntity.priority;
		gameInfo.extraData=point;
		if(adId!=null){
			if(gameInfo.adId.equals(adId)){
				int showLimitCompare = gameInfo.showLimit;
				int stopOnClickCompare = gameInfo.stopOnClick;
				long showDelayCompare = gameInfo.showDelay;
				// Stored counters are used only when the ad id and all three rule settings match.
				// Otherwise the ad is shown with its own values.
				if(showLimitCompare==showLimit&&stopOnClickCompare==stopOnClick&&showDelayCompare==showDelay){
					// With showLimit 1, the ad is skipped once the stored show amount, kept in
					// priority, reaches 1. With showLimit 0 the click and delay rules apply; any
					// other limit applies no rule here.
					if(showLimitCompare==1){
						if(showAmount>=showLimitCompare){
							// Each early return closes the store and clears the static reference,
							// so no database is left open.
							interstitialStore.close();
							store = null;
							return;
						}
					}else if(showLimitCompare==0){
						// With stopOnClick 1, a stored showCount of 1 blocks further shows; the
						// close callback writes that 1 when the page closes with show false.
						if(stopOnClickCompare==1&&showClickCount==1){
							interstitialStore.close();
							store = null;
							return;
						}
						// Example: last shown at 10000 ms with showDelay 5000, a try at 12000 is
						// skipped because 2000 < 5000, and a try at 15000 passes.
						if(System.currentTimeMillis()-currentTime<showDelayCompare)
						{
							interstitialStore.close();
							store = null;
							return;
						}
					}
					// Copies the stored counters into the ad so that the update made on close
					// writes them back along with showCount.
					gameInfo.priority=showAmount;
					gameInfo.lastShownTime =currentTime;
					gameInfo.showCount=showClickCount;
				}
			}
		}
		// The static ad must be set before the message is posted, because showInterstitial reads
		// InterstitialManager.gameInfo rather than its argument.
		pending = true;
		InterstitialManager.gameInfo = gameInfo;
		notificationListener = listenerInterstial;
		showLoginDialog(mode, listener);
	}

	public static void showLoginDialog(int mode, KTAccountManager.KTLoginListener listener) {
		ShowParams sp = new ShowParams();
		sp.showClose = true;
		sp.listener = listener;
		sp.showLoading = false;
		sp.listener = listener;
		sp.mode = mode;

		// Each call makes a new Handler on the main looper. showInterstitial is therefore queued
		// on the UI thread rather than run inside this call.
		Handler handler = createHandler();
		Message msg = handler.obtainMessage(0, sp);
		handler.sendMessage(msg);

		// Tears everything down when a kt.dismiss notification is posted. The observer is kept
		// static so that unregisterAndReset can remove it.
		dismissObserver = new Observer() {

			@Override
			public void update(Observable observable, Object obj) {
				if (obj != null && obj instanceof NotificationEvent) {
					NotificationEvent event = (NotificationEvent) obj;
					if ("kt.dismiss".equals(event.name)) {
						unregisterAndReset();
					}
				}
			}
		};
		NotificationCenter.addObserver(dismissObserver, "kt.dismiss");
	}

	/**
	 * Wraps one SQLite table that holds, per point, the ad id, its rule settings and its counters.
	 * open must be called before insert, update or query, since they use database directly.
	 */
	public static class Store{
		DbHelper dbHelper;
		SQLiteDatabase database;
		public Store(Context context) {
			dbHelper = new DbHelper(context);
		}

		public boolean insert(InterstitialAd gameInfo, String pointStr) {
			String adId = gameInfo.adId;
			int showLimit = gameInfo.showLimit;
			int showAmount =gameInfo.priority;
			long showDelay = gameInfo.showDelay;
			long currentTime = gameInfo.lastShownTime;
			int showClickCount = gameInfo.showCount;
			int stopOnClick =gameInfo.stopOnClick;

			ContentValues values = new ContentValues();
			values.put("point", pointStr);
			values.put("intersitial_id", adId);
			values.put("intersitial_show_limit", showLimit);
			values.put("intersitial_stop_on_click", stopOnClick);

			values.put("intersitial_show_delay", showDelay);
			values.put("intersitial_is_clicked", showClickCount);
			values.put("intersitial_last_show_time", currentTime);
			values.put("intersitial_show_amount", showAmount);

			// SQLiteDatabase.insert returns the new row id, or -1 on error, so only a positive id
			// counts as success.
			long result = database.insert("interstial", null, values);
			if (result > 0) {
				return true;
			} else {
				return false;
			}
		}

		public boolean update(InterstitialAd gameInfo, String pointStr) {
			// Writes only when a row for the point already exists; a missing row returns false and
			// nothing is inserted.
			InterstitialAd result = query(pointStr);
			String adId = result.adId!=null?result.adId:null;
			if (adId == null) {
				return false;
			}
			adId = gameInfo.adId;
			int showLimit = gameInfo.showLimit;
			int showAmount =gameInfo.priority;
			long showDelay = gameInfo.showDelay;
			long currentTime = gameInfo.lastShownTime;
			int showClickCount = gameInfo.showCount;
			int stopOnClick =gameInfo.stopOnClick;
			ContentValues values = new ContentValues();
			values.put("point", pointStr);
			values.put("intersitial_id", adId);
			values.put("intersitial_show_limit", showLimit);
			values.put("intersitial_stop_on_click", stopOnClick);
			values.put("intersitial_show_delay", showDelay);
			values.put("intersitial_is_clicked", showClickCount);
			values.put("intersitial_last_show_time", currentTime);
			values.put("intersitial_show_amount", showAmount);

			String whereClause = "point=?";
			String[] whereArgs = {pointStr};
			int updatedRows = database.update("interstial", values, whereClause, whereArgs);
			if (updatedRows > 0) {
				return true;
			} else {
				return false;
			}
		}

		public InterstitialAd query(String pointStr) {
			InterstitialAd result = new InterstitialAd();
			String sql = "select * from interstial where point=?";
			Cursor cursor = database.rawQuery(sql, new String[] {pointStr});
			// Only the first matching row is read. With no match, every field keeps its default
			// from new InterstitialAd().
			if (cursor.moveToFirst()) {
				result.adId=cursor.getString(cursor.getColumnIndex("intersitial_id"));
				result.showLimit=(cursor.getInt(cursor.getColumnIndex("intersitial_show_limit")));
				result.priority=(cursor.getInt(cursor.getColumnIndex("intersitial_show_amount")));
				result.showDelay=(cursor.getLong(cursor.getColumnIndex("intersitial_show_delay")));
				result.lastShownTime=(cursor.getLong(cursor.getColumnIndex("intersitial_last_show_time")));
				result.showCount=(cursor.getInt(cursor.getColumnIndex("intersitial_is_clicked")));
				result.stopOnClick=(cursor.getInt(cursor.getColumnIndex("intersitial_stop_on_click")));
			}
			cursor.close();
			return result;
		}

		public class DbHelper extends SQLiteOpenHelper {
			public DbHelper(Context context) {
				super(context, "interstial.db", null, 1);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				createTable(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				switch (newVersion) {
				case 1:
					createTable(db);
					break;
				}
			}

			private void createTable(SQLiteDatabase db) {
				// Columns declared varchar get text affinity in SQLite, so numbers are stored as
				// text; query reads them back through getInt and getLong, which convert them.
				db.execSQL("create table interstial("
						+ "point varchar(20) not null, "
						+ "intersitial_id varchar(20) not null, "
						+ "intersitial_show_limit varchar(20) not null, "
						+ "intersitial_stop_on_click varchar(20) not null, "
						+ "intersitial_show_delay varchar(20) not null, "
						+ "intersitial_is_clicked varchar(10) not null, "
						+ "intersitial_last_show_time varchar(20) not null, "
						+ "intersitial_show_amount varchar(20) not null "
						+ ");");
			}
		}

		public void open() {
			// Any earlier connection is closed first, so open can be called again on the same
			// Store.
			if (database != null) {
				if (database.isOpen()) {
					database.close();
				}
			}
			database = dbHelper.getWritableDatabase();
		}

		public void close() {
			database.close();
		}

	}

	/**
	 * Must run on the main thread because it builds and shows a dialog. The context from
	 * SdkCore.getAppContext is cast to Activity to inflate the dialog layout.
	 */
	public static void showInterstitial(final ShowParams showParams) {
		final Context ctx = SdkCore.getAppContext();
		final PageNavigator popup = InterstitialManager.getPopup();
		final InterstitialPage.CloseListener closeListener = new InterstitialPage.CloseListener() {
			@Override
			public void onClose(boolean pending, InterstitialAd gameInfo,boolean show) {
				if(gameInfo != null) {
					if(show){
						if(notificationListener!=null){
							notificationListener.onIntersitialNotificationEvent(gameInfo.extraData, ElmeTia.KTInterstialNotificationEvent.KTInterstialNotificationDidCancel);
						}
						InterstitialManager.pending = pending;
						return ;
					}else{
						gameInfo.showCount=1;
						store.update(gameInfo, gameInfo.extraData);
					}
				}
				unregisterAndReset();
				if(gameInfo == null) {
					InterstitialManager.pending = pending;
					if(showParams.listener != null) {
						String msg = "Cancelled";
						KTError error = new KTError(msg,msg,msg);
						showParams.listener.onLoginResult(false,null,error);
					}
					return;
				}

				// Every action falls into default, which sends DidFinish and still reports
				// Cancelled to the login listener.
				switch(gameInfo.action)
				{
				default:
					if(notificationListener!=null){
						notificationListener.onIntersitialNotificationEvent(gameInfo.extraData, ElmeTia.KTInterstialNotificationEvent.KTInterstialNotificationDidFinish);
					}
					InterstitialManager.pending = pending;
					if(showParams.listener != null) {
						String msg = "Cancelled";
						KTError error = new KTError(msg,msg,msg);
						showParams.listener.onLoginResult(false,null,error);
					}
					break;
				}
			}
		};
		// The page receives its close listener, the current ad and the show settings through this
		// map under fixed keys.
		HashMap<String, Object> tag = new HashMap<String, Object>();
		tag.put("closelistener", closeListener);
		tag.put("gameinfo", InterstitialManager.gameInfo);
		tag.put("setting", showParams);

		Intent param =new Intent();
		String source = "interstitial_notification";
		param.putExtra("pageSource", source);

		InterstitialPage page = new InterstitialPage(SdkCore.getAppContext(), param,tag);
		popup.push(ctx, page, null, null);
		if(notificationListener!=null){
			notificationListener.onIntersitialNotificationEvent(InterstitialManager.gameInfo.extraData, ElmeTia.KTInterstialNotificationEvent.KTInterstialNotificationWillAppear);
		}
		KTNetRequestAdapter requestAdapter = new KTNetRequestAdapter(){
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {

			}
		};
		InterstitialApi.reportShow(InterstitialManager.gameInfo.adId, InterstitialManager.gameInfo.extraData, requestAdapter);

		InterstitialDialog dialog = new InterstitialDialog(ctx, popup);

		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		showParams.dialog = dialog;
		ViewGroup win = (ViewGroup)((Activity)ctx).getLayoutInflater().inflate(R.layout.lanvotec_notice_dialog, null);
		InterstitialManager.dialog =dialog;
		dialog.setContentRoot(win);
		Window pageWin = dialog.getWindow();
		int windowAnimationId = R.style.kt_fade_animation;
		pageWin.setWindowAnimations(windowAnimationId);

		Display d = pageWin.getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
		pageWin.setLayout(d.getWidth(),d.getHeight());
		android.view.WindowManager.LayoutParams p =dialog.getWindow().getAttributes();
		p.width = d.getWidth(); //宽度设置为全屏
		dialog.getWindow().setAttributes(p);

		dialog.show();

		ViewGroup contentView = (ViewGroup)win.findViewById(R.id.lanvotec_notice_dialog_content);

		// The container may still hang in the dialog of an earlier show, and a view can have only
		// one parent, so it is detached before being added.
		ViewGroup oldParent = (ViewGroup)popup.getContainer().getParent();
		if(oldParent != null && oldParent.indexOfChild(popup.getContainer()) != -1) {
			oldParent.removeView(popup.getContainer());
		}
		contentView.addView(popup.getContainer());

		View btnClose = popup.getContainer().findViewById(R.id.kt_close);
		// Close reports DidCancel, clears pending, tears everything down and sends Cancelled to
		// the login listener. With showClose false the button is hidden instead.
		if(showParams.showClose) {
			btnClose.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSafeClick(View v) {
					if(notificationListener!=null){
						notificationListener.onIntersitialNotificationEvent(gameInfo.extraData, ElmeTia.KTInterstialNotificationEvent.KTInterstialNotificationDidCancel);
					}
					InterstitialManager.pending = false;
					unregisterAndReset();

					if(showParams.listener != null) {
						String msg = "Cancelled";
						KTError error = new KTError(msg,msg,msg);
						showParams.listener.onLoginResult(false,null,error);
					}
				}
			});
		} else {
			btnClose.setVisibility(View.GONE);
		}
		EventTracker.report(ctx);
		CommonUtils.notifyIntegrateTaskComplete("interstitial_message");
	}

	static InterstitialDialog dialog;
	static Observer dismissObserver;
	static boolean active = false;
	static long lastShowTime = 0;
	public static Store store;

	/**
	 * Destroys the navigator and dismisses the dialog before dropping the references, then closes
	 * the store. Removing the dismiss observer is left to unregisterAndReset.
	 */
	public static void reset() {
		if(popup != null)
			popup.destroy(SdkCore.getAppContext());
		if(dialog != null)
			dialog.dismissDialog(SdkCore.getAppContext());
		dialog = null;
		gameInfo = null;
		InterstitialManager.pending = false;
		popup = null;
		dismissObserver = null;
		active = false;
		lastShowTime = 0;
		if(store!=null)
		{
			store.close();
			store=null;	
		}
	}

	public static void unregisterAndReset() {
		NotificationCenter.removeObserver(dismissObserver);
		reset();
	}
	/**
	 * Set by each tryShow that passes and read by the callbacks; reset leaves it in place.
	 */
	private static ElmeTia.OnInterstialNotificationEventListener	notificationListener;
}
