/*
 * Holds department query filters: parent id, department id, school code and name.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class QueryingDepartmentParams extends RequestParams {

    /**
     * The parent id is sent under the key "parentId".
     */
    public void setParentDepartment(String parentId) {
        put("parentId", parentId);
    }

    public void setDepId(String deptId) {
        put("deptId", deptId);
    }

    public void setSchoolCode(String schoolCode) {
        put("schoolCode", schoolCode);
    }

    public void setName(String name) {
        put("name", name);
    }

}
