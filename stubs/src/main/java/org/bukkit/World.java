// Stand-in for Paper's API (stubs/): one world whose blocks are kept in a map, air by default.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import standin.StandInServer;

public final class World {
    private final String name;
    private final Map<String, BlockData> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public BlockData blockData(int x, int y, int z) {
        BlockData data = blocks.get(x + "," + y + "," + z);
        return data == null ? BlockData.of(Material.AIR) : data.clone();
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        blocks.put(x + "," + y + "," + z, data.clone());
    }

    /**
     * Only prints; unlike Paper, no item entity is dropped.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        StandInServer.get().print("[drop] " + item + " at " + location);
    }

    /**
     * Only builds and prints the entity; unlike Paper, nothing is added to any world.
     */
    public <T> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        try {
            T entity = type.getDeclaredConstructor().newInstance();
            function.accept(entity);
            StandInServer.get().print("[spawn] " + entity + " at " + location);
            return entity;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), exception);
        }
    }
}
