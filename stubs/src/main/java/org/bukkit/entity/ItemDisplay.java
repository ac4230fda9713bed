// Stand-in for Paper's API (stubs/): a display entity showing one item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public final class ItemDisplay {
    private ItemStack itemStack;

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    @Override
    public String toString() {
        return "ItemDisplay holding " + itemStack;
    }
}
