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
    @TempDir
    Path runFolder;

    @Test
    void startOnAnEmptyDataFolderWritesDefaultsAndServesThePack() throws Exception {
        try (TestServer server = TestServer.startEmpty(runFolder, Path.of("src/test/resources/protocollib"))) {
            assertTrue(Files.exists(server.data("config.yml")));
            for (String texture : new String[] {"item/example_gem", "item/ruby_shard", "item/emerald_coin", "item/copper_gear", "gui/default_double_chest"}) {
                assertTrue(Files.exists(server.data("textures/" + texture + ".png")), texture);
            }
            assertTrue(server.output().contains("ProtocolLib detected"));
            assertTrue(server.output().contains("PeltaVia resource pack URL: http://127.0.0.1:8163/peltavia-pack.zip"));
            assertTrue(server.run("peltavia status").contains("PeltaVia status: 4 items, 0 blocks, 1 GUIs."));
            HttpResponse<byte[]> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:8163/peltavia-pack.zip")).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, response.statusCode());
            assertEquals(Files.size(server.data("generated/peltavia-pack.zip")), response.body().length);
        }
    }

    @Test
    void stopFreesThePortAndARestartKeepsEditedFiles() throws Exception {
        TestServer server = TestServer.start(runFolder);
        int port = server.port();
        server.set("resource-pack.prompt", "Edited");
        Files.writeString(server.data("textures/item/ruby_shard.png"), "edited");
        server.close();
        try (ServerSocket socket = new ServerSocket(port)) {
            assertEquals(port, socket.getLocalPort());
        }
        try (TestServer restarted = TestServer.start(runFolder)) {
            assertEquals("edited", Files.readString(restarted.data("textures/item/ruby_shard.png")));
            assertTrue(Files.readString(restarted.data("config.yml")).contains("prompt: Edited"));
        }
    }
}
