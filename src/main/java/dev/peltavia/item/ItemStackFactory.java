/*
 * Turns registered custom item definitions into Bukkit item stacks and recognises such stacks
 * later. create writes the definition's key string into the persistent data container under the
 * plugin-scoped custom_item_id key; identify reads that string, parses it and looks it up in the
 * same registry.
 */
package dev.peltavia.item;

import dev.peltavia.registry.PeltaViaKey;
import dev.peltavia.registry.PersistentDataKeys;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class ItemStackFactory {
    private final Plugin plugin;
    private final CustomItemRegistry registry;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public ItemStackFactory(Plugin plugin, CustomItemRegistry registry) {
        this.plugin = plugin;
        this.registry = registry;
    }

    public ItemStack create(CustomItemDefinition definition, int amount) {
        // Amounts below one are raised to one, so 0 or -5 both give a one-item stack.
        ItemStack itemStack = new ItemStack(definition.baseMaterial(), Math.max(1, amount));
        ItemMeta meta = itemStack.getItemMeta();
        meta.setCustomModelData(definition.customModelData());
        meta.setItemModel(new NamespacedKey(definition.key().namespace(), definition.key().value()));
        meta.displayName(miniMessage.deserialize(definition.displayName()));
        meta.getPersistentDataContainer().set(PersistentDataKeys.customItemId(plugin), PersistentDataType.STRING, definition.key().toString());
        // The fetched meta is a copy, so the edits take effect only once it is set back.
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    public ItemStack createFromKey(PeltaViaKey key, int amount) {
        CustomItemDefinition definition = registry.get(key);
        // Unregistered keys yield null instead of a stack.
        return definition == null ? null : create(definition, amount);
    }

    public CustomItemDefinition identify(ItemStack itemStack) {
        // Stacks without meta or without the stored id, such as vanilla items, yield null.
        if (itemStack == null || !itemStack.hasItemMeta()) return null;
        String raw = itemStack.getItemMeta().getPersistentDataContainer().get(PersistentDataKeys.customItemId(plugin), PersistentDataType.STRING);
        if (raw == null) return null;
        // Parses with "peltavia" as the fallback namespace for the stored string.
        return registry.get(PeltaViaKey.parse(raw, "peltavia"));
    }
}
