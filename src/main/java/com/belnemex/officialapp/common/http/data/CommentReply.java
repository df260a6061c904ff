/*
 * Two-level comment thread. CommentData wraps a counted list of Comment entries, and each Comment
 * holds its replies as CommentReply objects taken from the JSON key childs. Each reply carries the
 * replied-to user's id, name and anonymity int alongside its own.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 评论回复信息类
 *
 */
public class CommentReply {

    @Expose
    public String id;

    @Expose
    public String userId;

    @Expose
    public String nickName;

    @Expose
    public String content;

    @Expose
    public int isAnonym;

    @Expose
    public String replyUserId;

    @Expose
    public String replyUserName;

    @Expose
    public int replyIsAnonym;

    public static class CommentData extends JsonData<CommentList> {
    }

    public static class CommentList extends JsonDataList<Comment>{
    }

    public static class Comment {
        @Expose
        public String id;

        @Expose
        public String userId;

        @Expose
        public String nickName;

        @Expose
        public String content;

        @Expose
        public int isAnonym;

        @Expose
        public String logoPath;

        @Expose
        public String insertTime;

        @Expose
        public String replyStuId;

        @Expose
        @SerializedName("childs")
        public List<CommentReply> replyList;
    }

}
