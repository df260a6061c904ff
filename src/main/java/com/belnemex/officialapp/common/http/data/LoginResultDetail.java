/*
 * Login result holding user identity, profile fields, user type and a list of department strings,
 * read from the data field of a JsonData envelope through LoginData.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 登录的结果信息类
 */
public class LoginResultDetail {

    @Expose
    public String userId;

    @Expose
    public String userName;

    @Expose
    public String nickName;

    @Expose
    public String description;

    @Expose
    public String userType;

    @Expose
    public String logoPath;

    @Expose
    public List<String> depts;

    public static class LoginData extends JsonData<LoginResultDetail> {
    }
}
