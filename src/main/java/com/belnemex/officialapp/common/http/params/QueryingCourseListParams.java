/*
 * Collects the course search filters and the paging values. Numbers are turned into decimal text
 * before put.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class QueryingCourseListParams extends RequestParams {

    public void setCourseName(String courseName) {
        put("courseName", courseName);
    }

    public void setClassId(String classId) {
        put("classId", classId);
    }

    /**
     * An int week of 5 is sent as "5".
     */
    public void setWeek(int week) {
        put("week", String.valueOf(week));
    }

    public void setDayOfWeek(int dayOfWeek) {
        put("weekday", String.valueOf(dayOfWeek));
    }

    public void setBeginPeriod(int begin) {
        put("beginPeriod", String.valueOf(begin));
    }

    public void setEndPeriod(int end) {
        put("endPeriod", String.valueOf(end));
    }

    /**
     * page and rows together set the page of results. For example, setPage(2) and setRow(20) send
     * "2" and "20".
     */
    public void setPage(int page) {
        put("page", String.valueOf(page));
    }

    public void setRow(int row) {
        put("rows", String.valueOf(row));
    }
}
