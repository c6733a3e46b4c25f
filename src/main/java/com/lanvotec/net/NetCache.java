/*
 * Two-level response cache that sits before the network as a NetConnector and after it as a
 * ResponseListener. execute looks up a KTNetDownloadRequest by its URL key, first in a static
 * insertion-ordered memory map and then in the SQLite store, and returns the cached bytes or null.
 * onResponse stores responses that came from the network. When the memory map reaches 16 entries,
 * the oldest 8 are moved to the database. All state is static, so every NetCache instance shares
 * one map and one store.
 */
package com.lanvotec.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class NetCache implements NetConnector, ResponseListener {
	/**
	 * When putEntry finds this many entries, it first drops entries already written to the
	 * database and then moves the 8 oldest there.
	 */
	static final int LRU_CACHE_MAX_SIZE = 16;
	static final int LRU_CACHE_EVICT_SIZE = LRU_CACHE_MAX_SIZE / 2;

	static final String TAG = "NetCache";

	/**
	 * Static and shared by all instances; execute runs clearExpired at most once per 60,000,000 ms
	 * (about 16.7 hours), and the starting value of 0 makes the first call clean.
	 */
	private static long lastCleanTime = 0;

	/**
	 * Persistent backing for entries that leave the memory map; DbCacheStore is the implementation
	 * used here.
	 */
	interface CacheStore {
		public boolean saveEntries(Collection<CacheEntry> entries);

		public CacheEntry loadEntry(String key,
				KTNetDownloadRequest downloadRequest);

		public boolean clearAll();

		public boolean deleteByPrefix(String urlPrefix);

		public boolean deleteExpired();
	}

	/**
	 * Each operation gets the helper's database, works inside one transaction and closes the
	 * database; the public methods lock on the store instance.
	 */
	static class DbCacheStore implements CacheStore {
		private ExecutorService mExcuter;

		/**
		 * Writes run one at a time in submission order; up to 200 can wait behind the running one,
		 * and beyond that the default policy rejects the task with RejectedExecutionException.
		 */
		private synchronized ExecutorService getExecutor() {
			if (mExcuter == null) {
				mExcuter = new ThreadPoolExecutor(1, 1, 20L,
						TimeUnit.SECONDS, new ArrayBlockingQueue(200));
			}
			return mExcuter;
		}

		public synchronized boolean saveEntries(
				final Collection<CacheEntry> entries) {

			if (entries == null || entries.isEmpty()) {
				return false;
			}

			// Non-expired entries are only counted here, to decide whether a write is worth
			// starting; insertOrUpdate skips expired entries again.
			int saveCount = 0;
			for (CacheEntry entry : entries) {
				if (!entry.isExpired()) {
					saveCount++;
				}
			}

			if (saveCount == 0) {
				return false;
			}

			// database writes are moved off the main thread
			if (Looper.myLooper() == Looper.getMainLooper()) {
				// The caller's collection is read later on the executor thread, so it must not
				// change afterwards; flushToDisk and evictIfFull both pass newly built lists. true
				// is returned before the write has happened.
				getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						insertOrUpdate(entries);
					}
				});
				return true;
			} else {
				insertOrUpdate(entries);
				return true;
			}
		}

		/**
		 * Upserts entries by url in one transaction and returns true even when every entry was
		 * skipped.
		 */
		public synchronized boolean insertOrUpdate(Collection<CacheEntry> entries) {

			if (entries == null || entries.isEmpty()) {
				return false;
			}

			Context context = NetContext.getContext();
			if (context == null) {
				return false;
			}

			CacheDbHelper dbHelper = CacheDbHelper.getInstance(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db == null) {
				return false;
			}

			db.beginTransaction();

			int insertCount = 0;
			int updateCount = 0;

			for (CacheEntry entry : entries) {
				if (entry.isExpired()) {
					continue;
				}

				ContentValues values;
				String url = entry.url;

				// A lookup per url decides between update and insert.
				Cursor c = db.query("cache",
						null, "url=?", new String[] { url }, null, null,
						null);
				boolean containsKey = c != null && c.moveToFirst();
				c.close();

				// Entries with null data or an empty url produce no values and are skipped.
				if ((values = entry.toContentValues()) == null) {
					continue;
				}

				if (containsKey) {
					db.update("cache",
							values, "url=?", new String[] { url });
					updateCount += 1;
				} else {
					db.insert("cache",
							null, values);
					insertCount += 1;
				}
			}

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			KTLog.v(TAG, "[NETCACHE-DBSAVE]inserted=" + insertCount
					+ ",updated=" + updateCount);
			return true;
		}

		synchronized public CacheEntry loadEntry(String url,
				KTNetDownloadRequest downloadRequest) {
			return queryEntry(url, downloadRequest);
		}

		/**
		 * Not locked itself; loadEntry provides the lock. An expired row found here is deleted
		 * from the table whether or not it is still returned.
		 */
		public CacheEntry queryEntry(String url,
				KTNetDownloadRequest downloadRequest) {
			if (url == null) {
				return null;
			}

			Context context = NetContext.getContext();
			if (context == null) {
				return null;
			}

			CacheDbHelper dbHelper = CacheDbHelper.getInstance(context);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			if (db == null) {
				return null;
			}

			db.beginTransaction();
			Cursor result = db.query("cache",
					null, "url=?", new String[] { url }, null, null, null);
			if (result != null) {
				CacheEntry entry = null;
				if (result.moveToFirst()) {
					entry = new CacheEntry();
					entry.url = result.getString(result
							.getColumnIndex("url"));
					entry.expireTime = result.getLong(result
							.getColumnIndex("expire_time"));
					entry.data = result.getBlob(result
							.getColumnIndex("data"));
					if (entry.isExpired()) {
						db.delete("cache",
								"url=?", new String[] { url });
						// flag 2 lets an expired entry still be returned
						if (downloadRequest == null
								|| (downloadRequest.getFlags() & 2) == 0) {
							entry = null;
						}
					}
				}

				result.close();
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return entry;
			}
			return null;

		}

		public synchronized boolean clearAll() {
			clearDatabase();
			return true;
		}

		public boolean deleteByPrefix(String urlPrefix) {
			deleteMatching(urlPrefix);
			return true;
		}

		public synchronized boolean deleteExpired() {
			Context context = NetContext.getContext();
			if (context == null) {
				return false;
			}

			CacheDbHelper dbHelper = CacheDbHelper.getInstance(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			int deleteCount = db.delete("cache",
					"expire_time<?", new String[] { System.currentTimeMillis()
							+ "" });

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			KTLog.v(TAG, "[NETCACHE-DB-CLEAER-EXPIRED]deleted=" + deleteCount);
			return true;
		}

		synchronized private boolean deleteMatching(String urlPrefix) {
			Context context = NetContext.getContext();
			if (context == null) {
				return false;
			}

			CacheDbHelper dbHelper = CacheDbHelper.getInstance(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			int deleteCount = db.delete("cache",
					"url LIKE ?", new String[] { urlPrefix + "%" });

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			KTLog.v(TAG, "[NETCACHE-DB-DELETE]deleted=" + deleteCount
					+ ",url=" + urlPrefix);
			return true;
		}

		public synchronized boolean clearDatabase() {
			Context context = NetContext.getContext();
			if (context == null) {
				return false;
			}

			CacheDbHelper dbHelper = CacheDbHelper.getInstance(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			int deleteCount = db.delete("cache",
					null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			KTLog.v(TAG, "[NETCACHE-DB-DELETE-ALL]deleted=" + deleteCount);
			return true;
		}
	}

	/**
	 * Insertion order doubles as recency order because getEntry re-inserts on every fresh hit, so
	 * iteration starts at the least recently used key.
	 */
	private static Map<String, CacheEntry> memCache = Collections
			.synchronizedMap(new LinkedHashMap<String, CacheEntry>());

	private static CacheStore store = new DbCacheStore();

	public NetCache() {
	}

	/**
	 * evicted marks an entry whose data is already in the database, either because it was moved
	 * there or because it was loaded from there.
	 */
	static class CacheEntry {
		String url;
		long expireTime;
		byte[] data;
		boolean evicted;

		ContentValues toContentValues() {
			if (data == null || TextUtils.isEmpty(url)) {
				return null;
			}
			ContentValues values = new ContentValues();
			values.put("url", url);
			values.put("expire_time", expireTime);
			values.put("data", data);
			return values;
		}

		/**
		 * expireTime is in epoch milliseconds; an entry counts as expired only once now is
		 * strictly past it.
		 */
		boolean isExpired() {
			return System.currentTimeMillis() > expireTime;
		}
	}

	/**
	 * Example: with 16 entries of which 3 are marked evicted, those 3 are dropped and 13 remain,
	 * so nothing is saved; with none marked, the first 8 keys are removed, flagged and written to
	 * the store.
	 */
	private void evictIfFull() {
		if (memCache.size() >= LRU_CACHE_MAX_SIZE) {
			ArrayList<String> removeKeys = new ArrayList<String>();
			for (String key : memCache.keySet()) {
				CacheEntry entry = memCache.get(key);
				if (entry.evicted) {
					removeKeys.add(key);
				}
			}

			if (!removeKeys.isEmpty()) {
				for (String key : removeKeys) {
					memCache.remove(key);
				}
			}

			removeKeys.clear();

			if (memCache.size() >= LRU_CACHE_MAX_SIZE) {
				Set<String> keyset = memCache.keySet();
				Iterator<String> iterator = keyset.iterator();
				int index = 0;
				ArrayList<CacheEntry> evicted = new ArrayList<CacheEntry>();
				while (iterator.hasNext()) {
					if (index >= LRU_CACHE_EVICT_SIZE) {
						break;
					}
					String key = iterator.next();
					CacheEntry entry = memCache.get(key);
					evicted.add(entry);
					entry.evicted = true;
					removeKeys.add(key);
					index++;
				}

				if (!removeKeys.isEmpty()) {
					for (String key : removeKeys) {
						memCache.remove(key);
					}
				}

				saveToDb(evicted);
			}
		}
	}

	/**
	 * Looks only in memory (no database read) for an entry to reuse, and clears evicted so the new
	 * data will be written again if this entry is evicted.
	 */
	private boolean store(String url, byte[] data, long duration) {
		if (url == null || data == null) {
			return false;
		}

		CacheEntry entry = getEntry(url, false, null);
		if (entry == null) {
			entry = new CacheEntry();
		}
		entry.data = data;
		entry.url = url;
		// Example: a duration of 60000 makes the entry expire one minute from now.
		entry.expireTime = System.currentTimeMillis() + duration;
		entry.evicted = false;

		return putEntry(entry);

	}

	private boolean putEntry(CacheEntry entry) {
		if (entry == null) {
			return false;
		}

		// Eviction runs before the put, so a full map makes room first.
		evictIfFull();

		memCache.put(entry.url, entry);

		KTLog.v(
				TAG,
				"[NETCACHE-MEM-INSERT]key="
						+ entry.url);
		return true;
	}

	protected static synchronized boolean removeByPrefix(String keyPrefix) {
		if (!keyPrefix.endsWith("?")) {
			keyPrefix = keyPrefix + "?";
		}
		ArrayList<String> removeKeys = new ArrayList<String>();
		for (String key : memCache.keySet()) {
			if (key.startsWith(keyPrefix)) {
				removeKeys.add(key);
			}
		}

		if (!removeKeys.isEmpty()) {
			for (String key : removeKeys) {
				memCache.remove(key);
				KTLog.v(TAG, "[NETCACHE-MEM-REMOVE]key=" + keyPrefix);
			}
		}

		return store.deleteByPrefix(keyPrefix);
	}

	/**
	 * Writes a snapshot of the current memory entries (the store skips expired ones); the entries
	 * stay in memory.
	 */
	protected static boolean flushToDisk() {
		return store.saveEntries(new ArrayList<CacheEntry>(memCache.values()));
	}

	/**
	 * Removes expired entries from memory, then asks the store to delete expired rows.
	 */
	protected static boolean clearExpired() {
		ArrayList<String> deletes = new ArrayList<String>();
		if (!memCache.isEmpty()) {

			for (String key : memCache.keySet()) {
				CacheEntry entry = memCache.get(key);
				if (entry.isExpired()) {
					deletes.add(key);
				}
			}

			if (!deletes.isEmpty()) {
				for (String key : deletes) {
					memCache.remove(key);
				}
				KTLog.v(TAG, "[NETCACHE-MEM-CLEAR-EXPIRED]items="
						+ deletes.size());
			}
		}
		return store.deleteExpired();
	}

	protected static boolean clearDatabase() {
		return store.clearAll();
	}

	private boolean saveToDb(ArrayList<CacheEntry> entries) {
		return store.saveEntries(entries);
	}

	private CacheEntry loadFromDb(String key,
			KTNetDownloadRequest downloadRequest) {
		return store.loadEntry(key, downloadRequest);
	}

	/**
	 * A memory entry that has expired is removed and, unless the request allows stale data, the
	 * lookup falls through to the database when loadFromDbIfMemoryMiss is true.
	 */
	private CacheEntry getEntry(String key, boolean loadFromDbIfMemoryMiss,
			KTNetDownloadRequest downloadRequest) {
		if (key == null)
			return null;

		CacheEntry entry = memCache.get(key);
		if (entry != null) {
			if (entry.isExpired() == false) {
				// re-insert to move the entry to the most recent position
				memCache.remove(key);
				memCache.put(key, entry);
				KTLog.v(
						TAG,
						"[NETCACHE-MEM-GET]key="
								+ key);
				return entry;
			}

			memCache.remove(key);
			KTLog.v(TAG, "[NETCACHE-MEM-CLEAR-EXPIRED]key=" + key);
			// flag 2 lets an expired entry still be returned
			if (downloadRequest != null
					&& (downloadRequest.getFlags() & 2) != 0) {
				return entry;
			}
		}

		if (loadFromDbIfMemoryMiss) {
			entry = loadFromDb(key, downloadRequest);
			if (entry != null) {
				// Marked as evicted because the data is already stored, so a later eviction drops
				// it without writing it again; this put bypasses evictIfFull, so the map can
				// exceed 16 until the next putEntry.
				entry.evicted = true;
				memCache.put(key, entry);
				return entry;
			}
		}
		return null;
	}

	/**
	 * Returns null whenever no cached response is served. The cache is read only for requests with
	 * a cache timeout and no refresh asked for.
	 */
	@Override
	public KTNetResponse execute(KTNetRequest request) {
		long now = System.currentTimeMillis();
		if (now > lastCleanTime + 60000000L) {
			lastCleanTime = now;
			clearExpired();
		}
		// Requests that are not KTNetDownloadRequest are never served from the cache.
		if (request instanceof KTNetDownloadRequest) {
			KTNetDownloadRequest downloadRequest = (KTNetDownloadRequest) request;
			if (!downloadRequest.hasCacheTimeout()) {
				return null;
			}

			// A refresh drops cached entries under the request URL and then falls through to
			// return null.
			if (downloadRequest.isRefresh()) {
				downloadRequest.setFromCache(false);
				removeByPrefix(request.getURL());
			}

			// hasCacheTimeout() is already known to be true here, so this effectively tests
			// !isRefresh().
			if (downloadRequest.hasCacheTimeout()
					&& !downloadRequest.isRefresh()) {
				CacheEntry entry = getEntry(cacheKey(request), true,
						downloadRequest);
				if (entry != null) {
					KTNetResponse response = new KTNetResponse();
					// The cached response carries only the raw bytes; no status code or headers
					// are set.
					response.setRawData(entry.data);

					NetUtils.log(downloadRequest, "loadResonseFromCache");
					downloadRequest.setFromCache(true);
					// The stale flag is set only for a stale hit that flag 2 allowed.
					if (entry.isExpired()
							&& (downloadRequest.getFlags() & 2) != 0) {
						downloadRequest.setStale(true);
					}
					return response;
				}
			}
		}
		return null;
	}

	/**
	 * Stores the raw response unless it was served from the cache (isFromCache()). With flag 1 set, only the
	 * first page is stored; otherwise every response is stored. Expiry is now plus getCacheTimeout()
	 * ms.
	 */
	@Override
	public void onResponse(KTNetRequest request, KTNetResponse response,
			Object data, boolean firstPage, Object context, Object model) {
		if (request instanceof KTNetDownloadRequest) {
			KTNetDownloadRequest downloadRequest = (KTNetDownloadRequest) request;
			if (!downloadRequest.hasCacheTimeout()) {
				return;
			}

			if (!downloadRequest.isFromCache()) {
				boolean storeOnSuccess = (downloadRequest.getFlags() & 1) != 0;
				// Equivalent to !storeOnSuccess || firstPage.
				if (!storeOnSuccess || storeOnSuccess && firstPage) {
					// store returns without caching when the raw data is null.
					store(cacheKey(request), response.getRawData(),
							downloadRequest.getCacheTimeout());
					NetUtils.log(downloadRequest, "savedResponseToCache");
				}
			}
		}
	}

	// parameters left out of the cache key
	private static List<String> ignoredParams = Arrays.asList(
			new String[] { "s_s" });

	/**
	 * The key is the full URL built without the parameters in ignoredParams, so requests that
	 * differ only in those parameters share one entry.
	 */
	static private String cacheKey(KTNetRequest request) {
		return request != null ? request.buildFullURL(ignoredParams) : null;
	}
}
