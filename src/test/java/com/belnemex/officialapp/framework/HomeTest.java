/*
 * Checks the home screen, MainActivity, against the test server. It covers which screen each
 * module opens, and whether login is asked for first. It also checks the adverts, unread count and
 * profile shown to a logged-in user. Logging out should clear the user, the stored login record
 * and a pending class alarm. assertOpens clicks a module and checks the next started intent. It
 * takes that intent off the queue unless it is the login screen, so the login start can still be
 * read later as a started-for-result record.
 */
package com.belnemex.officialapp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.CustomApplication;
import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.widget.CustomViewPager;
import com.belnemex.officialapp.courseResult.activity.CheckedResultsActivity;
import com.belnemex.officialapp.framework.activity.LoginActivity;
import com.belnemex.officialapp.framework.activity.MainActivity;
import com.belnemex.officialapp.lostThing.activity.LostThingActivity;
import com.belnemex.officialapp.schoolbbs.activity.SchoolBBSActivity;
import com.belnemex.officialapp.schooldiscovery.activity.SchoolDiscoveryActivity;
import com.belnemex.officialapp.schoolnews.activity.SchoolNewsActivity;
import com.belnemex.officialapp.schoolonline.activity.SchoolOnlineActivity;
import com.belnemex.officialapp.timetable.activities.TimetableActivty;
import com.belnemex.officialapp.timetable.receiver.AlramBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private CustomApplication mApp;

    @Before
    public void setUp() {
        TestServer.start();
        // The cast gives access to isLogined, used to confirm the logout.
        mApp = (CustomApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    @Test
    public void modulesOpenTheirScreensAndLoginComesFirstWhereAsked() {
        // No one is logged in yet, so modules that need an account should start LoginActivity.
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity screen = shadowOf(home);
        assertOpens(home, R.id.school_news_layout, SchoolNewsActivity.class);
        assertOpens(home, R.id.school_discovry_layout, SchoolDiscoveryActivity.class);
        assertOpens(home, R.id.school_bbs_layout, SchoolBBSActivity.class);
        assertOpens(home, R.id.find_and_lost, LostThingActivity.class);
        assertOpens(home, R.id.query_score_layout, LoginActivity.class);
        assertOpens(home, R.id.school_address_layout, LoginActivity.class);
        assertOpens(home, R.id.timetable_app_layout, LoginActivity.class);
        // Login is started for a result, and that record supplies the intent answered below.
        ShadowActivity.IntentForResult login = screen.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // back from a successful login the timetable opens
        Steps.logIn("student1", "123456");
        // A RESULT_OK reply, sent once the account is logged in, lets MainActivity go on to the
        // module that asked for login.
        screen.receiveResult(login.intent, MainActivity.RESULT_OK, new Intent());
        assertEquals(TimetableActivty.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        // Now that the user is logged in, the score and campus modules open their own screens.
        assertOpens(home, R.id.query_score_layout, CheckedResultsActivity.class);
        assertOpens(home, R.id.school_address_layout, SchoolOnlineActivity.class);

        // still logged in without a stored login record, the score query opens as for a student
        PreferenceUtils.remove(mApp, "login", "loginInformation");
        assertOpens(home, R.id.query_score_layout, CheckedResultsActivity.class);
    }

    @Test
    public void homeShowsTheServersAdvertsUnreadCountsAndTheUsersHead() {
        Steps.logIn("student1", "123456");
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        CustomViewPager adverts = home.findViewById(R.id.avertisement_area);
        ImageView head = home.findViewById(R.id.head_image);
        // The constant state of the logged-out head image is kept, so the wait below can tell when
        // the user's own head has been set.
        Drawable.ConstantState noHead = home.getDrawable(R.drawable.ic_head_non_login).getConstantState();
        TextView unread = home.findViewById(R.id.notice_number_text);
        // Waits until both adverts, the unread count and the user's head are shown, all of which
        // arrive from the server.
        TestServer.waitFor(() -> adverts.getViewCount() == 2 && unread.isShown()
                && head.getDrawable().getConstantState() != noHead);

        assertEquals(View.VISIBLE, home.findViewById(R.id.new_news_tip).getVisibility());
        assertTrue(Integer.parseInt(unread.getText().toString()) > 0);
        assertEquals("小张", ((TextView) home.findViewById(R.id.nickename_text)).getText().toString());
        assertEquals("好好学习，天天向上", ((TextView) home.findViewById(R.id.signature_text)).getText().toString());
        // The login button is hidden while someone is logged in.
        assertEquals(View.GONE, home.findViewById(R.id.login_btn).getVisibility());

        // the adverts stop sliding while off the window and slide again once back
        ViewGroup parent = (ViewGroup) adverts.getParent();
        // The advert pager's position in its parent is kept, so it can be put back at the same
        // place.
        int at = parent.indexOfChild(adverts);
        int page = adverts.getCurrentPageIndex();
        parent.removeView(adverts);
        // Six seconds off the window must leave the advert page unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(page, adverts.getCurrentPageIndex());
        parent.addView(adverts, at);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Six seconds after reattaching, the pager must have moved to another advert.
        assertNotEquals(page, adverts.getCurrentPageIndex());
    }

    @Test
    public void logOutClearsTheUserAndCancelsTheClassAlarm() {
        Steps.logIn("student1", "123456");
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Schedules a class alarm one hour ahead, using request code 0 and a broadcast to
        // AlramBroadcastReceiver, which logout is expected to cancel.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000,
                PendingIntent.getBroadcast(mApp, 0, new Intent(mApp, AlramBroadcastReceiver.class), 0));
        MainActivity home = Robolectric.setupActivity(MainActivity.class);

        home.findViewById(R.id.exit_view).performClick();
        assertFalse(mApp.isLogined());
        assertNull(PreferenceUtils.getString(mApp, "login", "loginInformation", null));
        // No alarm may remain scheduled after logout.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(View.VISIBLE, home.findViewById(R.id.login_btn).getVisibility());
        // The nickname text is emptied along with the user.
        assertEquals("", ((TextView) home.findViewById(R.id.nickename_text)).getText().toString());
    }

    private static void assertOpens(MainActivity home, int module, Class<?> screen) {
        home.findViewById(module).performClick();
        Intent started = shadowOf(home).peekNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Login intents stay queued for the for-result check, while other screens are taken off so
        // the next peek sees the intent from the next click.
        if (screen != LoginActivity.class) {
            shadowOf(home).getNextStartedActivity();
        }
    }
}
