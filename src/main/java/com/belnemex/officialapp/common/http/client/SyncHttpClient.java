/*
 * Makes blocking GET and POST requests with HttpURLConnection and returns the reply body as a
 * UTF-8 string. Each call goes through execute. execute appends the GET parameters to the url,
 * adds a Cookie header from the current CookieManager, and writes a form or multipart body for a
 * POST. It then stores the reply's cookies and records its status. The status lives in a
 * ThreadLocal, so each thread reads the code of its own last request.
 */
package com.belnemex.officialapp.common.http.client;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Blocking HTTP client shared by all worker threads. get/post return the reply body (also of a
 * 4xx/5xx reply) or null when the request failed; they never throw. getResponseCode() tells the
 * status of the calling thread's last request.
 */
public class SyncHttpClient {

    private static final String TAG = "SyncHttpClient";

    private static final String UTF_8 = "UTF-8";

    /**
     * execute sets this to -1 first and stores the real code only after the body has been read. A
     * reply whose body fails to read therefore still reports -1.
     */
    private final ThreadLocal<Integer> mResponseCode = new ThreadLocal<Integer>();

    // cookies are kept in memory until a store is set; no process-wide CookieHandler is installed
    private volatile CookieManager mCookieManager = new CookieManager();

    private volatile int mTimeout = 10 * 1000;

    public void setCookieStore(PersistentCookieStore store) {
        // Requests that start after this call use the new manager, and one already running keeps
        // the manager it read. With a null policy, CookieManager uses its default policy.
        mCookieManager = new CookieManager(store, null);
    }

    /** Connect and read timeout in milliseconds. */
    public void setTimeout(int millis) {
        mTimeout = millis;
    }

    /** Status of the last request made on this thread, -1 if it got no reply. */
    public int getResponseCode() {
        Integer code = mResponseCode.get();
        return code == null ? -1 : code;
    }

    public String get(String url) {
        return execute(url, null, false);
    }

    public String get(String url, RequestParams params) {
        return execute(url, params, false);
    }

    public String post(String url) {
        return execute(url, null, true);
    }

    public String post(String url, RequestParams params) {
        return execute(url, params, true);
    }

    private String execute(String url, RequestParams params, boolean post) {
        mResponseCode.set(-1);
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            if (!post && params != null) {
                String query = params.toQueryString();
                if (query.length() > 0)
                    url += (url.indexOf('?') < 0 ? "?" : "&") + query;
            }
            URL target = new URL(url);
            // A url with characters that URI rejects throws here and ends in the null return.
            URI uri = target.toURI();
            // The manager is read once, so sending and storing cookies use the same manager even
            // if setCookieStore runs during the request.
            CookieManager cookieManager = mCookieManager;
            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            connection.setUseCaches(false);
            Map<String, List<String>> cookies = cookieManager.get(uri, connection.getRequestProperties());
            List<String> cookieValues = cookies.get("Cookie");
            if (cookieValues != null && !cookieValues.isEmpty())
                connection.setRequestProperty("Cookie", join(cookieValues));

            if (post) {
                byte[] body;
                String contentType;
                if (params != null && params.hasFiles()) {
                    // A new random boundary is made for every request: "----" followed by 32 hex
                    // digits.
                    String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
                    body = params.toMultipartBody(boundary);
                    contentType = "multipart/form-data; boundary=" + boundary;
                } else {
                    // A POST with no params sends an empty form body.
                    body = (params == null ? "" : params.toQueryString()).getBytes(UTF_8);
                    contentType = "application/x-www-form-urlencoded; charset=UTF-8";
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // The Content-Length is fixed to the body's size, so exactly body.length bytes
                // must be written.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int code = connection.getResponseCode();
            // Cookies from 4xx and 5xx replies are stored too.
            cookieManager.put(uri, connection.getHeaderFields());
            in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can give null when an error reply has no body. get and post then
            // return null while getResponseCode still reports the real code.
            String reply = in == null ? null : read(in);
            mResponseCode.set(code);
            return reply;
        } catch (Exception e) {
            Log.w(TAG, url + ": " + e);
            // The connection is disconnected only on failure.
            if (connection != null)
                connection.disconnect();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // the reply has been read
                }
            }
        }
    }

    /**
     * For example, ["a=1","b=2"] becomes "a=1; b=2".
     */
    private static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0)
                sb.append("; ");
            sb.append(value);
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // The whole body is decoded as UTF-8, whatever charset the reply declares.
        return out.toString(UTF_8);
    }
}
