package com.dranovan.android.gamecenter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;


/**
 * What the tests share: the stub server of stubs/ on 127.0.0.1:443 and
 * waiting for replies that come through the main looper.
 */
public final class TestSupport {

    private static Process stubServer;

    private TestSupport() {}

    /**
     * Starts stubs/StubServer.java, trusted by this JVM, unless a stub already answers.
     */
    public static synchronized void startStubServer() throws Exception {
        if (stubAnswers()) {
            return;
        }
        stubServer = new ProcessBuilder("java", "stubs/StubServer.java",
                System.getProperty("javax.net.ssl.trustStore"), "stubs/data.json")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stubServer.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("stub server listening")) {
            System.out.println(line);
        }
        if (line == null) {
            fail("the stub server did not start");
        }
        // Keep draining its log so it never blocks on a full pipe.
        Thread drain = new Thread(() -> out.lines().forEach(l -> {}));
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stubServer::destroy));
    }

    /**
     * Stops the stub server this JVM started, so the app's servers fail.
     */
    public static synchronized void stopStubServer() throws Exception {
        if (stubServer == null) {
            fail("the stub server was not started by these tests");
        }
        stubServer.destroy();
        stubServer.waitFor();
        stubServer = null;
    }

    private static boolean stubAnswers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
