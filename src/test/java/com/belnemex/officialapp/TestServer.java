package com.belnemex.officialapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ScrollView;

import com.belnemex.officialapp.common.http.impl.HttpClientFactory;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

/**
 * The stub school server of stubs/server, started once per JVM on a loopback port. UrlFactory reads its host and port
 * once, when it is loaded, so each test calls start() first (in @Before), before any app code runs. The server keeps
 * its state across tests: a test asserts on what it creates itself. A second Robolectric sandbox sees the properties
 * already set and keeps using that server (start() then returns null there).
 */
public final class TestServer {

    private static SchoolServer sServer;

    private TestServer() {
    }

    public static synchronized SchoolServer start() {
        if (sServer == null && System.getProperty("school.server.port") == null) {
            sServer = SchoolServer.start(0);
            System.setProperty("school.server.host", "127.0.0.1");
            System.setProperty("school.server.port", String.valueOf(sServer.port()));
        }
        // HttpClientFactory keeps one client, bound to the Application of the test that built it: each test's app
        // builds its own, as a new process would.
        try {
            Field client = HttpClientFactory.class.getDeclaredField("mHttpClient");
            client.setAccessible(true);
            client.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return sServer;
    }

    /**
     * Call in @After: lets the worker threads the test's screens started finish (the app's own threads, and the image
     * loader's pool until it waits for work) and hands their replies to the main thread, so that none reaches the next
     * test after its screens are gone.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 10000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            try {
                if (name.startsWith("Thread-") && thread != Thread.currentThread()) {
                    thread.join(Math.max(1, end - System.currentTimeMillis()));
                }
                while (name.startsWith("uil-pool") && thread.getState() == Thread.State.RUNNABLE
                        && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the worker threads' replies make the condition true, for at most 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Makes a page script's bridge call twice from a thread of its own, as the WebView's bridge does, lets the main
     * looper run for a second and returns the threads the page scrolled on.
     */
    public static Set<Thread> threadsScrolling(ScrollView page, Runnable bridgeCall) throws InterruptedException {
        Set<Thread> scrolledOn = new HashSet<>();
        page.setOnScrollChangeListener((view, x, y, oldX, oldY) -> scrolledOn.add(Thread.currentThread()));
        Thread script = new Thread(() -> {
            bridgeCall.run();
            bridgeCall.run();
        });
        script.start();
        script.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return scrolledOn;
    }
}
