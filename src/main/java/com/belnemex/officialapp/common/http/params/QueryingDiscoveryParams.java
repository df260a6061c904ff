/*
 * Holds paging values and a category for the article list query.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class QueryingDiscoveryParams extends RequestParams {

    public void setPage(int page) {
        put("page", String.valueOf(page));
    }

    public void setRow(int row) {
        put("rows", String.valueOf(row));
    }

    /**
     * The category code is sent under "typeCode".
     */
    public void setCategoryCode(String code) {
        put("typeCode", code);
    }

}
