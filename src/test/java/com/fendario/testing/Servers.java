package com.fendario.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** Starts the school server stand-in (stubs/server) in this JVM, and waits for replies. */
public final class Servers {
    private Servers() {
    }

    /** A fresh server with its own state on a free port; returns its base URL. */
    public static String startSuite() throws Exception {
        int port;
        // Port 0 gives a free port; the socket is closed again so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // SuiteServer is in the default package, which can't be imported, so it is reached by
        // reflection.
        Class.forName("SuiteServer").getMethod("main", String[].class)
                .invoke(null, (Object) new String[]{String.valueOf(port)});
        return "http://127.0.0.1:" + port;
    }

    /** Runs the main looper until the condition holds (replies come from pool threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idles once first, so replies already posted count before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
