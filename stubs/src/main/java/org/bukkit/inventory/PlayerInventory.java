// Stand-in for Paper's API (stubs/): 36 slots, stacks of 64, similar stacks merge; slot 0-8 is the hotbar.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

public final class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory() {
        super(null, 36, null);
    }

    public void setHeldItemSlot(int slot) {
        heldItemSlot = slot;
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    /** Returns what did not fit, keyed by the index of the argument it came from. */
    public Map<Integer, ItemStack> addItem(ItemStack... items) {
        Map<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int remaining = items[index].getAmount();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < getSize() && remaining > 0; slot++) {
                    ItemStack present = getItem(slot);
                    // The first pass tops up similar stacks, the second fills empty slots.
                    if (pass == 0 ? present == null || !present.isSimilar(items[index]) : present != null) {
                        continue;
                    }
                    if (present == null) {
                        present = items[index].clone();
                        present.setAmount(0);
                        setItem(slot, present);
                    }
                    int moved = Math.min(remaining, 64 - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack leftover = items[index].clone();
                leftover.setAmount(remaining);
                leftovers.put(index, leftover);
            }
        }
        return leftovers;
    }
}
