/*
 * Collects the fields for posting a lost-and-found entry through put. ModifyingLostParams extends
 * this class, so these keys also apply to edits.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;
import com.belnemex.officialapp.common.utils.StringUtils;

import java.util.ArrayList;

public class AddingLostParams extends RequestParams {

    // 失物，招领
    public void setType(int type) {
        // The type number is sent as decimal text under "lostType". For example, 1 becomes "1".
        put("lostType", String.valueOf(type));
    }

    public void setContent(String content) {
        put("content", content);
    }

    public void setContactName(String name) {
        put("contactName", name);
    }

    public void setContactWay(String way) {
        // The contact method is sent under the key "contactPhone".
        put("contactPhone", way);
    }

    public void setImages(ArrayList<String> imagePaths) {
        // The whole path list goes into one string value, built by StringUtils.stringListToString,
        // under "imagePaths".
        String imageSting = StringUtils.stringListToString(imagePaths);
        put("imagePaths", imageSting);
    }

    public void setCategoryCode(String code) {
        put("categoryCode", code);
    }

    public void setUniqueId(String uuid) {
        put("uniqueId", uuid);
    }

    public void setRetry(boolean isRetry) {
        put("isRetry", String.valueOf(isRetry?1:0));
    }
}
