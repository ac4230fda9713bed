// Stand-in for Paper's API (stubs/): the materials the plug-in and its config name, plus common tools.
package org.bukkit;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, PAPER, NOTE_BLOCK, TRIPWIRE, BOOK, ARROW, MAP, PAINTING, STONE, ITEM_FRAME, BRICKS,
    CHEST, STICK, WOODEN_PICKAXE, STONE_PICKAXE, IRON_PICKAXE, DIAMOND_PICKAXE;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public boolean isBlock() {
        return isAir() || this == NOTE_BLOCK || this == TRIPWIRE || this == STONE || this == BRICKS || this == CHEST;
    }
}
