/*
 * Checks that parsing applies the default namespace only to a bare name, splits at the first
 * colon, round-trips through toString, and gives keys that are equal and usable as map keys. It
 * also checks that pack paths sit under assets/<namespace>.
 */
package dev.peltavia.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PeltaViaKeyTest {
    @Test
    void parsesWithAndWithoutNamespaceAndReadsItsOwnText() {
        PeltaViaKey bare = PeltaViaKey.parse("ruby_shard", "peltavia");
        PeltaViaKey full = PeltaViaKey.parse("other:gems:ruby", "peltavia");
        assertEquals(new PeltaViaKey("peltavia", "ruby_shard"), bare);
        // Only the first colon separates the namespace, so gems:ruby stays whole as the value.
        assertEquals(new PeltaViaKey("other", "gems:ruby"), full);
        assertEquals("other:gems:ruby", full.toString());
        assertEquals(full, PeltaViaKey.parse(full.toString(), "peltavia"));
        assertEquals("found", Map.of(bare, "found").get(PeltaViaKey.parse("peltavia:ruby_shard", "x")));
    }

    @Test
    void packPathLiesUnderTheNamespace() {
        assertEquals("assets/peltavia/models/item/ruby_shard.json",
                new PeltaViaKey("peltavia", "ruby_shard").path("models/item", ".json"));
    }
}
