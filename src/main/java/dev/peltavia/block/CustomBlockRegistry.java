/*
 * Indexes custom block definitions both by block key and by the item key that places them.
 * Registering the same key again replaces the earlier definition in that map, and all() keeps
 * first-insertion order of block keys.
 */
package dev.peltavia.block;

import dev.peltavia.registry.PeltaViaKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomBlockRegistry {
    private final Map<PeltaViaKey, CustomBlockDefinition> blocks = new LinkedHashMap<>();
    private final Map<PeltaViaKey, CustomBlockDefinition> byItem = new HashMap<>();

    public void register(CustomBlockDefinition definition) {
        blocks.put(definition.key(), definition);
        // If two blocks share one item key, the later registration wins for placement while both
        // stay in blocks.
        byItem.put(definition.itemKey(), definition);
    }

    public CustomBlockDefinition get(PeltaViaKey key) {
        return blocks.get(key);
    }

    public CustomBlockDefinition fromItem(PeltaViaKey itemKey) {
        return byItem.get(itemKey);
    }

    public Collection<CustomBlockDefinition> all() {
        // The map's live values view is returned, not a copy.
        return blocks.values();
    }
}
