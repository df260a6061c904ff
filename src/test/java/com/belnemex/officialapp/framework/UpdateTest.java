/*
 * Checks the app's version check against the test server. Starting home runs a check. When the
 * server offers a newer version, an UpdateDialog shows it and home marks the update; confirming
 * downloads the package and starts the installer from the application. When the installed version
 * code is raised to 100, the start check stays silent, and only a check started by hand reports
 * with a toast that the app is current.
 */
package com.belnemex.officialapp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.framework.activity.MainActivity;
import com.belnemex.officialapp.framework.dialog.UpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The installer intent is read from this context's started activities.
     */
    private Application mApp;

    @Before
    public void setUp() {
        TestServer.start();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    @Test
    public void startCheckFindsTheNewerVersionWhoseDownloadGoesToTheInstaller() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // The check runs after home starts; the wait lasts until its dialog appears.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("新版本：2.0.0", ((TextView) update.findViewById(R.id.update_version_text)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.update_remind).getVisibility());

        update.findViewById(R.id.confirm_button).performClick();
        // The download ends by starting the installer from the application, not from home, so that
        // is where the test waits.
        TestServer.waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent installer = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        File apk = new File(installer.getData().getPath());
        assertEquals("com.belnemex.officialapp.apk", apk.getName());
        // A nonempty file shows the package was written before the installer was started.
        assertTrue(apk.length() > 0);
    }

    @Test
    public void checkByHandWhenUpToDateSaysSoAndTheStartCheckSaysNothing() {
        // Version code 100 is patched into the installed package info before home starts, so the
        // check treats the app as up to date.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 100;
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        View progress = home.findViewById(R.id.update_progress);
        // The progress view leaving the visible state marks the end of the start check, which must
        // show no toast.
        TestServer.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        assertNull(ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.app_update_view).performClick();
        TestServer.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        // The check started by hand reports that the app is newest and opens no update dialog.
        assertEquals(mApp.getString(R.string.app_is_newest), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
    }
}
