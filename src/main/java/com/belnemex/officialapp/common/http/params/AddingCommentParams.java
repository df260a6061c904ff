/*
 * Holds the form fields for adding a comment. Each setter stores one key/value through the
 * inherited put.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class AddingCommentParams extends RequestParams {

    public void setArticleId(String id) {
        put("articleId", id);
    }

    /**
     * The news id is sent under the key "bulletinId", not "newsId".
     */
    public void setNewsId(String id) {
        put("bulletinId", id);
    }

    public void setScheduleId(String scheduleId) {
        put("scheduleId", scheduleId);
    }

    public void setContent(String content) {
        put("content", content);
    }

    public void setCommentId(String commentId) {
        put("commentId", commentId);
    }

    public void setReplyUserId(String replyId) {
        put("replyUserId", replyId);
    }

    /**
     * The boolean is sent as a digit: true becomes "1" and false becomes "0". setRetry below works
     * the same way.
     */
    public void setAnonym(boolean isAnonym) {
        put("isAnonym", String.valueOf(isAnonym?1:0));
    }

    public void setUniqueId(String uuid) {
        put("uniqueId", uuid);
    }

    public void setRetry(boolean isRetry) {
        put("isRetry", String.valueOf(isRetry?1:0));
    }

    public void setReplyStuId(String replyStuId) {
        put("replyStuId", replyStuId);
    }
}
