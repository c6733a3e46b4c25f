/*
 * Process-wide SQLite helper for the response cache. getInstance lazily creates one helper under a
 * lock, and onCreate builds a single table "cache" holding a unique url, an expiry time and a data
 * blob. The schema version is 1, and onUpgrade does nothing.
 */
package com.lanvotec.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Locale;

public class CacheDbHelper extends SQLiteOpenHelper {
    private static CacheDbHelper instance;

    /**
     * The first Context passed in is the one kept; contexts passed in later calls are ignored.
     */
    public static final synchronized CacheDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CacheDbHelper(context,
                    "elmetia_network_cache.db",
                    null, 1);
        }
        return instance;
    }

    private CacheDbHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public synchronized void onCreate(SQLiteDatabase db) {
        if (db != null) {
            db.setLocale(Locale.getDefault());

            StringBuffer sql = new StringBuffer(50);
            sql.append("CREATE TABLE IF NOT EXISTS ");
            sql.append("cache");
            sql.append(" (");
            sql.append("url");
            // UNIQUE on url lets the cache store look up one row per url and choose between update
            // and insert.
            sql.append(" TEXT UNIQUE NOT NULL,");
            sql.append("expire_time");
            sql.append(" BIGINT NOT NULL,");
            sql.append("data");
            sql.append(" BLOB NOT NULL );");
            Log.v("KTNetDBHelper", "SQL=" + sql.toString());
            db.execSQL(sql.toString());
        }
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
