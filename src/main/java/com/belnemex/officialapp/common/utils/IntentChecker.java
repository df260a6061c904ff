/*
 * Asks the package manager whether any activity could handle an intent, so callers can check
 * before starting it.
 */
package com.belnemex.officialapp.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentChecker {

    /**
     * 判断 intent 是否有匹配的 Activity
     */
    public static boolean isAvailable(Context context, Intent intent) {
        final PackageManager mPackageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that declare the default category, which are
        // the ones an implicit start can reach.
        List<ResolveInfo> mApps = mPackageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return mApps.size() > 0;
    }
}
