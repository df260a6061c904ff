/*
 * Installs a downloaded app when the completion broadcast arrives. It reads the download id from
 * the intent and uses ApplicationDownloader.queryDownload to look up that download's status. When
 * the status column matches the success value, it passes the file's local URI to
 * ApplicationUtils.installApp.
 */
package com.belnemex.officialapp.framework.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.belnemex.officialapp.common.utils.ApplicationUtils;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.belnemex.action.APP_DOWNLOAD_COMPLETE")) {
            // A missing extra gives -1, which is treated as no download and skipped.
            long id = intent.getLongExtra("extra_download_id", -1);
            if (id != -1) {
                Cursor cursor = ApplicationDownloader.queryDownload(context, id);
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    // 8: download finished successfully
                    if (status == 8) {
                        String uri = cursor.getString(cursor.getColumnIndexOrThrow("local_uri"));
                        ApplicationUtils.installApp(context, uri);
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
    }
    
}
