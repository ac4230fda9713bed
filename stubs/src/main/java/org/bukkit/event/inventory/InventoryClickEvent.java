// Stand-in for Paper's API (stubs/): a click in an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public final class InventoryClickEvent extends Event {
    private final Player whoClicked;
    private final Inventory topInventory;
    private final Inventory clickedInventory;
    private final int slot;

    public InventoryClickEvent(Player whoClicked, Inventory topInventory, Inventory clickedInventory, int slot) {
        this.whoClicked = whoClicked;
        this.topInventory = topInventory;
        this.clickedInventory = clickedInventory;
        this.slot = slot;
    }

    public Inventory getInventory() {
        return topInventory;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public Player getWhoClicked() {
        return whoClicked;
    }

    /**
     * The slot within the clicked inventory, as in Paper; no raw slot is kept here.
     */
    public int getSlot() {
        return slot;
    }
}
