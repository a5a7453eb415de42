package com.sollavo.games.android;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/** Test stand-in for the site's CDN: a local server that the JVM's http proxy setting sends the app's requests to. */
class CdnStandIn implements AutoCloseable {

    /**
     * Port 0 takes any free port.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    CdnStandIn() throws IOException {
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    CdnStandIn serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // The length must equal the bytes written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
