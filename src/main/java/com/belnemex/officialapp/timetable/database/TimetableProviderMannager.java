/*
 * Wraps the timetable provider with typed reads and writes of Course and Alram objects. Every call
 * goes through the ContentResolver to the course or alarm Uri. Cursors are turned into objects by
 * getCourse or getAlram and closed in finally blocks. Saving follows a replace pattern: look up a
 * row by schedule id, delete any match, then insert, so each schedule id keeps one row. Week and
 * period filtering runs in Java after rows are loaded, since week is stored as a comma-separated
 * string. The date lookup picks the next alarm after a given timestamp and wraps to the earliest
 * one when none is later.
 */
package com.belnemex.officialapp.timetable.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.timetable.data.Alram;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程数据增删改查
 */
public class TimetableProviderMannager {
    /**
     * Same string as TimetableProvider.AUTHORITY, so these Uris land on that provider's course and
     * alarm match codes.
     */
    public static final String AUTHORITY = "com.belnemex.officialapp.TimeTable.course";
    public static final Uri CONTENT_COURES_URI = Uri.parse("content://" + AUTHORITY + "/" + SQLiteDatabaseHelper.TABLE_Course);
    public static final Uri CONTENT_ALRAM_URI = Uri.parse("content://" + AUTHORITY + "/" + SQLiteDatabaseHelper.TABLE_Alram);

    /**
     * Cached by getInstance; the constructor is public, so instances made directly do not share
     * it.
     */
    private static TimetableProviderMannager sDAO;
    Context mContext;
    private ContentResolver mResolver;

    public TimetableProviderMannager(Context context) {
        mContext = context;
        mResolver = mContext.getContentResolver();
    }

    public static TimetableProviderMannager getInstance(Context context) {
        if (sDAO == null) {
            // The application context is kept rather than the caller's, so the cached instance
            // does not hold on to an activity.
            sDAO = new TimetableProviderMannager(context.getApplicationContext());
        }
        return sDAO;
    }

    /**
     * 根据调课id查询课表
     */
    public Course queryCourseByScheduleId(String scheduleId) {
        // Null or empty ids return null without querying, and insertCourse relies on this to skip
        // the lookup.
        if (!hasLength(scheduleId)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = mResolver.query(CONTENT_COURES_URI, COURES_COLUMNS
                    , "scheduleId=?"
                    , new String[]{scheduleId}, null);

            // Only the first matching row is read; further rows with the same id are ignored.
            if (cursor != null && cursor.moveToNext()) {
                return getCourse(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 根据课程名称查询课表
     */
    public Course queryCourseByCourseName(String courseName) {
        if (!hasLength(courseName)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = mResolver.query(CONTENT_COURES_URI, COURES_COLUMNS
                    , "courseName=?"
                    , new String[]{courseName}, null);

            if (cursor != null && cursor.moveToNext()) {
                return getCourse(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 根据调课id删除课表
     */
    public void deleteCourseByScheduleIds(String... scheduleIds) {
        // Runs one delete per id; called with no ids it does nothing.
        for (String scheduleId : scheduleIds) {
            mResolver.delete(CONTENT_COURES_URI, "scheduleId=?", new String[]{scheduleId});
        }
    }

    /**
     * 删除所有课表
     */
    public void deleteAllCourse() {
        mResolver.delete(CONTENT_COURES_URI, null, null);
    }

    /**
     * 保存课表
     */
    public long insertCourse(Course course) {
        // Returns 0 for null input; a real insert returns the new rowid, which starts at 1 for an
        // AUTOINCREMENT key.
        if (course == null) {
            return 0;
        }

        // Removing the old row first keeps at most one stored row per scheduleId. Re-saving a
        // course therefore replaces it and gives it a new id.
        Course old = queryCourseByScheduleId(course.scheduleId);
        if (old != null) {
            deleteCourseByScheduleIds(course.scheduleId);
        }

        ContentValues values = new ContentValues();
        values.put("beginPeriod", course.beginPeriod);
        values.put("beginTime", course.beginTime);
        values.put("classId", course.classId);
        values.put("courseId", course.courseId);
        values.put("courseName", course.courseName);
        values.put("courseProperty", course.courseProperty);
        values.put("endPeriod", course.endPeriod);
        values.put("endTime", course.endTime);
        values.put("scheduleId", course.scheduleId);
        values.put("insertTime", course.insertTime);
        values.put("room", course.room);
        values.put("semesterCode", course.semesterCode);
        values.put("semesterName", course.semesterName);
        values.put("stuId", course.stuId);
        values.put("teacherName", course.teacherName);
        values.put("updateTime", course.updateTime);
        values.put("week", course.week);
        values.put("weekOther", course.weekOther);
        values.put("weekday", course.weekday);
        Uri result = mResolver.insert(CONTENT_COURES_URI, values);
        return Long.parseLong(result.getLastPathSegment());
    }

    /**
     * 通过周获取课表列表
     */
    public List<Course> getCourseListByWeek(String week) {
        List<Course> courseList = new ArrayList<Course>();

        Cursor cursor = null;
        try {
            // All courses are loaded and filtered here because week holds a list such as "1,3,5"
            // that SQL equality cannot test.
            cursor = mResolver.query(CONTENT_COURES_URI, COURES_COLUMNS, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                Course res = getCourse(cursor);
                String[] weekArray = res.week.split(",");
                for (String string : weekArray) {
                    // Tokens must match exactly: for week "3", the list "1,3,5" is a hit but "13"
                    // is not. A course whose list repeats the token is added once per repeat.
                    if (week.equals(string)) {
                        courseList.add(res);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return courseList;
    }

    /**
     * 通过条件获取课表列表
     *
     * @param week        第几周
     * @param weekday     周几
     * @param beginPeriod 第几节上课
     * @param endPeriod   第几节下课
     */
    public List<Course> getCourseBySelection(String week, String weekday, String beginPeriod, String endPeriod) {
        // Both bounds must be decimal integers; parseInt throws NumberFormatException otherwise,
        // and it does the same for stored periods that are not numbers.
        int begin = Integer.parseInt(beginPeriod);
        int end = Integer.parseInt(endPeriod);
        Cursor cursor = null;
        List<Course> courseList = new ArrayList<Course>();
        try {
            cursor = mResolver.query(CONTENT_COURES_URI, COURES_COLUMNS
                    , "weekday=?", new String[]{weekday}, null);
            while (cursor != null && cursor.moveToNext()) {
                Course course = getCourse(cursor);
                // A course is kept when its first or last period lies within begin..end inclusive.
                // Example: a course in periods 3 to 4 queried with 4 to 6 passes because its
                // endPeriod 4 is inside, while a course in 1 to 2 does not.
                if ((Integer.parseInt(course.beginPeriod) >= begin && Integer.parseInt(course.beginPeriod) <= end)
                        || (Integer.parseInt(course.endPeriod) >= begin && Integer.parseInt(course.endPeriod) <= end)) {
                    // The week list is checked only after the period test, with the same
                    // exact-token rule as getCourseListByWeek.
                    String[] weekArray = course.week.split(",");
                    for (String string : weekArray) {
                        if (week.equals(string)) {
                            courseList.add(course);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return courseList;
    }

    public List<Course> getAllCourse() {
        List<Course> courseList = new ArrayList<Course>();
        Cursor cursor = null;
        try {
            // No sort order is passed, so rows come back in whatever order the provider returns.
            cursor = mResolver.query(CONTENT_COURES_URI, COURES_COLUMNS, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                Course course = getCourse(cursor);
                courseList.add(course);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return courseList;
    }

    /**
     * Columns are looked up by name, so the cursor must include every name read here.
     * COURES_COLUMNS supplies them, and the id column is never read.
     */
    private Course getCourse(Cursor cursor) {
        Course course = new Course();
        course.beginPeriod = cursor.getString(cursor.getColumnIndex("beginPeriod"));
        course.beginTime = cursor.getString(cursor.getColumnIndex("beginTime"));
        course.classId = cursor.getString(cursor.getColumnIndex("classId"));
        course.courseId = cursor.getString(cursor.getColumnIndex("courseId"));
        course.courseName = cursor.getString(cursor.getColumnIndex("courseName"));
        course.courseProperty = cursor.getString(cursor.getColumnIndex("courseProperty"));
        course.endPeriod = cursor.getString(cursor.getColumnIndex("endPeriod"));
        course.endTime = cursor.getString(cursor.getColumnIndex("endTime"));
        course.scheduleId = cursor.getString(cursor.getColumnIndex("scheduleId"));
        course.insertTime = cursor.getString(cursor.getColumnIndex("insertTime"));
        course.room = cursor.getString(cursor.getColumnIndex("room"));
        course.semesterCode = cursor.getString(cursor.getColumnIndex("semesterCode"));
        course.semesterName = cursor.getString(cursor.getColumnIndex("semesterName"));
        course.stuId = cursor.getString(cursor.getColumnIndex("stuId"));
        course.teacherName = cursor.getString(cursor.getColumnIndex("teacherName"));
        course.updateTime = cursor.getString(cursor.getColumnIndex("updateTime"));
        course.week = cursor.getString(cursor.getColumnIndex("week"));
        course.weekOther = cursor.getString(cursor.getColumnIndex("weekOther"));
        course.weekday = cursor.getString(cursor.getColumnIndex("weekday"));
        return course;
    }

    /**
     * 查询所有闹钟
     */
    public List<Alram> getAllAlram() {
        List<Alram> alramList = new ArrayList<Alram>();
        Cursor cursor = null;
        try {
            // Sorted by courseScheduleId in SQL text order.
            cursor = mResolver.query(CONTENT_ALRAM_URI, ALRAM_COLUMNS, null, null, "courseScheduleId");
            while (cursor != null && cursor.moveToNext()) {
                Alram course = getAlram(cursor);
                alramList.add(course);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return alramList;
    }

    /**
     * 查询按日期排序的所有闹钟
     */
    public List<Alram> getAllAlramByOrder() {
        List<Alram> alramList = new ArrayList<Alram>();
        Cursor cursor = null;
        try {
            // alramDate is a TEXT column, so this sort is textual. It agrees with numeric time
            // order only when all stamps have the same number of digits.
            cursor = mResolver.query(CONTENT_ALRAM_URI, ALRAM_COLUMNS, null, null, "alramDate");
            while (cursor != null && cursor.moveToNext()) {
                Alram course = getAlram(cursor);
                alramList.add(course);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return alramList;
    }

    /**
     * 保存闹钟
     */
    public long insertAlram(Alram alram) {
        if (alram == null) {
            return 0;
        }

        // Same replace pattern as insertCourse, which keeps at most one alarm per
        // courseScheduleId.
        Alram old = queryAlramByScheduleId(alram.courseScheduleId);
        if (old != null) {
            deleteAlramByScheduleIds(alram.courseScheduleId);
        }

        ContentValues values = new ContentValues();
        values.put("courseScheduleId", alram.courseScheduleId);
        values.put("alramDate", alram.alramDate);
        Uri result = mResolver.insert(CONTENT_ALRAM_URI, values);
        return Long.parseLong(result.getLastPathSegment());
    }

    /**
     * 根据日期查询闹钟
     *
     * @param alramDate 时间戳字符串
     */
    public Alram queryAlramByDate(String alramDate) {
        Alram course = null;
        if (!hasLength(alramDate)) {
            return course;
        }
        Cursor cursor = null;
        try {
            // Picks the alarm with the smallest alramDate strictly greater than the argument.
            // Appending "limit 1" to the ORDER BY text makes SQLite return one row. The comparison
            // is textual, as in getAllAlramByOrder.
            cursor = mResolver.query(CONTENT_ALRAM_URI, ALRAM_COLUMNS
                    , "alramDate>?"
                    , new String[]{alramDate}, "alramDate limit 1");

            if (cursor != null && cursor.moveToNext()) {
                course = getAlram(cursor);
            } else {
                // When no alarm is later, the earliest stored alarm is returned instead. With
                // alarms at stamps A < B and an argument after B, the result is A; with no alarms
                // at all, the result stays null.
                List<Alram> alrams = getAllAlramByOrder();
                if (alrams.size() > 0) {
                    course = getAllAlramByOrder().get(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return course;
    }

    /**
     * 按照调课id查询闹钟
     */
    public Alram queryAlramByScheduleId(String scheduleId) {
        // Null or empty ids return null, as in queryCourseByScheduleId.
        if (!hasLength(scheduleId)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = mResolver.query(CONTENT_ALRAM_URI, ALRAM_COLUMNS
                    , "courseScheduleId=?"
                    , new String[]{scheduleId}, null);

            if (cursor != null && cursor.moveToNext()) {
                return getAlram(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 根据调课id删除闹钟
     */
    public void deleteAlramByScheduleIds(String... scheduleIds) {
        // Matches on courseScheduleId, with one delete per id given.
        for (String scheduleId : scheduleIds) {
            mResolver.delete(CONTENT_ALRAM_URI, "courseScheduleId=?", new String[]{scheduleId});
        }
    }

    /**
     * 删除所有闹钟
     */
    public void deleteAllAlram() {
        // A null selection removes every alarm row.
        mResolver.delete(CONTENT_ALRAM_URI, null, null);
    }

    /**
     * 获得闹钟
     */
    private Alram getAlram(Cursor cursor) {
        Alram alram = new Alram();
        // Reads only the two alarm columns; the id column is not in ALRAM_COLUMNS.
        alram.courseScheduleId = cursor.getString(cursor.getColumnIndex("courseScheduleId"));
        alram.alramDate = cursor.getString(cursor.getColumnIndex("alramDate"));
        return alram;
    }

    /**
     * Treats null and "" alike as missing.
     */
    private boolean hasLength(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * 课表所有列
     */
    public static final String[] COURES_COLUMNS = new String[]{
            "beginPeriod",
            "beginTime",
            "classId",
            "courseId",
            "courseName",
            "courseProperty",
            "endPeriod",
            "endTime",
            "scheduleId",
            "insertTime",
            "room",
            "semesterCode",
            "semesterName",
            "stuId",
            "teacherName",
            "updateTime",
            "week",
            "weekOther",
            "weekday"
    };

    /**
     * 闹钟所有列
     */
    public static final String[] ALRAM_COLUMNS = new String[]{
            "courseScheduleId",
            "alramDate"
    };
}
