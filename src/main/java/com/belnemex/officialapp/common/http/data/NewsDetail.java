/*
 * News list item with category, type, titles, publish and update times, thumbnail, comment count
 * and hits, sent as a counted list in a JsonData envelope through NewsListData.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

/**
 * 新闻基类
 *
 */
public class NewsDetail {

    @Expose
    public String id;

    @Expose
    public String categoryCode;

    @Expose
    public String categoryName;

    @Expose
    public String typeName;

    @Expose
    public String title;

    @Expose
    public String subTitle;

    @Expose
    public String publishTime;

    @Expose
    public String updateTime;

    @Expose
    public String thumbnail;

    /**
     * The counts are ints, so a missing key leaves them at 0.
     */
    @Expose
    public int commentCount;

    @Expose
    public int hits;

    public static class NewsListData extends JsonData<NewsList> {
    }

    public static class NewsList extends JsonDataList<NewsDetail> {
    }
}
