/*
 * Holds the recipients, the text and the department for sending a message, plus the
 * uniqueId/isRetry pair.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class SendingMessageParams extends RequestParams {

    /**
     * The recipient ids arrive already joined into a single string and are sent unchanged under
     * "contactIds".
     */
    public void setContactIdList(String idListStr) {
        put("contactIds", idListStr);
    }

    public void setContent(String content) {
        put("content", content);
    }
    
    public void setDepartmentId(String depId) {
        put("deptId", depId);
    }

    public void setUniqueId(String uuid) {
        put("uniqueId", uuid);
    }

    public void setRetry(boolean isRetry) {
        put("isRetry", String.valueOf(isRetry?1:0));
    }

}
