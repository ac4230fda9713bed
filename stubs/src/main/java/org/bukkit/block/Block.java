// Stand-in for Paper's API (stubs/): a handle on one block position of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    /**
     * applyPhysics is ignored here; in Paper, true also triggers a physics update of nearby
     * blocks.
     */
    public void setType(Material type, boolean applyPhysics) {
        world.setBlockData(x, y, z, BlockData.of(type));
    }

    public BlockData getBlockData() {
        return world.blockData(x, y, z);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setBlockData(x, y, z, data);
    }

    public BlockState getState() {
        return new BlockState(this, getBlockData());
    }

    public Block getRelative(BlockFace face) {
        return new Block(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public World getWorld() {
        return world;
    }
}
