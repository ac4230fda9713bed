/*
 * Turns a right-click on a block face, while holding a custom item linked to a custom block, into
 * placing that block. The item factory identifies the held stack, the registry maps its item key
 * to a block definition, the block is written into the world and, unless its place event is
 * cancelled, its location is recorded in the data store so the break listener recognises it
 * later. The vanilla interaction is cancelled and, outside creative, one item is used up.
 */
package dev.peltavia.block;

import dev.peltavia.PeltaViaPlugin;
import dev.peltavia.item.CustomItemDefinition;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Note;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class BlockPlacementListener implements Listener {
    private final PeltaViaPlugin plugin;
    private final CustomBlockDataStore dataStore;

    public BlockPlacementListener(PeltaViaPlugin plugin, CustomBlockDataStore dataStore) {
        this.plugin = plugin;
        this.dataStore = dataStore;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Off-hand events are skipped so one click is handled once, for the main hand only.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }

        ItemStack heldItem = event.getItem();
        CustomItemDefinition itemDefinition = plugin.itemStackFactory().identify(heldItem);
        if (itemDefinition == null) {
            return;
        }

        CustomBlockDefinition blockDefinition = plugin.blockRegistry().fromItem(itemDefinition.key());
        if (blockDefinition == null) {
            return;
        }

        // The block goes into the neighbour on the clicked face, and only if that space is air.
        Block target = event.getClickedBlock().getRelative(event.getBlockFace());
        if (!target.getType().isAir()) {
            return;
        }

        // Cancelling stops the vanilla use of the held item and the clicked block for this click.
        event.setCancelled(true);
        BlockState replacedState = target.getState();
        placeBlock(target, blockDefinition);
        // The placement goes through a place event as a vanilla one does, so protection and build
        // permission checks apply; a cancelled place is undone, and nothing is recorded or used up.
        BlockPlaceEvent placeEvent = new BlockPlaceEvent(target, replacedState, event.getClickedBlock(), heldItem, event.getPlayer(), true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(placeEvent);
        if (placeEvent.isCancelled() || !placeEvent.canBuild()) {
            replacedState.update(true, false);
            return;
        }
        // The stored value is the block key, not the item key, which is what the break listener
        // looks up.
        dataStore.set(target.getLocation(), blockDefinition.key());
        if (event.getPlayer().getGameMode() != GameMode.CREATIVE && heldItem != null) {
            // The held stack is changed in place; an amount of 1 becomes 0 and empties the hand.
            heldItem.setAmount(heldItem.getAmount() - 1);
        }
    }

    /**
     * Tripwire needs no extra state; every other adapter type becomes a note block tuned from the
     * definition.
     */
    private void placeBlock(Block target, CustomBlockDefinition definition) {
        if (definition.adapterType() == BlockAdapterType.TRIPWIRE) {
            target.setType(Material.TRIPWIRE, false);
            return;
        }

        target.setType(Material.NOTE_BLOCK, false);
        NoteBlock noteBlock = (NoteBlock) target.getBlockData();
        noteBlock.setInstrument(definition.instrument());
        // The note is clamped to 0..24 before building the Note, so a configured 30 becomes 24 and
        // -3 becomes 0.
        noteBlock.setNote(new Note(Math.max(0, Math.min(24, definition.note()))));
        noteBlock.setPowered(false);
        // The tuned data is written back with physics off, like the setType call above.
        target.setBlockData(noteBlock, false);
    }
}
