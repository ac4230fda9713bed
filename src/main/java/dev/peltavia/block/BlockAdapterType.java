/*
 * Chooses which vanilla block carries a custom block: tripwire, or a tuned note block.
 */
package dev.peltavia.block;

public enum BlockAdapterType {
    NOTE_BLOCK,
    TRIPWIRE
}
