/*
 * Implements the /peltavia command and its tab completion, dispatching on the first argument to
 * subcommands that open menus or GUIs, reload, rebuild and push the resource pack, report counts,
 * list keys, and give or show custom items. Every branch returns true, so the server never prints
 * its own usage text; problems are reported to the sender as messages. Item and GUI ids are parsed
 * with the plugin's content namespace as the default and looked up in the plugin's registries.
 */
package dev.peltavia.command;

import dev.peltavia.PeltaViaPlugin;
import dev.peltavia.block.CustomBlockDefinition;
import dev.peltavia.gui.CustomGuiDefinition;
import dev.peltavia.item.CustomItemDefinition;
import dev.peltavia.registry.PeltaViaKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PeltaViaCommand implements CommandExecutor, TabCompleter {
    private final PeltaViaPlugin plugin;

    public PeltaViaCommand(PeltaViaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // With no arguments players get the menu and the console gets a one-line usage summary.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                plugin.openMenu(player);
            } else {
                sender.sendMessage(Component.text("/peltavia menu | reload | pack | status | list | give <id> [amount] | summon <id> | gui <id>"));
            }
            return true;
        }

        // Only the subcommand name is lowercased here; ids and amounts are passed on as typed.
        switch (args[0].toLowerCase()) {
            case "menu" -> {
                if (sender instanceof Player player) {
                    plugin.openMenu(player);
                    return true;
                }
                sender.sendMessage(Component.text("Only players can use this command."));
                return true;
            }
            case "reload" -> {
                plugin.reloadRuntime();
                sender.sendMessage(Component.text("PeltaVia reloaded."));
                return true;
            }
            case "pack" -> {
                // The pack is sent to online players only after a successful rebuild, and the URL
                // check runs after the success message.
                if (plugin.rebuildResourcePack()) {
                    plugin.sendResourcePackToOnlinePlayers();
                    sender.sendMessage(Component.text("Resource pack rebuilt: " + plugin.resourcePackUrl()));
                    plugin.checkResourcePackUrl(sender);
                } else {
                    sender.sendMessage(Component.text("Resource pack rebuild failed. Check the server console."));
                }
                return true;
            }
            case "status" -> {
                sender.sendMessage(Component.text("PeltaVia status: " + plugin.itemRegistry().all().size()
                        + " items, " + plugin.blockRegistry().all().size() + " blocks, "
                        + plugin.guiRegistry().all().size() + " GUIs."));
                // A null build result means no pack has been built yet; otherwise the URL and the
                // SHA-1 in hex are shown.
                if (plugin.packBuildResult() == null) {
                    sender.sendMessage(Component.text("Resource pack: not built."));
                } else {
                    sender.sendMessage(Component.text("Resource pack: " + plugin.resourcePackUrl()
                            + " sha1=" + sha1Hex(plugin.packBuildResult().sha1())));
                }
                return true;
            }
            case "list" -> {
                List<String> items = new ArrayList<>();
                for (CustomItemDefinition item : plugin.itemRegistry().all()) {
                    // Only the value part of each key is listed, without its namespace.
                    items.add(item.key().value());
                }
                List<String> blocks = new ArrayList<>();
                for (CustomBlockDefinition block : plugin.blockRegistry().all()) {
                    blocks.add(block.key().value());
                }
                List<String> guis = new ArrayList<>();
                for (CustomGuiDefinition gui : plugin.guiRegistry().all()) {
                    guis.add(gui.key().value());
                }
                sender.sendMessage(Component.text("PeltaVia items (" + items.size() + "): " + String.join(", ", items)));
                sender.sendMessage(Component.text("PeltaVia blocks (" + blocks.size() + "): " + String.join(", ", blocks)));
                sender.sendMessage(Component.text("PeltaVia GUIs (" + guis.size() + "): " + String.join(", ", guis)));
                return true;
            }
            case "give" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(Component.text("Only players can use this command."));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /peltavia give <item> [amount]"));
                    return true;
                }

                // The amount defaults to 1 when omitted; parseAmount gives null for "0", "65" or
                // "ten", which ends the command with a message.
                Integer amount = args.length >= 3 ? parseAmount(args[2]) : Integer.valueOf(1);
                if (amount == null) {
                    sender.sendMessage(Component.text("Amount must be a number from 1 to 64."));
                    return true;
                }
                // The id is parsed with the plugin's content namespace supplied as the default.
                PeltaViaKey keyArgument = PeltaViaKey.parse(args[1], plugin.contentNamespace());
                CustomItemDefinition definition = plugin.itemRegistry().get(keyArgument);
                if (definition == null) {
                    sender.sendMessage(Component.text("Unknown custom item: " + args[1]));
                    return true;
                }

                ItemStack itemStack = plugin.itemStackFactory().create(definition, amount);
                // addItem returns the stacks that did not fit, and each is dropped at the player's
                // feet.
                Map<Integer, ItemStack> leftovers = player.getInventory().addItem(itemStack);
                leftovers.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
                sender.sendMessage(Component.text("Gave " + amount + "x " + definition.key()));
                if (!leftovers.isEmpty()) {
                    sender.sendMessage(Component.text("Inventory was full; dropped leftovers at your location."));
                }
                return true;
            }
            case "summon" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(Component.text("Only players can use this command."));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /peltavia summon <item>"));
                    return true;
                }
                PeltaViaKey keyArgument = PeltaViaKey.parse(args[1], plugin.contentNamespace());
                CustomItemDefinition definition = plugin.itemRegistry().get(keyArgument);
                if (definition == null) {
                    sender.sendMessage(Component.text("Unknown custom item: " + args[1]));
                    return true;
                }
                ItemStack itemStack = plugin.itemStackFactory().create(definition, 1);
                // The consumer sets the displayed item before the ItemDisplay entity is added to
                // the world; nothing goes into the inventory.
                player.getWorld().spawn(player.getLocation(), ItemDisplay.class, itemDisplay -> itemDisplay.setItemStack(itemStack));
                sender.sendMessage(Component.text("Summoned " + definition.key()));
                return true;
            }
            case "gui" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(Component.text("Only players can use this command."));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /peltavia gui <gui>"));
                    return true;
                }
                PeltaViaKey keyArgument = PeltaViaKey.parse(args[1], plugin.contentNamespace());
                CustomGuiDefinition definition = plugin.guiRegistry().get(keyArgument);
                if (definition == null) {
                    sender.sendMessage(Component.text("Unknown custom GUI: " + args[1]));
                    return true;
                }
                plugin.openGui(player, definition);
                return true;
            }
            // Unknown subcommands still return true, so the server's own usage text never appears.
            default -> {
                sender.sendMessage(Component.text("Unknown subcommand."));
                return true;
            }
        }
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // Subcommand names are prefix-matched against the lowercased first argument, so "g"
        // offers "give" and "gui".
        if (args.length == 1) {
            return List.of("menu", "reload", "pack", "status", "list", "give", "summon", "gui").stream()
                    .filter(value -> value.startsWith(args[0].toLowerCase()))
                    .toList();
        }
        // Each item is offered both as its full key text and as its bare value, filtered by the
        // lowercased prefix typed so far.
        if (args.length == 2 && (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("summon"))) {
            List<String> values = new ArrayList<>();
            for (CustomItemDefinition item : plugin.itemRegistry().all()) {
                values.add(item.key().toString());
                values.add(item.key().value());
            }
            return values.stream()
                    .filter(value -> value.startsWith(args[1].toLowerCase()))
                    .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("gui")) {
            List<String> values = new ArrayList<>();
            for (CustomGuiDefinition gui : plugin.guiRegistry().all()) {
                values.add(gui.key().toString());
                values.add(gui.key().value());
            }
            return values.stream()
                    .filter(value -> value.startsWith(args[1].toLowerCase()))
                    .toList();
        }
        // Amount suggestions are a fixed set matched on the raw text, so "1" offers "1" and "16".
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            return List.of("1", "16", "32", "64").stream()
                    .filter(value -> value.startsWith(args[2]))
                    .toList();
        }
        // An empty list rather than null keeps Bukkit from falling back to suggesting online
        // player names.
        return List.of();
    }

    // Returns null when the input is not a number between 1 and 64.
    private Integer parseAmount(String raw) {
        try {
            // Text too large for an int, such as "99999999999", also throws and yields null.
            int amount = Integer.parseInt(raw);
            if (amount < 1 || amount > 64) {
                return null;
            }
            return amount;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes formatted unsigned, so -1
     * gives "ff" and a 20-byte SHA-1 gives 40 characters.
     */
    private String sha1Hex(byte[] sha1) {
        StringBuilder builder = new StringBuilder(sha1.length * 2);
        for (byte value : sha1) {
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }

}
