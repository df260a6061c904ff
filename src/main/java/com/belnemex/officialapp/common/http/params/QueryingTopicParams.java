/*
 * Holds the topic filters, the sort rule and paging values.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class QueryingTopicParams extends RequestParams {

    public void setFacultiesId(String facultiesId) {
        put("facultiesId", facultiesId);
    }

    public void setSex(String sex){
        put("sex", sex);
    }

    /**
     * The sort rule is sent unchanged under "sortBy".
     */
    public void setSortRule(String rule) {
        put("sortBy", rule);
    }

    public void setPage(int page){
        put("page", String.valueOf(page));
    }

    public void setRows(int rows){
        put("rows", String.valueOf(rows));
    }

}
