/*
 * Lost-and-found post with category, contact details, lostType and attached images, delivered as a
 * counted list inside a JsonData envelope through LostFoundListData.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

import java.util.List;

public class LostFound {

    @Expose
    public String id;

    @Expose
    public String userId;

    @Expose
    public String categoryCode;

    @Expose
    public String categoryName;

    @Expose
    public String insertTime;

    @Expose
    public String content;

    @Expose
    public String contactName;

    @Expose
    public int lostType;

    @Expose
    public String logoPath;

    @Expose
    public String contactPhone;

    /**
     * Each image reuses ImagePath, so both full-size and thumbnail references arrive for every
     * image.
     */
    @Expose
    public List<ImagePath> images;

    public static class LostFoundListData extends JsonData<LostFoundList> {
    }

    public static class LostFoundList extends JsonDataList<LostFound> {
    }

}
