/*
 * Handles breaking of positions recorded in the custom block store, swapping vanilla drops for the
 * custom block's own item when the break qualifies. The data store maps a location to a block key,
 * the registry maps that key to a definition, and the item factory turns the definition's item key
 * into a stack.
 */
package dev.peltavia.block;

import dev.peltavia.PeltaViaPlugin;
import dev.peltavia.registry.PeltaViaKey;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

public final class BlockBreakListener implements Listener {
    private final PeltaViaPlugin plugin;
    private final CustomBlockDataStore dataStore;

    public BlockBreakListener(PeltaViaPlugin plugin, CustomBlockDataStore dataStore) {
        this.plugin = plugin;
        this.dataStore = dataStore;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        // Blocks with no stored key are ordinary blocks and are left to vanilla handling
        // untouched.
        PeltaViaKey key = dataStore.get(block.getLocation());
        if (key == null) {
            return;
        }
        CustomBlockDefinition blockDefinition = plugin.blockRegistry().get(key);
        // The stored key no longer has a registered definition, or the block there is no longer
        // the carrier that was placed, so the stale entry is dropped and the break continues as a
        // plain vanilla break.
        if (blockDefinition == null || block.getType() != (blockDefinition.adapterType() == BlockAdapterType.TRIPWIRE ? Material.TRIPWIRE : Material.NOTE_BLOCK)) {
            dataStore.remove(block.getLocation());
            return;
        }

        // Decided before the block is cleared, from the breaking player's game mode and main-hand
        // item.
        boolean shouldDrop = canDrop(blockDefinition, event.getPlayer());
        // Vanilla drops and experience are suppressed so that only the custom item can come out of
        // this block.
        event.setDropItems(false);
        event.setExpToDrop(0);
        dataStore.remove(block.getLocation());
        // The block is cleared here with physics updates off (the false argument), right after its
        // store entry is removed.
        block.setType(Material.AIR, false);
        if (shouldDrop) {
            ItemStack dropItem = plugin.itemStackFactory().createFromKey(blockDefinition.itemKey(), 1);
            if (dropItem != null) {
                // Adding 0.5 on each axis drops the item from the block's centre rather than its
                // corner.
                block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), dropItem);
            }
        }
    }

    /**
     * Creative never drops; a required tool of AIR lets any hand drop, otherwise the main-hand
     * type must match exactly.
     */
    private boolean canDrop(CustomBlockDefinition blockDefinition, Player player) {
        if (player.getGameMode() == GameMode.CREATIVE) {
            return false;
        }
        Material requiredTool = blockDefinition.requiredTool();
        ItemStack tool = player.getInventory().getItemInMainHand();
        return requiredTool == Material.AIR || (tool != null && tool.getType() == requiredTool);
    }
}
