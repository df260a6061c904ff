/*
 * Hands the intent WeChat started it with to the WeChat SDK, which reports the reply to onResp.
 * The activity finishes in onCreate, so it never stays on screen. Only a successful share and a
 * denied authorisation produce any feedback.
 */
package com.belnemex.officialapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.advertisement.activity.AdvertisementContainer;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat starts this activity with its reply to a share. A successful share is broadcast as
 * "shareSuccess" with the request's transaction, which an open advertisement page waits for.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
        // Passing this as the handler is what routes a reply in the intent to onResp.
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            ToastUtils.showToast(this, R.string.share_success);
            Intent intent = new Intent("shareSuccess");
            // Limiting the broadcast to this package keeps it within the app's own receivers.
            intent.setPackage(getPackageName());
            // The transaction from the reply is sent back so the waiting page can match it to its
            // request.
            intent.putExtra(AdvertisementContainer.KEY_CALL_BACK_DATA, resp.transaction);
            sendBroadcast(intent);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            // Any other error code produces neither a toast nor a broadcast.
            ToastUtils.showToast(this, R.string.share_auth_denien);
        }
    }
}
