// Stand-in for the outside SDK of this package, written from the app's calls only.
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AVOSCloud {
    private static Context sContext;
    private static boolean sDebugLog;

    public static void initialize(Context context, String appId, String clientKey) {
        sContext = context.getApplicationContext();
        log("initialized for " + appId);
    }

    public static void setDebugLogEnabled(boolean enabled) {
        sDebugLog = enabled;
    }

    /** Preferences of the SDK on this device; needs initialize first. */
    static SharedPreferences preferences() {
        if (sContext == null) {
            throw new IllegalStateException("AVOSCloud.initialize was not called");
        }
        return sContext.getSharedPreferences("avoscloud", Context.MODE_PRIVATE);
    }

    static void log(String message) {
        if (sDebugLog) {
            Log.d("AVOSCloud", message);
        }
    }
}
