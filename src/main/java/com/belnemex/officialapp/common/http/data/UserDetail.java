/*
 * Full user profile with identity, school, contact, permission and timestamp fields, read from a
 * JsonData envelope through UserDetailData. It is Serializable, so a profile can be passed whole
 * between components that use Java serialization.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 用户的基本信息类
 *
 */
public class UserDetail implements Serializable{

    /**
     * A fixed UID keeps serialized profiles readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;
    @Expose
    public String nickName;

    @Expose
    public String stuNo;

    @Expose
    public String fullName;

    @Expose
    public String description;

    @Expose
    public String weiBo;

    @Expose
    public String qq;

    @Expose
    public String email;

    @Expose
    public String phone;

    @Expose
    public String schoolName;

    @Expose
    public String facultiesName;

    @Expose
    public String majorsName;

    @Expose
    public String enterYear;

    @Expose
    public String userName;

    @Expose
    public String teacherName;

    @Expose
    public String weixin;

    @Expose
    public String password;

    @Expose
    public String viewPhonePermissions;

    @Expose
    public String logoPath;

    @Expose
    public String name;

    @Expose
    public String sex;

    @Expose
    public String stuId;


    /**
     * Kept as a String rather than a boolean or int, exactly as received.
     */
    @Expose
    public String isValid;

    @Expose
    public String createDate;

    @Expose
    public String updateDate;

    @Expose
    public String userType;

    public static class UserDetailData extends JsonData<UserDetail> {
    }
}
