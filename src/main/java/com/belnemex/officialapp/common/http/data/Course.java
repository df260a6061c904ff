/*
 * Timetable entry for one course session: schedule and class ids, week and weekday, teacher, room,
 * time and period span, and semester. CourseListData carries a counted list of these entries,
 * while CourseData carries a single entry, both inside the JsonData envelope.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

/**
 * 课程信息类
 *
 */
public class Course {

    @Expose
    public String scheduleId;

    @Expose
    public String classId;

    @Expose
    public String courseName;

    @Expose
    public String courseId;

    @Expose
    public String week;

    @Expose
    public String weekOther;

    @Expose
    public String weekday;

    @Expose
    public String teacherName;

    @Expose
    public String room;

    /**
     * Held as a String like the other fields here, so it must be parsed before any arithmetic.
     */
    @Expose
    public String studentCount;

    @Expose
    public String beginTime;

    @Expose
    public String endTime;

    @Expose
    public String beginPeriod;

    @Expose
    public String endPeriod;

    @Expose
    public String insertTime;

    @Expose
    public String updateTime;

    @Expose
    public String stuId;

    @Expose
    public String semesterCode;

    @Expose
    public String semesterName;

    @Expose
    public String courseProperty;

    public static class CourseListData extends JsonData<CourseList> {
    }

    public static class CourseList extends JsonDataList<Course> {
    }

    public static class CourseData extends JsonData<Course> {
    }
}
