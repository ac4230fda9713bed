/*
 * Builds item, block and GUI registries from the plugin configuration, after first adding config
 * entries for content files found in the data folder. loadItems scans the Blockbench model folders
 * and the contects folder, which holds loose resource-pack folders and zips. It copies item
 * textures and models into the data folder, adds any missing custom-items entries, saves the
 * config, and then turns each enabled entry into a definition with a custom model data number and
 * a resolved texture path. loadBlocks must be given the registry from loadItems, because blocks
 * whose item is not registered are skipped. loadGuis reads custom-guis, writes missing layout
 * defaults back into the config and saves once if it added any.
 */
package dev.peltavia.config;

import dev.peltavia.block.BlockAdapterType;
import dev.peltavia.block.CustomBlockDefinition;
import dev.peltavia.block.CustomBlockRegistry;
import dev.peltavia.gui.CustomGuiDefinition;
import dev.peltavia.gui.CustomGuiRegistry;
import dev.peltavia.gui.GuiUnicodeRenderer;
import dev.peltavia.item.CustomItemDefinition;
import dev.peltavia.item.CustomItemRegistry;
import dev.peltavia.registry.PeltaViaKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.Instrument;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public final class ContentLoader {
    private final JavaPlugin plugin;
    /**
     * Read once in the constructor and used as the namespace of every key built here and of the
     * item references written into new custom-blocks entries. A later config reload does not
     * change it.
     */
    private final String namespace;

    public ContentLoader(JavaPlugin plugin) {
        this.plugin = plugin;
        this.namespace = plugin.getConfig().getString("content.namespace", "peltavia");
    }

    public CustomItemRegistry loadItems() {
        // Discovery runs before the custom-items section is read because it adds entries to the
        // live config. Newly found models and textures are therefore registered on this same load.
        discoverBlockbenchContent();
        discoverContectsContent();
        CustomItemRegistry registry = new CustomItemRegistry();
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("custom-items");
        if (root == null) {
            return registry;
        }
        // Automatic numbers count upward from this start. They are kept only in the definitions
        // and never written to the config, so each load works them out again from key order.
        int nextCustomModelData = plugin.getConfig().getInt("content.custom-model-data-start", 10_000);
        // Explicit values are gathered from every entry, disabled ones included, before the loop.
        // This way an automatic number can never take a value that a later entry claims
        // explicitly.
        Set<Integer> usedCustomModelData = collectUsedCustomModelData(root);
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null || !section.getBoolean("enabled", true)) {
                continue;
            }
            Material baseMaterial = parseMaterial(section.getString("base-material", "PAPER"), Material.PAPER);
            String displayName = section.getString("display-name", "<white>" + id);
            int customModelData;
            // An explicit value is used as it is, with no range check, even when it matches
            // another item's value.
            if (section.contains("custom-model-data")) {
                customModelData = section.getInt("custom-model-data");
            } else {
                // Example with start 10000 and the bundled items holding 10001 to 10003: the first
                // item without a number gets 10000, and the next one skips the three taken values
                // and gets 10004.
                while (usedCustomModelData.contains(nextCustomModelData)) {
                    nextCustomModelData++;
                }
                customModelData = nextCustomModelData++;
                usedCustomModelData.add(customModelData);
            }
            // The texture defaults to textures/item/<id>.png under the data folder, with fallback
            // locations. The path returned may point to a file that does not exist.
            Path texturePath = resolveTexturePath(id, section.getString("texture", "textures/item/" + id + ".png"));
            String modelName = section.getString("model", "");
            // A blank model setting gives a null model path. Any other value is resolved against
            // the data folder without checking that the file exists.
            Path modelPath = modelName == null || modelName.isBlank()
                ? null
                : plugin.getDataFolder().toPath().resolve(modelName);

            registry.register(new CustomItemDefinition(
                new PeltaViaKey(namespace, id),
                baseMaterial,
                customModelData,
                displayName,
                texturePath,
                modelPath
            ));
        }

        return registry;
    }

    /**
     * Returns the set of explicit custom-model-data values, which loadItems then adds its own
     * numbers to. The second set makes each clashing value warn only once: three entries sharing
     * 10005 give one warning, because the third add to duplicates returns false.
     */
    private Set<Integer> collectUsedCustomModelData(ConfigurationSection root) {
        Set<Integer> used = new HashSet<>();
        Set<Integer> duplicates = new HashSet<>();
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null || !section.contains("custom-model-data")) {
                continue;
            }
            int value = section.getInt("custom-model-data");
            if (!used.add(value) && duplicates.add(value)) {
                plugin.getLogger().warning("Duplicate custom-model-data " + value + " in custom-items.");
            }
        }
        return used;
    }

    /**
     * Needs the registry returned by loadItems, because each block is backed by a registered item.
     * A block whose item key is missing is logged and skipped, and the load carries on.
     */
    public CustomBlockRegistry loadBlocks(CustomItemRegistry itemRegistry) {
        CustomBlockRegistry registry = new CustomBlockRegistry();
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("custom-blocks");
        if (root == null) {
            return registry;
        }

        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null || !section.getBoolean("enabled", true)) {
                continue;
            }

            // The item reference defaults to namespace:id, so a block named like its item needs no
            // item setting. The text is parsed together with this loader's namespace.
            PeltaViaKey itemKey = PeltaViaKey.parse(section.getString("item", namespace + ":" + id), namespace);
            if (itemRegistry.get(itemKey) == null) {
                plugin.getLogger().warning("Skipping custom block " + id + " because item " + itemKey + " is not registered.");
                continue;
            }

            // Unknown adapter, instrument or tool names fall back to NOTE_BLOCK, PIANO and AIR
            // with a warning. Note and hardness are taken as configured, with no range check here.
            CustomBlockDefinition definition = new CustomBlockDefinition(
                new PeltaViaKey(namespace, id),
                itemKey,
                parseEnum(BlockAdapterType.class, section.getString("adapter", "NOTE_BLOCK"), BlockAdapterType.NOTE_BLOCK),
                section.getInt("note", 0),
                parseEnum(Instrument.class, section.getString("instrument", "PIANO"), Instrument.PIANO),
                section.getDouble("hardness", 1.0),
                parseMaterial(section.getString("required-tool", "AIR"), Material.AIR)
            );
            registry.register(definition);
        }

        return registry;
    }

    public CustomGuiRegistry loadGuis() {
        CustomGuiRegistry registry = new CustomGuiRegistry();
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("custom-guis");
        if (root == null) {
            return registry;
        }

        boolean changed = false;
        Set<String> usedUnicode = new HashSet<>();
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null || !section.getBoolean("enabled", true)) {
                continue;
            }

            // Missing layout keys are written into the live config so the saved file shows them.
            // This runs before the unicode check, so even a GUI skipped below gets its defaults
            // stored.
            changed |= ensureDefault(section, "width", 0);
            changed |= ensureDefault(section, "x-offset", 0);
            changed |= ensureDefault(section, "ascent", 13);
            changed |= ensureDefault(section, "height", 256);

            String unicode = GuiUnicodeRenderer.decodeEscapes(section.getString("unicode", ""));
            if (unicode == null || unicode.isBlank()) {
                plugin.getLogger().warning("Skipping custom GUI " + id + " because unicode is empty.");
                continue;
            }
            // A GUI that reuses another GUI's unicode is still registered; the clash is only
            // logged. printableUnicode shows the characters as escapes in that log line.
            if (!usedUnicode.add(unicode)) {
                plugin.getLogger().warning("Duplicate custom GUI unicode '" + printableUnicode(unicode) + "' in custom-guis.");
            }

            // Rows are clamped to the range 1 to 6: a configured 0 becomes 1 and 9 becomes 6.
            int rows = Math.max(1, Math.min(6, section.getInt("rows", 6)));
            String title = GuiUnicodeRenderer.decodeEscapes(section.getString("title", ""));
            Path texturePath = resolveGuiTexturePath(id, section.getString("texture", "textures/gui/" + id + ".png"));
            registry.register(new CustomGuiDefinition(
                new PeltaViaKey(namespace, id),
                title == null ? "" : title,
                rows,
                unicode,
                texturePath,
                signedInt(section, "width", 0),
                signedInt(section, "x-offset", 0),
                signedInt(section, "ascent", 13),
                signedInt(section, "height", 256)
            ));
        }

        // Saved at most once, after every GUI is processed, and only when ensureDefault wrote
        // something.
        if (changed) {
            plugin.saveConfig();
        }
        return registry;
    }

    /**
     * Returns true only when it wrote the value, so callers can OR the results into one changed
     * flag.
     */
    private boolean ensureDefault(ConfigurationSection section, String key, int value) {
        if (section.contains(key)) {
            return false;
        }
        section.set(key, value);
        return true;
    }

    /**
     * Accepts both numbers and numeric text, so a quoted '-8' still reads as -8. Decimals are cut
     * by intValue, so 2.7 gives 2. Text that cannot be parsed warns and returns the fallback. Any
     * other type, including a missing key, returns the fallback without a warning.
     */
    private int signedInt(ConfigurationSection section, String key, int fallback) {
        Object value = section.get(key);
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof String stringValue) {
            try {
                return Integer.parseInt(stringValue.trim());
            } catch (NumberFormatException exception) {
                plugin.getLogger().warning("Invalid integer for " + section.getCurrentPath() + "." + key + ": " + stringValue);
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Upper-cases with the root locale, so 'diamond_pickaxe' resolves to DIAMOND_PICKAXE whatever
     * the server's default locale is. An unknown name warns and returns the fallback.
     */
    private Material parseMaterial(String value, Material fallback) {
        try {
            return Material.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Unknown material '" + value + "', using " + fallback.name());
            return fallback;
        }
    }

    /**
     * Same rule as parseMaterial, for any enum type: 'bass_guitar' gives Instrument.BASS_GUITAR.
     * An unknown name warns, naming the enum's simple name, and returns the fallback.
     */
    private <T extends Enum<T>> T parseEnum(Class<T> type, String value, T fallback) {
        try {
            return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Unknown " + type.getSimpleName() + " '" + value + "', using " + fallback.name());
            return fallback;
        }
    }

    /**
     * Tries the exact configured path first. It then tries each candidate in order with a
     * case-insensitive file-name match. The configured path is also the first candidate, so a case
     * mismatch there still wins over the other folders.
     */
    private Path resolveTexturePath(String id, String configuredTexture) {
        Path dataFolder = plugin.getDataFolder().toPath();
        Path configuredPath = dataFolder.resolve(configuredTexture);
        if (Files.exists(configuredPath)) {
            return configuredPath;
        }

        List<Path> candidates = List.of(
            configuredPath,
            dataFolder.resolve("textures/item/" + id + ".png"),
            dataFolder.resolve("textures/items/" + id + ".png"),
            dataFolder.resolve("textures/" + id + ".png"),
            dataFolder.resolve("blockbench/items/" + id + ".png"),
            dataFolder.resolve("blockbench/textures/item/" + id + ".png")
        );

        for (Path candidate : candidates) {
            Path actual = findCaseInsensitive(candidate);
            if (actual != null) {
                // An info line is logged only when a fallback folder or a differently cased name
                // was used.
                if (!actual.equals(configuredPath)) {
                    plugin.getLogger().info("Using texture for " + id + " from " + actual + " instead of " + configuredPath);
                }
                return actual;
            }
        }

        // When nothing matched, the configured path is returned anyway, so callers must not assume
        // the file exists.
        return configuredPath;
    }

    /**
     * Same search as resolveTexturePath, limited to the GUI folders textures/gui and gui.
     */
    private Path resolveGuiTexturePath(String id, String configuredTexture) {
        Path dataFolder = plugin.getDataFolder().toPath();
        Path configuredPath = dataFolder.resolve(configuredTexture);
        if (Files.exists(configuredPath)) {
            return configuredPath;
        }

        List<Path> candidates = List.of(
            configuredPath,
            dataFolder.resolve("textures/gui/" + id + ".png"),
            dataFolder.resolve("gui/" + id + ".png")
        );
        for (Path candidate : candidates) {
            Path actual = findCaseInsensitive(candidate);
            if (actual != null) {
                if (!actual.equals(configuredPath)) {
                    plugin.getLogger().info("Using GUI texture for " + id + " from " + actual + " instead of " + configuredPath);
                }
                return actual;
            }
        }
        return configuredPath;
    }

    private String printableUnicode(String value) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            builder.append(String.format("\\u%04X", (int) value.charAt(i)));
        }
        return builder.toString();
    }

    /**
     * Only the last path element is compared without regard to case; the parent folder must exist
     * as given. If several names differ only in case, the first in listing order is returned. A
     * listing error warns and returns null.
     */
    private Path findCaseInsensitive(Path expected) {
        if (Files.exists(expected)) {
            return expected;
        }

        Path parent = expected.getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            return null;
        }

        String expectedName = expected.getFileName().toString();
        try (var stream = Files.list(parent)) {
            return stream
                .filter(Files::isRegularFile)
                .filter(path -> path.getFileName().toString().equalsIgnoreCase(expectedName))
                .findFirst()
                .orElse(null);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not search texture folder " + parent + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * If the model folders cannot be created, nothing is seeded and nothing is saved. Otherwise
     * the config is saved once at the end, and only if something was added.
     */
    private void discoverBlockbenchContent() {
        Path dataFolder = plugin.getDataFolder().toPath();
        try {
            Files.createDirectories(dataFolder.resolve("blockbench/models/items"));
            Files.createDirectories(dataFolder.resolve("blockbench/models/blocks"));
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not create Blockbench model folders: " + exception.getMessage());
            return;
        }

        boolean changed = false;
        // Bundled items are added only when absent, so edits to them survive restarts. Their fixed
        // numbers also enter the set of used values in loadItems.
        changed |= ensureBundledItem("ruby_shard", "<red>Ruby Shard", "textures/item/ruby_shard.png", "10001");
        changed |= ensureBundledItem("emerald_coin", "<green>Emerald Coin", "textures/item/emerald_coin.png", "10002");
        changed |= ensureBundledItem("copper_gear", "<gold>Copper Gear", "textures/item/copper_gear.png", "10003");
        // The items folder is scanned before the blocks folder. A file name found in both gives
        // one item entry, taken from the items folder, plus a block entry.
        changed |= discoverBlockbenchItems(dataFolder.resolve("blockbench/models/items"), false);
        changed |= discoverBlockbenchItems(dataFolder.resolve("blockbench/models/blocks"), true);

        if (changed) {
            plugin.saveConfig();
        }
    }

    /**
     * Each direct subfolder of contects is imported as an unpacked resource pack and each .zip
     * file as a packed one; other files are ignored. The config is saved once if any import
     * changed it.
     */
    private void discoverContectsContent() {
        Path dataFolder = plugin.getDataFolder().toPath();
        Path contectsFolder = dataFolder.resolve("contects");
        try {
            Files.createDirectories(contectsFolder);
            // Every imported texture is copied into textures/item under its item id, so this
            // folder must exist first.
            Files.createDirectories(dataFolder.resolve("textures/item"));
            Files.createDirectories(contectsFolder.resolve("imported-models/item"));
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not create contects folders: " + exception.getMessage());
            return;
        }

        boolean changed = false;
        try (var stream = Files.list(contectsFolder)) {
            for (Path entry : stream.toList()) {
                if (Files.isDirectory(entry)) {
                    changed |= importResourcePackDirectory(entry);
                    continue;
                }
                if (entry.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    changed |= importResourcePackZip(entry);
                }
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not scan contects folder " + contectsFolder + ": " + exception.getMessage());
        }

        if (changed) {
            plugin.saveConfig();
        }
    }

    /**
     * Walks the pack recursively and imports every PNG that isResourcePackItemTexture accepts,
     * with its matching item model if there is one. An IOException from one item stops the import
     * of the rest of this pack; changes already made are kept.
     */
    private boolean importResourcePackDirectory(Path resourcePackRoot) {
        boolean changed = false;
        try (var stream = Files.walk(resourcePackRoot)) {
            List<Path> textures = stream
                .filter(Files::isRegularFile)
                .filter(this::isResourcePackItemTexture)
                .toList();

            for (Path texture : textures) {
                // Example: a texture named Gem.png gives the id gem. Textures with the same name
                // in two packs share one id and one target file.
                String id = itemIdFromFileName(texture.getFileName().toString());
                Path relative = resourcePackRoot.relativize(texture);
                Path model = matchingResourcePackModel(resourcePackRoot, relative, id);
                changed |= importContectsItem(id, texture, model);
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not import contects resource pack " + resourcePackRoot + ": " + exception.getMessage());
        }
        return changed;
    }

    /**
     * Reads the zip as a stream, one entry at a time, and imports only textures. Models are not
     * looked up here, so items from zips get an empty model setting.
     */
    private boolean importResourcePackZip(Path zipPath) {
        boolean changed = false;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory() || !isResourcePackItemTexture(entry.getName())) {
                    continue;
                }

                // Only the entry's file name gives the id, so its folder path inside the zip does
                // not matter.
                String id = itemIdFromFileName(Path.of(entry.getName()).getFileName().toString());
                Path texturePath = plugin.getDataFolder().toPath().resolve("textures/item/" + id + ".png");
                // Either a changed texture file or a newly added config entry counts as an import.
                boolean copied = copyZipEntryIfChanged(zip, texturePath);
                boolean added = ensureContectsItem(id, dataRelativePath(texturePath), "");
                changed |= copied || added;
                if (copied || added) {
                    plugin.getLogger().info("Imported contects item " + id + " from " + zipPath.getFileName());
                }
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not import contects zip " + zipPath + ": " + exception.getMessage());
        }
        return changed;
    }

    /**
     * Copies the texture, and the model when one was found, into fixed per-id locations, then adds
     * a config entry that points at those copies. If the item already exists in the config, its
     * entry is left alone, but the files are still refreshed when their bytes differ.
     */
    private boolean importContectsItem(String id, Path texture, Path model) throws IOException {
        Path dataFolder = plugin.getDataFolder().toPath();
        Path textureTarget = dataFolder.resolve("textures/item/" + id + ".png");
        boolean changed = copyIfChanged(texture, textureTarget);

        String modelConfigPath = "";
        if (model != null && Files.exists(model)) {
            Path modelTarget = dataFolder.resolve("contects/imported-models/item/" + id + ".json");
            changed |= copyIfChanged(model, modelTarget);
            modelConfigPath = dataRelativePath(modelTarget);
        }

        boolean added = ensureContectsItem(id, dataRelativePath(textureTarget), modelConfigPath);
        if (changed || added) {
            plugin.getLogger().info("Imported contects item " + id + " from " + texture);
        }
        return changed || added;
    }

    /**
     * Sets no custom-model-data, so loadItems assigns a number automatically. An empty model value
     * means the item has no model.
     */
    private boolean ensureContectsItem(String id, String texturePath, String modelPath) {
        String itemPath = "custom-items." + id;
        if (plugin.getConfig().contains(itemPath)) {
            return false;
        }

        plugin.getConfig().set(itemPath + ".enabled", true);
        plugin.getConfig().set(itemPath + ".base-material", "PAPER");
        plugin.getConfig().set(itemPath + ".display-name", "<white>" + id);
        plugin.getConfig().set(itemPath + ".texture", texturePath);
        plugin.getConfig().set(itemPath + ".model", modelPath);
        return true;
    }

    /**
     * Used for walked files. Backslashes become slashes so the patterns also match Windows paths.
     */
    private boolean isResourcePackItemTexture(Path path) {
        return isResourcePackItemTexture(path.toString().replace('\\', '/'));
    }

    /**
     * Matches in lower case only PNG files directly inside textures/item of some namespace under
     * assets. A path with a folder in front, such as pack/assets/x/textures/item/gem.png, uses the
     * first pattern; an entry starting with assets uses the second. A subfolder such as
     * textures/item/tools/gem.png does not match.
     */
    private boolean isResourcePackItemTexture(String rawPath) {
        String path = rawPath.toLowerCase(Locale.ROOT).replace('\\', '/');
        if (path.contains("/assets/")) {
            return path.matches(".*/assets/[^/]+/textures/item/[^/]+\\.png");
        }
        return path.matches("assets/[^/]+/textures/item/[^/]+\\.png");
    }

    /**
     * For assets/foo/textures/item/gem.png, relative to the pack root, this looks for
     * assets/foo/models/item/gem.json with a case-insensitive file name. The marker is searched in
     * lower case and from the end, while the prefix keeps its original case. If no marker is
     * found, there is no model.
     */
    private Path matchingResourcePackModel(Path resourcePackRoot, Path texture, String id) {
        String textureRelative = texture.toString().replace('\\', '/');
        String marker = "/textures/item/" + id + ".png";
        int markerIndex = textureRelative.toLowerCase(Locale.ROOT).lastIndexOf(marker);
        if (markerIndex < 0) {
            return null;
        }

        String assetsRelative = textureRelative.substring(0, markerIndex);
        Path model = resourcePackRoot.resolve(assetsRelative + "/models/item/" + id + ".json");
        return findCaseInsensitive(model);
    }

    /**
     * Example: 'Copper Gear.png' gives copper_gear. Every caller passes a name ending in .png, so
     * the dot is always present.
     */
    private String itemIdFromFileName(String fileName) {
        String withoutExtension = fileName.substring(0, fileName.lastIndexOf('.'));
        return withoutExtension.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Files.mismatch returns -1 for identical bytes; in that case nothing is copied and false is
     * returned. Otherwise the target is created or overwritten.
     */
    private boolean copyIfChanged(Path source, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        if (Files.exists(target)) {
            if (Files.mismatch(source, target) == -1L) {
                return false;
            }
        }
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /**
     * Files.copy reads the zip stream only to the end of the current entry and leaves the stream
     * open for the next getNextEntry call. The temp file sits in the target's folder so the move
     * stays on one file system. The finally block removes the temp file when the content was
     * unchanged or the copy failed; after a move it finds nothing to delete.
     */
    private boolean copyZipEntryIfChanged(ZipInputStream zip, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Path temp = Files.createTempFile(target.getParent(), "peltavia-", ".tmp");
        try {
            Files.copy(zip, temp, StandardCopyOption.REPLACE_EXISTING);
            if (Files.exists(target)) {
                if (Files.mismatch(temp, target) == -1L) {
                    return false;
                }
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * The custom model data arrives as text and is stored in the config as an integer.
     */
    private boolean ensureBundledItem(String id, String displayName, String texture, String customModelData) {
        String path = "custom-items." + id;
        if (plugin.getConfig().contains(path)) {
            return false;
        }

        plugin.getConfig().set(path + ".enabled", true);
        plugin.getConfig().set(path + ".base-material", "PAPER");
        plugin.getConfig().set(path + ".display-name", displayName);
        plugin.getConfig().set(path + ".custom-model-data", Integer.parseInt(customModelData));
        plugin.getConfig().set(path + ".texture", texture);
        plugin.getConfig().set(path + ".model", "");
        return true;
    }

    /**
     * Every .bbmodel or .json file becomes an item entry that uses the file as its model. When
     * blocks is set, it also gets a note-block entry. Existing entries are never changed.
     */
    private boolean discoverBlockbenchItems(Path directory, boolean blocks) {
        boolean changed = false;
        try (var stream = Files.list(directory)) {
            List<Path> files = stream.filter(Files::isRegularFile).toList();
            for (Path file : files) {
                String name = file.getFileName().toString();
                String lower = name.toLowerCase(Locale.ROOT);
                if (!lower.endsWith(".bbmodel") && !lower.endsWith(".json")) {
                    continue;
                }
                // Same id rule as itemIdFromFileName: 'Stone Pillar.bbmodel' gives stone_pillar.
                String id = name.substring(0, name.lastIndexOf('.')).toLowerCase(Locale.ROOT).replace(' ', '_');

                String itemPath = "custom-items." + id;
                if (!plugin.getConfig().contains(itemPath)) {
                    plugin.getConfig().set(itemPath + ".enabled", true);
                    plugin.getConfig().set(itemPath + ".base-material", "PAPER");
                    plugin.getConfig().set(itemPath + ".display-name", "<white>" + id);
                    plugin.getConfig().set(itemPath + ".texture", "textures/item/" + id + ".png");
                    plugin.getConfig().set(itemPath + ".model", dataRelativePath(file));
                    changed = true;
                }

                if (blocks) {
                    String blockPath = "custom-blocks." + id;
                    if (!plugin.getConfig().contains(blockPath)) {
                        plugin.getConfig().set(blockPath + ".enabled", true);
                        plugin.getConfig().set(blockPath + ".item", namespace + ":" + id);
                        plugin.getConfig().set(blockPath + ".adapter", "NOTE_BLOCK");
                        // nextBlockbenchNote reads the live config, which already holds the blocks
                        // added earlier in this loop. Each new block therefore gets a different
                        // note while free notes remain.
                        plugin.getConfig().set(blockPath + ".note", nextBlockbenchNote());
                        plugin.getConfig().set(blockPath + ".instrument", "BASS_GUITAR");
                        plugin.getConfig().set(blockPath + ".hardness", 1.0);
                        plugin.getConfig().set(blockPath + ".required-tool", "AIR");
                        changed = true;
                    }
                }
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not scan Blockbench folder " + directory + ": " + exception.getMessage());
        }
        return changed;
    }

    /**
     * Example: <data>/blockbench/models/items/gem.json is stored as
     * blockbench/models/items/gem.json, with forward slashes on every platform.
     */
    private String dataRelativePath(Path path) {
        return plugin.getDataFolder().toPath().relativize(path).toString().replace('\\', '/');
    }

    /**
     * Returns the lowest note from 0 to 24 that no custom-blocks entry uses, disabled entries
     * included. Notes outside that range are clamped first. Example: notes 0, 1, 3 and 30 mark 0,
     * 1, 3 and 24 as used, so 2 is returned.
     */
    private int nextBlockbenchNote() {
        ConfigurationSection existing = plugin.getConfig().getConfigurationSection("custom-blocks");
        if (existing == null) {
            return 0;
        }

        Set<Integer> used = new HashSet<>();
        for (String id : existing.getKeys(false)) {
            ConfigurationSection section = existing.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            used.add(Math.max(0, Math.min(24, section.getInt("note", 0))));
        }

        for (int note = 0; note <= 24; note++) {
            if (!used.contains(note)) {
                return note;
            }
        }

        plugin.getLogger().warning("All note block notes are already used; reusing note 24 for new Blockbench block.");
        return 24;
    }
}
