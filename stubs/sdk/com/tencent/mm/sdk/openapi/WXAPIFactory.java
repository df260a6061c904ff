// Stand-in for the outside SDK of this package, written from the app's calls only.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Every api acts as if the app is installed at a level that supports sharing to the timeline.
 * Registered app ids and the last request sent through any api are kept for tests to read.
 */
public class WXAPIFactory {
    /** The support level the stand-in reports; timeline sharing needs at least 0x21020001. */
    public static final int SUPPORT_API_LEVEL = 0x21020001;

    private static final Set<String> sRegistered =
            Collections.synchronizedSet(new HashSet<String>());
    private static volatile SendMessageToWX.Req sLastRequest;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, true);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api();
    }

    public static SendMessageToWX.Req getLastRequest() {
        return sLastRequest;
    }

    public static boolean isRegistered(String appId) {
        return sRegistered.contains(appId);
    }

    private static class Api implements IWXAPI {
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
            return true;
        }
    }
}
