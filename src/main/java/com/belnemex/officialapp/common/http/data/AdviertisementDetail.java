/*
 * Advertisement entries parsed from JSON. AdviertisementListData wraps an AdviertisementList of
 * these records in the common JsonData envelope, so a response body maps to envelope, then list,
 * then entries.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

/**
 * 广告详细信息类
 *
 */
public class AdviertisementDetail {
    @Expose
    public String id;

    @Expose
    public String name;

    @Expose
    public String imageUrl1;

    @Expose
    public String imageUrl2;

    @Expose
    public String imageUrl3;

    @Expose
    public String gotoUrl;

    @Expose
    public int adType;

    public static class AdviertisementListData extends JsonData<AdviertisementList> {
    }

    public static class AdviertisementList extends JsonDataList<AdviertisementDetail> {
    }
}
