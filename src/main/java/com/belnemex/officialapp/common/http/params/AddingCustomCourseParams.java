/*
 * Collects the fields for adding a custom course. Each setter writes one string entry through put,
 * and numbers are sent as decimal text.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class AddingCustomCourseParams extends RequestParams {

    public void setCourseName(String courseName) {
        put("courseName", courseName);
    }

    /**
     * The classroom goes under the key "room", and the teacher name goes under "teacher".
     */
    public void setClassroom(String classroom) {
        put("room", classroom);
    }

    public void setTeacher(String teacherName) {
        put("teacher", teacherName);
    }

    /**
     * Because week is already a String, String.valueOf returns the same text, but a null week
     * becomes "null".
     */
    public void setWeek(String week) {
        put("week", String.valueOf(week));
    }

    /**
     * The day is sent under the key "weekday". For example, 3 becomes "3".
     */
    public void setDayOfWeek(int dayOfWeek) {
        put("weekday", String.valueOf(dayOfWeek));
    }

    public void setBeginPeriod(int begin) {
        put("beginPeriod", String.valueOf(begin));
    }

    public void setEndPeriod(int end) {
        put("endPeriod", String.valueOf(end));
    }

    public void setUniqueId(String uuid) {
        put("uniqueId", uuid);
    }

    public void setRetry(boolean isRetry) {
        put("isRetry", String.valueOf(isRetry?1:0));
    }
}
