/*
 * Personal contact entry with owner, name, user type, three phone numbers and an int flag,
 * delivered as a counted list in a JsonData envelope through PersonalContactData and
 * PersonalContactList.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

/**
 * 个人联系人
 */
public class PersonalContact {

    @Expose
    public String id;

    @Expose
    public String userId;

    @Expose
    public String logoPath;

    @Expose
    public String ownId;

    @Expose
    public String name;

    @Expose
    public String nameFirst;

    @Expose
    public String userType;

    @Expose
    public String phone;

    @Expose
    public String phoneOffice;

    @Expose
    public String phoneHome;

    @Expose
    public int flag;

    public static class PersonalContactData extends JsonData<PersonalContactList> {
    }

    public static class PersonalContactList extends JsonDataList<PersonalContact>{
    }

}
