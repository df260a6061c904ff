/*
 * Application version record with package name, app name, version name and numeric version code,
 * read from the data field of a JsonData envelope through ApplicationData.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 应用详细信息类
 *
 */
public class ApplicationDetail {

    @Expose
    public String description;

    @Expose
    public String pkgName;

    @Expose
    public String appName;

    @Expose
    public String versionName;

    @Expose
    @SerializedName("versionNumber")
    public int versionCode;

    public static class  ApplicationData extends JsonData<ApplicationDetail> {
    }
}
