/*
 * Grade records, returned in two shapes. CourseResultListData carries one counted flat list.
 * ReturningCourseResultListData carries a plain JSON array of per-semester groups, each holding
 * its CourseResult entries under the key gradeList.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 成绩实体类
 */
public class CourseResult {
    @Expose
    public String courseName;

    @Expose
    public int isPassed;

    @Expose
    public String testModeName;

    @Expose
    public String totalScore;

    @Expose
    public String gradeTypeName;

    public static class CourseResultListData extends JsonData<CourseResultList> {
    }

    public static class CourseResultList extends JsonDataList<CourseResult> {
    }

    public static class ReturningCourseResultListData extends JsonData<List<ReturningCourseResultInTerm>> {
    }

    public static class ReturningCourseResultInTerm {
        @Expose
        public String semesterName;

        @Expose
        @SerializedName("gradeList")
        public List<CourseResult> courseResultDetailList;
    }
}
