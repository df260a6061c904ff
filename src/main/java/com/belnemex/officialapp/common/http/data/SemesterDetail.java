/*
 * Semester code and name with an isCurrent int, delivered as a counted list in a JsonData envelope
 * through SemesterData and SemesterDetailList.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

/**
 * 学期信息数据类
 */
public class SemesterDetail {

    @Expose
    public String semesterCode;

    @Expose
    public String name;

    @Expose
    public int isCurrent;

    public static class SemesterData extends JsonData<SemesterDetailList> {
    }

    public static class SemesterDetailList extends JsonDataList<SemesterDetail> {
    }
}
