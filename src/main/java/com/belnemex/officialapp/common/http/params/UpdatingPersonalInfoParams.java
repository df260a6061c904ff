/*
 * Collects the fields of a personal-info update request as string key/value pairs through the
 * inherited put, one setter per field; a field whose setter is never called is never put.
 */
package com.belnemex.officialapp.common.http.params;

import com.belnemex.officialapp.common.http.client.RequestParams;

public class UpdatingPersonalInfoParams extends RequestParams {
    public void setUserName(String userName) {
        put("userName", userName);
    }

    public void setSex(int sex) {
        // Sex is stored as its decimal text, so 1 becomes "1".
        put("sex", String.valueOf(sex));
    }

    public void setPhone(String phone) {
        put("phone", phone);
    }

    public void setNickName(String nickname) {
        put("nickName", nickname);
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public void setQQAccount(String qq) {
        put("qq", qq);
    }

    public void setWeChatAccount(String weixin) {
        put("weixin", weixin);
    }

    /**
     * The signature goes under the key description, and the QQ, WeChat and logo setters likewise
     * use keys that differ from their own names.
     */
    public void setSignature(String signature) {
        put("description", signature);
    }

    public void setLogo(String logoPath) {
        put("logoPath", logoPath);
    }
}
