/*
 * Test helpers that start local server processes on free ports, point ApiRequest at the API
 * script, and pump Robolectric's main looper until asynchronous callbacks have run. Result records
 * what a listener was given, so a test can block on it with await.
 */
package com.app.devlib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.util.retrofit.ApiRequest;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Local servers for the tests, and waiting for results that come on the main looper. */
public final class Local {

    /**
     * Port 0 lets the OS choose a free port. The socket is closed before returning, so the port is
     * only likely to still be free when a caller uses it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts a server process, its output to log, and waits until it listens on port. */
    public static Process start(int port, File log, String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // Polls up to 100 times at 50 ms, about five seconds, until a TCP connect to the port
        // succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException(command[0] + " did not start");
    }

    /** Starts the stand-in API server (stubs/) on a free port and points ApiRequest at it. */
    public static Process startApi(File log) throws Exception {
        int port = freePort();
        ApiRequest.api_server = "http://127.0.0.1:" + port;
        return start(port, log, "python3", "stubs/api_server.py", "--port", String.valueOf(port),
                "--version-code", "7", "--version-name", "1.7.0");
    }

    /** The last login that the stand-in logged: groups salt, secret, ts. */
    public static Matcher lastLogin(File log) throws IOException {
        // With (?s) the greedy .* runs across lines, so the groups come from the last login record
        // in the log.
        Matcher m = Pattern.compile("(?s).*login demo salt=(\\w+) secret=(\\w+) ts=(\\w+)").matcher(Files.readString(log.toPath()));
        assertTrue("no login logged", m.lookingAt());
        return m;
    }

    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // Runs queued main-looper tasks between checks, because ApiRequest posts its callbacks
        // there; after ten seconds it stops and the assertion fails.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** What a listener was given. */
    public static class Result<T> implements OnHttpRequestListener<T> {
        /**
         * Integer rather than int, so that null means no callback has come yet.
         */
        public Integer code;
        public String msg;
        public T data;

        @Override
        public void onResult(int code, String msg, T data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }

        public Result<T> await() {
            Local.await(() -> code != null);
            return this;
        }
    }
}
