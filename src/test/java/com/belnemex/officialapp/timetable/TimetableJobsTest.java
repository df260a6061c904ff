/*
 * Drives the timetable screens end to end under Robolectric against the stub server. setUp logs in
 * through the synchronous HTTP client and saves that login as the current user, so every screen
 * opened later finds a user. Each test then builds activities, clicks their views, and checks both
 * what the views show and what TimetableProviderMannager has stored. Work that finishes later is
 * awaited with TestServer.waitFor conditions over the views. Grid text checks reuse the texts and
 * findText walkers from TimetableRulesTest, and the comments helper reads the comment groups of
 * the details screen.
 */
package com.belnemex.officialapp.timetable;

import static com.belnemex.officialapp.timetable.TimetableRulesTest.findText;
import static com.belnemex.officialapp.timetable.TimetableRulesTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.common.http.data.CommentReply;
import com.belnemex.officialapp.common.http.data.LoginResultDetail;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.AddingCommentParams;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.UserInfomationManager;
import com.belnemex.officialapp.timetable.activities.AddingCourseActivity;
import com.belnemex.officialapp.timetable.activities.AlramSettingActivity;
import com.belnemex.officialapp.timetable.activities.CourseDetailsActivty;
import com.belnemex.officialapp.timetable.activities.CustomCourseActivity;
import com.belnemex.officialapp.timetable.activities.TimetableActivty;
import com.belnemex.officialapp.timetable.adapter.OfficialCourseAdapter;
import com.belnemex.officialapp.timetable.data.Alram;
import com.belnemex.officialapp.timetable.database.TimetableProviderMannager;
import com.belnemex.officialapp.timetable.receiver.AlramBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The timetable's jobs through its screens, against the stub server, as student1.
 */
@RunWith(RobolectricTestRunner.class)
public class TimetableJobsTest {

    /**
     * Application context from Robolectric, shared by setUp, the helpers and the intents the tests
     * build.
     */
    private Application mContext;
    /**
     * Local course and alarm store, obtained as a singleton for this context; the tests read it to
     * check what the screens wrote.
     */
    private TimetableProviderMannager mManager;

    @Before
    public void setUp() {
        // Started before anything else in setUp, ahead of the login call below.
        TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
        mManager = TimetableProviderMannager.getInstance(mContext);
        // logs in as LoginActivity does
        LoginResultDetail.LoginData login = HttpClientFactory.buildSynHttpClient(mContext).login("student1", "123456");
        // A result code of 1 is what these tests treat as success, here and for addComment below;
        // failing here stops the test before it runs without a logged-in user.
        assertEquals(1, login.mResultCode);
        // Saves the user with the first department from the login data, and the whole login data
        // as JSON.
        UserInfomationManager.saveUserInfomation(mContext, "student1", "123456", login.mData.depts.get(0),
                GsonUtils.objectToJson(login.mData));
    }

    @After
    public void settle() {
        // Called after every test; some tests also call it in their body after their last
        // interaction.
        TestServer.settle();
    }

    @Test
    public void importShowsTheCoursesOfTheCurrentWeek() throws Exception {
        // the local timetable is empty, so opening it imports from the server
        final Activity activity = Robolectric.buildActivity(TimetableActivty.class).setup().get();
        // Nothing is asserted until the grid shows an imported course, since the import is not
        // finished when setup returns.
        TestServer.waitFor(() -> texts(activity.findViewById(R.id.timetable_view)).contains("数据结构"));

        // the semester began two weeks before this week: week 3, where the odd-week English runs too
        TextView week = (TextView) activity.findViewById(R.id.current_week);
        // Week 3 follows from a semester start two weeks before this week: 14 days is two whole
        // weeks, plus one for the first week.
        assertEquals(activity.getString(R.string.index_weeks, 3), week.getText().toString());
        List<String> grid = texts(activity.findViewById(R.id.timetable_view));
        assertTrue(grid.contains("数据结构"));
        assertTrue(grid.contains("高等数学"));
        assertTrue(grid.contains("大学英语"));
        assertFalse(grid.contains("操作系统"));
        // The import must also have written to the local store, checked here through schedule
        // 50001.
        assertNotNull(mManager.queryCourseByScheduleId("50001"));
    }

    @Test
    public void addingACustomCourseShowsAndStoresIt() throws Exception {
        final ActivityController<TimetableActivty> timetable = Robolectric.buildActivity(TimetableActivty.class).setup();
        final View grid = timetable.get().findViewById(R.id.timetable_view);
        TestServer.waitFor(() -> texts(grid).contains("数据结构"));
        // a first tap selects the empty cell of Saturday's lecture 10, a second opens the adding screen
        ViewGroup saturday = (ViewGroup) ((ViewGroup) grid.findViewById(R.id.timetable_body)).getChildAt(6);
        View cell = ((ViewGroup) saturday.getChildAt(0)).getChildAt(9);
        cell.performClick();
        // The first click only selects the cell, so no activity has been started yet.
        assertNull(shadowOf(timetable.get()).getNextStartedActivity());
        cell.performClick();
        Intent adding = shadowOf(timetable.get()).getNextStartedActivity();
        assertEquals(AddingCourseActivity.class.getName(), adding.getComponent().getClassName());
        // The extras carry the cell: day 6, and the 1-based lecture 10 from the 0-based cell index
        // 9.
        assertEquals(6, adding.getIntExtra("dayOfWeek", 0));
        assertEquals(10, adding.getIntExtra("index", 0));

        // The adding screen is built from the captured intent, so it receives the same extras a
        // real start would pass.
        Activity addingCourse = Robolectric.buildActivity(AddingCourseActivity.class, adding).setup().get();
        // the school course search starts from that cell
        TextView time = (TextView) addingCourse.findViewById(R.id.time_bucket);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("周六第十节", time.getText().toString());
        // the tabs keep their lists when switched back and forth
        for (int tab : new int[] {R.id.customer_course_area, R.id.school_course_area, R.id.customer_course_area}) {
            addingCourse.findViewById(tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        addingCourse.findViewById(R.id.adding_course).performClick();
        // The custom form is started for a result; its intent is kept as form so the result can be
        // handed back later.
        Intent form = shadowOf(addingCourse).getNextStartedActivityForResult().intent;
        final CustomCourseActivity custom = Robolectric.buildActivity(CustomCourseActivity.class, form).setup().get();
        ((EditText) custom.findViewById(R.id.course_name)).setText("书法练习");
        ((EditText) custom.findViewById(R.id.couse_classroom)).setText("艺术楼302");
        ((EditText) custom.findViewById(R.id.couse_teacher_name)).setText("赵老师");

        // The lecture dialog picks day 6 and lectures 9 to 10, which the stored course must show
        // as weekday, beginPeriod and endPeriod.
        custom.findViewById(R.id.couse_lecture_num).performClick();
        Dialog lectures = ShadowDialog.getLatestDialog();
        ((NumberPicker) lectures.findViewById(R.id.dayofweek_wheel)).setValue(6);
        ((NumberPicker) lectures.findViewById(R.id.begin_wheel)).setValue(9);
        ((NumberPicker) lectures.findViewById(R.id.end_wheel)).setValue(10);
        lectures.findViewById(R.id.confirm_button).performClick();
        // the weeks dialog starts with weeks 1 to 16 chosen; week 16 is dropped
        custom.findViewById(R.id.couse_week_num).performClick();
        Dialog weeks = ShadowDialog.getLatestDialog();
        GridView weekGrid = (GridView) weeks.findViewById(R.id.week_gridview);
        // Position 15 is the sixteenth cell, week 16. Clicking it drops that week from the default
        // 1 to 16, so the chosen weeks are 1 to 15.
        weekGrid.performItemClick(weekGrid.getAdapter().getView(15, null, weekGrid), 15, 15);
        weeks.findViewById(R.id.confirm_button).performClick();
        custom.findViewById(R.id.confirm_button).performClick();
        // The result code is read only once the form is finishing.
        TestServer.waitFor(() -> custom.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(custom).getResultCode());
        Course stored = null;
        // Week 3 lies inside the chosen weeks 1 to 15, so the new course is among that week's
        // courses; if several share the name, the last match wins.
        for (Course course : mManager.getCourseListByWeek("3")) {
            if ("书法练习".equals(course.courseName)) {
                stored = course;
            }
        }
        assertNotNull(stored);
        assertEquals("6", stored.weekday);
        assertEquals("9", stored.beginPeriod);
        assertEquals("10", stored.endPeriod);
        // The week string is a comma-separated list, so the range 1 to 15 ends in ,15.
        assertTrue(stored.week.endsWith(",15"));
        assertNotNull(stored.stuId);
        // the custom tab's list shows it too
        shadowOf(addingCourse).receiveResult(form, Activity.RESULT_OK, null);
        final ListView customList = (ListView) addingCourse.findViewById(R.id.course_list);
        // Scans every row of the custom list; rows that are not Course objects are passed over by
        // the instanceof check.
        TestServer.waitFor(() -> {
            for (int i = 0; i < customList.getAdapter().getCount(); i++) {
                Object item = customList.getAdapter().getItem(i);
                if (item instanceof Course && "书法练习".equals(((Course) item).courseName)) return true;
            }
            return false;
        });

        // back on the timetable the course is in the grid
        timetable.pause().stop().restart().resume();
        TestServer.waitFor(() -> texts(grid).contains("书法练习"));
    }

    @Test
    public void deletingACourseRemovesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(TimetableActivty.class).setup().get();
        final View grid = activity.findViewById(R.id.timetable_view);
        TestServer.waitFor(() -> texts(grid).contains("高等数学"));
        // a long press shows the course's delete button
        ViewGroup block = (ViewGroup) findText(grid, "高等数学").getParent();
        block.performLongClick();
        // The delete button is expected to be the block's last child.
        View delete = block.getChildAt(block.getChildCount() - 1);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The delete click opens a dialog, and the course goes only after its confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        TestServer.waitFor(() -> !texts(grid).contains("高等数学"));

        // The grid no longer showing the course is not enough; the store must have dropped it too.
        assertNull(mManager.queryCourseByScheduleId("50002"));
    }

    @Test
    public void aCourseTheServerRefusesIsTakenOutAgain() throws Exception {
        // the server knows no schedule 59999, so it refuses to add it
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare activity hosts the adapter, so the row is tested without the screens around it.
        ListView list = new ListView(activity);
        List<Course> courses = new ArrayList<Course>();
        courses.add(TimetableRulesTest.course("59999", "不存在的课", "1", "1"));
        list.setAdapter(new OfficialCourseAdapter(activity, courses));
        activity.setContentView(list);
        // Idling lays out the list so that its first row exists.
        shadowOf(Looper.getMainLooper()).idle();
        // The row's button is clicked for a course that is not in the local store; the checks
        // below expect an add that the server refuses.
        list.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        // Lets the refused request finish before the row and the toast are read.
        TestServer.settle();

        // After the refusal, the course is absent from the store, the button reads add again, and
        // the add-error toast is the latest one.
        assertNull(mManager.queryCourseByScheduleId("59999"));
        Button button = (Button) list.getChildAt(0).findViewById(R.id.delete_btn);
        assertEquals(activity.getString(R.string.add), button.getText().toString());
        assertEquals(activity.getString(R.string.error_add_course), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsShowTheCourseAndItsComments() throws Exception {
        // The details screen is opened with exactly these three extras: schedule id, custom flag
        // and course name.
        Intent intent = new Intent(mContext, CourseDetailsActivty.class);
        intent.putExtra("scheduleId", "50001");
        intent.putExtra("isCustom", false);
        intent.putExtra("courseName", "数据结构");
        final Activity activity = Robolectric.buildActivity(CourseDetailsActivty.class, intent).setup().get();
        final TextView room = (TextView) activity.findViewById(R.id.tv_course_room);
        // The room text stays empty until the details arrive, so a non-empty room marks them as
        // loaded.
        TestServer.waitFor(() -> room.getText().length() > 0);
        assertEquals("A101", room.getText().toString());
        assertEquals("陈明", ((TextView) activity.findViewById(R.id.tv_course_teacher)).getText().toString());

        // Clicking the teacher evaluation view comes before any comment appears in the list.
        activity.findViewById(R.id.teacher_evaluation_textview).performClick();
        TestServer.waitFor(() -> comments(activity).contains("陈老师讲得很清楚"));
        final TextView like = (TextView) activity.findViewById(R.id.tv_like);
        // The like view is compared with the formatted string for a count of 1.
        TestServer.waitFor(() -> like.getText().toString().equals(activity.getString(R.string.like_number, 1)));

        ((EditText) activity.findViewById(R.id.comment_edittext)).setText("作业有点多");
        activity.findViewById(R.id.comment_btn).performClick();
        TestServer.waitFor(() -> comments(activity).contains("作业有点多"));
        // the same text sent again is a second comment
        final Button send = (Button) activity.findViewById(R.id.comment_btn);
        ((EditText) activity.findViewById(R.id.comment_edittext)).setText("作业有点多");
        send.performClick();
        // Waits for the send button to be enabled again and then settles before counting.
        // Collections.frequency must find two copies, so a repeated text is kept as a second
        // comment.
        TestServer.waitFor(() -> send.isEnabled());
        TestServer.settle();
        assertEquals(2, Collections.frequency(comments(activity), "作业有点多"));
    }

    @Test
    public void scrollingToTheLastCommentLoadsTheNextPage() throws Exception {
        // Comments are added straight through the HTTP client, so they are on the server before
        // the screen opens.
        ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(mContext);
        // 21 comments is one more than the page of 20 queried below, so the first page is full and
        // one comment is left for page 2.
        for (int i = 1; i <= 21; i++) {
            AddingCommentParams params = new AddingCommentParams();
            params.setScheduleId("50003");
            params.setContent("第" + i + "条");
            assertEquals(1, client.addComment(params).mResultCode);
        }
        // a reply, shown expanded under its comment, adds a row to the first page
        AddingCommentParams reply = new AddingCommentParams();
        reply.setScheduleId("50003");
        reply.setContent("同意");
        // The reply targets the first comment of page 1, queried with a page size of 20.
        reply.setCommentId(client.queryCourseComment("50003", 1, 20).mData.data.get(0).id);
        assertEquals(1, client.addComment(reply).mResultCode);

        Intent intent = new Intent(mContext, CourseDetailsActivty.class);
        intent.putExtra("scheduleId", "50003");
        intent.putExtra("isCustom", false);
        intent.putExtra("courseName", "大学英语");
        final Activity activity = Robolectric.buildActivity(CourseDetailsActivty.class, intent).setup().get();
        activity.findViewById(R.id.teacher_evaluation_textview).performClick();
        // comments counts groups only, so the reply, a child row, leaves the count at 20.
        TestServer.waitFor(() -> comments(activity).size() == 20);

        // one long drag up, which stops at the end of the list
        View list = activity.findViewById(R.id.other_comment_listveiw);
        // A single gesture: down at y 200, then 50 moves 100 ms and 100 px apart ending at y
        // -4800, then up 6000 ms after the down. That is a drag of 5000 px, far more than the list
        // needs to reach its end.
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 200, 0));
        for (int i = 1; i <= 50; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100, MotionEvent.ACTION_MOVE, 50,
                    200 - i * 100, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 6000, MotionEvent.ACTION_UP, 50, -4800, 0));
        TestServer.settle();
        // The 21st group appearing shows that the second page was fetched.
        assertEquals(21, comments(activity).size());
    }

    @Test
    public void anAlarmIsStoredAndScheduledAndRemovedWhenSwitchedOff() throws Exception {
        // The course is stored locally with a begin time before the details open.
        Course course = TimetableRulesTest.course("50001", "数据结构", "1,2,3", "1");
        course.beginTime = "08:00";
        mManager.insertCourse(course);
        Intent intent = new Intent(mContext, CourseDetailsActivty.class);
        intent.putExtra("scheduleId", "50001");
        intent.putExtra("isCustom", false);
        intent.putExtra("courseName", "数据结构");
        Activity details = Robolectric.buildActivity(CourseDetailsActivty.class, intent).setup().get();
        final TextView time = (TextView) details.findViewById(R.id.tv_time);
        // The time view filling in marks the details as loaded.
        TestServer.waitFor(() -> time.getText().length() > 0);

        // on: Mondays at 07:45
        details.findViewById(R.id.alram_layout).performClick();
        ShadowActivity.IntentForResult setting = shadowOf(details).getNextStartedActivityForResult();
        Activity alram = Robolectric.buildActivity(AlramSettingActivity.class, setting.intent).setup().get();
        // With no alarm stored, the wheels start hidden; the switch click turns the alarm on.
        assertEquals(View.GONE, alram.findViewById(R.id.wheel_layout).getVisibility());
        alram.findViewById(R.id.alram_siwch_image).performClick();
        ((NumberPicker) alram.findViewById(R.id.week_wheel)).setValue(1);
        ((NumberPicker) alram.findViewById(R.id.hour_wheel)).setValue(7);
        ((NumberPicker) alram.findViewById(R.id.minute_wheel)).setValue(45);
        alram.findViewById(R.id.save_image).performClick();

        assertEquals(alram.getString(R.string.alram_setting_success), ShadowToast.getTextOfLatestToast());
        // The success toast must still be up, not cancelled after saving.
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
        assertEquals(Activity.RESULT_OK, shadowOf(alram).getResultCode());
        Alram stored = mManager.queryAlramByScheduleId("50001");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        Calendar date = Calendar.getInstance();
        // The stored date is parsed with the same yyyy-MM-dd HH:mm pattern, so it is exact to the
        // minute.
        date.setTime(format.parse(stored.alramDate));
        assertEquals(Calendar.MONDAY, date.get(Calendar.DAY_OF_WEEK));
        assertTrue(stored.alramDate.endsWith(" 07:45"));
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms().peekNextScheduledAlarm();
        // The scheduled trigger must equal the stored alarm time exactly.
        assertEquals(date.getTimeInMillis(), scheduled.getTriggerAtMs());
        // the very PendingIntent that logging out cancels
        assertEquals(PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, AlramBroadcastReceiver.class), 0),
                scheduled.operation);
        // The result is handed back so the details screen can show the alarm time.
        shadowOf(details).receiveResult(setting.intent, Activity.RESULT_OK, null);
        final TextView shown = (TextView) details.findViewById(R.id.tv_alarm);
        TestServer.waitFor(() -> shown.getText().toString().equals("07:45"));

        // off
        Activity off = Robolectric.buildActivity(AlramSettingActivity.class, setting.intent).setup().get();
        assertEquals(View.VISIBLE, off.findViewById(R.id.wheel_layout).getVisibility());
        off.findViewById(R.id.alram_siwch_image).performClick();
        off.findViewById(R.id.save_image).performClick();
        // Saving with the switch off leaves no alarm stored and none scheduled.
        assertNull(mManager.queryAlramByScheduleId("50001"));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    /**
     * Robolectric's shadow of the system alarm service, read for the next scheduled alarm.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Collects each group's content in adapter order. Replies are child rows and are left out, so
     * the size is the number of top-level comments loaded.
     */
    private List<String> comments(Activity activity) {
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.other_comment_listveiw))
                .getExpandableListAdapter();
        List<String> comments = new ArrayList<String>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            comments.add(((CommentReply.Comment) adapter.getGroup(i)).content);
        }
        return comments;
    }
}
