/*
 * Immutable record holding one custom GUI's settings; it derives the inventory slot count from its
 * row count and the font key from its namespace.
 */
package dev.peltavia.gui;

import dev.peltavia.registry.PeltaViaKey;

import java.nio.file.Path;

public record CustomGuiDefinition(
        PeltaViaKey key,
        String title,
        int rows,
        String unicode,
        Path texturePath,
        int width,
        int xOffset,
        int ascent,
        int height
) {
    public int size() {
        // Rows are clamped to 1..6 before multiplying, so 0 rows gives 9 slots and 8 rows gives
        // 54.
        return Math.max(1, Math.min(6, rows)) * 9;
    }

    public String fontPath() {
        return key.namespace() + ":gui";
    }
}
