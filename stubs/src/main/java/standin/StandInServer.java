// Stand-in for a Paper server (stubs/), not Paper itself: loads plugins/*.jar by plugin.yml, runs a
// 20-ticks-a-second main thread with the scheduler, and plays the console lines listed in the README,
// printing what a server would show.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private static volatile StandInServer current;

    private final Path runFolder;
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender("CONSOLE");
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final BlockingQueue<Runnable> pending = new LinkedBlockingQueue<>();
    private final String ip;
    private Thread mainThread;
    private volatile boolean running;

    public StandInServer(Path runFolder) throws IOException {
        this.runFolder = runFolder;
        Properties properties = new Properties();
        Path propertiesFile = runFolder.resolve("server.properties");
        if (Files.exists(propertiesFile)) {
            try (Reader reader = Files.newBufferedReader(propertiesFile)) {
                properties.load(reader);
            }
        }
        this.ip = properties.getProperty("server-ip", "").trim();
        current = this;
    }

    public static StandInServer get() {
        return current;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of("").toAbsolutePath());
        Path pluginFolder = server.runFolder.resolve("plugins");
        Files.createDirectories(pluginFolder);
        try (Stream<Path> jars = Files.list(pluginFolder)) {
            // Jars load and enable in file-name order; plugin.yml depend and softdepend entries
            // are not read, unlike Paper, which orders plugins by them.
            for (Path jar : jars.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) {
                server.loadPlugin(jar);
            }
        }
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Loads a plug-in from a jar, or from a folder laid out like one, by its plugin.yml. */
    public void loadPlugin(Path source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toUri().toURL()}, StandInServer.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IllegalArgumentException(source + " has no plugin.yml");
        }
        Map<String, Object> description;
        try (InputStream in = descriptor.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        Map<String, PluginCommand> pluginCommands = new LinkedHashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, settings) -> {
                Object usage = settings instanceof Map<?, ?> map ? map.get("usage") : null;
                pluginCommands.put(String.valueOf(command), new PluginCommand(String.valueOf(command), usage == null ? "" : usage.toString()));
            });
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(name, runFolder.resolve("plugins").resolve(name).toFile(), pluginLogger(name), loader, pluginCommands);
        commands.putAll(pluginCommands);
        plugins.add(plugin);
        pluginManager.addPlugin(plugin);
    }

    private Logger pluginLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Enables the loaded plug-ins and starts the main thread. */
    public void start() {
        for (JavaPlugin plugin : plugins) {
            print("[INFO] Enabling " + plugin.getName());
            try {
                plugin.onEnable();
            } catch (Throwable throwable) {
                print("[SEVERE] Error occurred while enabling " + plugin.getName() + ": " + throwable);
                throwable.printStackTrace();
            }
        }
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
        print("[INFO] Done. Type a console line, or stop.");
    }

    private void loop() {
        long nextTick = System.nanoTime();
        while (running) {
            scheduler.tick();
            nextTick += 50_000_000L;
            try {
                Runnable work;
                while ((work = pending.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS)) != null) {
                    work.run();
                }
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    /** Plays one console line, on the main thread, and returns when it is done; wait blocks this caller only. */
    public void console(String line) throws Exception {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        if (trimmed.startsWith("wait ")) {
            long until = scheduler.currentTick() + Long.parseLong(trimmed.substring(5).trim());
            while (running && scheduler.currentTick() < until) {
                Thread.sleep(5);
            }
            return;
        }
        if (trimmed.equals("stop")) {
            stop();
            return;
        }
        // The line goes on untrimmed, so "as NAME tab <line>" keeps a trailing space, as a typed completion does.
        FutureTask<Void> task = new FutureTask<>(() -> execute(line.stripLeading()), null);
        pending.add(task);
        task.get();
    }

    /** Disables the plug-ins and ends the main thread. */
    public void stop() throws InterruptedException {
        if (!running) {
            return;
        }
        FutureTask<Void> disable = new FutureTask<>(() -> {
            for (JavaPlugin plugin : plugins) {
                print("[INFO] Disabling " + plugin.getName());
                plugin.onDisable();
            }
            running = false;
        }, null);
        pending.add(disable);
        mainThread.join();
        scheduler.shutdown();
        print("[INFO] Stopped.");
    }

    private void execute(String line) {
        String[] words = line.split(" +");
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(words[1], words.length > 2 ? words[2] : null);
                case "quit" -> quit(player(words[1]));
                case "as" -> {
                    String rest = rest(line, 2);
                    if (rest.startsWith("tab ")) {
                        tabComplete(player(words[1]), rest.substring(4));
                    } else {
                        dispatch(player(words[1]), rest);
                    }
                }
                case "chat" -> chat(player(words[1]), rest(line, 2));
                // The mode is set without the PlayerGameModeChangeEvent that Paper fires and lets
                // listeners cancel.
                case "gamemode" -> player(words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
                case "hold" -> player(words[1]).getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
                case "inv" -> print("[inv] " + words[1] + ":" + player(words[1]).getInventory());
                case "setblock" -> block(words, 1).setType(Material.valueOf(words[4].toUpperCase(Locale.ROOT)), false);
                case "block" -> print("[block] " + words[1] + " " + words[2] + " " + words[3] + ": " + block(words, 1).getBlockData());
                case "rightclick" -> rightClick(player(words[1]), block(words, 2), BlockFace.valueOf(words[5].toUpperCase(Locale.ROOT)),
                        words.length > 6 ? EquipmentSlot.valueOf(words[6].toUpperCase(Locale.ROOT)) : EquipmentSlot.HAND);
                case "break" -> breakBlock(player(words[1]), block(words, 2));
                case "click" -> click(player(words[1]), Integer.parseInt(words[2]));
                case "packstatus" -> pluginManager.callEvent(new PlayerResourcePackStatusEvent(player(words[1]),
                        PlayerResourcePackStatusEvent.Status.valueOf(words[2].toUpperCase(Locale.ROOT))));
                default -> dispatch(console, line);
            }
        } catch (RuntimeException exception) {
            print("[error] " + line + ": " + exception);
        }
    }

    /** The line after its first words, as typed. */
    private static String rest(String line, int skippedWords) {
        String[] parts = line.split(" +", skippedWords + 1);
        return parts.length > skippedWords ? parts[skippedWords] : "";
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    private Block block(String[] words, int first) {
        return world.getBlockAt(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
    }

    private void join(String name, String virtualHost) {
        if (players.containsKey(name)) {
            throw new IllegalArgumentException(name + " is already online");
        }
        // The virtual host always carries port 25565, whereas Paper reports the port the client
        // connected to.
        Player player = new Player(name, world, virtualHost == null ? null : InetSocketAddress.createUnresolved(virtualHost, 25565));
        // The player goes straight to the join event; Paper fires login events first, and those
        // can refuse the player.
        players.put(name, player);
        print("[join] " + name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    public void quit(Player player) {
        if (players.remove(player.getName()) != null) {
            player.setOnline(false);
            print("[quit] " + player.getName() + " left the game");
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").trim().split(" +");
        // Only the plain command name is looked up, so aliases and the plugin:command form that
        // Paper accepts give Unknown command here.
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return;
        }
        if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            // The usage is sent as written; Paper first replaces <command> in it with the label
            // typed.
            sender.sendMessage(Component.text(command.getUsage()));
        }
    }

    private void tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // A command without a completer gets no suggestions here; Paper falls back to the executor
        // if it can complete, and then to online player names.
        List<String> completions = command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[tab] " + completions);
    }

    private void chat(Player player, String text) {
        // The chat event is fired on the main thread, whereas Paper fires AsyncChatEvent off it.
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            print("[chat] <" + player.getName() + "> " + GsonComponentSerializer.gson().serialize(event.message()));
        }
    }

    private void rightClick(Player player, Block clicked, BlockFace face, EquipmentSlot hand) {
        // The off hand always gives no item here, while Paper passes the item held in that hand.
        ItemStack held = hand == EquipmentSlot.HAND ? player.getInventory().getItemInMainHand() : null;
        call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, held == null || held.getType().isAir() ? null : held, clicked, face, hand));
    }

    private void breakBlock(Player player, Block block) {
        Material type = block.getType();
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        if (call(event)) {
            if (event.isDropItems() && player.getGameMode() != GameMode.CREATIVE && !type.isAir()) {
                // One item of the block's own type drops, with no tool or loot table considered
                // and no experience, unlike Paper's drops.
                world.dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(type));
            }
            block.setType(Material.AIR, true);
            print("[break] " + player.getName() + " broke " + type);
        }
    }

    /** Slots past the open inventory's size are in the player's own inventory, as raw slots are. */
    private void click(Player player, int rawSlot) {
        Inventory top = player.getOpenInventory();
        if (top == null) {
            throw new IllegalArgumentException(player.getName() + " has no inventory open");
        }
        Inventory clicked = rawSlot < top.getSize() ? top : player.getInventory();
        int slot = rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
        if (call(new InventoryClickEvent(player, top, clicked, slot)) && clicked.getItem(slot) != null) {
            // The stack is removed from the slot outright rather than put on the cursor as in
            // Paper.
            print("[click] " + player.getName() + " took " + clicked.getItem(slot));
            clicked.setItem(slot, null);
        }
    }

    /** Returns true when no listener cancelled the event. */
    private boolean call(Event event) {
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print("[event] " + event.getClass().getSimpleName() + " cancelled");
        }
        return !event.isCancelled();
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** Everything printed so far, for tests. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public PluginManager pluginManager() {
        return pluginManager;
    }

    public BukkitScheduler scheduler() {
        return scheduler;
    }

    public List<Player> onlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public String ip() {
        return ip;
    }

    public World world() {
        return world;
    }
}
