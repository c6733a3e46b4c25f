/*
 * Keeps a short list of past search keywords in a local table through SearchHistoryStore. Each
 * public method opens a new store, does its work and closes the store again; the static dbHelper
 * holds only the store of the latest call. saveSearch skips a keyword that is already stored, and
 * when the table is at the cap it deletes one row before inserting. loadSearchHistory returns the
 * keywords in the order queryAll yields them.
 */
package com.elmetia.draft;

import android.content.Context;
import android.database.Cursor;

import com.elmetia.model.SearchRecord;

import java.util.ArrayList;

/**
 * 本地数据搜索查询存储
 */
public class SearchHistory {

    private static SearchHistoryStore dbHelper;
    /**
     * The cap is checked before the insert. With 10 rows, one row is deleted and one is added, so
     * the count stays at 10.
     */
    private static int maxHistorySize = 10;

    public static void saveSearch(Context context, SearchRecord result) {
        dbHelper = new SearchHistoryStore(context);
        dbHelper.open();
        //check if record already exists
        Cursor cursor = dbHelper.queryAll();
        cursor.moveToFirst();
        boolean exist = false;
        while (!cursor.isAfterLast()) {
            String name = cursor.getString(cursor.getColumnIndex("search_info"));
            // The match ignores case, so "Java" counts as "java". When it matches, nothing is
            // inserted and the stored row is left in place.
            if (name.equalsIgnoreCase(result.keyword)) {
                exist = true;
                break;
            }
            cursor.moveToNext();
        }

        if (!exist) {
            // The count comes from the cursor opened before the scan, and trimOldest opens its own
            // cursor on the same store.
            if (cursor.getCount() >= maxHistorySize) {
                //remove the oldest record
                trimOldest(dbHelper, context);
            }
            //save new record
            dbHelper.insert(result);
        }
        cursor.close();
        dbHelper.close();
    }

    public static ArrayList<SearchRecord> loadSearchHistory(Context context) {
        dbHelper = new SearchHistoryStore(context);
        dbHelper.open();
        ArrayList<SearchRecord> results = new ArrayList<SearchRecord>();
        Cursor cursor = dbHelper.queryAll();
        //read records into array list
        if (cursor.getCount() > 0) {
            results = readRecords(results, cursor);
        }
        cursor.close();
        dbHelper.close();
        return results;
    }

    /**
     * Only keyword is filled on each SearchRecord, from the search_info column.
     */
    private static ArrayList<SearchRecord> readRecords(
            ArrayList<SearchRecord> results, Cursor cursor) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SearchRecord sr = new SearchRecord();
            sr.keyword = cursor.getString(cursor
                    .getColumnIndex("search_info"));

            results.add(sr);
            cursor.moveToNext();
        }
        return results;
    }

    /**
     * Deletes only the first row that queryAll returns, found by its _id. An empty table deletes
     * nothing.
     */
    private static void trimOldest(SearchHistoryStore dbHelper, Context context) {
        Cursor cursor = dbHelper.queryAll();
        //delete the first record
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex("_id"));
            dbHelper.delete(id);
        }
        cursor.close();
    }

    public static void clearHistory(Context context) {
        dbHelper = new SearchHistoryStore(context);
        dbHelper.open();
        dbHelper.clear();
        dbHelper.close();
    }

}
