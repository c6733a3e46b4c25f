/*
 * Routes named notifications to observers, with each name mapped to one Observable that holds its
 * observers. postNotification hands the event to a Handler on the main looper, so observers run on
 * the main thread whatever thread posted it. Observables left with no observers are removed from
 * the map.
 */
package com.lanvotec.notification;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

@TargetApi(3)
public class NotificationCenter {
	private static Hashtable<String, Observable> observersByName = new Hashtable<String, Observable>();

	/**
	 * Reports itself as always changed, so notifyObservers never skips delivery for lack of a
	 * setChanged call.
	 */
	private static class ChangeableObservable extends Observable {
		@Override
		public boolean hasChanged() {
			return true;
		}

		@Override
		public void setChanged() {
			super.setChanged();
		}
	}

	public synchronized static void addObserver(Observer observer, String name) {
		if (name == null || observer == null) {
			return;
		}
		// The first observer for a name creates its Observable, and later observers join the same
		// one.
		Observable o = observersByName.get(name);
		if (o == null) {
			o = new ChangeableObservable();
		}
		o.addObserver(observer);
		observersByName.put(name, o);
		KTLog.d("KTNotificationCenter", "Added Observer " + observer.getClass().getName() + " for " + name);
	}

	public synchronized static void removeObserver(Observer observer) {
		if (observer == null)
			return;
		// Removes the observer from every name; names left empty are deleted afterwards rather
		// than while iterating over the values.
		Collection<Observable> observables = observersByName.values();
		ArrayList<Observable> mightEmptyObservables = new ArrayList<Observable>();
		for (Observable o : observables) {
			o.deleteObserver(observer);
			if (o.countObservers() == 0) {
				mightEmptyObservables.add(o);
			}
		}
		KTLog.d("KTNotificationCenter", "Removed Observer " + observer.getClass().getName());
		removeEmptyObservables(mightEmptyObservables);
	}

	/**
	 * Removes the name mappings of the given observables that have no observers left.
	 */
	private static void removeEmptyObservables(ArrayList<Observable> observables) {
		if (observables == null || observables.isEmpty())
			return;
		// Finds each observable's name by identity and deletes the first matching key.
		for (Observable o : observables) {
			Enumeration<String> keys = observersByName.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				if (o == observersByName.get(key)) {
					observersByName.remove(key);
					break;
				}
			}
		}
	}

	public synchronized static void removeObserverForName(Observer observer, String name) {
		if (name == null || observer == null) {
			return;
		}
		Observable o = observersByName.get(name);
		if (o != null) {
			o.deleteObserver(observer);
			if (o.countObservers() == 0) {
				observersByName.remove(name);
			}
		}
		KTLog.d("KTNotificationCenter", "Removed Observer " + observer.getClass().getName() + " for " + name);
	}

	/**
	 * Only queues the event; delivery happens later on the main thread in dispatchNotification.
	 */
	public synchronized static void postNotification(NotificationEvent event) {
		handler.obtainMessage(MSG_NOTIFICATION, event).sendToTarget();
	}

	private static void dispatchNotification(NotificationEvent event) {
		if (event == null) {
			return;
		}
		String name = event.name;
		// Events with a null or empty name are dropped, as are names that nobody observes.
		if (TextUtils.isEmpty(name)) {
			return;
		}
		Observable o = observersByName.get(name);
		if (o != null) {
			((ChangeableObservable) o).setChanged();
			o.notifyObservers(event);
			KTLog.d("KTNotificationCenter", "Post Notification " + event);
		}
	}

	public synchronized static void postNotificationByName(String name) {
		if (TextUtils.isEmpty(name)) {
			return;
		}
		postNotification(new NotificationEvent(name));
	}

	private static Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NOTIFICATION:
				NotificationEvent event = (NotificationEvent) msg.obj;
				dispatchNotification(event);
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run too, which does nothing in
			// the base class.
			return false;
		}
	});
	private static final int MSG_NOTIFICATION = 1;
}
