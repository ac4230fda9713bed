// Stand-in for Paper's API (stubs/): the state of a block; a NOTE_BLOCK carries NoteBlock data.
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.data.type.NoteBlock;

public class BlockData implements Cloneable {
    private final Material material;

    protected BlockData(Material material) {
        this.material = material;
    }

    public static BlockData of(Material material) {
        // Only NOTE_BLOCK gets a subtype here; in Paper, CHEST also has typed data.
        return material == Material.NOTE_BLOCK ? new NoteBlock() : new BlockData(material);
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public String toString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
    }
}
