/*
 * Serves a resource pack zip over HTTP from memory. start reads the whole file once into
 * packBytes, binds an HttpServer (falling back to the wildcard address when the configured host is
 * not local), registers servePack under the pack path and runs requests on one worker thread.
 * servePack answers only GET and HEAD on the exact path and returns the cached bytes, so changes
 * to the zip on disk are not served until start runs again. stop tears down the server and its
 * executor and does nothing for parts that were never started.
 */
package dev.peltavia.resourcepack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public final class ResourcePackHost {
    private final Logger logger;
    private final String host;
    private final int port;
    private final Path zipPath;
    private HttpServer server;
    private ExecutorService executor;
    /**
     * Whole pack held in memory; its length becomes the Content-Length, so it must be loaded
     * before the server takes requests.
     */
    private byte[] packBytes;

    public ResourcePackHost(Logger logger, String host, int port, Path zipPath) {
        this.logger = logger;
        this.host = host;
        this.port = port;
        this.zipPath = zipPath;
    }

    public void start() throws IOException {
        // Read before binding, so a missing or unreadable zip makes start throw an IOException
        // with no server left running.
        this.packBytes = Files.readAllBytes(zipPath);
        try {
            this.server = createServer(host);
        } catch (BindException bindException) {
            // The configured address is not local to this machine; bind to all interfaces instead.
            if (!"0.0.0.0".equals(host) && bindException.getMessage() != null
                    && bindException.getMessage().contains("Cannot assign requested address")) {
                logger.warning("Could not bind PeltaVia resource pack host to " + host + ":" + port
                        + ". Falling back to 0.0.0.0:" + port
                        + ". Put public addresses in resource-pack.public-host, not resource-pack.host.");
                this.server = createServer("0.0.0.0");
            } else {
                throw bindException;
            }
        }
        // The context matches by prefix, so paths like /peltavia-pack.zip/x also reach servePack;
        // its exact path check answers those with 404.
        this.server.createContext("/peltavia-pack.zip", this::servePack);
        // A single thread handles every request, so pack downloads are served one at a time.
        this.executor = Executors.newSingleThreadExecutor();
        this.server.setExecutor(executor);
        this.server.start();
        InetSocketAddress address = this.server.getAddress();
        logger.info("Serving PeltaVia resource pack on " + bindLabel(address)
                + " (" + packBytes.length + " bytes)");
    }

    private HttpServer createServer(String bindHost) throws IOException {
        // A backlog of 0 lets the system pick its default queue length.
        return HttpServer.create(new InetSocketAddress(bindHost, port), 0);
    }

    private String bindLabel(InetSocketAddress address) {
        String hostString = address.getHostString();
        if ("0:0:0:0:0:0:0:0".equals(hostString) || "::".equals(hostString) || "0.0.0.0".equals(hostString)) {
            return "all interfaces:" + address.getPort();
        }
        return hostString + ":" + address.getPort();
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 stops at once without waiting for exchanges in progress; nulling the
            // fields lets stop run again without effect.
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void servePack(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (!"/peltavia-pack.zip".equals(path)) {
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        // Any method other than GET or HEAD gets 405 plus an Allow header listing the two accepted
        // ones.
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            exchange.getResponseHeaders().set("Allow", "GET, HEAD");
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        // The full pack size is sent for both GET and HEAD, so a HEAD reply reports the size
        // without carrying the body.
        exchange.sendResponseHeaders(200, packBytes.length);
        if ("HEAD".equals(method)) {
            // Closing here ends the exchange without writing any body bytes.
            exchange.close();
            return;
        }
        // Closing the body stream at the end of the try completes the exchange.
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(packBytes);
        }
    }
}
