// Stand-in for Paper's API (stubs/): numbered slots of item stacks, with a holder and a title.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] contents;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return contents.length;
    }

    public Component title() {
        return title;
    }

    /** Null for an empty slot; a stack used up to 0 counts as empty. */
    public ItemStack getItem(int slot) {
        ItemStack item = contents[slot];
        return item == null || item.getAmount() <= 0 ? null : item;
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int slot = 0; slot < contents.length; slot++) {
            if (getItem(slot) != null) {
                builder.append("\n  [").append(slot).append("] ").append(contents[slot]);
            }
        }
        return builder.toString();
    }
}
