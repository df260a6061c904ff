/*
 * Entry in the user's own topic activity: a post on a topic with author details, the full Topic
 * object and its comments. AboutMeTopicListData wraps a counted list of these entries, while
 * CommentReplyData wraps a single CommentReply.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 我的话题中运用到的类
 *
 */
public class InvolvedTopic {

    @Expose
    public String id;

    @Expose
    public String topicId;

    @Expose
    public String userId;

    @Expose
    public String nickName;

    @Expose
    public String sex;

    @Expose
    public String facultiesId;

    @Expose
    public String facultiesName;

    @Expose
    public String logoPath;

    @Expose
    public String content;

    @Expose
    public int isAnonym;

    @Expose
    public String insertTime;

    @Expose
    public String updateTime;

    @Expose
    public Topic topic;

    @Expose
    @SerializedName("comments")
    public List<CommentReply> CommentList;

    public static class AboutMeTopicListData extends JsonData<AboutMeTopicList> {
    }

    public static class AboutMeTopicList extends JsonDataList<InvolvedTopic> {
    }

    public static class CommentReplyData extends JsonData<CommentReply>{
    }
}
