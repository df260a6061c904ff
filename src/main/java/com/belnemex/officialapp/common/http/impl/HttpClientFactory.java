/*
 * Lazily builds one synchronous HTTP client and keeps it in a static field, so later calls return
 * that same instance; it wraps the application context rather than the caller's context.
 */
package com.belnemex.officialapp.common.http.impl;

import android.content.Context;

import com.belnemex.officialapp.common.http.ZteSynHttpClient;

public class HttpClientFactory {

    private static ZteSynHttpClient mHttpClient;

    public static ZteSynHttpClient buildSynHttpClient(Context context) {
        if (mHttpClient == null) {
            mHttpClient = new ZteSynHttpClientImpl(context.getApplicationContext());
        }

        return mHttpClient;
    }
}
