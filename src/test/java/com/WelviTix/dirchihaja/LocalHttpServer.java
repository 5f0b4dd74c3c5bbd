/*
 * Answers test requests from a JDK HttpServer. Each path registered with serve sends its fixed
 * status, Content-Type and body and records the request's Accept header. Slow paths block halfway
 * on the shared latch, which close also opens.
 */
package com.WelviTix.dirchihaja;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** An HTTP server on 127.0.0.1 (ephemeral port) for test downloads. */
public final class LocalHttpServer implements AutoCloseable {
    private final HttpServer server;
    /** A "slow" path holds back the second half of its body until this is counted down. */
    public final CountDownLatch release = new CountDownLatch(1);
    /** The Accept header of the last request. */
    public volatile String accept;

    public LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a slow answer waiting on the latch
        // does not hold up other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public LocalHttpServer serve(String path, int status, String type, byte[] body, boolean slow) {
        server.createContext(path, exchange -> answer(exchange, status, type, body, slow));
        return this;
    }

    private void answer(HttpExchange exchange, int status, String type, byte[] body, boolean slow)
            throws IOException {
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // For a slow 6,291,456-byte body, 3,145,728 bytes go out before the wait.
            int half = slow ? body.length / 2 : body.length;
            out.write(body, 0, half);
            out.flush();
            if (slow) {
                release.await();
                out.write(body, half, body.length - half);
            }
        } catch (InterruptedException | IOException e) {
            // The client stopped reading.
        }
    }

    @Override
    public void close() {
        // Opening the latch before stop(0) lets a handler blocked on it finish instead of waiting
        // forever.
        release.countDown();
        server.stop(0);
    }
}
