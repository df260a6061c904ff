/*
 * Discussion topic with author, faculty, content, vote and comment counts, isTop and isAnonym
 * ints, images and a collectId. TopicListData carries a counted list and TopicDetailData a single
 * topic, both in the JsonData envelope. The class is Serializable, so a topic can be passed as a
 * whole object.
 */
package com.belnemex.officialapp.common.http.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * 话题实体类
 *
 */
public class Topic implements Serializable{

    private static final long serialVersionUID = 1L;
    @Expose
    public String id;

    @Expose
    public String facultiesId;

    @Expose
    public String facultiesName;

    @Expose
    public String userId;

    @Expose
    public String nickName;

    @Expose
    public String sex;

    @Expose
    public String logoPath;

    @Expose
    public String content;

    @Expose
    public String  insertTime;

    /**
     * Unlike goodNum and badNum this is a String, kept exactly as received.
     */
    @Expose
    public String praise;

    @Expose
    public String thumbnail;

    @Expose
    public int isAnonym;

    @Expose
    public int goodNum;

    @Expose
    public int badNum;

    @Expose
    public int commentNum;

    @Expose
    public int isTop;

    @Expose
    public List<ImagePath> images;

    @Expose
    public String collectId;

    public static class TopicListData extends JsonData<TopicList> {
    }

    public static class TopicDetailData extends JsonData<Topic> {
    }

    public static class TopicList extends JsonDataList<Topic> {
    }
}
