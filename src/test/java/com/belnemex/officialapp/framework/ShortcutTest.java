/*
 * Follows a home screen shortcut from its creation to the module it opens. A long press on the
 * timetable tile offers a dialog, and confirming it pins one shortcut. The shortcut's intent is
 * then replayed through the app's start chain. The guide finishes and hands on to the start page,
 * which starts home after two seconds of main looper time. Home, given the shortcut's extras,
 * starts the timetable screen.
 */
package com.belnemex.officialapp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.framework.activity.GuideActivity;
import com.belnemex.officialapp.framework.activity.MainActivity;
import com.belnemex.officialapp.framework.activity.StartPageActivity;
import com.belnemex.officialapp.timetable.activities.TimetableActivty;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    /**
     * Used to read strings and to reach the shortcut manager.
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
    public void longPressOffersAShortcutWhoseLaunchOpensTheModule() {
        Steps.logIn("student1", "123456");
        // the guide was seen on an earlier run
        Robolectric.buildActivity(GuideActivity.class).setup();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.timetable_app_layout).performLongClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        // The dialog text is the create_shortcut string filled in with the module's label.
        assertEquals(mApp.getString(R.string.create_shortcut, "课程表"),
                ((TextView) offer.findViewById(R.id.delete_message_text)).getText().toString());
        offer.findViewById(R.id.confirm_button).performClick();

        List<ShortcutInfo> shortcuts = mApp.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // Exactly one pinned shortcut, labelled like the module.
        assertEquals(1, shortcuts.size());
        assertEquals("课程表", shortcuts.get(0).getShortLabel().toString());
        Intent launch = shortcuts.get(0).getIntent();

        // The shortcut intent is replayed into the guide, which finishes at once because the guide
        // counts as seen.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
        assertTrue(guide.isFinishing());
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class,
                shadowOf(guide).getNextStartedActivity()).setup().get();
        // Advances the main looper clock by two seconds, so the start page's delayed step runs and
        // home is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        // Each screen is built from the intent the previous one started, so the shortcut's extras
        // reach home.
        assertEquals(TimetableActivty.class.getName(),
                shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
    }
}
