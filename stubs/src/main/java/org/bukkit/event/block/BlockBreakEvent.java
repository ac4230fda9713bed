// Stand-in for Paper's API (stubs/): a player breaks a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public final class BlockBreakEvent extends Event {
    private final Block block;
    private final Player player;
    private boolean dropItems = true;
    private int expToDrop;

    public BlockBreakEvent(Block block, Player player) {
        this.block = block;
        this.player = player;
    }

    public Block getBlock() {
        return block;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isDropItems() {
        return dropItems;
    }

    public void setDropItems(boolean dropItems) {
        this.dropItems = dropItems;
    }

    /**
     * Stored only: no experience drops here, unlike Paper, which drops this amount.
     */
    public void setExpToDrop(int expToDrop) {
        this.expToDrop = expToDrop;
    }
}
