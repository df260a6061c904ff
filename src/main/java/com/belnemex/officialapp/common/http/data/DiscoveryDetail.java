/*
 * News-style item for the discovery list, with title, author, times, thumbnail, comment count and
 * hits, sent as a counted list inside a JsonData envelope through DiscoveryListData.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 发现的更多中新闻的列表信息类
 */
public class DiscoveryDetail implements Serializable {

    /**
     * Fixed so that Java-serialized instances keep matching this class across compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;
    @Expose
    public String id;

    @Expose
    public String typeCode;

    @Expose
    public String typeName;

    @Expose
    public String title;

    @Expose
    public String subTitle;

    @Expose
    public String author;

    @Expose
    public String publishTime;

    @Expose
    public String updateTime;

    @Expose
    public String thumbnail;

    @Expose
    public int commentCount;

    @Expose
    public int hits;

    public static class DiscoveryListData extends JsonData<DiscoveryList> {
    }

    public static class DiscoveryList extends JsonDataList<DiscoveryDetail> {
    }
}
