/*
 * Common response envelope holding a result code and message, a boolean status, the request time,
 * and a payload whose type T is fixed by each subclass. Subclasses bind T to a concrete type so
 * that Gson can read the payload type from the generic superclass.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 *Json数据基类
 */
public class JsonData<T> {

    @Expose
    @SerializedName("resultCode")
    public int  mResultCode;

    @Expose
    @SerializedName("resultMsg")
    public String mResultMsg;

    @Expose
    @SerializedName("statusCode")
    public boolean mStatusCode;

    @Expose
    @SerializedName("requestTime")
    public String mRequestTime;

    @Expose
    @SerializedName("data")
    public T mData ;

    // String类型的JsonData
    public static class StringData extends JsonData<String> {
    }
}
