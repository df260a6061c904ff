/*
 * Opens the app's SQLite file and builds its two tables, one for course rows and one for alarm
 * rows. A fresh database is created by replaying the upgrade from version 1, so creation and
 * upgrade share the same table builders. onUpgrade picks a builder only from the stored old
 * version. Each builder fills a column-name-to-type map and hands it to DatabaseUtil.
 */
package com.belnemex.officialapp.timetable.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * 课程表数据库帮助类
 */
public class SQLiteDatabaseHelper extends SQLiteOpenHelper {
    /**
     * 课程表
     */
    public static final String TABLE_Course = "course";

    /**
     * 闹钟表
     */
    public static final String TABLE_Alram = "alram";

    private static final String DB_NAME = "zte_timetable.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. Raising it makes
     * onUpgrade run with the stored value as oldVersion, so each new number needs a matching case
     * there.
     */
    private static final int DB_VERSION = 2;

    public SQLiteDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Routing through the version-1 upgrade gives a new install the current alarm layout with
        // alramDate, not the older dayofweek/hour/minute one.
        onUpgrade(db, 1, 2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only oldVersion decides the path; newVersion is not read, and an old version not listed
        // here does nothing.
        switch (oldVersion) {
            case 0:
                upgradeVersion0(db);
                break;
            case 1:
                upgradeVersion1(db);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the course table together with the older alarm layout that stores dayofweek, hour and
     * minute columns.
     */
    private void upgradeVersion0(SQLiteDatabase db) {
        createCourseTable(db);
        createAlramTable0(db);
    }

    private void upgradeVersion1(SQLiteDatabase db) {
        createCourseTable(db);
        createAlramTable1(db);
    }

    /**
     * 创建课表
     */
    private void createCourseTable(SQLiteDatabase db) {
        HashMap<String, String> coloums = new HashMap<String, String>();
        coloums.put("id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        coloums.put("beginPeriod", "TEXT");
        coloums.put("beginTime", "TEXT");
        coloums.put("classId", "TEXT");
        coloums.put("courseId", "TEXT");
        coloums.put("courseName", "TEXT");
        coloums.put("courseProperty", "TEXT");
        coloums.put("endPeriod", "TEXT");
        coloums.put("endTime", "TEXT");
        coloums.put("scheduleId", "TEXT");
        coloums.put("insertTime", "TEXT");
        coloums.put("room", "TEXT");
        coloums.put("scheduleId", "TEXT");
        coloums.put("semesterCode", "TEXT");
        coloums.put("semesterName", "TEXT");
        coloums.put("stuId", "TEXT");
        coloums.put("teacherName", "TEXT");
        coloums.put("updateTime", "TEXT");
        coloums.put("week", "TEXT");
        coloums.put("weekOther", "TEXT");
        coloums.put("weekday", "TEXT");
        DatabaseUtil.createTable(db, TABLE_Course, coloums);
    }

    /**
     * 创建闹钟表
     */
    private void createAlramTable0(SQLiteDatabase db) {
        HashMap<String, String> coloums = new HashMap<String, String>();
        coloums.put("id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        coloums.put("courseScheduleId", "TEXT");
        coloums.put("dayofweek", "TEXT");
        coloums.put("hour", "TEXT");
        coloums.put("minute", "TEXT");
        DatabaseUtil.createTable(db, TABLE_Alram, coloums);
    }

    /**
     * 创建闹钟表
     */
    private void createAlramTable1(SQLiteDatabase db) {
        // Dropping first discards every stored alarm, then the table is rebuilt with only
        // courseScheduleId and alramDate besides the key.
        DatabaseUtil.dropTable(db, TABLE_Alram);
        HashMap<String, String> coloums = new HashMap<String, String>();
        coloums.put("id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        coloums.put("courseScheduleId", "TEXT");
        coloums.put("alramDate", "TEXT");
        DatabaseUtil.createTable(db, TABLE_Alram, coloums);
    }
}
