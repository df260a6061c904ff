/*
 * Names the form fields of an add-share request on top of RequestParams. Each setter puts one
 * field, and a null string removes that field so it is not sent.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class AddingShareParams extends RequestParams {

    public void setTitle(String title) {
        put("title", title);
    }

    public void setContent(String content) {
        put("content", content);
    }

    public void setShareType(int shareType) {
        // shareType is sent as decimal text, so it is never left out.
        put("shareType", String.valueOf(shareType));
    }

    public void setGotoUrl(String gotoUrl) {
        put("gotoUrl", gotoUrl);
    }

    public void setDataId(String dataId) {
        put("dataId", dataId);
    }
}
