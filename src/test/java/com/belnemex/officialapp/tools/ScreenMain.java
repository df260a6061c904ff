/*
 * Runs one Robolectric test through JUnitCore from a plain main method and passes the command-line
 * arguments to it as system properties. The test starts TestServer and opens the app's launcher
 * activity the requested number of times. After each open it drives the main looper in rounds and
 * follows the activity starts that stay inside the app's own package. It then prints the view tree
 * of the last activity reached, and of a dialog if one is still showing. Last, it draws that
 * activity's window into a bitmap and saves it as a PNG file.
 */
package com.belnemex.officialapp.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belnemex.officialapp.TestServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app as its host does: the manifest's launcher activity under Robolectric, with the stub school server
 * running and the app pointed at it. Activities the shown one starts are started in turn, as the host would. Prints
 * the views of the screen (class, id, text) and writes a picture of it. Arguments: the picture's file (default
 * target/screen.png) and how many times the launcher is opened (default 1: the first run, which shows the guide).
 */
public class ScreenMain {

    public static void main(String[] args) {
        // Set before JUnitCore runs, so Robolectric sees this setting when it loads the Android
        // framework for the test.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // JUnitCore creates Screen itself and gives it no arguments, so the picture path and
        // launch count travel as system properties that show() reads back.
        System.setProperty("screen.picture", args.length > 0 ? args[0] : "target/screen.png");
        System.setProperty("screen.launches", args.length > 1 ? args[1] : "1");
        // run() reports failures in the Result instead of throwing, so each trace is printed here
        // and the exit code carries the outcome.
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes root.draw put real pixels into the bitmap. The qualifiers fix the
     * screen at 360x640 dp, so every run's picture has the same layout size.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public static class Screen {

        @Test
        public void show() throws Exception {
            // The server is started before any activity, so the first screen's calls can reach it;
            // the host and port printed are read back from system properties.
            TestServer.start();
            System.out.println("school server: http://" + System.getProperty("school.server.host") + ":"
                    + System.getProperty("school.server.port"));
            Context app = RuntimeEnvironment.getApplication();
            // This is the manifest's launcher intent; if the package had none, this would be null
            // and start() would fail on its component.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            // screen.launches must be at least 1; with 0 the loop never runs and activity stays
            // null. With "2", the launcher is built twice and only the screens reached after the
            // second launch are kept.
            for (int launch = Integer.parseInt(System.getProperty("screen.launches")); launch > 0; launch--) {
                activity = start(intent);
                // Let the screen's server calls come back and follow the screens it opens (start page, home).
                for (int round = 0; round < 16; round++) {
                    // The real sleep gives replies arriving on other threads time to land before
                    // the looper runs. Sixteen rounds take about 4 s of wall time and advance the
                    // main looper's clock by 8 s.
                    Thread.sleep(250);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    // getNextStartedActivity removes the intent it returns, so each start is
                    // followed once. Only explicit intents into this app's package are followed; a
                    // browser or share intent is left alone. Once the code switches activity,
                    // later rounds check the new activity's shadow.
                    Intent next = shadowOf(activity).getNextStartedActivity();
                    if (next != null && next.getComponent() != null
                            && app.getPackageName().equals(next.getComponent().getPackageName())) {
                        activity = start(next);
                    }
                }
            }
            System.out.println("screen: " + activity.getClass().getName());
            // The decor view holds the whole window, status area and content alike, so both the
            // printed tree and the picture cover everything drawn.
            View root = activity.getWindow().getDecorView();
            print(root, "");
            // getLatestDialog returns the last dialog created during the run; it is printed only
            // while it still shows.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog:");
                print(dialog.getWindow().getDecorView(), "");
            }
            // The bitmap takes the decor view's laid-out size, so setup() must have measured it; a
            // width or height of 0 would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String picture = System.getProperty("screen.picture");
            // try-with-resources closes the file even if compress fails. The parent folder (target
            // by default) must already exist.
            try (OutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + picture);
        }

        private static Activity start(Intent intent) throws ClassNotFoundException {
            // asSubclass throws ClassCastException if the named component is not an Activity,
            // instead of building something else.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() drives the activity through create, start, post-create, resume and visible.
            // The idle() call that follows runs the work those steps posted to the main thread.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        }

        private static void print(View view, String indent) {
            // Views that are INVISIBLE or GONE are skipped together with their whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
            if (view.getId() != View.NO_ID) {
                try {
                    // An id from a layout prints by its entry name, as "#title". An id made in
                    // code has no entry, so the catch prints the bare number instead.
                    line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
                } catch (Resources.NotFoundException e) {
                    line.append(" #").append(view.getId());
                }
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // Text wins over the hint, and a hint is shown only for an empty EditText, not for
                // other TextViews.
                if (text.getText().length() > 0) {
                    line.append(" \"").append(text.getText()).append('"');
                } else if (view instanceof EditText && text.getHint() != null) {
                    line.append(" hint \"").append(text.getHint()).append('"');
                }
            }
            System.out.println(line);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Each level of nesting adds two spaces of indent, so the printout shows the view
                // hierarchy.
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
