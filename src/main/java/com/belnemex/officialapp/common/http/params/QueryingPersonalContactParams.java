/*
 * Holds only a name filter, sent under "name".
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class QueryingPersonalContactParams extends RequestParams {

    public void setContactName(String contactName) {
        put("name", contactName);
    }
}
