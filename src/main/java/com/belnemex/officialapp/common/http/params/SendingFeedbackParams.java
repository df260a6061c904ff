/*
 * Holds the feedback text and the uniqueId/isRetry pair.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class SendingFeedbackParams extends RequestParams {

    public void setContent(String content) {
        put("content", content);
    }

    public void setUniqueId(String uuid) {
        put("uniqueId", uuid);
    }

    /**
     * true is sent as "1" and false as "0".
     */
    public void setRetry(boolean isRetry) {
        put("isRetry", String.valueOf(isRetry?1:0));
    }

}
