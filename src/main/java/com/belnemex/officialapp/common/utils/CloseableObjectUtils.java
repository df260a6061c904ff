package com.belnemex.officialapp.common.utils;

import java.io.Closeable;
import java.io.IOException;

public class CloseableObjectUtils {

    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do with a stream that fails to close
            }
        }
    }
}
