// Stand-in for the outside SDK of this package, written from the app's calls only.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Every api acts as if the app is installed at a level that supports sharing to the timeline.
 * Registered app ids and the last request sent through any api are kept for tests to read.
 * As WeChat does, each request is answered by starting the sending app's
 * {@code <package>.wxapi.WXEntryActivity} with the reply, which handleIntent hands to the activity;
 * the reply is a success unless replyNextWith chose another code for the next request.
 */
public class WXAPIFactory {
    /** The support level the stand-in reports; timeline sharing needs at least 0x21020001. */
    public static final int SUPPORT_API_LEVEL = 0x21020001;

    private static final Set<String> sRegistered =
            Collections.synchronizedSet(new HashSet<String>());
    private static volatile SendMessageToWX.Req sLastRequest;
    private static volatile int sNextErrCode = BaseResp.ErrCode.ERR_OK;

    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, true);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context.getApplicationContext());
    }

    public static SendMessageToWX.Req getLastRequest() {
        return sLastRequest;
    }

    public static boolean isRegistered(String appId) {
        return sRegistered.contains(appId);
    }

    /** The reply to the next request carries this code (BaseResp.ErrCode) instead of ERR_OK. */
    public static void replyNextWith(int errCode) {
        sNextErrCode = errCode;
    }

    private static class Api implements IWXAPI {
        private final Context mContext;

        Api(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            sRegistered.add(appId);
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return true;
        }

        @Override
        public int getWXAppSupportAPI() {
            return SUPPORT_API_LEVEL;
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            sLastRequest = req;
            String pkg = mContext.getPackageName();
            Intent reply = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_ERR_CODE, sNextErrCode)
                    .putExtra(EXTRA_TRANSACTION, req.transaction);
            sNextErrCode = BaseResp.ErrCode.ERR_OK;
            mContext.startActivity(reply);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResp(resp);
            return true;
        }
    }
}
