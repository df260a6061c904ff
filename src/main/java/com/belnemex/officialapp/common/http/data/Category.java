/*
 * Category code and name pairs, delivered as a counted list inside a JsonData envelope through
 * CategoryListData and CategoryList.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

/**
 * 分类项目信息类
 *
 */
public class Category {

    @Expose
    public String code;

    @Expose
    public String name;

    public static class  CategoryListData extends JsonData<CategoryList> {
    }

    public static class CategoryList extends JsonDataList<Category> {
    }
}
