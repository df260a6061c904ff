/*
 * Opens the dialer or the SMS composer for a number through one shared starter, which fits the
 * intent to the kind of context and logs, rather than throws, when no app can take it.
 */
package com.belnemex.officialapp.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class PhoneUtils {

    /**
     * Opens the dialer with the number filled in.
     */
    public static void makeCall(Context context, String phone) {
        // Only fills in the dialer; the user places the call, so no call permission is needed.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
    }

    /**
     * Opens the SMS composer addressed to the number, with the given body.
     */
    public static void sendSMS(Context context, String body, String phone) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null));
        intent.putExtra("sms_body", body);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        // A context that is not an Activity, such as the application context, must add
        // FLAG_ACTIVITY_NEW_TASK or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("PhoneUtils", "no app for " + intent.getData());
        }
    }
}
