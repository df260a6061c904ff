/*
 * Course rating tallies, good and bad counts plus the user's own myPraise value, read through
 * CoursePraiseData.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

/**
 * 返回得课表评价信息
 */
public class CoursePraise {

    @Expose
    public int good;

    @Expose
    public int bad;

    @Expose
    public int myPraise;

    public static class CoursePraiseData extends JsonData<CoursePraise> {
    }
}
