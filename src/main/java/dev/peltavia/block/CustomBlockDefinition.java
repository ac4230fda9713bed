/*
 * Holds one custom block's key, linked item key, carrier type, note-block tuning, hardness and
 * drop tool.
 */
package dev.peltavia.block;

import dev.peltavia.registry.PeltaViaKey;

import org.bukkit.Instrument;
import org.bukkit.Material;

public record CustomBlockDefinition(
        PeltaViaKey key,
        PeltaViaKey itemKey,
        BlockAdapterType adapterType,
        int note,
        Instrument instrument,
        double hardness,
        Material requiredTool
) {
}
