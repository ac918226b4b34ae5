/*
 * Static helpers for the service tests. The server url they set is a JVM-wide system property, so
 * it stays until the next call changes it, and Constants.getServerUrl reads it again on each use.
 */
package com.dalsafen.services;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts stubs/server/VendorServer.java as README runs it and points the app at it, and idles the
 * main looper that Volley and AsyncTask deliver on.
 */
final class TestSupport {

    static Process startVendorServer(File folder) throws IOException {
        // Runs the server with the same Java runtime as the tests, which can launch a single
        // source file directly.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The port argument is 0, and the real address is read back from the server's first line
        // of output; the source path is relative to the working directory.
        Process server = new ProcessBuilder(java, "stubs/server/VendorServer.java", "0", folder.getAbsolutePath())
                .redirectErrorStream(true).start();
        // Blocks until the first line arrives; stderr is merged in, so a startup error shows up in
        // the exception message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.contains("http://")) {
            server.destroy();
            throw new IOException("VendorServer did not start: " + line);
        }
        System.setProperty("server.url", line.substring(line.indexOf("http://")));
        return server;
    }

    static void pointAtClosedPort() throws IOException {
        // Binding port 0 reserves a free local port, and closing the socket right away leaves a
        // port that nothing listens on.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        System.setProperty("server.url", "http://127.0.0.1:" + socket.getLocalPort());
    }

    static void idleMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after one minute.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            // Runs the tasks posted to the main thread, then sleeps briefly so background threads
            // can post more results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
