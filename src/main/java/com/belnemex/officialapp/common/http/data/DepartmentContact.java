/*
 * Member entry of a department contact list, delivered as a counted list in a JsonData envelope
 * through DepartmentContactData and DepartmentContactList, with the int flag kept as received.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

/**
 * 部门联系人
 */
public class DepartmentContact {
    @Expose
    public String id;

    @Expose
    public String userId;

    @Expose
    public String ownId;

    @Expose
    public String logoPath;

    @Expose
    public String name;

    @Expose
    public String nameFirst;

    @Expose
    public String userType;

    @Expose
    public int flag;


    public static class DepartmentContactData extends JsonData<DepartmentContactList> {
    }

    public static class DepartmentContactList extends JsonDataList<DepartmentContact> {
    }

}
