package com.elmetia.video;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media library (videos, and the album's images) for the tests: Robolectric has no
 * media provider, so this one stands in for MediaStore under the "media" authority. Rows are
 * inserted through the content resolver; queries answer the columns asked for (all the video ones
 * when none are), newest (_id) first, filtered by "_data=?" when asked.
 */
public class DeviceMedia extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE};
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = rows.size() + 1;
        row.put(MediaStore.Video.Media._ID, id);
        rows.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = rows.size() - 1; i >= 0; i--) {
            ContentValues row = rows.get(i);
            if (selection != null && !row.getAsString(MediaStore.Video.Media.DATA).equals(args[0])) {
                continue;
            }
            Object[] values = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                values[c] = row.get(columns[c]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "video/*";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
