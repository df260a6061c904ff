/*
 * Unread counts per area (bulletin, topic, article and contact), read through UnreadCountData,
 * with absent keys left at 0.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

/**
 * 未读消息数量实体类
 */
public class UnreadCount {

    @Expose
    public int bulletin;

    @Expose
    public int topic;

    @Expose
    public int article;

    @Expose
    public int contact;

    public static class UnreadCountData extends JsonData<UnreadCount> {
    }
}
