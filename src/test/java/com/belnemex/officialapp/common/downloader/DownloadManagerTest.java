/*
 * Checks the app's DownloadManager on a download that cannot succeed. A local HttpServer answers
 * 404 to every path, and the test waits for the completion broadcast. It then expects status 16
 * for the download, no file at the destination, and no activity started. finish polls the
 * application's broadcast intents for the completion action carrying the download id. It joins the
 * download's thread, drains the main looper so receivers run, and returns the manager's row for
 * that id.
 */
package com.belnemex.officialapp.common.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private HttpServer mServer;
    private String mBase;
    private Application mApp;
    private DownloadManager mManager;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; mBase is built from the port actually bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mApp = RuntimeEnvironment.getApplication();
        // The manager works through the application's content resolver and package name, the same
        // objects the app would hand it.
        mManager = new DownloadManager(mApp.getContentResolver(), mApp.getPackageName());
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // A length of -1 sends no body, so every download against this server ends with a 404 and
        // an empty response.
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    /** Waits for the download's completion broadcast and lets the receivers have it. */
    private Cursor finish(long id) throws InterruptedException {
        // 200 polls 50 ms apart give the download about ten seconds to broadcast its completion.
        for (int i = 0; i < 200; i++) {
            for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
                if ("com.belnemex.action.APP_DOWNLOAD_COMPLETE".equals(intent.getAction())
                        && intent.getLongExtra("extra_download_id", -1) == id) {
                    // the download's thread hands the broadcast to the main looper right after
                    for (Thread thread : Thread.getAllStackTraces().keySet()) {
                        // Download threads are matched by name, so id 7 means the thread
                        // "download-7". Joining it makes sure the thread has posted its work to
                        // the main looper before that looper is idled.
                        if (thread.getName().equals("download-" + id)) {
                            thread.join();
                        }
                    }
                    // Runs what the download thread queued on the main looper, including the
                    // receivers of the completion broadcast.
                    shadowOf(Looper.getMainLooper()).idle();
                    Cursor cursor = mManager.query(new DownloadManager.Query().setFilterById(id));
                    // The filter by id leaves at most one row, and the cursor is moved onto it
                    // before the caller reads columns.
                    cursor.moveToFirst();
                    return cursor;
                }
            }
            Thread.sleep(50);
        }
        fail("no completion broadcast");
        // Never reached, since fail throws, but the method must still return a value.
        return null;
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndInstallsNothing() throws Exception {
        // The destination lies under a subfolder of the cache directory that nothing here creates
        // in advance.
        File apk = new File(mApp.getCacheDir(), "application/missing.apk");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mBase + "/missing.apk"));
        request.setDestinationUri(Uri.fromFile(apk));
        Cursor cursor = finish(mManager.enqueue(request));
        // The status column must read 16 for this download the server refused.
        assertEquals(16, cursor.getInt(cursor.getColumnIndex("status")));
        cursor.close();
        assertFalse(apk.exists());
        // No activity, such as an installer, may be started for a download that never produced a
        // file.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
