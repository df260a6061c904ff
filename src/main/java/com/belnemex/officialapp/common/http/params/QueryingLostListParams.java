/*
 * Holds the lost list filters (type, keyword, category) and the paging values.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class QueryingLostListParams extends RequestParams {

    public void setType(int type) {
        put("lostType", String.valueOf(type));
    }

    /**
     * The keyword is sent under the plural key "keywords".
     */
    public void setKeyword(String keyword) {
        put("keywords", keyword);
    }

    public void setPage(int page) {
        put("page", String.valueOf(page));
    }

    public void setRow(int row) {
        put("rows", String.valueOf(row));
    }

    public void setCategoryCode(String code) {
        put("categoryCode", code);
    }

}
