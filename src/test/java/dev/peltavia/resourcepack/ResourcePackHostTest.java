package dev.peltavia.resourcepack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltavia.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcePackHostTest {
    @TempDir
    Path runFolder;

    private static HttpResponse<byte[]> request(TestServer server, String method, String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void servesThePackOnGetAndHeadOnly() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            // The reference bytes are read straight from the generated file, so the GET body must
            // match it exactly.
            byte[] zip = Files.readAllBytes(server.data("generated/peltavia-pack.zip"));
            HttpResponse<byte[]> get = request(server, "GET", "/peltavia-pack.zip");
            assertEquals(200, get.statusCode());
            assertArrayEquals(zip, get.body());
            assertEquals("application/zip", get.headers().firstValue("Content-Type").orElseThrow());
            HttpResponse<byte[]> head = request(server, "HEAD", "/peltavia-pack.zip");
            assertEquals(200, head.statusCode());
            assertEquals(0, head.body().length);
            assertEquals(404, request(server, "GET", "/other.zip").statusCode());
            // Paths are matched exactly; a suffix after the zip name is not served.
            assertEquals(404, request(server, "GET", "/peltavia-pack.zip/x").statusCode());
            HttpResponse<byte[]> post = request(server, "POST", "/peltavia-pack.zip");
            assertEquals(405, post.statusCode());
            assertEquals("GET, HEAD", post.headers().firstValue("Allow").orElseThrow());
        }
    }

    @Test
    void rebuildReplacesTheServerAndANonLocalHostFallsBack() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            // A new item forces a different pack, so the served bytes can show the rebuild took
            // effect.
            server.set("custom-items.extra", Map.of("custom-model-data", 20000));
            server.set("resource-pack.host", "192.0.2.1");
            String out = server.run("peltavia reload", "peltavia pack");
            assertTrue(out.contains("Could not bind PeltaVia resource pack host to 192.0.2.1:" + server.port() + ". Falling back to 0.0.0.0"));
            // The bind fallback must not be reported as a failed build.
            assertFalse(out.contains("Failed to build"), out);
            // The served body equals the zip now on disk, so the host serves the rebuilt file
            // rather than the first one.
            assertArrayEquals(Files.readAllBytes(server.data("generated/peltavia-pack.zip")), request(server, "GET", "/peltavia-pack.zip").body());
            assertTrue(server.packEntry("assets/peltavia/items/extra.json") != null);
        }
    }
}
