/*
 * Holds a department id, a name filter and paging values for the contact query.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class QueryingDepartmentContactParam extends RequestParams {

    public void setDeptId(String deptId) {
        put("deptId", deptId);
    }

    public void setName(String name) {
        put("name", name);
    }

    public void setPage(int page) {
        put("page", String.valueOf(page));
    }

    /**
     * The row count is sent under "rows", not "row".
     */
    public void setRow(int row) {
        put("rows", String.valueOf(row));
    }
}
