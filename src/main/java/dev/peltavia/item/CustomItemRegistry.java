/*
 * Keeps custom item definitions in memory, looked up by key, in first-registration order.
 */
package dev.peltavia.item;

import dev.peltavia.registry.PeltaViaKey;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomItemRegistry {
    private final Map<PeltaViaKey, CustomItemDefinition> items = new LinkedHashMap<>();

    public void register(CustomItemDefinition definition) {
        // A second definition with the same key replaces the first but keeps its original
        // position.
        items.put(definition.key(), definition);
    }

    public CustomItemDefinition get(PeltaViaKey key) {
        return items.get(key);
    }

    public Collection<CustomItemDefinition> all() {
        // Returns a view backed by the map, so later registrations appear in it.
        return items.values();
    }
}
