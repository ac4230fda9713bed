package dev.peltavia;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * The stand-in server in a temporary run folder with the plug-in from target/classes, driven by
 * console lines as an admin drives it.
 */
public final class TestServer implements AutoCloseable {
    /** A 1x1 PNG, for texture files that tests put in place. */
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private final Path runFolder;
    private final StandInServer server;

    private TestServer(Path runFolder, Path... otherPlugins) throws Exception {
        this.runFolder = runFolder;
        server = new StandInServer(runFolder);
        for (Path plugin : otherPlugins) {
            server.loadPlugin(plugin);
        }
        server.loadPlugin(Path.of("target/classes"));
        server.start();
    }

    /** Starts on the data folder as it is, with the bundled config.yml on a free port when none is there. */
    public static TestServer start(Path runFolder) throws Exception {
        Path config = runFolder.resolve("plugins/PeltaVia/config.yml");
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            try (ServerSocket socket = new ServerSocket(0)) {
                Files.writeString(config, Files.readString(Path.of("target/classes/config.yml"))
                        .replace("8163", String.valueOf(socket.getLocalPort())));
            }
        }
        return new TestServer(runFolder);
    }

    /** Starts without preparing anything, as an admin's first start does. */
    public static TestServer startEmpty(Path runFolder, Path... otherPlugins) throws Exception {
        return new TestServer(runFolder, otherPlugins);
    }

    /** Plays the console lines and returns what they printed. */
    public String run(String... lines) throws Exception {
        int from = server.output().size();
        for (String line : lines) {
            server.console(line);
        }
        List<String> output = server.output();
        return String.join("\n", output.subList(from, output.size()));
    }

    /** Waits, at most ten seconds, until the server has printed the text. */
    public String await(String text) throws Exception {
        for (int i = 0; i < 100 && !output().contains(text); i++) {
            run("wait 2");
        }
        return output();
    }

    public String output() {
        return String.join("\n", server.output());
    }

    public Path data(String relative) {
        return runFolder.resolve("plugins/PeltaVia").resolve(relative);
    }

    /** Edits config.yml on disk, as an admin does before a reload or a restart. */
    public void set(String path, Object value) throws IOException {
        File file = data("config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
    }

    public YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(data("config.yml").toFile());
    }

    /** An entry of the built pack zip, or null. */
    public byte[] packEntry(String name) throws IOException {
        try (ZipFile zip = new ZipFile(data("generated/peltavia-pack.zip").toFile())) {
            ZipEntry entry = zip.getEntry(name);
            return entry == null ? null : zip.getInputStream(entry).readAllBytes();
        }
    }

    public int port() {
        return config().getInt("resource-pack.port", 8163);
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
