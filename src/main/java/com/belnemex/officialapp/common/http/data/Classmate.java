/*
 * Classmate record for the contacts view, carried as a counted list inside a JsonData envelope
 * through ClassmateListData. It is Serializable, so instances can be passed whole through Java
 * serialization.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 通讯录我的同学实体类
 */
public class Classmate implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after the fields change, as long as the
     * change is compatible.
     */
    private static final long serialVersionUID = 1L;
    @Expose
    public String userId;

    @Expose
    public String stuId;

    @Expose
    public String facultiesName;

    @Expose
    public String majorsName;

    @Expose
    public String logoPath;

    @Expose
    public String name;

    @Expose
    public String nickName;

    @Expose
    public String description;

    @Expose
    public String phone;


    @Expose
    public String education;

    @Expose
    public String enterYear;


    @Expose
    public String userName;


    @Expose
    public String stuCode;


    @Expose
    public String opInsertTime;

    @Expose
    public String sex;

    @Expose
    public String opUpdateTime;

    public static class ClassmateListData extends JsonData<ClassmateList> {
    }

    public static class ClassmateList extends JsonDataList<Classmate> {
    }
}
