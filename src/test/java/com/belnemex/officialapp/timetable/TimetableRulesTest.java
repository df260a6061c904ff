/*
 * Checks the rules behind the week grid and the class alarms, starting from data written locally.
 * Tests store the semester's opening day in preferences and insert courses or alarms through
 * TimetableProviderMannager. They then open TimetableActivty, or call AlramBroadcastReceiver
 * directly, and read the grid, its popups, the notifications and the scheduled alarms. Small
 * builders make Course and Alram values, and the static course, texts and findText helpers are
 * shared with TimetableJobsTest.
 */
package com.belnemex.officialapp.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.common.utils.DateUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.timetable.activities.CourseDetailsActivty;
import com.belnemex.officialapp.timetable.activities.TimetableActivty;
import com.belnemex.officialapp.timetable.data.Alram;
import com.belnemex.officialapp.timetable.database.TimetableProviderMannager;
import com.belnemex.officialapp.timetable.dialog.LapCoursePicker;
import com.belnemex.officialapp.timetable.dialog.WeekPicker;
import com.belnemex.officialapp.timetable.receiver.AlramBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The rules the week grid and the class alarms rest on, with courses and the semester's first day
 * stored locally.
 */
@RunWith(RobolectricTestRunner.class)
public class TimetableRulesTest {

    /**
     * Application context from Robolectric, used for preferences, system services and popups.
     */
    private Application mContext;
    /**
     * Local store singleton the tests fill before opening screens or calling the receiver.
     */
    private TimetableProviderMannager mManager;

    @Before
    public void setUp() {
        TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
        mManager = TimetableProviderMannager.getInstance(mContext);
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    @Test
    public void currentWeekCountsFromTheSemestersFirstDay() throws Exception {
        // the semester began on the Monday two weeks before this week's
        Calendar monday = thisMonday();
        // Fourteen days back is two whole weeks, so this week counts as week 3.
        monday.add(Calendar.DATE, -14);
        storeOpeningDay(monday);
        // Weeks 1,2,3 include week 3, and weekday 1 puts the course on Monday.
        mManager.insertCourse(course("1", "数据结构", "1,2,3", "1"));

        final Activity activity = Robolectric.buildActivity(TimetableActivty.class).setup().get();
        TestServer.waitFor(() -> texts(activity.findViewById(R.id.timetable_view)).contains("数据结构"));

        TextView week = (TextView) activity.findViewById(R.id.current_week);
        assertEquals(activity.getString(R.string.index_weeks, 3), week.getText().toString());
        // Not selected marks the shown week as the current one, in contrast to the picked week in
        // the next test.
        assertFalse(week.isSelected());
        // the header shows this week's dates
        TextView mondayDate = (TextView) activity.findViewById(R.id.monday_area_id).findViewById(R.id.week_index);
        // The header's Monday cell shows only the day of month, without a leading zero, as
        // String.valueOf gives it.
        assertEquals(String.valueOf(thisMonday().get(Calendar.DAY_OF_MONTH)), mondayDate.getText().toString());
    }

    @Test
    public void aCourseShowsOnlyInTheWeeksItRuns() throws Exception {
        // With the semester opening this Monday, this week is week 1.
        storeOpeningDay(thisMonday());
        // Weeks 1,3,13 skip week 2, while the second course runs only in week 2, on weekday 3.
        mManager.insertCourse(course("1", "数据结构", "1,3,13", "1"));
        mManager.insertCourse(course("2", "高等数学", "2", "3"));

        final TimetableActivty activity = Robolectric.buildActivity(TimetableActivty.class).setup().get();
        final View grid = activity.findViewById(R.id.timetable_view);
        TestServer.waitFor(() -> texts(grid).contains("数据结构"));
        assertFalse(texts(grid).contains("高等数学"));

        // week 2 is picked from the week list, its second row
        activity.findViewById(R.id.current_week).performClick();
        WeekPicker picker = (WeekPicker) shadowOf(mContext).getLatestPopupWindow();
        ListView weeks = (ListView) picker.getContentView().findViewById(R.id.week_list);
        // Row 1 of the week list is week 2, since rows count from 0.
        weeks.performItemClick(weeks.getAdapter().getView(1, null, weeks), 1, 1);
        TestServer.waitFor(() -> texts(grid).contains("高等数学"));

        assertFalse(texts(grid).contains("数据结构"));
        TextView week = (TextView) activity.findViewById(R.id.current_week);
        // A picked week that is not the current one uses the not-current label and leaves the
        // label selected.
        assertEquals(activity.getString(R.string.not_current_weeks, 2), week.getText().toString());
        assertTrue(week.isSelected());
    }

    @Test
    public void overlappingCoursesArePickedOneByOne() throws Exception {
        storeOpeningDay(thisMonday());
        mManager.insertCourse(course("1", "数据结构", "1", "1"));
        // Same week and day as the first course, lectures 2 to 3 against 1 to 2, so the two share
        // lecture 2.
        Course overlapping = course("2", "线性代数", "1", "1");
        overlapping.beginPeriod = "2";
        overlapping.endPeriod = "3";
        mManager.insertCourse(overlapping);

        final TimetableActivty activity = Robolectric.buildActivity(TimetableActivty.class).setup().get();
        final View grid = activity.findViewById(R.id.timetable_view);
        TestServer.waitFor(() -> texts(grid).contains("线性代数"));
        // both blocks carry the corner mark; a tap offers the two courses instead of opening one
        View block = (View) findText(grid, "数据结构").getParent();
        assertNotNull(block.findViewById(R.id.corner_image));
        block.performClick();

        // Tapping an overlapped block shows the picker popup and starts no activity.
        LapCoursePicker picker = (LapCoursePicker) shadowOf(mContext).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ViewPager pager = (ViewPager) picker.getContentView().findViewById(R.id.lap_view_pager);
        // The pager has one page for each of the two overlapping courses.
        assertEquals(2, pager.getAdapter().getCount());
        // instantiateItem builds page 1, the second course, so it can be clicked without swiping.
        View second = (View) pager.getAdapter().instantiateItem(pager, 1);
        second.performClick();

        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseDetailsActivty.class.getName(), details.getComponent().getClassName());
        // Schedule id 2 shows the click opened the second course, and as a non-custom one.
        assertEquals("2", details.getStringExtra("scheduleId"));
        assertFalse(details.getBooleanExtra("isCustom", true));
        // The picker closes once a course is opened.
        assertFalse(picker.isShowing());
    }

    @Test
    public void aDueAlarmRemindsOfTheClassAndMovesAWeekOn() throws Exception {
        Course course = course("1", "数据结构", "1", "1");
        course.beginTime = "08:00";
        course.room = "A101";
        mManager.insertCourse(course);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        long now = System.currentTimeMillis();
        // One alarm is a minute past due and the other two days ahead; 2*24*3600*1000 is
        // 172,800,000 ms, within int range.
        String due = format.format(new Date(now - 60 * 1000));
        String later = format.format(new Date(now + 2 * 24 * 3600 * 1000));
        mManager.insertAlram(alram("1", due));
        mManager.insertAlram(alram("2", later));

        // The receiver is called directly with the same intent the scheduled alarms carry.
        new AlramBroadcastReceiver().onReceive(mContext, new Intent(mContext, AlramBroadcastReceiver.class));

        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Only the alarm already due produces a notification.
        assertEquals(1, shown.size());
        // The custom content view is inflated into a throwaway parent so its texts can be read.
        View ring = shown.get(0).contentView.apply(mContext, new FrameLayout(mContext));
        assertEquals("08:00 数据结构", ((TextView) ring.findViewById(R.id.tv_remind_time)).getText().toString());
        // Weekday 1 and periods 1 to 2 are shown as 周一 and 1-2节, followed by the room.
        assertEquals("周一 1-2节 A101", ((TextView) ring.findViewById(R.id.tv_remind_date)).getText().toString());
        // the reminded class comes back next week; the other alarm is the next one due
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.setTime(format.parse(due));
        nextWeek.add(Calendar.DATE, 7);
        // The reminded alarm's date moves exactly seven days past its due time, in the same
        // format.
        assertEquals(format.format(nextWeek.getTime()), mManager.queryAlramByScheduleId("1").alramDate);
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is the later one, set through the same broadcast PendingIntent
        // that TimetableJobsTest checks.
        assertEquals(format.parse(later).getTime(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, AlramBroadcastReceiver.class), 0),
                shadowOf(alarms).peekNextScheduledAlarm().operation);
    }

    /**
     * Builds an alarm with only the schedule id and the date string set; the tests pass dates in
     * yyyy-MM-dd HH:mm form.
     */
    private static Alram alram(String scheduleId, String date) {
        Alram alram = new Alram();
        alram.courseScheduleId = scheduleId;
        alram.alramDate = date;
        return alram;
    }

    /**
     * Takes the date from DateUtils.getBeginDayOfWeek and adds one day; every test here uses the
     * result as this week's Monday.
     */
    private static Calendar thisMonday() {
        Calendar monday = Calendar.getInstance();
        monday.setTime(DateUtils.getBeginDayOfWeek());
        monday.add(Calendar.DATE, 1);
        return monday;
    }

    /**
     * Writes the day as yyyy-MM-dd under the openingDay key of the login preferences, which is the
     * semester start the week counts in these tests rest on.
     */
    private void storeOpeningDay(Calendar day) {
        PreferenceUtils.putString(mContext, "login", "openingDay",
                new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(day.getTime()));
    }

    /**
     * Builds a course on lectures 1 to 2. Weeks is a comma-separated list of week numbers and
     * weekday counts Monday as 1, as the tests use them.
     */
    static Course course(String scheduleId, String name, String weeks, String weekday) {
        Course course = new Course();
        course.scheduleId = scheduleId;
        course.courseName = name;
        course.week = weeks;
        course.weekday = weekday;
        course.beginPeriod = "1";
        course.endPeriod = "2";
        return course;
    }

    /** The texts shown under the view, each up to its first line break. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            // Only the text before the first line break is kept, so a multi-line text matches on
            // its first line; an empty text adds an empty string.
            texts.add(((TextView) view).getText().toString().split("\n")[0]);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Walks depth first in child order; views that are neither a TextView nor a ViewGroup
            // add nothing.
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Returns the first TextView, depth first in child order, whose text starts with the prefix,
     * or null when none does; a view is checked before its children.
     */
    static TextView findText(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
