/*
 * Immutable description of one custom item: its key, base material, model data number, display
 * name and asset paths.
 */
package dev.peltavia.item;

import dev.peltavia.registry.PeltaViaKey;

import java.nio.file.Path;

import org.bukkit.Material;

public record CustomItemDefinition(PeltaViaKey key, Material baseMaterial, int customModelData, String displayName, Path texturePath, Path modelPath) {
    /**
     * Builds "namespace:item/value" from the key, e.g. namespace peltavia and value ruby give
     * peltavia:item/ruby.
     */
    public String resourcePackModelPath() {
        return key.namespace() + ":item/" + key.value();
    }
}
