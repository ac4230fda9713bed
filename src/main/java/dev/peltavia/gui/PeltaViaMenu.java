/*
 * Builds a chest-style browser for the plugin's registered items, blocks and GUIs and for files in
 * several data-folder subfolders, and handles clicks in it. openMain fills a 36-slot main page
 * with category icons and a status book; clicking an icon calls openCategory, which lists that
 * category's entries in a 54-slot page. Each inventory carries a MenuHolder recording its view,
 * its category and the entry list shown, which onClick uses to recognise menu inventories and to
 * map a clicked slot back to an entry.
 */
package dev.peltavia.gui;

import dev.peltavia.PeltaViaPlugin;
import dev.peltavia.block.CustomBlockDefinition;
import dev.peltavia.registry.PeltaViaKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

public final class PeltaViaMenu implements Listener {
    private static final int MAIN_SIZE = 36;
    private static final int PAGE_SIZE = 54;
    /**
     * Slot 49 is the middle of the bottom row of a 54-slot page, below the 45 entry slots.
     */
    private static final int BACK_SLOT = 49;

    private final PeltaViaPlugin plugin;

    public PeltaViaMenu(PeltaViaPlugin plugin) {
        this.plugin = plugin;
    }

    public void openMain(Player player) {
        MenuHolder holder = new MenuHolder(MenuView.MAIN, null, List.of());
        Inventory inventory = Bukkit.createInventory(holder, MAIN_SIZE, Component.text("PeltaVia Menu", NamedTextColor.AQUA));
        // The holder has to exist before the inventory, so the inventory is attached afterwards;
        // until then the holder's getInventory returns null.
        holder.setInventory(inventory);

        // These slot numbers must match the switch in handleMainClick, or an icon would open the
        // wrong category or none.
        setCategory(inventory, 10, MenuCategory.ITEMS);
        setCategory(inventory, 11, MenuCategory.BLOCKS);
        setCategory(inventory, 12, MenuCategory.GUIS);
        setCategory(inventory, 13, MenuCategory.ITEM_TEXTURES);
        setCategory(inventory, 14, MenuCategory.GUI_TEXTURES);
        setCategory(inventory, 15, MenuCategory.BLOCK_TEXTURES);
        setCategory(inventory, 16, MenuCategory.BLOCKBENCH_ITEMS);
        setCategory(inventory, 19, MenuCategory.BLOCKBENCH_BLOCKS);
        setCategory(inventory, 20, MenuCategory.CONTECTS);

        // Slot 31 is also checked in handleMainClick for the chat status message.
        inventory.setItem(31, item(
                Material.BOOK,
                "Status",
                List.of(
                        plugin.itemRegistry().all().size() + " items",
                        plugin.blockRegistry().all().size() + " blocks",
                        plugin.guiRegistry().all().size() + " GUIs",
                        "Click to print status in chat"
                )
        ));

        player.openInventory(inventory);
    }

    private void openCategory(Player player, MenuCategory category) {
        // The entry list is built once and stored in the holder, so a later click indexes the same
        // list that was drawn even if the registries or folders change meanwhile.
        List<MenuEntry> entries = entries(category);
        MenuHolder holder = new MenuHolder(MenuView.CATEGORY, category, entries);
        Inventory inventory = Bukkit.createInventory(holder, PAGE_SIZE, Component.text(category.title(), NamedTextColor.AQUA));
        holder.setInventory(inventory);

        // Only slots 0 to 44, the top five rows, hold entries; with 60 entries the last 15 are not
        // shown.
        int maxEntries = Math.min(entries.size(), 45);
        for (int index = 0; index < maxEntries; index++) {
            MenuEntry entry = entries.get(index);
            inventory.setItem(index, item(entry.material(), entry.name(), entry.lore()));
        }

        inventory.setItem(BACK_SLOT, item(Material.ARROW, "Back", List.of("Return to the main menu")));
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder)) return;
        // Every click in a menu view is cancelled, including clicks in the player's own inventory
        // below it, so items cannot be taken or shift-moved into the menu.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() == null) return;
        // Clicks in the player's own inventory stop here after being cancelled.
        if (event.getClickedInventory() != event.getInventory()) return;

        int slot = event.getSlot();
        if (holder.view() == MenuView.MAIN) {
            handleMainClick(player, slot);
            return;
        }

        // The back slot applies only to category pages, since main-view clicks have already
        // returned.
        if (slot == BACK_SLOT) {
            openMain(player);
            return;
        }

        handleCategoryClick(player, holder, slot);
    }

    /**
     * Slots with no category icon, other than the status book at 31, do nothing.
     */
    private void handleMainClick(Player player, int slot) {
        MenuCategory category = switch (slot) {
            case 10 -> MenuCategory.ITEMS;
            case 11 -> MenuCategory.BLOCKS;
            case 12 -> MenuCategory.GUIS;
            case 13 -> MenuCategory.ITEM_TEXTURES;
            case 14 -> MenuCategory.GUI_TEXTURES;
            case 15 -> MenuCategory.BLOCK_TEXTURES;
            case 16 -> MenuCategory.BLOCKBENCH_ITEMS;
            case 19 -> MenuCategory.BLOCKBENCH_BLOCKS;
            case 20 -> MenuCategory.CONTECTS;
            default -> null;
        };

        if (category != null) {
            openCategory(player, category);
            return;
        }

        if (slot == 31) {
            player.sendMessage(Component.text(
                    "PeltaVia: "
                            + plugin.itemRegistry().all().size() + " items, "
                            + plugin.blockRegistry().all().size() + " blocks, "
                            + plugin.guiRegistry().all().size() + " GUIs. Pack URL: "
                            + plugin.resourcePackUrl()
            ));
        }
    }

    private void handleCategoryClick(Player player, MenuHolder holder, int slot) {
        // Only the first 45 entries are shown, so slots past them hold nothing.
        if (slot < 0 || slot >= Math.min(holder.entries().size(), 45)) return;

        // The slot number is the index of the entry, because openCategory placed entry n in slot
        // n.
        MenuEntry entry = holder.entries().get(slot);
        if (holder.category() == MenuCategory.ITEMS) {
            // The stored id is the full key string, parsed back into a key with the content
            // namespace; if the factory returns null, nothing is given and no message is sent.
            ItemStack item = plugin.itemStackFactory().createFromKey(PeltaViaKey.parse(entry.id(), plugin.contentNamespace()), 1);
            if (item != null) {
                // Whatever does not fit in the inventory is dropped at the player's feet.
                player.getInventory().addItem(item).values().forEach(overflow -> player.getWorld().dropItemNaturally(player.getLocation(), overflow));
                player.sendMessage(Component.text("Gave 1x " + entry.id()));
            }
            return;
        }

        if (holder.category() == MenuCategory.BLOCKS) {
            CustomBlockDefinition block = plugin.blockRegistry().get(PeltaViaKey.parse(entry.id(), plugin.contentNamespace()));
            if (block != null) {
                // A block is handed out as the item named by its item key, not as the block
                // itself.
                ItemStack item = plugin.itemStackFactory().createFromKey(block.itemKey(), 1);
                if (item != null) {
                    player.getInventory().addItem(item).values().forEach(overflow -> player.getWorld().dropItemNaturally(player.getLocation(), overflow));
                    player.sendMessage(Component.text("Gave block item for " + entry.id()));
                }
            }
            return;
        }

        // Entries of the texture and folder categories match no branch, so clicking them does
        // nothing.
        if (holder.category() == MenuCategory.GUIS) {
            CustomGuiDefinition gui = plugin.guiRegistry().get(PeltaViaKey.parse(entry.id(), plugin.contentNamespace()));
            if (gui != null) {
                plugin.openGui(player, gui);
            }
        }
    }

    private void setCategory(Inventory inventory, int slot, MenuCategory category) {
        // The icon's lore includes a live entry count, so each icon built rebuilds its category's
        // full entry list.
        inventory.setItem(slot, item(category.icon(), category.title(), List.of(category.description(), countLabel(category), "Click to open")));
    }

    /**
     * For folder categories the count is capped at 45 by folderEntries; registry categories report
     * their full size.
     */
    private String countLabel(MenuCategory category) {
        return entries(category).size() + " entries";
    }

    /**
     * Registry categories are sorted by key value, and each entry stores the full key string as
     * its id and the key value as its display name.
     */
    private List<MenuEntry> entries(MenuCategory category) {
        return switch (category) {
            case ITEMS -> plugin.itemRegistry().all().stream()
                    .sorted(Comparator.comparing(item -> item.key().value()))
                    .map(item -> new MenuEntry(
                            item.key().toString(),
                            item.key().value(),
                            Material.PAPER,
                            List.of("Click to receive 1 item", "CMD: " + item.customModelData())
                    ))
                    .toList();
            case BLOCKS -> plugin.blockRegistry().all().stream()
                    .sorted(Comparator.comparing(block -> block.key().value()))
                    .map(block -> new MenuEntry(
                            block.key().toString(),
                            block.key().value(),
                            Material.NOTE_BLOCK,
                            List.of("Click to receive the block item", "Item: " + block.itemKey())
                    ))
                    .toList();
            case GUIS -> plugin.guiRegistry().all().stream()
                    .sorted(Comparator.comparing(gui -> gui.key().value()))
                    .map(gui -> new MenuEntry(
                            gui.key().toString(),
                            gui.key().value(),
                            Material.CHEST,
                            List.of("Click to open GUI", "Rows: " + gui.rows())
                    ))
                    .toList();
            case ITEM_TEXTURES -> folderEntries("textures/item", Material.MAP);
            case GUI_TEXTURES -> folderEntries("textures/gui", Material.PAINTING);
            case BLOCK_TEXTURES -> folderEntries("textures/block", Material.STONE);
            case BLOCKBENCH_ITEMS -> folderEntries("blockbench/models/items", Material.ITEM_FRAME);
            case BLOCKBENCH_BLOCKS -> folderEntries("blockbench/models/blocks", Material.BRICKS);
            case CONTECTS -> folderEntries("contects", Material.CHEST);
        };
    }

    /**
     * Lists the regular files and subfolders directly in the named data-folder subfolder, sorted
     * by lowercase name and cut to 45. A missing folder gives an empty list; a read error is
     * logged and whatever entries were gathered before it are returned, possibly none. Subfolders
     * show as chests with "folder" in place of a size.
     */
    private List<MenuEntry> folderEntries(String folder, Material material) {
        Path path = plugin.getDataFolder().toPath().resolve(folder);
        if (!Files.isDirectory(path)) return List.of();

        List<MenuEntry> entries = new ArrayList<>();
        try (var files = Files.list(path)) {
            files.filter(file -> Files.isRegularFile(file) || Files.isDirectory(file))
                    .sorted(Comparator.comparing(file -> file.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .limit(45)
                    .forEach(file -> entries.add(new MenuEntry(
                            file.getFileName().toString(),
                            file.getFileName().toString(),
                            Files.isDirectory(file) ? Material.CHEST : material,
                            List.of(folder, Files.isDirectory(file) ? "folder" : readableSize(file))
                    )));
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not read menu folder " + path + ": " + exception.getMessage());
        }
        return entries;
    }

    /**
     * Sizes use whole kibibytes by integer division, e.g. 1023 gives "1023 B" and 1536 gives "1
     * KB"; an unreadable size gives "unknown size".
     */
    private String readableSize(Path file) {
        try {
            long bytes = Files.size(file);
            if (bytes < 1024) return bytes + " B";
            return (bytes / 1024) + " KB";
        } catch (IOException exception) {
            return "unknown size";
        }
    }

    /**
     * Builds a display item with an aqua name and one gray lore line per string.
     */
    private ItemStack item(Material material, String name, Collection<String> lore) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.AQUA));
        meta.lore(lore.stream().map(line -> Component.text(line, NamedTextColor.GRAY)).toList());
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    /**
     * Tells onClick whether a click comes from the main page or a category page.
     */
    private enum MenuView {
        MAIN,
        CATEGORY
    }

    /**
     * Each category's title serves as both its icon name and its page title, and its description
     * is the icon's first lore line.
     */
    private enum MenuCategory {
        ITEMS(Material.PAPER, "Custom Items", "Loaded from custom-items"),
        BLOCKS(Material.NOTE_BLOCK, "Custom Blocks", "Loaded from custom-blocks"),
        GUIS(Material.CHEST, "Custom GUIs", "Loaded from custom-guis"),
        ITEM_TEXTURES(Material.MAP, "Item Textures", "Folder: textures/item"),
        GUI_TEXTURES(Material.PAINTING, "GUI Textures", "Folder: textures/gui"),
        BLOCK_TEXTURES(Material.STONE, "Block Textures", "Folder: textures/block"),
        BLOCKBENCH_ITEMS(Material.ITEM_FRAME, "Blockbench Items", "Folder: blockbench/models/items"),
        BLOCKBENCH_BLOCKS(Material.BRICKS, "Blockbench Blocks", "Folder: blockbench/models/blocks"),
        CONTECTS(Material.CHEST, "Contects Imports", "Folder: contects");

        private final Material icon;
        private final String title;
        private final String description;

        MenuCategory(Material icon, String title, String description) {
            this.icon = icon;
            this.title = title;
            this.description = description;
        }

        private Material icon() {
            return icon;
        }

        private String title() {
            return title;
        }

        private String description() {
            return description;
        }
    }

    /**
     * The id is what clicks parse back into a key; the name is only displayed.
     */
    private record MenuEntry(String id, String name, Material material, List<String> lore) {
    }

    /**
     * Marks an inventory as a menu inventory and carries the state onClick needs: the view, the
     * category (null on the main page) and the entries in slot order.
     */
    private static final class MenuHolder implements InventoryHolder {
        private final MenuView view;
        private final MenuCategory category;
        private final List<MenuEntry> entries;
        private Inventory inventory;

        private MenuHolder(MenuView view, MenuCategory category, List<MenuEntry> entries) {
            this.view = view;
            this.category = category;
            this.entries = entries;
        }

        private MenuView view() {
            return view;
        }

        private MenuCategory category() {
            return category;
        }

        private List<MenuEntry> entries() {
            return entries;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }
    }
}
