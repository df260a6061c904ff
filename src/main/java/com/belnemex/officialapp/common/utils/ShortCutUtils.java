/*
 * Pins a home-screen shortcut that fires the given intent, picking the system pin request or the
 * launcher broadcast by platform version.
 */
package com.belnemex.officialapp.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

public class ShortCutUtils {
    private static final String ACTION_INSTALL_SHORTCUT =
            "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Asks the launcher to put a shortcut on the home screen. From Android 8 the system pin
     * request is used (the user confirms it); before, the launcher's install broadcast, which
     * needs the INSTALL_SHORTCUT permission.
     */
    public static void addShortCut(Context context, String name, int iconResId,
            Intent launchIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // When the service is missing or pinning is not supported, nothing happens and the
            // caller is not told.
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            if (manager != null && manager.isRequestPinShortcutSupported()) {
                // The name doubles as the shortcut id, so two shortcuts with the same name share
                // one id.
                ShortcutInfo info = new ShortcutInfo.Builder(context, name)
                        .setShortLabel(name)
                        .setIcon(Icon.createWithResource(context, iconResId))
                        .setIntent(launchIntent)
                        .build();
                // With a null callback the app never learns whether the user accepted.
                manager.requestPinShortcut(info, null);
            }
        } else {
            // The launcher reads name, icon and launch intent from these extras; the icon goes as
            // a resource reference, not a bitmap.
            Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context, iconResId));
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
            shortcut.putExtra("duplicate", false);
            context.sendBroadcast(shortcut);
        }
    }
}
