/*
 * Image reference that holds a full image and a thumbnail, each as a URL and a path. ImagePathData
 * wraps one image and ImagePathList a counted list.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 图片信息类
 *
 */
public class ImagePath implements Serializable{

    private static final long serialVersionUID = 1L;
    public String localPath;

    @Expose
    public String imageUrl;

    @Expose
    public String imagePath;

    @Expose
    public String thumbnailUrl;

    @Expose
    public String thumbnailPath;

    public static class ImagePathData extends JsonData<ImagePath> {
    }

    public static class ImagePathList extends JsonDataList<ImagePath> {
    }
}
