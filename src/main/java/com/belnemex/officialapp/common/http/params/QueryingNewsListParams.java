/*
 * Holds the news list filters and paging values.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class QueryingNewsListParams extends RequestParams {

    /**
     * The department filter is sent under "deptId", and the news type under "typeId".
     */
    public void setDepartment(String departmentId) {
        put("deptId", departmentId);
    }

    public void setNewsType(String type) {
        put("typeId", type);
    }

    public void setNewsTitle(String title) {
        put("title", title);
    }

    public void setPage(int page) {
        put("page", String.valueOf(page));
    }

    public void setRow(int row) {
        put("rows", String.valueOf(row));
    }
}
