/*
 * Builds the parameters for commenting on a topic, or for replying inside it, through put.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class CommentingTopicParams extends RequestParams {

    public void setContent(String content) {
        put("content", content);
    }

    public void setTopicId(String topicId) {
        put("topicId", topicId);
    }

    public void setcommentId(String commentId) {
        put("commentId", commentId);
    }

    /**
     * The user being replied to is sent under the key "replyUserId".
     */
    public void setReplyedUserId(String userId) {
        put("replyUserId", userId);
    }

    /**
     * The parameter is a boxed Boolean, so passing null throws NullPointerException when it is
     * unboxed. Otherwise the value is "1" or "0".
     */
    public void setAnonym(Boolean isAnonym) {
        put("isAnonym", isAnonym?"1":"0");
    }

    public void setUniqueId(String uuid) {
        put("uniqueId", uuid);
    }
    public void setRetry(boolean isRetry) {
        put("isRetry", String.valueOf(isRetry?1:0));
    }
}
