/*
 * Comment on a timetable entry, linked to it by stuId and scheduleId, with replies nested under
 * it. CourseCommentListData wraps a counted list of comments, and each comment's replies come from
 * the JSON key childs as CourseCommentReply objects.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 课表评价实体类
 */
public class CourseComment {
    @Expose
    public String id;

    @Expose
    public String stuId;

    @Expose
    public String scheduleId;

    @Expose
    public String flag;

    @Expose
    public String content;

    @Expose
    public String userId;

    @Expose
    public String nickName;

    @Expose
    public String logoPath;

    @Expose
    public String insertTime;

    @Expose
    public String updateTime;

    @Expose
    @SerializedName("childs")
    public List<CourseCommentReply> replyList;

    public static class CourseCommentListData extends JsonData<CourseCommentList> {
    }

    public static class CourseCommentList extends JsonDataList<CourseComment> {
    }

    /**
     * A reply points to its comment through parentId and names the student it answers through
     * replyStuName and replyStuId.
     */
    public static class CourseCommentReply {
        @Expose
        public String id;

        @Expose
        public String stuId;

        @Expose
        public String scheduleId;

        @Expose
        public String parentId;

        @Expose
        public String flag;

        @Expose
        public String content;

        @Expose
        public String nickName;

        @Expose
        public String replyStuName;

        @Expose
        public String replyStuId;

        @Expose
        public String insertTime;

        @Expose
        public String updateTime;
    }

}
