/*
 * Message record with sender, receiver, content, send time and status. MessageListData carries a
 * counted list of messages, and MessageDetailData carries one message, both in the JsonData
 * envelope.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

/**
 * 消息体的相关信息类
 */
public class MessageDetail {
    @Expose
    public String messageId;

    @Expose
    public String dataId;

    @Expose
    public String contactId;

    @Expose
    public String senderId;

    @Expose
    public String senderName;

    @Expose
    public String receiverId;

    @Expose
    public String receiverName;

    @Expose
    public int source;

    @Expose
    public String content;

    @Expose
    public String sendTime;

    @Expose
    public String status;

    @Expose
    public int flag;

    @Expose
    public String logoPath;

    /**
     * Separate from receiverId, and each of the two is filled only from the JSON key of its own
     * name.
     */
    @Expose
    public String receiveUserId;

    public static class MessageListData extends JsonData<MessageList>{

    }

    public static class MessageList extends JsonDataList<MessageDetail> {
    }

    public static class MessageDetailData extends JsonData<MessageDetail>{


    }

}
