/*
 * Keeps search keywords in a local SQLite table named "search", with an autoincrement _id and a
 * search_info text column. SearchDbHelper creates that table the first time the file is opened.
 * Callers must call open() before insert, delete, clear or queryAll, because these use the
 * database field directly, and they must call close() when done.
 */
package com.elmetia.draft;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elmetia.model.SearchRecord;

/*
 * 这个类用于将历史记录保存在sqlite数据库中
 */
public class SearchHistoryStore {
    /**
     * The constructor reads this value when it runs, so changing it later does not affect a store
     * that already exists.
     */
    protected static String dbName = "seach.db";

    private SearchDbHelper dbHelper;
    private SQLiteDatabase database;

    public SearchHistoryStore(Context context) {
        // Schema version 1 with the default cursor factory.
        dbHelper = new SearchDbHelper(context, dbName, null, 1);
    }

    /**
     * 打开数据库，在访问数据库对象之前需要先打开，使用之后需要关闭
     */
    public void open() {
        // Opening again closes the earlier handle first, so only one connection is held at a time.
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = dbHelper.getWritableDatabase();
    }

    /**
     * 插入数据库
     *
     * @param record
     *            历史记录
     */
    public void insert(SearchRecord record) {
        database.beginTransaction();
        try {
            // Passing null for _id lets SQLite assign the next autoincrement id. The keyword fills
            // the second column, search_info. If this statement throws, endTransaction rolls back
            // because setTransactionSuccessful was never reached.
            database.execSQL("INSERT INTO search" + " VALUES(null, ?)", new Object[] {record.keyword });

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 根据id删除数据表项
     *
     * @param id
     *            数据在表格中的id，_id
     */
    public void delete(int id) {
        // An id that does not exist deletes zero rows and raises no error.
        database.delete("search", "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * 清空表项
     */
    public void clear() {
        // Autoincrement ids start at 1, so "_id >= 0" matches every row and empties the table.
        database.delete("search", "_id >= ?", new String[] { String.valueOf(0) });
    }


    /**
     * 查询表格中所有的条目
     */
    public Cursor queryAll() {
        // There is no ORDER BY, so row order is not guaranteed. The caller must close the returned
        // cursor, and must do so before close() closes the database.
        return database.rawQuery("SELECT * FROM " + "search", null);
    }

    public void close() {
        database.close();
    }

    public class SearchDbHelper extends SQLiteOpenHelper {

        public SearchDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        private void createTable(SQLiteDatabase db) {
            // IF NOT EXISTS makes this statement harmless to run again, which is why both onCreate
            // and onUpgrade can call it.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "search" + " (_id  INTEGER PRIMARY KEY AUTOINCREMENT, search_info TEXT);");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The switch checks only the target version. Version 1, the one the constructor
            // requests, recreates the table if it is missing, and any other version does nothing.
            switch (newVersion) {
                case 1:
                    createTable(db);
                    break;
                default:
                    break;
            }
        }
    }
}
