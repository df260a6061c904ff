// Stand-in for the outside SDK of this package, written from the app's calls only.
package com.avos.avoscloud;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * This device's installation: a random id made on first use and kept in the SDK's preferences.
 */
public class AVInstallation {
    private static final String KEY_INSTALLATION_ID = "installationId";

    private final String mInstallationId;

    private AVInstallation(String installationId) {
        mInstallationId = installationId;
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        SharedPreferences sp = AVOSCloud.preferences();
        String id = sp.getString(KEY_INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY_INSTALLATION_ID, id).commit();
        }
        return new AVInstallation(id);
    }

    public String getInstallationId() {
        return mInstallationId;
    }

    /**
     * The installation is already stored locally, so saving succeeds: done(null) is posted to the
     * main thread.
     */
    public void saveInBackground(final SaveCallback callback) {
        AVOSCloud.log("installation saved: " + mInstallationId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }
}
