// Stand-in for Paper's API (stubs/): a player places a block; protection plug-ins cancel it.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class BlockPlaceEvent extends Event {
    private final boolean canBuild;

    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand,
            Player player, boolean canBuild, EquipmentSlot hand) {
        this.canBuild = canBuild;
    }

    public boolean canBuild() {
        return canBuild;
    }
}
