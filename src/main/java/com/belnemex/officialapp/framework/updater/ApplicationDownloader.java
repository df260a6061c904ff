/*
 * Starts and looks up app package downloads through the app's own DownloadManager. downloadApp
 * builds the URL from the package name, saves to "<pkgName>.apk" in the app cache directory and
 * returns the enqueued id. queryDownload takes that id and returns a cursor over the matching
 * download; DownloadReceiver uses it once a download completes.
 */
package com.belnemex.officialapp.framework.updater;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belnemex.officialapp.common.downloader.DownloadManager;
import com.belnemex.officialapp.common.http.data.ApplicationDetail;
import com.belnemex.officialapp.common.http.impl.UrlFactory;
import com.belnemex.officialapp.common.utils.FilePathManager;

import java.io.File;

public class ApplicationDownloader {
    
    public static String MIME_TYPE = "application/vnd.android.package-archive";

    public static long downloadApp(Context context, ApplicationDetail detail) {
        Uri downloadUri = Uri.parse(UrlFactory.getDownloadingAppUrl(detail.pkgName));
        // The directory is created first if needed, so the destination file has a parent to be
        // written into.
        File dirFile = new File(FilePathManager.getAppCacheDirectory());
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // For example, pkgName "com.example.app" gives the file name "com.example.app.apk".
        File downloadFile = new File(dirFile, new StringBuilder(String.valueOf(detail.pkgName)).append(".apk").toString());
        DownloadManager.Request downloadRequest = new DownloadManager.Request(downloadUri);
        downloadRequest.setDestinationUri(Uri.fromFile(downloadFile));
        downloadRequest.setTitle(detail.appName);
        // The package-archive MIME type marks the file as an installable APK.
        downloadRequest.setMimeType(MIME_TYPE);
        downloadRequest.setVisibleInDownloadsUi(true);
        downloadRequest.setShowRunningNotification(true);
        DownloadManager manager = new DownloadManager(context.getContentResolver(), context.getPackageName());
        return manager.enqueue(downloadRequest);
    }
    
    public static Cursor queryDownload(Context context, long id) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        DownloadManager manager = new DownloadManager(context.getContentResolver(), context.getPackageName());
        // The caller owns the returned cursor and must close it.
        return manager.query(query);
    }
    
}
