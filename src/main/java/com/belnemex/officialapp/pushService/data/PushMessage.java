package com.belnemex.officialapp.pushService.data;

import com.google.gson.annotations.Expose;

// 消息内容
public class PushMessage {
    /**
     * The receiver drops pushes whose userId matches the logged-in account.
     */
    @Expose
    public String userName;
    @Expose
    public String alert;
    @Expose
    public String userId;
    @Expose
    public String action;
}
