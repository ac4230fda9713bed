/*
 * Supplies the plugin-scoped persistent data key under which each custom item's id string is
 * stored.
 */
package dev.peltavia.registry;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

public final class PersistentDataKeys {
    private PersistentDataKeys() {
    }

    public static NamespacedKey customItemId(Plugin plugin) {
        return new NamespacedKey(plugin, "custom_item_id");
    }
}
