/*
 * Checks DefaultDAClient against a JDK HttpServer on an ephemeral loopback port, started before
 * each test and stopped after it. The handler records the body it received and answers 200 only
 * for /receiver and 500 for any other path, so one server covers both the taken and the not-taken
 * result. The second test stops the server first, so the connect fails and send must return false.
 */
package com.netease.mobidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * DefaultDAClient against an HTTP server on the loopback address.
 */
public class DefaultDAClientTest {
    private HttpServer server;
    private String received;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                received = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                // A length of -1 sends the headers with no response body.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/receiver") ? 200 : 500, -1);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void takenOnlyOnSuccessAnswer() {
        DefaultDAClient client = new DefaultDAClient();
        assertTrue(client.send(base + "/receiver", "[{\"a\":1}]"));
        assertEquals("[{\"a\":1}]", received);
        assertFalse(client.send(base + "/broken", "[]"));
    }

    @Test
    public void unreachableCollectorIsNotTaken() {
        server.stop(0);
        assertFalse(new DefaultDAClient().send(base + "/receiver", "[]"));
    }
}
