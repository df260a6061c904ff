/*
 * Exposes the course and alarm tables through a ContentProvider, so other code reaches them by
 * content Uri instead of opening the database. Each Uri is matched to a table code, and insert,
 * query, update and delete pass the caller's values, selection and arguments unchanged to that
 * table on the helper's database. The helper is built in onCreate and the database is fetched on
 * each call, so onCreate must run before any other method.
 */
package com.belnemex.officialapp.timetable.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

/**
 * 课程内容提供者
 */
public class TimetableProvider extends ContentProvider {

    /**
     * Must equal the authority used by TimetableProviderMannager, because its Uris are built from
     * the same string and the matcher below recognises only this one.
     */
    public static final String AUTHORITY = "com.belnemex.officialapp.TimeTable.course";
    public static final Uri COURES_URI = Uri.parse("content://" + AUTHORITY + "/" + SQLiteDatabaseHelper.TABLE_Course);
    public static final Uri ALRAM_URI = Uri.parse("content://" + AUTHORITY + "/" + SQLiteDatabaseHelper.TABLE_Alram);

    private static final String TAG = TimetableProvider.class.getSimpleName();
    /**
     * Only the bare table paths are registered, so a Uri with an id appended, such as
     * .../course/5, matches nothing and every operation rejects it.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int CODE_COURSE = 1;
    private static final int CODE_ALRAM = 2;

    static {
        sURIMatcher.addURI(AUTHORITY, SQLiteDatabaseHelper.TABLE_Course, CODE_COURSE);
        sURIMatcher.addURI(AUTHORITY, SQLiteDatabaseHelper.TABLE_Alram, CODE_ALRAM);
    }

    /**
     * Set in onCreate and reused by every call; getWritableDatabase and getReadableDatabase open
     * or create the file on first use, which is when the helper's onCreate or onUpgrade runs.
     */
    private SQLiteDatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long result;
        // Stays null when the insert fails, so callers get a null Uri rather than an exception for
        // a rejected row.
        Uri resultUri = null;

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch (sURIMatcher.match(uri)) {
            case CODE_COURSE:
                result = db.insert(SQLiteDatabaseHelper.TABLE_Course, null, values);
                if (result == -1) {
                    Log.d(TAG, "couldn't insert into search_record table");
                } else  {
                    resultUri = ContentUris.withAppendedId(COURES_URI, result);
                }
                break;
            case CODE_ALRAM:
                result = db.insert(SQLiteDatabaseHelper.TABLE_Alram, null, values);
                if (result == -1) {
                    Log.d(TAG, "couldn't insert into search_record table");
                } else  {
                    resultUri = ContentUris.withAppendedId(ALRAM_URI, result);
                }
                break;
            default:
                Log.d(TAG, "insert unknown/invalid URI: " + uri);
                throw new UnsupportedOperationException("Cannot insert URI: " + uri);
        }

        return resultUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        int match = sURIMatcher.match(uri);

        // -1 is UriMatcher.NO_MATCH. Query and update fail here with IllegalArgumentException,
        // while insert and delete reach their default case and throw UnsupportedOperationException
        // instead.
        if (match == -1) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        Log.d(TAG, "uri:" + uri.toString() + ",match:" + match);

        switch (match) {
            case CODE_COURSE:
                cursor = db.query(SQLiteDatabaseHelper.TABLE_Course, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case CODE_ALRAM:
                cursor = db.query(SQLiteDatabaseHelper.TABLE_Alram, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                Log.d(TAG, "query unknown/invalid URI: " + uri);
                throw new UnsupportedOperationException("Cannot query URI: " + uri);
        }

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result;

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch (sURIMatcher.match(uri)) {
            case CODE_COURSE:
                // A null selection deletes every row; the result is the number of rows removed.
                result = db.delete(SQLiteDatabaseHelper.TABLE_Course, selection, selectionArgs);
                break;
            case CODE_ALRAM:
                result = db.delete(SQLiteDatabaseHelper.TABLE_Alram, selection, selectionArgs);
                break;
            default:
                Log.d(TAG, "deleting unknown/invalid URI: " + uri);
                throw new UnsupportedOperationException("Cannot delete URI: " + uri);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int result;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int match = sURIMatcher.match(uri);
        if (match == -1) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        switch (match) {
            case CODE_COURSE:
                // Returns how many rows changed; values overwrite only the columns they contain.
                result = db.update(SQLiteDatabaseHelper.TABLE_Course, values, selection, selectionArgs);
                break;
            case CODE_ALRAM:
                result = db.update(SQLiteDatabaseHelper.TABLE_Alram, values, selection, selectionArgs);
                break;
            default:
                Log.d(TAG, "update unknown/invalid URI: " + uri);
                throw new UnsupportedOperationException("Cannot update URI: " + uri);
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
