/*
 * Persists which block positions hold which custom block key, in blocks.yml inside the plugin data
 * folder. Entries live in memory keyed by a "world,x,y,z" string; the file is read once in the
 * constructor and rewritten in full after each set or remove.
 */
package dev.peltavia.block;

import dev.peltavia.registry.PeltaViaKey;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class CustomBlockDataStore {
    private final Plugin plugin;
    private final File file;
    /**
     * Keys are strings built by serialize, so lookups match on world name and block coordinates
     * only.
     */
    private final Map<String, PeltaViaKey> placedBlocks = new HashMap<>();

    public CustomBlockDataStore(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "blocks.yml");
        // Loading in the constructor means get works as soon as the store exists.
        load();
    }

    public void set(Location location, PeltaViaKey key) {
        placedBlocks.put(serialize(location), key);
        // Every change rewrites the whole file, so the cost of a placement grows with the number
        // of stored blocks.
        save();
    }

    public PeltaViaKey get(Location location) {
        return placedBlocks.get(serialize(location));
    }

    public void remove(Location location) {
        placedBlocks.remove(serialize(location));
        save();
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        // Only top-level keys are read (false); each is a location string whose value is the key
        // text.
        for (String rawLocation : configuration.getKeys(false)) {
            String rawKey = configuration.getString(rawLocation);
            // Missing or blank values are skipped instead of becoming entries.
            if (rawKey == null || rawKey.isBlank()) {
                continue;
            }
            // The key text is parsed with "peltavia" given as the fallback namespace.
            placedBlocks.put(rawLocation, PeltaViaKey.parse(rawKey, "peltavia"));
        }
    }

    private void save() {
        YamlConfiguration configuration = new YamlConfiguration();
        // Keys are written with toString, the same text load later hands back to parse.
        placedBlocks.forEach((location, key) -> configuration.set(location, key.toString()));
        try {
            File parent = file.getParentFile();
            // A folder that cannot be created is only logged; the save is still tried and any
            // IOException is logged rather than thrown.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                plugin.getLogger().warning("Could not create PeltaVia data folder for custom block data: " + parent);
            }
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save custom block data: " + exception.getMessage());
        }
    }

    // Key format: "world,x,y,z"; falls back to the first loaded world when the location has none.
    private String serialize(Location location) {
        World world = location.getWorld();
        String worldName = world == null ? Bukkit.getWorlds().getFirst().getName() : world.getName();
        // Block coordinates are floored, so a location at x 10.7, y 64.2, z -0.5 in world "world"
        // becomes "world,10,64,-1".
        return worldName + "," + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }
}
