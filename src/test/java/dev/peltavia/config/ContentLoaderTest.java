/*
 * Checks how reload turns config.yml, texture files, Blockbench models and packs dropped under
 * 'contects' into items, blocks and GUIs, and what it writes back. Each test edits config.yml or
 * the data folder and reloads. It then reads the printed warnings and lists, the saved config and
 * entries of the built pack zip through TestServer. The results show the loader filling in missing
 * fields by saving them to config.yml, warning and then skipping or falling back on bad entries,
 * and leaving files untouched when nothing new is found.
 */
package dev.peltavia.config;

import static dev.peltavia.TestServer.PNG;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltavia.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentLoaderTest {
    @TempDir
    Path runFolder;

    @Test
    void itemsFromConfigGetModelDataTexturesAndFallbacks() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            server.set("custom-items.explicit", Map.of("custom-model-data", 10004));
            // dup reuses 10004, so the duplicate warning is printed, yet both items are still
            // listed.
            server.set("custom-items.dup", Map.of("custom-model-data", 10004));
            // A disabled item is left out of the list.
            server.set("custom-items.off", Map.of("enabled", false, "custom-model-data", 10005));
            // auto_one and odd set no model data, so they are given 10006 and 10007 in list order,
            // past the explicit numbers set here.
            server.set("custom-items.auto_one", Map.of("display-name", "<red>Auto One"));
            // An unknown material prints a warning and falls back to PAPER.
            server.set("custom-items.odd", Map.of("base-material", "NOT_A_MATERIAL"));
            server.set("custom-items.fallback_tex", Map.of("base-material", "STICK"));
            server.set("custom-items.case_tex", Map.of("base-material", "STICK"));
            // Removing ruby_shard doesn't lose it: it is listed last and its custom-model-data
            // 10001 is saved back to config.yml.
            server.set("custom-items.ruby_shard", null);
            Files.createDirectories(server.data("textures/items"));
            // The texture is found in a 'textures/items' folder when 'textures/item' has none for
            // the id.
            Files.write(server.data("textures/items/fallback_tex.png"), PNG);
            // An upper-case file name still matches case_tex and is packed under the lower-case
            // name.
            Files.write(server.data("textures/item/CASE_TEX.png"), PNG);

            String out = server.run("peltavia reload", "peltavia list", "join Alex",
                    "as Alex peltavia give auto_one", "as Alex peltavia give odd", "inv Alex");
            assertTrue(out.contains("Duplicate custom-model-data 10004 in custom-items."));
            assertTrue(out.contains("Unknown material 'NOT_A_MATERIAL', using PAPER"));
            assertTrue(out.contains("PeltaVia items (10): example_gem, emerald_coin, copper_gear, explicit, dup, auto_one, odd, fallback_tex, case_tex, ruby_shard"));
            assertTrue(out.contains("[0] PAPER x1 {name=Auto One, custom-model-data=10006"));
            assertTrue(out.contains("[1] PAPER x1 {name=odd, custom-model-data=10007"));
            assertArrayEquals(PNG, server.packEntry("assets/peltavia/textures/item/fallback_tex.png"));
            assertArrayEquals(PNG, server.packEntry("assets/peltavia/textures/item/case_tex.png"));
            assertEquals(10001, server.config().getInt("custom-items.ruby_shard.custom-model-data"));
        }
    }

    @Test
    void blockbenchModelsBecomeItemsAndBlocksInConfigAndPack() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            // A minimal model: one element half a block tall whose face points at texture index 2,
            // and one texture embedded as a PNG data URL.
            String model = "{\"elements\":[{\"from\":[0,0,0],\"to\":[16,8,16],\"faces\":{\"up\":{\"texture\":2}}}],"
                    + "\"textures\":[{\"source\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(PNG) + "\"}]}";
            // Files under items become custom items and files under blocks become blocks; the name
            // 'Magic Wand' turns into the id magic_wand.
            Files.writeString(server.data("blockbench/models/items/Magic Wand.bbmodel"), model);
            Files.writeString(server.data("blockbench/models/blocks/marble.bbmodel"), model);
            // first takes note 0, so the imported marble block is given note 1.
            server.set("custom-blocks.first", Map.of("item", "ruby_shard", "note", 0));

            server.run("peltavia reload");
            YamlConfiguration config = server.config();
            assertEquals("blockbench/models/items/Magic Wand.bbmodel", config.getString("custom-items.magic_wand.model"));
            assertEquals("peltavia:marble", config.getString("custom-blocks.marble.item"));
            assertEquals(1, config.getInt("custom-blocks.marble.note"));
            String itemModel = new String(server.packEntry("assets/peltavia/models/item/magic_wand.json"));
            // The face's texture index becomes '#0', the only texture, and the height 8 is written
            // as 8.0.
            assertTrue(itemModel.contains("\"texture\": \"#0\"") && itemModel.contains("8.0"), itemModel);
            assertArrayEquals(PNG, server.packEntry("assets/peltavia/textures/item/magic_wand.png"));
            assertArrayEquals(PNG, server.packEntry("assets/peltavia/textures/block/marble.png"));
            // The block model refers to its texture under the plug-in's namespace.
            assertTrue(new String(server.packEntry("assets/peltavia/models/block/marble.json")).contains("peltavia:block/marble"));
        }
    }

    @Test
    void contectsFoldersAndZipsAreImportedOnce() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            // A folder pack in resource-pack layout under its own namespace foo; its items end up
            // under the plug-in's namespace.
            Path pack = server.data("contects/mypack/assets/foo");
            Files.createDirectories(pack.resolve("textures/item"));
            Files.createDirectories(pack.resolve("models/item"));
            Files.write(pack.resolve("textures/item/Fancy.png"), PNG);
            Files.writeString(pack.resolve("models/item/fancy.json"), "{\"parent\":\"item/handheld\"}");
            // The upper-case .ZIP extension is still read; this zip holds only a texture and no
            // model.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(server.data("contects/Other.ZIP")))) {
                zip.putNextEntry(new ZipEntry("assets/bar/textures/item/zipped.png"));
                zip.write(PNG);
            }

            String out = server.run("peltavia reload");
            assertTrue(out.contains("Imported contects item fancy") && out.contains("Imported contects item zipped from Other.ZIP"));
            YamlConfiguration config = server.config();
            // A folder pack's model is copied under contects/imported-models, while a texture-only
            // item gets its PNG copied into textures/item.
            assertEquals("contects/imported-models/item/fancy.json", config.getString("custom-items.fancy.model"));
            assertEquals("textures/item/zipped.png", config.getString("custom-items.zipped.texture"));
            assertArrayEquals(PNG, Files.readAllBytes(server.data("textures/item/zipped.png")));
            // The copied model is packed without changes.
            assertEquals("{\"parent\":\"item/handheld\"}", new String(server.packEntry("assets/peltavia/models/item/fancy.json")));

            // A second reload finds nothing new, prints no import line and leaves config.yml byte
            // for byte the same, so each import happens once.
            byte[] before = Files.readAllBytes(server.data("config.yml"));
            assertFalse(server.run("peltavia reload").contains("Imported"));
            assertArrayEquals(before, Files.readAllBytes(server.data("config.yml")));
        }
    }

    @Test
    void blockWithoutItemIsSkipped() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            // A block whose item id is not registered is skipped with a message, and only
            // gem_block remains.
            server.set("custom-blocks.orphan", Map.of("item", "peltavia:nothing"));
            server.set("custom-blocks.gem_block", Map.of("item", "example_gem"));
            String out = server.run("peltavia reload", "peltavia list");
            assertTrue(out.contains("Skipping custom block orphan because item peltavia:nothing is not registered."));
            assertTrue(out.contains("PeltaVia blocks (1): gem_block"));
        }
    }

    @Test
    void guisGetDefaultsEscapesAndClampedRows() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            // rows 0 is raised to one row, shown as size 9, and the unicode is written as a
            // backslash escape.
            server.set("custom-guis.small", Map.of("unicode", "\\uE001", "rows", 0));
            // U+E001 is the same character as small's escape, so a duplicate warning is printed;
            // rows 9 is capped at six rows, shown as size 54.
            server.set("custom-guis.dupe", Map.of("unicode", "U+E001", "rows", 9));
            // An empty unicode skips the GUI, but its defaults are still saved to config.yml.
            server.set("custom-guis.empty", Map.of("unicode", ""));
            String out = server.run("peltavia reload", "peltavia list", "join Alex", "as Alex peltavia gui small", "as Alex peltavia gui dupe");
            assertTrue(out.contains("Skipping custom GUI empty because unicode is empty."));
            assertTrue(out.contains("Duplicate custom GUI unicode '\\uE001' in custom-guis."));
            assertTrue(out.contains("PeltaVia GUIs (3): default_double_chest, small, dupe"));
            assertTrue(out.contains("\"text\":\"\uE001\"") && out.contains("size=9") && out.contains("size=54"), out);
            YamlConfiguration config = server.config();
            // Missing fields are written back with defaults: height 256 and ascent 13, plus
            // x-offset and width entries.
            assertEquals(256, config.getInt("custom-guis.empty.height"));
            assertEquals(13, config.getInt("custom-guis.small.ascent"));
            assertTrue(config.contains("custom-guis.dupe.x-offset") && config.contains("custom-guis.dupe.width"));
        }
    }
}
