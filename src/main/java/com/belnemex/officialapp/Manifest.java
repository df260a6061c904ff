package com.belnemex.officialapp;

/**
 * Holds custom permission names as string constants, so code can check or request them without
 * repeating literals. Android matches permissions by exact name. If a value here changes without
 * the matching declaration, checks refer to a different permission.
 */
public final class Manifest {
    /**
     * It is nested as permission to mirror android.Manifest.permission, so references read
     * Manifest.permission.NAME.
     */
    public static final class permission {
        /**
         * Allows an application to access any system download, whether it was
         * initiated by that application or another one.
         * <p>
         * Constant Value: "com.belnemex.android.permission.ACCESS_ALL_DOWNLOADS"
         * </p>
         */
        public static final java.lang.String ACCESS_ALL_DOWNLOADS = "com.belnemex.android.permission.ACCESS_ALL_DOWNLOADS";
        /**
         * Allows an application to request previously-completed downloads.
         * <p>
         * Constant Value: "com.belnemex.android.permission.ACCESS_DOWNLOAD_MANAGER"
         * </p>
         */
        public static final java.lang.String ACCESS_DOWNLOAD_MANAGER = "com.belnemex.android.permission.ACCESS_DOWNLOAD_MANAGER";
        /**
         * Allows an application to request previously-completed downloads
         * including download request headers.
         * <p>
         * Constant Value: "com.belnemex.android.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED"
         * </p>
         */
        public static final java.lang.String ACCESS_DOWNLOAD_MANAGER_ADVANCED = "com.belnemex.android.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";
        /**
         * Allows the holding application to use this permission with
         * DownloadManager.Request.setNotificationVisibility(int) to make a
         * particular download invisible.
         * <p>
         * Constant Value: "com.belnemex.android.permission.DOWNLOAD_WITHOUT_NOTIFICATION"
         * </p>
         */
        public static final java.lang.String DOWNLOAD_WITHOUT_NOTIFICATION = "com.belnemex.android.permission.DOWNLOAD_WITHOUT_NOTIFICATION";
        /**
         * Allows an application to send completed download intents
         * <p>
         * Constant Value: "com.belnemex.android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS"
         * </p>
         */
        public static final java.lang.String SEND_DOWNLOAD_COMPLETED_INTENTS = "com.belnemex.android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";
    }
}
