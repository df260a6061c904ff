// Stand-in for the outside SDK of this package, written from the app's calls only.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the subscribed channels in preferences "avoscloud_channels" (channel name to the
 * activity class a push opens) and the default activity in the SDK's preferences.
 */
public class PushService {
    private static final String NAME_CHANNELS = "avoscloud_channels";
    private static final String KEY_DEFAULT_CALLBACK = "defaultPushCallback";

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        AVOSCloud.preferences().edit().putString(KEY_DEFAULT_CALLBACK, cls.getName()).commit();
    }

    public static synchronized void subscribe(Context context, String channel,
            Class<? extends Activity> cls) {
        channels(context).edit().putString(channel, cls.getName()).commit();
        AVOSCloud.log("subscribed " + channel);
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        channels(context).edit().remove(channel).commit();
        AVOSCloud.log("unsubscribed " + channel);
    }

    private static SharedPreferences channels(Context context) {
        return context.getSharedPreferences(NAME_CHANNELS, Context.MODE_PRIVATE);
    }
}
