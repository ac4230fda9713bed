// Stand-in for Paper's API (stubs/): a copy of a block's data taken at one moment, which can be written back.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public final class BlockState {
    private final Block block;
    private final BlockData data;

    public BlockState(Block block, BlockData data) {
        this.block = block;
        this.data = data;
    }

    public boolean update(boolean force, boolean applyPhysics) {
        block.setBlockData(data, applyPhysics);
        return true;
    }
}
