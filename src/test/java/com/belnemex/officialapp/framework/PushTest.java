/*
 * Checks how incoming pushes become counts, notifications and screen hints. The helper push builds
 * the JSON payload, sends it as a broadcast limited to this app's package, and drains the main
 * looper so the receiver has run before any check. The tests then read the shadow notification
 * manager and the "pushService" preferences. School messages are posted under notification id 101
 * and feedback replies under 100. A sender whose userId is that of the logged-in account is
 * neither counted nor notified.
 */
package com.belnemex.officialapp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.framework.activity.FeedBackActivity;
import com.belnemex.officialapp.framework.activity.MainActivity;
import com.belnemex.officialapp.framework.activity.MessageRemindActivity;
import com.belnemex.officialapp.pushService.utils.PushMessageMannager;
import com.belnemex.officialapp.schoolonline.activity.SchoolOnlineActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Pushes arrive as the push SDK's broadcast with its data extra; student1 (10001) is logged in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Shared by every test; the notification shadow below lets tests look up posted notifications
     * by id.
     */
    private Context mApp;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() {
        TestServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        Steps.logIn("student1", "123456");
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    @Test
    public void messageFromAnotherUserIsCountedAndNotifiedAndOpensSchoolOnline() {
        push(PushMessageMannager.ACTION_SCHOOL_MESSAGE, "10002", "李四", "明天图书馆见");
        Notification notification = mNotifications.getNotification(101);
        assertEquals("李四", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("明天图书馆见", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the school chat screen, which is checked through the
        // pending intent's saved intent.
        assertEquals(SchoolOnlineActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second message from the same sender updates the same notification: its title gains a
        // count of two, and the per-sender counts in the communication preference hold 2 for
        // 10002.
        push(PushMessageMannager.ACTION_SCHOOL_MESSAGE, "10002", "李四", "带上课本");
        assertEquals("李四（2条新消息）",
                mNotifications.getNotification(101).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("[{\"userId\":\"10002\",\"count\":2}]",
                PreferenceUtils.getString(mApp, "pushService", "communication", null));
    }

    @Test
    public void messageFromTheUsersOwnAccountIsNotCounted() {
        push(PushMessageMannager.ACTION_SCHOOL_MESSAGE, "10001", "张三", "发给自己");
        // No count is stored and nothing is posted when the sender is the logged-in account.
        assertNull(PreferenceUtils.getString(mApp, "pushService", "communication", null));
        assertEquals(0, mNotifications.size());
    }

    @Test
    public void remindersSwitchedOffCountTheFeedbackReplyWithoutNotifying() {
        MessageRemindActivity remind = Robolectric.setupActivity(MessageRemindActivity.class);
        // One click switches reminders off; the reminder options are then hidden.
        remind.findViewById(R.id.remind_swich).performClick();
        assertEquals(View.GONE, remind.findViewById(R.id.remind_layout).getVisibility());
        // Home is started before the push, so its feedback tip can be checked afterwards.
        MainActivity home = Robolectric.setupActivity(MainActivity.class);

        push(PushMessageMannager.ACTION_FEEDBACK, "1", "教务处管理员", "已收到您的反馈");
        // With reminders off, the reply is counted in the feedback preference and shown by the tip
        // on home, but no notification is posted.
        assertEquals(0, mNotifications.size());
        assertTrue(PreferenceUtils.getString(mApp, "pushService", "feedback", "").contains("\"count\":1"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.new_feedback_tip).getVisibility());

        // switched on again, the next reply is notified and opens the feedback
        remind.findViewById(R.id.remind_swich).performClick();
        push(PushMessageMannager.ACTION_FEEDBACK, "1", "教务处管理员", "问题已修复");
        // Once reminders are switched back on, the reply is posted under id 100 and tapping it
        // opens the feedback screen.
        assertEquals(FeedBackActivity.class.getName(), shadowOf(mNotifications.getNotification(100).contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    /**
     * Values are pasted into the JSON text as they are, so they must contain no quote or
     * backslash. Idling the main looper runs the queued broadcast delivery before the caller
     * checks anything.
     */
    private void push(String action, String userId, String userName, String alert) {
        String data = "{\"userId\":\"" + userId + "\",\"userName\":\"" + userName + "\",\"alert\":\"" + alert + "\"}";
        mApp.sendBroadcast(new Intent(action).setPackage(mApp.getPackageName())
                .putExtra("com.avos.avoscloud.Data", data));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
