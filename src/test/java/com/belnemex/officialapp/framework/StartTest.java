/*
 * Covers what happens when the app starts. On a first launch the guide shows four pages, and only
 * the button on its last page goes home. Once the guide has been built, a later launch passes
 * straight through the start page, which starts home with the incoming extras after two seconds.
 * When the application is created with a saved account and password, it logs in and stores push
 * channels for the department and its faculty. If the server rejects the saved password, the
 * application clears it.
 */
package com.belnemex.officialapp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.belnemex.officialapp.CustomApplication;
import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.widget.CustomViewPager;
import com.belnemex.officialapp.framework.activity.GuideActivity;
import com.belnemex.officialapp.framework.activity.MainActivity;
import com.belnemex.officialapp.framework.activity.StartPageActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Cast to the app's own class so the tests can call isLogined and call onCreate again.
     */
    private CustomApplication mApp;

    @Before
    public void setUp() {
        TestServer.start();
        mApp = (CustomApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    @Test
    public void firstRunShowsTheGuideWhoseLastPageGoesHome() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launcher()).setup().get();
        CustomViewPager pages = guide.findViewById(R.id.guide_shower);
        View button = guide.findViewById(R.id.experience_btn);
        assertEquals(4, pages.getViewCount());
        // The button stays hidden until the last page.
        assertEquals(View.GONE, button.getVisibility());

        ((ViewPager) pages.findViewById(R.id.advertisement_shower)).setCurrentItem(3);
        // Page index 3 is the last of the four pages, and reaching it reveals the button.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void laterRunGoesThroughTheStartPageToHomeWithTheExtras() {
        // A first guide run, which makes the next launch a later one.
        Robolectric.buildActivity(GuideActivity.class, launcher()).setup();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class,
                launcher().putExtra(MainActivity.KEY_INTENT_START_ACTIVITY, 0)).setup().get();
        assertTrue(guide.isFinishing());
        Intent startPage = shadowOf(guide).getNextStartedActivity();
        assertEquals(StartPageActivity.class.getName(), startPage.getComponent().getClassName());

        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class, startPage).setup().get();
        // Nothing is started right away; the start page waits.
        assertNull(shadowOf(start).getNextStartedActivity());
        // Two seconds of main looper time let the delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent home = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The extra given to the guide has been carried through to home.
        assertTrue(home.hasExtra(MainActivity.KEY_INTENT_START_ACTIVITY));
        assertTrue(start.isFinishing());
    }

    @Test
    public void applicationLogsInWithTheSavedAccountAndBindsPushChannels() {
        // started without a saved account: no login, but the image loader and WeChat are set up
        assertFalse(mApp.isLogined());
        // These checks run against the application as created for the test, which has no saved
        // account.
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(WXAPIFactory.isRegistered("YOUR_WEIXIN_APP_ID"));

        PreferenceUtils.putString(mApp, "login", "account", "student1");
        PreferenceUtils.putString(mApp, "login", "password", "123456");
        // Creating the application again with saved credentials starts the automatic login; the
        // wait ends once the login JSON is stored.
        mApp.onCreate();
        TestServer.waitFor(() -> PreferenceUtils.getString(mApp, "login", "loginInformation", null) != null);
        assertTrue(mApp.isLogined());
        // the department 001001 and its faculty 001
        assertEquals(Set.of("001001", "001"), mApp.getSharedPreferences("avoscloud_channels", 0).getAll().keySet());
    }

    @Test
    public void rejectedSavedAccountLogsOut() {
        PreferenceUtils.putString(mApp, "login", "account", "student1");
        PreferenceUtils.putString(mApp, "login", "password", "wrong");
        mApp.onCreate();
        // A rejected saved login shows as the saved password being removed.
        TestServer.waitFor(() -> PreferenceUtils.getString(mApp, "login", "password", null) == null);
        assertFalse(mApp.isLogined());
    }

    private Intent launcher() {
        // The package's launch intent, so the guide is started as it would be from the launcher.
        return mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
    }
}
