/*
 * Configures a test server with items, a note-block block, GUI overrides and a Blockbench model,
 * reloads it and inspects the generated zip entry by entry. json reads one entry, fails the test
 * if the entry is missing and parses it as a JSON object. The checks cover pack format, per-item
 * models and textures, vanilla material overrides ordered by custom model data, the note block
 * blockstate table, GUI image sizes and font, and whether status reports the SHA-1 of the zip on
 * disk.
 */
package dev.peltavia.resourcepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.peltavia.TestServer;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcePackGeneratorTest {
    @TempDir
    Path runFolder;

    private static JsonObject json(TestServer server, String name) throws Exception {
        byte[] bytes = server.packEntry(name);
        // Names the missing entry in the failure instead of letting the parser fail on null bytes.
        assertNotNull(bytes, name);
        return JsonParser.parseString(new String(bytes)).getAsJsonObject();
    }

    @Test
    void packHoldsItemsBlocksAndGuisSortedAndHashed() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            server.set("resource-pack.pack-format", 42);
            // low has the higher model data, 9000, and high the lower, 8000, so an order by number
            // must put high first.
            server.set("custom-items.low", Map.of("custom-model-data", 9000, "base-material", "STICK"));
            server.set("custom-items.high", Map.of("custom-model-data", 8000, "base-material", "STICK"));
            // rock and pick set only a base material: one a block, the other a tool.
            server.set("custom-items.rock", Map.of("base-material", "STONE"));
            server.set("custom-items.pick", Map.of("base-material", "DIAMOND_PICKAXE"));
            // Note 30 is above the highest pitch, 24, and the blockstate checks below expect the
            // block at note 24, so the value is clamped.
            server.set("custom-blocks.tuned", Map.of("item", "low", "instrument", "BELL", "note", 30));
            // Overrides for the built-in double chest GUI; the width reappears below as the
            // generated texture width.
            server.set("custom-guis.default_double_chest.width", 200);
            server.set("custom-guis.default_double_chest.x-offset", -8);
            // A GUI with its own character and 3 rows; its texture is expected to be 168 pixels
            // high.
            server.set("custom-guis.three_rows", Map.of("unicode", "U+E00A", "rows", 3));
            Path column = server.data("blockbench/models/blocks/column.json");
            // A Blockbench block model placed in the data folder is expected in the pack byte for
            // byte.
            Files.writeString(column, "{\"parent\": \"minecraft:block/cube_column\", \"textures\": {\"end\": \"peltavia:block/top\"}}");
            String out = server.run("peltavia reload", "peltavia status");

            assertEquals(42, json(server, "pack.mcmeta").getAsJsonObject("pack").get("pack_format").getAsInt());
            assertEquals("peltavia:item/low", json(server, "assets/peltavia/items/low.json")
                    .getAsJsonObject("model").get("model").getAsString());
            assertEquals("peltavia:item/low", json(server, "assets/peltavia/models/item/low.json")
                    .getAsJsonObject("textures").get("layer0").getAsString());
            assertNotNull(server.packEntry("assets/peltavia/textures/item/low.png"));

            // The legacy override list is ordered by custom model data, so high (8000) comes
            // before low (9000).
            JsonArray overrides = json(server, "assets/minecraft/models/item/stick.json").getAsJsonArray("overrides");
            assertEquals("peltavia:item/high", overrides.get(0).getAsJsonObject().get("model").getAsString());
            // The items definition orders its entries by threshold ascending: 8000 first, then
            // 9000.
            JsonArray entries = json(server, "assets/minecraft/items/stick.json").getAsJsonObject("model").getAsJsonArray("entries");
            assertEquals(8000, entries.get(0).getAsJsonObject().get("threshold").getAsInt());
            assertEquals(9000, entries.get(1).getAsJsonObject().get("threshold").getAsInt());
            // Block and tool materials keep their vanilla look.
            JsonObject stone = json(server, "assets/minecraft/models/item/stone.json");
            assertEquals("minecraft:block/stone", stone.get("parent").getAsString());
            // No textures key, so the stone item keeps using the block model's own textures.
            assertFalse(stone.has("textures"));
            assertEquals("item/handheld", json(server, "assets/minecraft/models/item/diamond_pickaxe.json").get("parent").getAsString());

            JsonObject variants = json(server, "assets/minecraft/blockstates/note_block.json").getAsJsonObject("variants");
            // Each key is an instrument, note and powered combination: 23 × 25 × 2 = 1150 entries,
            // so every combination is listed.
            assertEquals(23 * 25 * 2, variants.size());
            // Only the unpowered state shows the custom model; the powered state keeps the vanilla
            // note block model.
            assertEquals("peltavia:block/tuned", variants.getAsJsonObject("instrument=bell,note=24,powered=false").get("model").getAsString());
            assertEquals("minecraft:block/note_block", variants.getAsJsonObject("instrument=bell,note=24,powered=true").get("model").getAsString());
            assertNotNull(server.packEntry("assets/peltavia/models/block/tuned.json"));
            assertNotNull(server.packEntry("assets/peltavia/textures/block/tuned.png"));
            assertEquals(Files.readString(column), new String(server.packEntry("assets/peltavia/models/block/column.json")));

            assertEquals(200, ImageIO.read(new ByteArrayInputStream(server.packEntry("assets/peltavia/textures/gui/default_double_chest.png"))).getWidth());
            assertEquals(168, ImageIO.read(new ByteArrayInputStream(server.packEntry("assets/peltavia/textures/gui/three_rows.png"))).getHeight());
            // The first font provider belongs to default_double_chest and maps its image to
            // character U+E000.
            JsonObject provider = json(server, "assets/peltavia/font/gui.json").getAsJsonArray("providers").get(0).getAsJsonObject();
            assertEquals("peltavia:gui/default_double_chest.png", provider.get("file").getAsString());
            assertEquals("\uE000", provider.getAsJsonArray("chars").get(0).getAsString());

            // Hashing the zip on disk and finding the same hex in the status output shows that
            // status reports the SHA-1 of the written file.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(server.data("generated/peltavia-pack.zip")));
            assertTrue(out.contains(" sha1=" + HexFormat.of().formatHex(sha1)), out);
        }
    }
}
