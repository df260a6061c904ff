/*
 * Tests the denied-share path end to end with the WeChat stub. A request goes out through
 * WXAPIFactory, which is set to answer with ERR_AUTH_DENIED. The WXEntryActivity the stub starts
 * with that reply must finish, show the denied toast, and send no "shareSuccess" broadcast.
 */
package com.belnemex.officialapp.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belnemex.officialapp.R;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void deniedShareIsToldAndNotBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "advertisement96001";
        // This code applies only to the next request; the stub's sendReq resets it to ERR_OK after
        // building the reply.
        WXAPIFactory.replyNextWith(BaseResp.ErrCode.ERR_AUTH_DENIED);
        WXAPIFactory.createWXAPI(app, "YOUR_WEIXIN_APP_ID").sendReq(req);

        // The stub starts the reply from the application context, so the intent is recorded on the
        // application's shadow, not an activity's.
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get().isFinishing());
        assertEquals(app.getString(R.string.share_auth_denien), ShadowToast.getTextOfLatestToast());
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertTrue(!"shareSuccess".equals(sent.getAction()));
        }
    }
}
