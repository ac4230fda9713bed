/*
 * Starts the plugin by copying bundled config and textures into the data folder, then loads
 * content, builds and serves the resource pack, and registers the event listeners and the command.
 * reloadRuntime can run again later; it rebuilds the item, block and GUI registries and the item
 * factory in a fixed order, then regenerates and re-hosts the pack. Each player is sent a pack URL
 * that may depend on how they connected, and the last URL sent to each player is kept for later
 * lookup. A URL check makes its HTTP request off the main thread and reports the result back on
 * the main thread.
 */
package dev.peltavia;

import dev.peltavia.block.BlockBreakListener;
import dev.peltavia.block.BlockPlacementListener;
import dev.peltavia.block.CustomBlockDataStore;
import dev.peltavia.block.CustomBlockRegistry;
import dev.peltavia.command.PeltaViaCommand;
import dev.peltavia.config.ContentLoader;
import dev.peltavia.gui.PeltaViaMenu;
import dev.peltavia.gui.CustomGuiDefinition;
import dev.peltavia.gui.CustomGuiRegistry;
import dev.peltavia.gui.GuiChatListener;
import dev.peltavia.gui.GuiUnicodeRenderer;
import dev.peltavia.item.CustomItemRegistry;
import dev.peltavia.item.ItemStackFactory;
import dev.peltavia.resourcepack.PackBuildResult;
import dev.peltavia.resourcepack.ResourcePackGenerator;
import dev.peltavia.resourcepack.ResourcePackHost;
import dev.peltavia.resourcepack.ResourcePackSyncListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit plugin entry point. Owns the content registries and the resource pack host, and rebuilds
 * all of them on reload. Registries are replaced, not mutated, and listeners read them from the plugin
 * on each event, so they always see the current ones.
 */
public final class PeltaViaPlugin extends JavaPlugin {
    private CustomItemRegistry itemRegistry;
    private CustomBlockRegistry blockRegistry;
    private CustomGuiRegistry guiRegistry;
    private CustomBlockDataStore blockDataStore;
    private ItemStackFactory itemStackFactory;
    private ResourcePackHost resourcePackHost;
    /**
     * Only assigned after a successful build, so it stays null until the first build works and
     * keeps the previous result when a later rebuild fails; sendResourcePack skips sending while
     * it is null.
     */
    private PackBuildResult packBuildResult;
    private PeltaViaMenu menu;
    /**
     * Keyed by player UUID, so each player has at most one entry. Entries are written by
     * sendResourcePack, removed by clearLastResourcePackUrl and read by lastResourcePackUrl.
     */
    private final Map<UUID, String> packUrlsByPlayer = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // The texture helpers below check for an existing file first, so copies a server owner has
        // edited are not replaced on startup.
        saveDefaultConfig();
        saveBundledTexture("example_gem");
        saveBundledTexture("ruby_shard");
        saveBundledTexture("emerald_coin");
        saveBundledTexture("copper_gear");
        saveBundledGuiTexture("default_double_chest");
        // Created once here rather than in reloadRuntime, so the same store outlives reloads, and
        // the listeners hold this instance directly.
        blockDataStore = new CustomBlockDataStore(this);
        // Runs before any listener is registered, so the registries and item factory are already
        // set when the first event reaches a listener.
        reloadRuntime();

        Bukkit.getPluginManager().registerEvents(new BlockPlacementListener(this, blockDataStore), this);
        Bukkit.getPluginManager().registerEvents(new BlockBreakListener(this, blockDataStore), this);
        Bukkit.getPluginManager().registerEvents(new ResourcePackSyncListener(this), this);
        Bukkit.getPluginManager().registerEvents(new GuiChatListener(this), this);
        // Kept in a field because openMenu delegates to it; the same object is also registered as
        // a listener.
        menu = new PeltaViaMenu(this);
        Bukkit.getPluginManager().registerEvents(menu, this);

        PeltaViaCommand command = new PeltaViaCommand(this);
        // getCommand returns null for a command missing from plugin.yml, so the command must be
        // declared there.
        getCommand("peltavia").setExecutor(command);
        getCommand("peltavia").setTabCompleter(command);

        // Only logs the detection; nothing else in this class depends on ProtocolLib.
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") != null) {
            getLogger().info("ProtocolLib detected. Packet extension points are ready for advanced visuals.");
        }
    }

    private void saveBundledTexture(String id) {
        String path = "textures/item/" + id + ".png";
        if (!getDataFolder().toPath().resolve(path).toFile().exists()) {
            saveResource(path, false);
        }
    }

    private void saveBundledGuiTexture(String id) {
        String path = "textures/gui/" + id + ".png";
        if (!getDataFolder().toPath().resolve(path).toFile().exists()) {
            saveResource(path, false);
        }
    }

    @Override
    public void onDisable() {
        // Null when hosting was disabled on every build or no build has reached the host step.
        if (resourcePackHost != null) {
            resourcePackHost.stop();
        }
    }

    /**
     * Config is reloaded first so the loader sees new values. Items load before blocks because
     * blocks take the item registry, and the pack is rebuilt last because it reads all three
     * registries. A failed pack build does not roll back the new registries.
     */
    public void reloadRuntime() {
        reloadConfig();
        ContentLoader loader = new ContentLoader(this);
        itemRegistry = loader.loadItems();
        blockRegistry = loader.loadBlocks(itemRegistry);
        guiRegistry = loader.loadGuis();
        itemStackFactory = new ItemStackFactory(this, itemRegistry);
        rebuildResourcePack();
    }

    /**
     * Returns false and logs on any exception. If generator.build throws, the old host keeps
     * serving the old zip and packBuildResult is unchanged.
     */
    public boolean rebuildResourcePack() {
        try {
            Path generatedDirectory = getDataFolder().toPath().resolve("generated");
            Path workDirectory = generatedDirectory.resolve("pack-work");
            Path zipPath = generatedDirectory.resolve("peltavia-pack.zip");
            ResourcePackGenerator generator = new ResourcePackGenerator(
                    getDataFolder().toPath(),
                    workDirectory,
                    zipPath,
                    getConfig().getInt("resource-pack.pack-format", 64),
                    getConfig().getString("content.namespace", "peltavia"),
                    getLogger()
            );
            packBuildResult = generator.build(itemRegistry.all(), blockRegistry.all(), guiRegistry.all());

            // The old host is stopped before a replacement is created, so two hosts built by this
            // method never run at the same time.
            if (resourcePackHost != null) {
                resourcePackHost.stop();
            }
            if (getConfig().getBoolean("resource-pack.enabled", true)) {
                resourcePackHost = new ResourcePackHost(
                        getLogger(),
                        getConfig().getString("resource-pack.host", "0.0.0.0"),
                        getConfig().getInt("resource-pack.port", 8163),
                        packBuildResult.zipPath()
                );
                resourcePackHost.start();
            }
            getLogger().info("Generated resource pack: " + packBuildResult.zipPath());
            // The no-player overload skips the virtual-host step of URL resolution, so this logged
            // URL can differ from the one a player is sent.
            getLogger().info("PeltaVia resource pack URL: " + resourcePackUrl());
            return true;
        } catch (Exception exception) {
            getLogger().severe("Failed to build PeltaVia resource pack: " + exception.getMessage());
            exception.printStackTrace();
            return false;
        }
    }

    public CustomItemRegistry itemRegistry() {
        return itemRegistry;
    }

    public CustomBlockRegistry blockRegistry() {
        return blockRegistry;
    }

    public ItemStackFactory itemStackFactory() {
        return itemStackFactory;
    }

    public CustomGuiRegistry guiRegistry() {
        return guiRegistry;
    }

    public void openMenu(Player player) {
        menu.openMain(player);
    }

    public void openGui(Player player, CustomGuiDefinition definition) {
        // The inventory has no holder and starts empty. Its title is the definition's unicode
        // prefix followed by its title, passed through GuiUnicodeRenderer together with every
        // loaded GUI definition.
        Inventory inventory = Bukkit.createInventory(null, definition.size(),
                GuiUnicodeRenderer.render(definition.unicode() + definition.title(), guiRegistry.all()));
        player.openInventory(inventory);
    }

    public String contentNamespace() {
        return getConfig().getString("content.namespace", "peltavia");
    }

    public PackBuildResult packBuildResult() {
        return packBuildResult;
    }

    public void sendResourcePack(Player player) {
        if (!getConfig().getBoolean("resource-pack.enabled", true) || packBuildResult == null) {
            return;
        }
        // Resolved per player because the player's virtual host can decide the URL; it is stored
        // before sending so lastResourcePackUrl can report exactly what this player was given.
        String packUrl = resourcePackUrl(player);
        packUrlsByPlayer.put(player.getUniqueId(), packUrl);
        // A plain substring test, so "localhost" anywhere in the URL also triggers the warning.
        if (packUrl.contains("127.0.0.1") || packUrl.contains("localhost")) {
            getLogger().warning("Resource pack URL is " + packUrl + ". Remote players cannot download localhost URLs. Set resource-pack.public-url or resource-pack.public-host.");
        }
        getLogger().info("Sending PeltaVia resource pack to " + player.getName() + ": " + packUrl);
        player.setResourcePack(
                packUrl,
                packBuildResult.sha1(),
                Component.text(getConfig().getString("resource-pack.prompt", "This server uses PeltaVia custom assets.")),
                getConfig().getBoolean("resource-pack.required", true)
        );
    }

    public void sendResourcePackToOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            sendResourcePack(player);
        }
    }

    /**
     * Returns "unknown URL" when no pack was sent to this player or the entry was cleared.
     */
    public String lastResourcePackUrl(Player player) {
        return packUrlsByPlayer.getOrDefault(player.getUniqueId(), "unknown URL");
    }

    public void clearLastResourcePackUrl(Player player) {
        packUrlsByPlayer.remove(player.getUniqueId());
    }

    public String resourcePackUrl() {
        return resourcePackUrl(null);
    }

    public String resourcePackUrl(Player player) {
        String configured = getConfig().getString("resource-pack.public-url", "");
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }

        int port = getConfig().getInt("resource-pack.port", 8163);
        int publicPort = getConfig().getInt("resource-pack.public-port", port);
        String publicHost = getConfig().getString("resource-pack.public-host", "");
        if (publicHost != null && !publicHost.isBlank()) {
            return buildPackUrl(publicHost, publicPort);
        }

        String serverIp = Bukkit.getIp();
        if (serverIp != null && !serverIp.isBlank()) {
            return buildPackUrl(serverIp, publicPort);
        }

        if (player != null) {
            InetSocketAddress virtualHost = player.getVirtualHost();
            if (virtualHost != null && virtualHost.getHostString() != null && !virtualHost.getHostString().isBlank()) {
                return buildPackUrl(virtualHost.getHostString(), publicPort);
            }
        }

        // Uses port rather than public-port, since this URL points at the local listener.
        return "http://127.0.0.1:" + port + "/peltavia-pack.zip";
    }

    public void checkResourcePackUrl(CommandSender receiver) {
        String url = resourcePackUrl();
        // The URL is resolved on the calling thread; only the HTTP request runs asynchronously,
        // and the messages are sent from a task scheduled back on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            ResourcePackCheckResult result = checkResourcePackUrl(url);
            Bukkit.getScheduler().runTask(this, () -> {
                if (result.success()) {
                    receiver.sendMessage(Component.text("Resource pack URL is reachable: " + url + " (" + result.bytes() + " bytes)"));
                } else {
                    receiver.sendMessage(Component.text("Resource pack URL is NOT reachable: " + url));
                    receiver.sendMessage(Component.text("Reason: " + result.message()));
                    receiver.sendMessage(Component.text("Fix config: set resource-pack.public-url, or set public-host/public-port to a URL players can open in a browser."));
                }
            });
        });
    }

    /**
     * Makes a GET request with 5-second connect and read timeouts and reads only the status and
     * headers. A Content-Length of -1 (unknown) passes the empty-file check, and a missing content
     * type passes the type check. Any IOException becomes a failure with bytes set to -1.
     */
    private ResourcePackCheckResult checkResourcePackUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "PeltaVia-ResourcePack-Check");
            int status = connection.getResponseCode();
            int bytes = connection.getContentLength();
            String contentType = connection.getContentType();
            connection.disconnect();
            if (status != 200) {
                return new ResourcePackCheckResult(false, "HTTP " + status, bytes);
            }
            if (bytes == 0) {
                return new ResourcePackCheckResult(false, "The server returned an empty file.", bytes);
            }
            if (contentType != null && !contentType.contains("zip") && !contentType.contains("octet-stream")) {
                return new ResourcePackCheckResult(false, "Unexpected content type: " + contentType, bytes);
            }
            return new ResourcePackCheckResult(true, "OK", bytes);
        } catch (IOException exception) {
            return new ResourcePackCheckResult(false, exception.getClass().getSimpleName() + ": " + exception.getMessage(), -1);
        }
    }

    private String buildPackUrl(String rawHost, int fallbackPort) {
        String value = rawHost.trim();
        String scheme = "http";
        String host;
        int port = fallbackPort;

        if (value.startsWith("http://") || value.startsWith("https://")) {
            try {
                URI uri = URI.create(value.endsWith("/") ? value.substring(0, value.length() - 1) : value);
                scheme = uri.getScheme();
                host = uri.getHost();
                port = uri.getPort() > 0 ? uri.getPort() : fallbackPort;
                // When URI finds no host, the raw value is used with the file name appended, so
                // any port or path it holds is kept.
                if (host == null || host.isBlank()) {
                    return value + (value.endsWith("/") ? "" : "/") + "peltavia-pack.zip";
                }
                return scheme + "://" + formatHost(host) + ":" + port + "/peltavia-pack.zip";
            } catch (IllegalArgumentException exception) {
                getLogger().warning("Invalid resource-pack public host '" + rawHost + "': " + exception.getMessage());
                return value + (value.endsWith("/") ? "" : "/") + "peltavia-pack.zip";
            }
        }

        // Any path after the host is discarded, because the pack is always served at
        // /peltavia-pack.zip.
        int slash = value.indexOf('/');
        if (slash >= 0) {
            value = value.substring(0, slash);
        }
        host = value;
        // A single colon is treated as a host:port separator; more than one means an IPv6 address
        int colon = value.lastIndexOf(':');
        // Example: "mc.test:25565" gives host "mc.test" and port 25565. An IPv6 literal has
        // several colons, so it keeps the fallback port and is bracketed by formatHost. A
        // non-numeric port leaves the whole value as the host.
        if (colon > 0 && value.indexOf(':') == colon) {
            String rawPort = value.substring(colon + 1);
            try {
                port = Integer.parseInt(rawPort);
                host = value.substring(0, colon);
            } catch (NumberFormatException ignored) {
                host = value;
            }
        }

        return scheme + "://" + formatHost(host) + ":" + port + "/peltavia-pack.zip";
    }

    /**
     * Adds brackets around any host containing a colon so the port can follow it in the URL; a
     * host that is already bracketed is returned as it is, without the surrounding whitespace.
     */
    private String formatHost(String host) {
        String normalized = host.trim();
        if (normalized.startsWith("[") && normalized.endsWith("]")) {
            return normalized;
        }
        if (normalized.indexOf(':') >= 0) {
            return "[" + normalized + "]";
        }
        return normalized;
    }

    /**
     * bytes holds the response's Content-Length, which is -1 when the server did not send one or
     * the request failed.
     */
    private record ResourcePackCheckResult(boolean success, String message, int bytes) {
    }
}
