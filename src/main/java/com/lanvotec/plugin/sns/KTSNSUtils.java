/*
 * Stores KTSNSAccount credentials in the SQLite table "tokens", inside a database file that is
 * also named by tableName, through DBHelper. saveAccount inserts or updates the row matched by
 * user id and sns id, or deletes every row for the sns id when the account is null. loadAccount
 * reads the stored account for an sns id, and clearAuthorization deletes them on the
 * StorageExecutor thread. Each call opens a new helper and closes its database before finishing.
 */
package com.lanvotec.plugin.sns;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.StorageExecutor;

public class KTSNSUtils {
	/**
	 * These values equal the KTSNSAccount.KRSNSAccountKey strings. toContentValues writes with
	 * those keys while the queries here filter with these, so both sets must stay identical.
	 */
	public static final String KEY_SNSID = "sns_id";// 社交类型ID
	public static final String KEY_ACCESSTOKEN = "access_token";// 用户token
	public static final String KEY_ACCESSTOKEN_SECRET = "access_token_secret";// 用户token secret
	public static final String KEY_USERID = "user_id";// 用户ID
	public static final String KEY_REFRESHTOKEN = "refresh_token";// 刷新token
	public static final String KEY_EXPIRETIME = "token_exittime";// token过期时间
	
	/**
	 * Used as the database file name passed to DBHelper; the table itself is named by
	 * DBHelper.TABLE_TOKENS.
	 */
	protected static String tableName = "tokens";

	public final static void saveAccount(Context context, KTSNSAccount account,String snsID) {
		final DBHelper helper = new DBHelper(context, tableName, null,  1);
		SQLiteDatabase db = helper.getWritableDatabase();

		// A null account deletes every stored row for snsID. Matching uses the snsID argument,
		// while the sns_id value written comes from the account's own snsId.
		if(account != null){
			ContentValues values = account.toContentValues();
			// 先判断user_id在表tokens中是否存在
			// 如果已经存在，则执行UPDATE操作，否则执行INSERT操作
			Cursor cursor = db.query(DBHelper.TABLE_TOKENS, null,KEY_USERID + "=? AND " + KEY_SNSID +"=? ",new String[] { account.getUserId(),snsID }, null, null, null);
			boolean exist = false;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					exist = true;
				}
			}
			// No matching row leads to an insert; otherwise every row matching the user id and
			// snsID is updated with all six columns.
			if (!exist) {
				db.insert(DBHelper.TABLE_TOKENS, null, values);
			} else {
				db.update(DBHelper.TABLE_TOKENS, values, KEY_USERID + "=? AND " + KEY_SNSID +"=? ", new String[] { account.getUserId(),snsID });
			}
			cursor.close();
		}else{
			db.delete(DBHelper.TABLE_TOKENS, KEY_SNSID + "=? ", new String[] { snsID });
		}
		
		db.close();
	}

	/**
	 * Walks every row for snsID and keeps the last one, so if two rows exist the later one in
	 * cursor order is returned; no rows gives null.
	 */
	public final static KTSNSAccount loadAccount(Context context, String snsID) {
		KTSNSAccount m = null;
		final DBHelper helper = new DBHelper(context, tableName, null,  1);
		SQLiteDatabase dbr = helper.getReadableDatabase();
		Cursor cursor = dbr.query(DBHelper.TABLE_TOKENS, null, KEY_SNSID +"=? ",new String[] { snsID }, null, null, null);// 查询并获得游标
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					m = KTSNSAccount.createFromCursor(cursor);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		dbr.close();
		return m;
	}

	/**
	 * The delete runs on the StorageExecutor, so the rows may still exist when this returns. Only
	 * exceptions thrown while submitting the task are logged here.
	 */
	public final static void clearAuthorization(final Context context, final String snsID) {
		try {
			StorageExecutor.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					final DBHelper helper = new DBHelper(context, tableName, null,  1);
					SQLiteDatabase dbr = helper.getWritableDatabase();
					dbr.delete(DBHelper.TABLE_TOKENS, KEY_SNSID + "=? ", new String[] { snsID });
					dbr.close();
				}
			});
		} catch (Exception e) {
			KTLog.e("KTSNSUtils", "", e);
		}
	}

	public static class DBHelper extends SQLiteOpenHelper {
		public static final int VERSION = 1;
		public static final String TABLE_TOKENS = "tokens";

		public DBHelper(final Context context, final String name, SQLiteDatabase.CursorFactory factory, final int version) {
			super(context, name, factory, version);
		}

		/**
		 * All columns are TEXT with no key or unique constraint, so keeping one row per user and
		 * network relies on the check in saveAccount.
		 */
		private void createTable(SQLiteDatabase db) {
			StringBuilder tables = new StringBuilder();
			tables.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_TOKENS).append(" (").append(KEY_SNSID).append(" TEXT, ")
					.append(KEY_ACCESSTOKEN).append(" TEXT, ").append(KEY_ACCESSTOKEN_SECRET).append(" TEXT, ").append(KEY_USERID)
					.append(" TEXT, ").append(KEY_EXPIRETIME).append(" TEXT, ").append(KEY_REFRESHTOKEN).append(" TEXT);");
			db.execSQL(tables.toString());
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			createTable(db);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldV, final int newV) {
			// createTable uses IF NOT EXISTS, so running it on an upgrade leaves an existing table
			// and its rows in place.
			switch (newV) {
			case VERSION:
				// 在新的版本中，创建新的表
				createTable(db);
				break;
			default:
				break;
			}
		}

	}
}
