/*
 * True only for a read-write mount; a read-only card gives false.
 */
package com.belnemex.officialapp.common.utils;

import android.os.Environment;

public class SdCardUtils {

    public static boolean exist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
