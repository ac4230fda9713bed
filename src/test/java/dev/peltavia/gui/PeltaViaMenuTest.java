/*
 * Runs reload, join, give and menu commands on a test server, then simulates inventory clicks and
 * reads the printed slot contents. Across the menu, these clicks check the category buttons, the
 * status book, the item list with its back arrow, giving items and block items, the texture
 * listing and the GUI glyph preview. Every view is reached by clicking back to the main menu and
 * into a category, so the order of the click commands matters. The final checks confirm that no
 * click moved or took an item.
 */
package dev.peltavia.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltavia.TestServer;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PeltaViaMenuTest {
    @TempDir
    Path runFolder;

    @Test
    void categoriesListEntriesAndClicksGiveOpenOrPrintWithoutMovingItems() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            // Adds one block backed by example_gem, which is why the status line reports 1 blocks.
            server.set("custom-blocks.gem_block", Map.of("item", "example_gem"));
            // ruby_shard is given before the menu opens, so it sits in inventory slot 0 and copper
            // gear, given later by a click, lands in slot 1.
            String main = server.run("peltavia reload", "join Alex", "as Alex peltavia give ruby_shard", "as Alex peltavia menu");
            // Slots 10 to 16 and then 19 to 20 are used, so slots 17 and 18, the edge columns
            // between the two rows, stay empty.
            for (String category : new String[] {"[10] PAPER x1 {name=Custom Items", "[11] NOTE_BLOCK x1 {name=Custom Blocks",
                    "[12] CHEST x1 {name=Custom GUIs", "[13] MAP x1 {name=Item Textures", "[14] PAINTING x1 {name=GUI Textures",
                    "[15] STONE x1 {name=Block Textures", "[16] ITEM_FRAME x1 {name=Blockbench Items",
                    "[19] BRICKS x1 {name=Blockbench Blocks", "[20] CHEST x1 {name=Contects Imports"}) {
                assertTrue(main.contains(category), category);
            }
            // No custom items are added here, so the 4 entries come from the configuration the
            // server starts with.
            assertTrue(main.contains("lore=[Loaded from custom-items, 4 entries, Click to open]"));
            assertTrue(main.contains("[31] BOOK x1 {name=Status, custom-model-data=null, item-model=null, lore=[4 items, 1 blocks, 1 GUIs"));

            assertTrue(server.run("click Alex 31").contains("[to Alex] PeltaVia: 4 items, 1 blocks, 1 GUIs. Pack URL: http://127.0.0.1:"));
            String items = server.run("click Alex 10");
            assertTrue(items.contains("[0] PAPER x1 {name=copper_gear") && items.contains("[3] PAPER x1 {name=ruby_shard")
                    && items.contains("[49] ARROW x1 {name=Back"), items);
            assertTrue(server.run("click Alex 0").contains("[to Alex] Gave 1x peltavia:copper_gear"));
            // Slot 49 is the Back arrow, so each sequence returns to the main menu before opening
            // another category.
            assertTrue(server.run("click Alex 49", "click Alex 11", "click Alex 0").contains("[to Alex] Gave block item for peltavia:gem_block"));
            assertTrue(server.run("click Alex 49", "click Alex 13").contains("[0] MAP x1 {name=copper_gear.png, custom-model-data=null, item-model=null, lore=[textures/item, 75 B]"));

            // Clicking slot 54 and then listing the inventory shows whether either given item was
            // moved; no output line may say took.
            String own = server.run("click Alex 54", "inv Alex");
            assertFalse(own.contains("took"));
            assertTrue(own.contains("[0] PAPER x1 {name=Ruby Shard") && own.contains("[1] PAPER x1 {name=Copper Gear"));
            assertTrue(server.run("click Alex 49", "click Alex 12", "click Alex 0").contains("\"font\":\"peltavia:gui\",\"text\":\"\uE000\"},\"Storage\"]"));
            // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is
            // exactly the number of " took " occurrences in all output.
            assertEquals(0, server.output().split(" took ", -1).length - 1);
        }
    }
}
