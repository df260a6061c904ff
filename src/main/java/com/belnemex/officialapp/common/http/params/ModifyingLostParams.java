/*
 * Reuses AddingLostParams for edits and adds the entry id under "lostId". The overrides write the
 * same keys as the parent, so values sent for a new entry and for an edit match.
 */
package com.belnemex.officialapp.common.http.params;

public class ModifyingLostParams extends AddingLostParams {

    /**
     * The id of the entry being changed is sent under "lostId".
     */
    public void setId(String id) {
        put("lostId", id);
    }

    @Override
    public void setContent(String content) {
        put("content", content);
    }

    @Override
    public void setContactName(String name) {
        put("contactName", name);
    }

    @Override
    public void setCategoryCode(String code) {
        put("categoryCode", code);
    }

    @Override
    public void setContactWay(String way) {
        put("contactPhone", way);
    }

    @Override
    public void setUniqueId(String uuid) {
        put("uniqueId", uuid);
    }

    @Override
    public void setRetry(boolean isRetry) {
        put("isRetry", String.valueOf(isRetry?1:0));
    }
}
