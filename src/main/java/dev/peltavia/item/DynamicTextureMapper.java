/*
 * Chooses a custom model data number for an item stack and its definition.
 */
package dev.peltavia.item;

import org.bukkit.inventory.ItemStack;

public interface DynamicTextureMapper {
    int resolveCustomModelData(ItemStack itemStack, CustomItemDefinition definition);
}
