package com.belnemex.officialapp.common.http.client;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Request parameters in the order they were put. A later put of the same key replaces the
 * earlier value; a null value is not sent. Streams are read into memory at put time, so the
 * same object can be posted again (the 403 retry does).
 */
public class RequestParams {

    private static final String UTF_8 = "UTF-8";

    private final Map<String, List<String>> mTextParams = new LinkedHashMap<String, List<String>>();

    private final Map<String, FilePart> mFileParams = new LinkedHashMap<String, FilePart>();

    public void put(String key, String value) {
        if (key == null)
            return;
        if (value == null)
            mTextParams.remove(key);
        else
            mTextParams.put(key, Collections.singletonList(value));
    }

    /** Every value is sent under the same key: key=a&key=b. */
    public void put(String key, ArrayList<String> values) {
        if (key == null)
            return;
        if (values == null)
            mTextParams.remove(key);
        else
            mTextParams.put(key, new ArrayList<String>(values));
    }

    /** Reads the stream to its end; the caller still closes it. */
    public void put(String key, InputStream in, String fileName) {
        if (key == null || in == null)
            return;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            mFileParams.put(key, new FilePart(fileName, out.toByteArray()));
        } catch (IOException e) {
            // without its file part the post reaches the server, which answers with an error code
            Log.e("RequestParams", "" + e.getMessage());
        }
    }

    boolean hasFiles() {
        return !mFileParams.isEmpty();
    }

    /** The text parameters URL-encoded: the query of a GET, the body of a form POST. */
    String toQueryString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, List<String>> entry : mTextParams.entrySet()) {
                for (String value : entry.getValue()) {
                    if (sb.length() > 0)
                        sb.append('&');
                    sb.append(URLEncoder.encode(entry.getKey(), UTF_8)).append('=')
                            .append(URLEncoder.encode(value == null ? "" : value, UTF_8));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** multipart/form-data body: text parts first, then the files. */
    byte[] toMultipartBody(String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, List<String>> entry : mTextParams.entrySet()) {
            for (String value : entry.getValue()) {
                writeText(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + entry.getKey() + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n"
                        + (value == null ? "" : value) + "\r\n");
            }
        }
        for (Map.Entry<String, FilePart> entry : mFileParams.entrySet()) {
            FilePart part = entry.getValue();
            writeText(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + entry.getKey() + "\"; filename=\"" + part.fileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            out.write(part.content);
            writeText(out, "\r\n");
        }
        writeText(out, "--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private static void writeText(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(UTF_8));
    }

    private static class FilePart {
        final String fileName;
        final byte[] content;

        FilePart(String fileName, byte[] content) {
            this.fileName = fileName == null ? "file" : fileName;
            this.content = content;
        }
    }
}
