/*
 * Starts and stops the whole plug-in through TestServer, then checks what a first start writes,
 * the HTTP download of the pack, that stopping frees the pack port, and the order in which the
 * pack URL is chosen. Each test gets its own run folder. TestServer.start writes config.yml on a
 * free port when none exists, while startEmpty leaves the folder empty, so only the first test
 * sees the bundled port 8163. Console output comes back as text, so every check matches printed
 * lines.
 */
package dev.peltavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PeltaViaPluginTest {
    /**
     * JUnit gives each test a fresh folder, so config.yml is absent at first and each start
     * decides how it gets written.
     */
    @TempDir
    Path runFolder;

    @Test
    void startOnAnEmptyDataFolderWritesDefaultsAndServesThePack() throws Exception {
        // The data folder stays empty so the plug-in writes its own defaults; the extra folder is
        // loaded as a second plug-in, which makes the ProtocolLib detection line appear.
        try (TestServer server = TestServer.startEmpty(runFolder, Path.of("src/test/resources/protocollib"))) {
            assertTrue(Files.exists(server.data("config.yml")));
            // Every default texture must be copied out, including the background of the one
            // bundled GUI.
            for (String texture : new String[] {"item/example_gem", "item/ruby_shard", "item/emerald_coin", "item/copper_gear", "gui/default_double_chest"}) {
                assertTrue(Files.exists(server.data("textures/" + texture + ".png")), texture);
            }
            assertTrue(server.output().contains("ProtocolLib detected"));
            assertTrue(server.output().contains("PeltaVia resource pack URL: http://127.0.0.1:8163/peltavia-pack.zip"));
            // These counts come from the bundled defaults: four items, no blocks and one GUI.
            assertTrue(server.run("peltavia status").contains("PeltaVia status: 4 items, 0 blocks, 1 GUIs."));
            HttpResponse<byte[]> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:8163/peltavia-pack.zip")).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, response.statusCode());
            // The body length must equal the size of the built zip, so the HTTP server sends that
            // same file.
            assertEquals(Files.size(server.data("generated/peltavia-pack.zip")), response.body().length);
        }
    }

    @Test
    void stopFreesThePortAndARestartKeepsEditedFiles() throws Exception {
        // Uses start, so the port is the free one written at first start, read back through
        // port().
        TestServer server = TestServer.start(runFolder);
        int port = server.port();
        // Edits made while running must survive, so the restart must not overwrite config.yml or
        // an existing texture with defaults.
        server.set("resource-pack.prompt", "Edited");
        Files.writeString(server.data("textures/item/ruby_shard.png"), "edited");
        server.close();
        // Binding the same port succeeds only if stopping closed the pack's HTTP server; otherwise
        // this constructor throws.
        try (ServerSocket socket = new ServerSocket(port)) {
            assertEquals(port, socket.getLocalPort());
        }
        try (TestServer restarted = TestServer.start(runFolder)) {
            assertEquals("edited", Files.readString(restarted.data("textures/item/ruby_shard.png")));
            assertTrue(Files.readString(restarted.data("config.yml")).contains("prompt: Edited"));
        }
    }

    @Test
    void packUrlFollowsPublicUrlPublicHostServerIpThenThePlayersHost() throws Exception {
        // server-ip is the third choice for the host, after public-url and public-host.
        Files.writeString(runFolder.resolve("server.properties"), "server-ip=127.0.0.5\n");
        try (TestServer server = TestServer.start(runFolder)) {
            // public-port replaces the listening port in built URLs while the host still comes
            // from server-ip.
            server.set("resource-pack.public-port", 9000);
            assertTrue(server.run("peltavia reload", "peltavia status").contains("Resource pack: http://127.0.0.5:9000/peltavia-pack.zip sha1="));
            // A scheme in public-host is kept, its path is dropped, and public-port still applies.
            server.set("resource-pack.public-host", "https://packs.example.net/base/");
            assertTrue(server.run("peltavia reload", "peltavia status").contains("https://packs.example.net:9000/peltavia-pack.zip"));
            // A port written inside public-host wins over public-port, the path is dropped, and
            // with no scheme http is used.
            server.set("resource-pack.public-host", "packs.example.net:7000/some/path");
            assertTrue(server.run("peltavia reload", "peltavia status").contains("http://packs.example.net:7000/peltavia-pack.zip"));
            // An IPv6 literal is put in square brackets so its colons don't read as a port.
            server.set("resource-pack.public-host", "2001:db8::1");
            assertTrue(server.run("peltavia reload", "peltavia status").contains("http://[2001:db8::1]:9000/peltavia-pack.zip"));
            // public-url is used as written after its surrounding spaces are trimmed, overriding
            // every other setting above.
            server.set("resource-pack.public-url", " https://cdn.example.net/p.zip ");
            assertTrue(server.run("peltavia reload", "peltavia status").contains("Resource pack: https://cdn.example.net/p.zip sha1="));
        }
        Files.delete(runFolder.resolve("server.properties"));
        // public-port 9000 from the edits above is still in config.yml. With no server-ip and no
        // public host, the offered URL uses the host the player joined with, while status shows
        // loopback with the listening port.
        try (TestServer server = TestServer.start(runFolder)) {
            server.set("resource-pack.public-url", "");
            server.set("resource-pack.public-host", "");
            // A one-tick join delay, waited out by 'wait 3', lets the offer print inside this same
            // run call.
            server.set("resource-pack.join-delay-ticks", 1);
            assertTrue(server.run("peltavia reload", "join Alex play.example.net", "wait 3")
                    .contains("[pack] Alex offered http://play.example.net:9000/peltavia-pack.zip"));
            assertTrue(server.run("peltavia status").contains("Resource pack: http://127.0.0.1:" + server.port() + "/peltavia-pack.zip"));
        }
    }
}
