/*
 * Holds the fields for posting a topic. The setters write content, the anonymity flag, the joined
 * image paths and the retry markers through put.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;
import com.belnemex.officialapp.common.utils.StringUtils;

import java.util.List;

public class AddingTopicParams extends RequestParams {

    public void setContent(String content) {
        put("content", content);
    }

    public void setAnonym(boolean isAnonym) {
        put("isAnonym", String.valueOf(isAnonym?1:0));
    }

    /**
     * Despite its name, this method joins the given image paths with
     * StringUtils.stringListToString and stores the result under "imagePaths".
     */
    public void setSortRule(List<String> imagePaths) {
        String imageSting = StringUtils.stringListToString(imagePaths);
        put("imagePaths", imageSting);
    }

    public void setUniqueId(String uuid) {
        put("uniqueId", uuid);
    }

    public void setRetry(boolean isRetry) {
        put("isRetry", String.valueOf(isRetry?1:0));
    }
}
