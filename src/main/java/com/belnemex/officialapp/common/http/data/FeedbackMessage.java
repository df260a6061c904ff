/*
 * Feedback message with its sender, insert time and int flag, delivered as a counted list inside a
 * JsonData envelope through FeedbackMessageListData.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

/**
 * 反馈的消息类
 */
public class FeedbackMessage {

    @Expose
    public String content;

    @Expose
    public String userId;

    @Expose
    public String nickName;

    @Expose
    public String insertTime;

    @Expose
    public int flag;

    public static class FeedbackMessageListData extends JsonData<FeedbackMessageList>{

    }

    public static class FeedbackMessageList extends JsonDataList<FeedbackMessage>{

    }
}
