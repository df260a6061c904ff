/*
 * Checks SyncHttpClient against a local HttpServer whose handler records the last request's query,
 * content type, cookie and body in volatile fields, which the tests read after each call. The
 * server's path decides the answer: /forbidden gives 403 with a JSON body, /login sets a session
 * cookie, /logout expires it, and any other path gets 200 with one UTF-8 character. The tests
 * cover UTF-8 form encoding, multipart uploads that must survive a second send, cookies persisted
 * across client instances, and response codes kept per thread.
 */
package com.belnemex.officialapp.common.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SyncHttpClientTest {

    private HttpServer mServer;
    private String mBase;

    // what the server got last
    private volatile String mQuery, mContentType, mCookie, mBody;

    @Before
    public void startServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The raw query is null when the request has none, which is how the POST case proves it
        // sent nothing in the URL.
        mQuery = exchange.getRequestURI().getRawQuery();
        mContentType = exchange.getRequestHeaders().getFirst("Content-Type");
        mCookie = exchange.getRequestHeaders().getFirst("Cookie");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        // Reads the body byte by byte until end of stream; it is decoded as UTF-8 only once it is
        // complete.
        for (int b; (b = in.read()) != -1; ) body.write(b);
        mBody = body.toString("UTF-8");

        String path = exchange.getRequestURI().getPath();
        // Only /forbidden is refused; every other path answers 200.
        int status = path.equals("/forbidden") ? 403 : 200;
        if (path.equals("/login"))
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=abc; Path=/");
        if (path.equals("/logout"))
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=; Max-Age=0; Path=/");
        // The length is taken from the encoded bytes, not the characters: "好" is one character but
        // three UTF-8 bytes.
        byte[] reply = (status == 403 ? "{\"resultCode\":113}" : "好").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    @Test
    public void sendsQueryAndFormBodyInUtf8() {
        RequestParams params = new RequestParams();
        // The value mixes Chinese, a space and an ampersand. Each Chinese character becomes three
        // percent-encoded bytes, the space becomes "+", and "&" becomes "%26".
        params.put("content", "中 文&");
        // A null value must leave its key out of the encoded output entirely.
        params.put("skipped", (String) null);
        // A list value repeats its key once per element, giving messageIds=1&messageIds=2.
        params.put("messageIds", new ArrayList<>(Arrays.asList("1", "2")));
        SyncHttpClient client = new SyncHttpClient();

        assertEquals("好", client.get(mBase + "/q", params));
        assertEquals("content=%E4%B8%AD+%E6%96%87%26&messageIds=1&messageIds=2", mQuery);

        assertEquals("好", client.post(mBase + "/p", params));
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", mContentType);
        assertEquals("content=%E4%B8%AD+%E6%96%87%26&messageIds=1&messageIds=2", mBody);
        // A POST carries the parameters in the body only, so the server sees no query string.
        assertNull(mQuery);
    }

    @Test
    public void postsStreamAsMultipartAndAgainAfterTheStreamWasRead() {
        RequestParams params = new RequestParams();
        // A stream parameter with a file name is sent as a multipart file part.
        params.put("uploadImage", new ByteArrayInputStream("图像".getBytes(StandardCharsets.UTF_8)), "1.jpg");
        SyncHttpClient client = new SyncHttpClient();

        // The second round sends the same params after the stream was read once, and must still
        // produce the full body.
        for (int i = 0; i < 2; i++) {
            client.post(mBase + "/upload", params);
            // The boundary is taken from the Content-Type header the client chose, so the expected
            // body can be rebuilt around it.
            String boundary = mContentType.substring("multipart/form-data; boundary=".length());
            assertEquals("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"uploadImage\"; filename=\"1.jpg\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n"
                    + "图像\r\n--" + boundary + "--\r\n", mBody);
        }
    }

    @Test
    public void cookiesAreSentAgainAndOutliveTheClient() {
        SyncHttpClient client = new SyncHttpClient();
        // Each store is built on the application context, so stores created later read what
        // earlier ones saved.
        client.setCookieStore(new PersistentCookieStore(RuntimeEnvironment.getApplication()));
        client.post(mBase + "/login");
        client.get(mBase + "/a");
        // The cookie set by /login is sent back on the next request.
        assertEquals("JSESSIONID=abc", mCookie);

        // A fresh client with a fresh store still sends the cookie, which shows it was persisted
        // rather than kept in memory.
        SyncHttpClient restarted = new SyncHttpClient();
        restarted.setCookieStore(new PersistentCookieStore(RuntimeEnvironment.getApplication()));
        restarted.get(mBase + "/b");
        assertEquals("JSESSIONID=abc", mCookie);

        // a Max-Age=0 reply deletes the cookie, also from what a later store loads
        restarted.get(mBase + "/logout");
        restarted.get(mBase + "/c");
        // With the cookie deleted, the request carries no Cookie header, so the server records
        // null.
        assertNull(mCookie);
        SyncHttpClient third = new SyncHttpClient();
        third.setCookieStore(new PersistentCookieStore(RuntimeEnvironment.getApplication()));
        third.get(mBase + "/d");
        assertNull(mCookie);
    }

    @Test
    public void statusIsPerThreadAndAFailedRequestGivesNull() throws Exception {
        SyncHttpClient client = new SyncHttpClient();
        // Both threads wait here until both requests are done, so each reads its response code
        // only after the other request has also finished.
        CyclicBarrier bothDone = new CyclicBarrier(2);
        int[] codes = new int[2];
        Thread other = new Thread(() -> {
            client.get(mBase + "/ok");
            try {
                bothDone.await(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            codes[1] = client.getResponseCode();
        });
        other.start();
        // A 403 still returns the response body instead of null.
        assertEquals("{\"resultCode\":113}", client.post(mBase + "/forbidden", new RequestParams()));
        bothDone.await(10, TimeUnit.SECONDS);
        codes[0] = client.getResponseCode();
        other.join();
        assertEquals(403, codes[0]);
        assertEquals(200, codes[1]);

        int closedPort;
        // The port is bound and released at once, so nothing listens on it and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(client.get("http://127.0.0.1:" + closedPort + "/x"));
        // A request that gets no response returns null and leaves the response code at -1.
        assertEquals(-1, client.getResponseCode());
    }
}
