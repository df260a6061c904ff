/*
 * Image upload response, read through UploadInformationData.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

/**
 * 上传图片返回的信息类
 *
 */
public class UploadInformation {

    @Expose
    public String logo;

    @Expose
    public String logoPath;

    public String localPath;

    public static class UploadInformationData extends JsonData<UploadInformation> {
    };
}
