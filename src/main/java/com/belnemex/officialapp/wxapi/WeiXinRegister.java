/*
 * Registers the app with the WeChat SDK whenever this receiver gets a broadcast, whatever its
 * action.
 */
package com.belnemex.officialapp.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeiXinRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI iWxapi = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID");
        // Registration uses the same app ID passed to createWXAPI.
        iWxapi.registerApp("YOUR_WEIXIN_APP_ID");
    }
}
