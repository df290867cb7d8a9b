/*
 * Sends GET requests through ServerLink.send with callbacks that write each outcome into mResult:
 * "code body", "exception" or "timeout". The tests check which callback fires for an HTTP error
 * status, for a refused connection, and for a server that accepts the request but never answers
 * within the timer.
 */
package com.qualcomm.qti.qms.service.telemetry;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.Host;
import stubs.HostRunner;
import stubs.StubServers;

/** Which callback ServerLink calls for an answer, an error and a server that never answers. */
@RunWith(HostRunner.class)
public class ServerLinkTest {
    /**
     * Shared by both calls in one test, and cleared between them.
     */
    private final StringBuilder mResult = new StringBuilder();

    private final ServerLink.ResponseCallbacks mCallbacks = new ServerLink.ResponseCallbacks() {
        @Override
        public void onResponseReceived(ServerLink.Response r) {
            mResult.append(r.getReturnCode()).append(' ').append(r.getResponseBody().trim());
        }

        @Override
        public void onExceptionReceived(Exception e) {
            mResult.append("exception");
        }

        @Override
        public void onTaskTimedOut() {
            mResult.append("timeout");
        }
    };

    /**
     * Sends the request with the two null arguments, then settles up to five rounds until a
     * callback has written something. It returns an empty string if no callback fired.
     */
    private String get(String url, int timeoutSeconds) throws Exception {
        ServerLink.send(new ServerLink.Request(url, "GET", null, null), mCallbacks, timeoutSeconds);
        for (int i = 0; i < 5 && mResult.length() == 0; i++) {
            Host.settle();
        }
        return mResult.toString();
    }

    @Test
    public void errorStatusIsAResponseAndRefusalAnException() throws Exception {
        StubServers servers = new StubServers(Files.createTempDirectory("reports"));
        try {
            servers.denyConfiguration();
            // A 403 goes to onResponseReceived with its body, not to onExceptionReceived.
            assertEquals("403 access denied", get(StubServers.CONFIGURATION_URL, 0));
        } finally {
            servers.stop();
        }
        // With the servers stopped, the same URL is refused; the buffer is emptied so only the
        // second outcome is compared.
        mResult.setLength(0);
        assertEquals("exception", get(StubServers.CONFIGURATION_URL, 0));
    }

    @Test
    public void silentServerTimesOut() throws Exception {
        // The server takes the request and hangs up two seconds later, after the 1 s timer.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The port 0 socket gets a free loopback port and accepts one connection, which it holds
        // for two seconds.
        new Thread(() -> {
            try (ServerSocket s = silent; Socket request = s.accept()) {
                Thread.sleep(2000);
            } catch (Exception e) {
                // The test ends either way.
            }
        }).start();
        // The one-second timeout ends before the two-second hold.
        assertEquals("timeout", get("http://127.0.0.1:" + silent.getLocalPort() + "/", 1));
    }
}
