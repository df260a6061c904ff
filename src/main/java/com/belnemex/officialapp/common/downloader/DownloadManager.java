/*
 * Lets app code start an HTTP download into a file and follow it afterwards. A caller builds a
 * Request, and enqueue hands its values through the ContentResolver to the provider's insert,
 * which stores a pending row and starts one thread for that download. The thread streams the body
 * into the file, writes status and byte counts back into the same row, and may keep a progress
 * notification up. query reads those rows back, so callers poll the table the worker updates. When
 * the worker reaches its end, success or failure, it sends a broadcast limited to this app's
 * package with the row id.
 */
package com.belnemex.officialapp.common.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.utils.CloseableObjectUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's own download manager. Requests go through the ContentResolver to {@link DownloadProvider}
 * (authority "packageName.downloads"), which keeps each download in a small SQLite table, fetches the
 * file over HTTP on a worker thread and, when the download ends, broadcasts
 * {@link #ACTION_DOWNLOAD_COMPLETE} with {@link #EXTRA_DOWNLOAD_ID} to this app. Query results use the
 * platform DownloadManager's column names and status values (status 8 = successful).
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final String ACTION_DOWNLOAD_COMPLETE = "com.belnemex.action.APP_DOWNLOAD_COMPLETE";
    private static final String EXTRA_DOWNLOAD_ID = "extra_download_id";

    private static final String TABLE = "downloads";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_URI = "uri";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_MEDIA_TYPE = "media_type";
    private static final String COLUMN_LOCAL_URI = "local_uri";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_TOTAL_SIZE = "total_size";
    private static final String COLUMN_BYTES_SO_FAR = "bytes_so_far";
    private static final String COLUMN_VISIBLE_IN_DOWNLOADS_UI = "is_visible_in_downloads_ui";
    private static final String COLUMN_SHOW_RUNNING_NOTIFICATION = "show_running_notification";

    private static final int STATUS_PENDING = 1;
    private static final int STATUS_RUNNING = 2;
    private static final int STATUS_SUCCESSFUL = 8;
    private static final int STATUS_FAILED = 16;

    private final ContentResolver mResolver;
    private final Uri mBaseUri;

    public DownloadManager(ContentResolver resolver, String packageName) {
        mResolver = resolver;
        // The table name becomes the uri path. The provider's query, update and delete ignore the
        // uri and always work on the downloads table.
        mBaseUri = Uri.parse("content://" + packageName + ".downloads/" + TABLE);
    }

    /**
     * Starts the download.
     *
     * @return the download's id, for {@link Query#setFilterById}
     */
    public long enqueue(Request request) {
        // toContentValues runs first and throws IllegalArgumentException when no file destination
        // was set. The id is the last path segment of the uri that insert returns, for example
        // .../downloads/7 gives 7.
        return ContentUris.parseId(mResolver.insert(mBaseUri, request.toContentValues()));
    }

    /**
     * @return one row per download asked for: _id, uri, title, media_type, status, total_size (-1
     *         while unknown), bytes_so_far and local_uri (the destination file's uri)
     */
    public Cursor query(Query query) {
        // With no filter, selection and args stay null and every row is returned.
        StringBuilder selection = null;
        String[] args = null;
        if (query.mIds != null) {
            // For ids 3 and 5 this builds "_id IN (?,?)" with args {"3","5"}. Each id is bound as
            // an argument and is not pasted into the SQL.
            selection = new StringBuilder(COLUMN_ID).append(" IN (");
            args = new String[query.mIds.length];
            for (int i = 0; i < args.length; i++) {
                selection.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(query.mIds[i]);
            }
            selection.append(')');
        }
        // The rows are ordered by the autoincrement _id, so they come back in the order they were
        // enqueued.
        return mResolver.query(mBaseUri, null, selection == null ? null : selection.toString(), args,
                COLUMN_ID);
    }

    /**
     * Collects the settings for one download, and each setter returns this so calls can chain.
     * Only the scheme is checked when the Request is built. The destination is checked when
     * enqueue converts the request.
     */
    public static class Request {
        private final Uri mUri;
        private Uri mDestinationUri;
        private CharSequence mTitle;
        private String mMimeType;
        private boolean mVisibleInDownloadsUi = true;
        private boolean mShowRunningNotification = true;

        /**
         * @param uri the http or https address to download
         */
        public Request(Uri uri) {
            String scheme = uri.getScheme();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                throw new IllegalArgumentException("Can only download HTTP URIs: " + uri);
            }
            mUri = uri;
        }

        /**
         * @param uri a file uri; the download is written there (required)
         */
        public Request setDestinationUri(Uri uri) {
            mDestinationUri = uri;
            return this;
        }

        public Request setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Request setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public Request setVisibleInDownloadsUi(boolean visible) {
            mVisibleInDownloadsUi = visible;
            return this;
        }

        /**
         * Whether a notification shows the download's progress while it runs.
         */
        public Request setShowRunningNotification(boolean show) {
            mShowRunningNotification = show;
            return this;
        }

        private ContentValues toContentValues() {
            // The destination has to be a file uri because download() builds a java.io.File from
            // its path.
            if (mDestinationUri == null || !"file".equals(mDestinationUri.getScheme())) {
                throw new IllegalArgumentException("A file destination uri is required");
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_URI, mUri.toString());
            values.put(COLUMN_LOCAL_URI, mDestinationUri.toString());
            values.put(COLUMN_TITLE, mTitle == null ? null : mTitle.toString());
            values.put(COLUMN_MEDIA_TYPE, mMimeType);
            // The two booleans are stored in INTEGER columns. The worker reads them from its copy
            // of these values, not from the table.
            values.put(COLUMN_VISIBLE_IN_DOWNLOADS_UI, mVisibleInDownloadsUi);
            values.put(COLUMN_SHOW_RUNNING_NOTIFICATION, mShowRunningNotification);
            return values;
        }
    }

    public static class Query {
        private long[] mIds;

        public Query setFilterById(long... ids) {
            mIds = ids;
            return this;
        }
    }

    /**
     * Holds the downloads and runs them. A failed download's partial file is deleted.
     */
    public static class DownloadProvider extends ContentProvider {
        private SQLiteOpenHelper mHelper;

        @Override
        public boolean onCreate() {
            // This is schema version 1. Raising the version runs onUpgrade, which drops the table
            // and with it every stored download.
            mHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + COLUMN_URI + " TEXT, " + COLUMN_TITLE + " TEXT, " + COLUMN_MEDIA_TYPE + " TEXT, "
                            + COLUMN_LOCAL_URI + " TEXT, " + COLUMN_STATUS + " INTEGER, "
                            + COLUMN_TOTAL_SIZE + " INTEGER, " + COLUMN_BYTES_SO_FAR + " INTEGER, "
                            + COLUMN_VISIBLE_IN_DOWNLOADS_UI + " INTEGER, "
                            + COLUMN_SHOW_RUNNING_NOTIFICATION + " INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                    onCreate(db);
                }
            };
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // These puts overwrite any status, size or progress the caller passed in. Every new
            // row starts pending, with total_size -1 (unknown) and bytes_so_far 0.
            values.put(COLUMN_STATUS, STATUS_PENDING);
            values.put(COLUMN_TOTAL_SIZE, -1);
            values.put(COLUMN_BYTES_SO_FAR, 0);
            final long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
            // SQLiteDatabase.insert returns -1 on failure. No thread is started then, and the
            // caller gets null.
            if (id == -1) {
                return null;
            }
            // The worker gets its own copy of the values, so it does not share the caller's
            // object.
            final ContentValues request = new ContentValues(values);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(id, request);
                }
            }, "download-" + id).start();
            // This returns as soon as the thread is started, before any bytes are fetched.
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null,
                    null, sortOrder);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports the same directory type.
            return "vnd.android.cursor.dir/vnd." + getContext().getPackageName() + ".download";
        }

        private void download(long id, ContentValues request) {
            Context context = getContext();
            File file = new File(Uri.parse(request.getAsString(COLUMN_LOCAL_URI)).getPath());
            boolean notify = request.getAsBoolean(COLUMN_SHOW_RUNNING_NOTIFICATION);
            String title = request.getAsString(COLUMN_TITLE);
            // One ContentValues object is reused for every row update. Each update rewrites every
            // key put so far, so status stays running while the sizes change, until the final put
            // replaces it.
            ContentValues values = new ContentValues();
            values.put(COLUMN_STATUS, STATUS_RUNNING);
            updateRow(id, values);

            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            // status starts as failed and becomes successful only at the last step of the try, so
            // any IOException leaves it failed.
            int status = STATUS_FAILED;
            long done = 0;
            try {
                connection = (HttpURLConnection) new URL(request.getAsString(COLUMN_URI)).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Any status other than 200 throws here and fails the download.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // getContentLength returns an int and gives -1 when the length is unknown. That -1
                // is stored as total_size.
                long total = connection.getContentLength();
                values.put(COLUMN_TOTAL_SIZE, total);
                updateRow(id, values);
                File dir = file.getParentFile();
                // If mkdirs fails, the FileOutputStream below throws FileNotFoundException, an
                // IOException, and the download fails.
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                in = connection.getInputStream();
                // An existing file at the destination is truncated.
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long lastUpdate = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // The row and the notification are updated at most once every 500 ms.
                    // lastUpdate starts at 0, so the first chunk always triggers an update.
                    if (now - lastUpdate > 500) {
                        lastUpdate = now;
                        values.put(COLUMN_BYTES_SO_FAR, done);
                        updateRow(id, values);
                        if (notify) {
                            showProgress(context, id, title, done, total);
                        }
                    }
                }
                // The stream is closed before the size check, so the bytes are flushed to the file
                // before success is decided.
                out.close();
                // With a known length, a short body fails the download, for example 900 of 1000
                // bytes. With -1, any length is accepted.
                if (total >= 0 && done != total) {
                    throw new IOException("got " + done + " of " + total + " bytes");
                }
                status = STATUS_SUCCESSFUL;
            } catch (IOException e) {
                Log.e(TAG, "download " + id + " failed", e);
            } finally {
                CloseableObjectUtils.close(in);
                CloseableObjectUtils.close(out);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // On failure the file at the destination is deleted, including a file that was already
            // there if the request failed before writing anything.
            if (status != STATUS_SUCCESSFUL) {
                file.delete();
            }
            values.put(COLUMN_STATUS, status);
            values.put(COLUMN_BYTES_SO_FAR, done);
            if (status == STATUS_SUCCESSFUL) {
                // On success total_size becomes the number of bytes written, which replaces a -1
                // left by an unknown length.
                values.put(COLUMN_TOTAL_SIZE, done);
            }
            updateRow(id, values);
            if (notify) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) id);
            }
            Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
            // setPackage restricts delivery to this app's receivers. The broadcast is sent on
            // failure too, so a receiver must read the row's status.
            intent.setPackage(context.getPackageName());
            intent.putExtra(EXTRA_DOWNLOAD_ID, id);
            context.sendBroadcast(intent);
        }

        private void updateRow(long id, ContentValues values) {
            mHelper.getWritableDatabase().update(TABLE, values, COLUMN_ID + " = ?",
                    new String[] { String.valueOf(id) });
        }

        @SuppressWarnings("deprecation")
        private void showProgress(Context context, long id, String title, long done, long total) {
            // For example, 250 of 1000 bytes gives 25. An unknown or zero total gives 0, an empty
            // text and an indeterminate bar. done*100 is computed in long.
            int percent = total > 0 ? (int) (done * 100 / total) : 0;
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.status_bar_ongoing_event_progress_bar);
            views.setImageViewResource(R.id.appIcon, R.drawable.ic_launcher);
            views.setTextViewText(R.id.title,
                    title != null ? title : context.getString(R.string.download_unknown_title));
            views.setTextViewText(R.id.progress_text, total > 0 ? percent + "%" : "");
            views.setProgressBar(R.id.progress_bar, 100, percent, total <= 0);
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContent(views)
                    .setOngoing(true)
                    .build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify((int) id, notification);
        }
    }
}
