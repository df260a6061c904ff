/*
 * Department tree node for the contacts directory. Each node carries its own id, parentId, name
 * and permission fields, and childList nests further nodes of the same type, so one response can
 * hold a whole subtree.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 通讯录部门信息类
 */
public class DepartmentInfomation {
    @Expose
    public String id;

    @Expose
    public String ownId;

    @Expose
    public String parentId;

    @Expose
    public String name;

    @Expose
    public String permission;

    @Expose
    public String permissionExpand;

    @Expose
    public boolean isParent;

    @Expose
    public List<DepartmentInfomation> childList;

    public static class DepartmentListData extends JsonData<DepartmentList> {
    }

    public static class DepartmentList extends JsonDataList<DepartmentInfomation> {
    }

}
