/*
 * Generic counted list payload, with count stored beside the data list of items.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

import java.util.List;

public class JsonDataList<T>{
    @Expose
    public int count;

    @Expose
    public List<T> data;
}
