/*
 * Keeps custom GUI definitions keyed by their key, in registration order.
 */
package dev.peltavia.gui;

import dev.peltavia.registry.PeltaViaKey;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomGuiRegistry {
    private final Map<PeltaViaKey, CustomGuiDefinition> guis = new LinkedHashMap<>();

    public void register(CustomGuiDefinition definition) {
        // A later definition with an equal key replaces the earlier one but keeps the earlier
        // insertion position.
        guis.put(definition.key(), definition);
    }

    public CustomGuiDefinition get(PeltaViaKey key) {
        return guis.get(key);
    }

    public Collection<CustomGuiDefinition> all() {
        // Returns the map's live values view, so later registrations appear in it.
        return guis.values();
    }
}
