/*
 * Keeps HTTP cookies for java.net cookie handling in a map that is mirrored to a private
 * SharedPreferences file, with one JSON string per cookie under a domain|path|name key. The
 * constructor loads each stored entry and removes those that cannot be parsed or have expired.
 * add, remove and removeAll write through with commit. getCookies drops expired cookies from both
 * the map and the file as it reads. get and getURIs go through getCookies, so they skip cookies
 * that have expired. The overridden methods are synchronized on the store.
 */
package com.belnemex.officialapp.common.http.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookie store kept in SharedPreferences, so the login session outlives the process. Session
 * cookies (no expiry) are kept as well; the server ends them.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "CookieStore";

    private final SharedPreferences mPrefs;

    // key: domain|path|name, as a cookie is identified
    private final Map<String, HttpCookie> mCookies = new LinkedHashMap<String, HttpCookie>();

    public PersistentCookieStore(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            // The values from getAll are untyped, so each one is turned into a string before
            // decoding.
            HttpCookie cookie = decode(String.valueOf(entry.getValue()));
            if (cookie != null)
                mCookies.put(entry.getKey(), cookie);
            else
                editor.remove(entry.getKey());
        }
        editor.apply();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // This fills in the request host and "/" when the server gave no Domain or Path, so the
        // key and later matching have both parts. With a null uri the domain stays null, and the
        // key then starts with "null".
        if (cookie.getDomain() == null && uri != null)
            cookie.setDomain(uri.getHost());
        if (cookie.getPath() == null)
            cookie.setPath("/");
        String key = keyOf(cookie);
        if (cookie.hasExpired()) {
            // Max-Age=0 or a past Expires deletes the cookie
            mCookies.remove(key);
            // commit writes to the file synchronously before add returns.
            mPrefs.edit().remove(key).commit();
        } else {
            mCookies.put(key, cookie);
            mPrefs.edit().putString(key, encode(cookie)).commit();
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        String host = uri.getHost();
        // A uri with no host, such as an opaque one, matches nothing.
        if (host == null)
            return result;
        for (HttpCookie cookie : getCookies()) {
            String domain = cookie.getDomain();
            // Only the domain is compared here. equalsIgnoreCase catches a domain that equals the
            // host exactly, and domainMatches covers dotted domains that match subhosts.
            if (host.equalsIgnoreCase(domain) || HttpCookie.domainMatches(domain, host))
                result.add(cookie);
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        SharedPreferences.Editor editor = null;
        for (Iterator<Map.Entry<String, HttpCookie>> it = mCookies.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, HttpCookie> entry = it.next();
            // A decoded cookie was created at load time with only its remaining max-age, so
            // hasExpired measures from the right point.
            if (entry.getValue().hasExpired()) {
                it.remove();
                if (editor == null)
                    editor = mPrefs.edit();
                editor.remove(entry.getKey());
            } else {
                result.add(entry.getValue());
            }
        }
        // The file is written only when at least one cookie expired, and then with a single
        // commit.
        if (editor != null)
            editor.commit();
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> result = new ArrayList<URI>();
        for (HttpCookie cookie : getCookies()) {
            String domain = cookie.getDomain();
            if (domain == null)
                continue;
            try {
                URI uri = new URI("http", domain.startsWith(".") ? domain.substring(1) : domain,
                        cookie.getPath(), null);
                if (!result.contains(uri))
                    result.add(uri);
            } catch (URISyntaxException e) {
                // a domain that is no host name has no URI
            }
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // The uri is ignored. The cookie must carry the same domain and path it was stored under,
        // or the key will not match.
        String key = keyOf(cookie);
        if (mCookies.remove(key) == null)
            return false;
        mPrefs.edit().remove(key).commit();
        return true;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean hadCookies = !mCookies.isEmpty();
        mCookies.clear();
        mPrefs.edit().clear().commit();
        return hadCookies;
    }

    private static String keyOf(HttpCookie cookie) {
        // For example, domain example.com, path / and name sid give "example.com|/|sid".
        return cookie.getDomain() + "|" + cookie.getPath() + "|" + cookie.getName();
    }

    // maxAge counts from the cookie's creation, so the absolute expiry time is what gets saved
    private static String encode(HttpCookie cookie) {
        try {
            // For example, a Max-Age of 3600 saved at time T stores T + 3,600,000 ms. A session
            // cookie's -1 is stored as -1.
            long maxAge = cookie.getMaxAge();
            return new JSONObject()
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("domain", cookie.getDomain())
                    .put("path", cookie.getPath())
                    .put("expiry", maxAge < 0 ? -1 : System.currentTimeMillis() + maxAge * 1000)
                    .put("secure", cookie.getSecure())
                    .put("version", cookie.getVersion())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static HttpCookie decode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // A missing name, domain or path, or a name that HttpCookie rejects, throws and is
            // caught below.
            HttpCookie cookie = new HttpCookie(json.getString("name"), json.optString("value"));
            cookie.setDomain(json.getString("domain"));
            cookie.setPath(json.getString("path"));
            cookie.setSecure(json.optBoolean("secure"));
            // a Set-Cookie cookie is version 0 and must be sent back without RFC 2965 attributes
            cookie.setVersion(json.optInt("version"));
            long expiry = json.getLong("expiry");
            if (expiry >= 0) {
                // Integer division truncates. An expiry 90,500 ms ahead gives 90, and less than a
                // second left gives 0, so that cookie is dropped.
                long maxAge = (expiry - System.currentTimeMillis()) / 1000;
                if (maxAge <= 0)
                    return null;
                cookie.setMaxAge(maxAge);
            }
            return cookie;
        } catch (JSONException | IllegalArgumentException e) {
            Log.w("PersistentCookieStore", "dropped a stored cookie: " + e);
            // A null makes the constructor remove this key from the file.
            return null;
        }
    }
}
