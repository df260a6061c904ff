/*
 * Single contact with its phone numbers, user type and phone-viewing permission, read from the
 * data field of a JsonData envelope through ContactDetailData.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

/**
 * 联系人详
 */
public class ContactDetail {
    @Expose
    public String id;

    @Expose
    public String name;

    @Expose
    public String phone;

    @Expose
    public String phoneOffice;

    @Expose
    public String phoneHome;

    @Expose
    public String userType;

    @Expose
    public String viewPhonePermissions;

    public static class ContactDetailData extends JsonData<ContactDetail>{
    }

}
