/*
 * Checks custom blocks from start to finish: an item tied to a custom-blocks entry is placed by
 * right-clicking a block face, recorded in blocks.yml under 'world,x,y,z', and dropped back as
 * that item when broken. startWithBlocks defines three blocks with different forms and tool rules,
 * and the tests then read printed block, inventory and drop lines. The cases cover the off hand,
 * items that no block uses, creative mode, a listener that cancels placing, reloads, a removed
 * definition, a block replaced without a break event, and a full restart.
 */
package dev.peltavia.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltavia.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomBlockListenersTest {
    @TempDir
    Path runFolder;

    /** Blocks for the samples, and Alex holding ruby_shard x2, emerald_coin, copper_gear, example_gem in slots 0 to 3. */
    private TestServer startWithBlocks() throws Exception {
        // start writes config.yml first, so the set calls below edit a file that only takes effect
        // on the reload in the run call.
        TestServer server = TestServer.start(runFolder);
        // marble uses the default note-block form; the placed state shows note=24, so the
        // configured 30 is capped at the note block's top pitch.
        server.set("custom-blocks.marble", Map.of("item", "ruby_shard", "instrument", "BELL", "note", 30));
        // The TRIPWIRE adapter makes wire place as tripwire instead of a note block.
        server.set("custom-blocks.wire", Map.of("item", "emerald_coin", "adapter", "TRIPWIRE"));
        // hard needs an iron pickaxe, and breaking it with anything else drops nothing.
        server.set("custom-blocks.hard", Map.of("item", "copper_gear", "note", 3, "required-tool", "IRON_PICKAXE"));
        // pick is given after the restart so Alex holds the tool that hard requires.
        server.set("custom-items.pick", Map.of("base-material", "IRON_PICKAXE"));
        server.run("peltavia reload", "join Alex", "as Alex peltavia give ruby_shard 2", "as Alex peltavia give emerald_coin",
                "as Alex peltavia give copper_gear", "as Alex peltavia give example_gem", "setblock 0 63 0 STONE");
        return server;
    }

    @Test
    void placingFillsTheNeighbourAndUsesUpAnItemOutsideCreative() throws Exception {
        try (TestServer server = startWithBlocks()) {
            // Clicking the stone's top face fills the block above with marble's note block and
            // takes one shard from the stack of two.
            String placed = server.run("rightclick Alex 0 63 0 UP", "block 0 64 0", "inv Alex");
            assertTrue(placed.contains("[block] 0 64 0: minecraft:note_block[instrument=bell,note=24,powered=false]"));
            assertTrue(placed.contains("[0] PAPER x1 {name=Ruby Shard"));
            assertTrue(Files.readString(server.data("blocks.yml")).contains("world,0,64,0: peltavia:marble"));

            // None of these place anything: the spot above is now taken, the second click uses the
            // off hand, and slot 3 holds example_gem, which no block uses. Nothing is cancelled
            // and one shard is still left.
            String ignored = server.run("rightclick Alex 0 63 0 UP", "rightclick Alex 0 63 0 EAST OFF_HAND", "hold Alex 3",
                    "rightclick Alex 0 63 0 WEST", "block 1 63 0", "block -1 63 0", "inv Alex");
            assertFalse(ignored.contains("cancelled"));
            assertTrue(ignored.contains("[block] 1 63 0: minecraft:air") && ignored.contains("[block] -1 63 0: minecraft:air"));
            assertTrue(ignored.contains("[0] PAPER x1 {name=Ruby Shard"));

            // In creative the tripwire is placed but the held stack keeps its count.
            String creative = server.run("gamemode Alex creative", "hold Alex 1", "rightclick Alex 0 63 0 NORTH", "block 0 63 -1", "inv Alex");
            assertTrue(creative.contains("[block] 0 63 -1: minecraft:tripwire"));
            assertTrue(creative.contains("[1] PAPER x1 {name=Emerald Coin"));

            // Registered under PeltaVia, this listener cancels every BlockPlaceEvent, so the
            // custom placement must back off, returning the item and leaving blocks.yml without
            // that spot.
            Bukkit.getPluginManager().registerEvents(new BuildingForbidden(), Bukkit.getPluginManager().getPlugin("PeltaVia"));
            String forbidden = server.run("gamemode Alex survival", "rightclick Alex 0 63 0 SOUTH", "block 0 63 1", "inv Alex");
            assertTrue(forbidden.contains("[block] 0 63 1: minecraft:air") && forbidden.contains("[1] PAPER x1 {name=Emerald Coin"));
            assertFalse(Files.readString(server.data("blocks.yml")).contains("world,0,63,1"));
        }
    }

    /** A protection plug-in's listener that forbids building everywhere. */
    public static final class BuildingForbidden implements Listener {
        @EventHandler
        public void onPlace(BlockPlaceEvent event) {
            event.setCancelled(true);
        }
    }

    @Test
    void breakingDropsTheItemOnlyWhenItShouldAndSurvivesReloadAndRestart() throws Exception {
        // Not in try-with-resources, because this server is closed halfway and another is started
        // on the same folder.
        TestServer server = startWithBlocks();
        // Places marble above the stone, hard to the south and wire to the north, then reloads
        // with the empty slot 4 held, so the later breaks use a bare hand.
        String placed = server.run("rightclick Alex 0 63 0 UP", "hold Alex 2", "rightclick Alex 0 63 0 SOUTH",
                "hold Alex 1", "rightclick Alex 0 63 0 NORTH", "hold Alex 4", "peltavia reload");
        // Each of the three placements prints one cancelled line, while the clicks that placed
        // nothing in the other test print none.
        assertEquals(3, placed.split("cancelled", -1).length - 1);

        // A bare hand breaks hard's note block but gets no drop, since the required tool is
        // missing.
        String noTool = server.run("break Alex 0 63 1");
        assertTrue(noTool.contains("[break] Alex broke NOTE_BLOCK") && !noTool.contains("[drop]"));
        // marble was recorded before the reload and still drops a ruby shard instead of a note
        // block.
        String reloaded = server.run("break Alex 0 64 0");
        assertTrue(reloaded.contains("[drop] PAPER x1 {name=Ruby Shard") && !reloaded.contains("[drop] NOTE_BLOCK"));

        // With wire's definition removed, its record no longer matches a block, so it breaks as
        // plain tripwire. Its record is still removed, leaving blocks.yml an empty map.
        server.set("custom-blocks.wire", null);
        String stale = server.run("peltavia reload", "break Alex 0 63 -1");
        assertTrue(stale.contains("[drop] TRIPWIRE x1"), stale);
        assertEquals("{}\n", Files.readString(server.data("blocks.yml")));
        // A marble is blown away with no break event, a plain block is later set there and broken.
        server.run("hold Alex 0", "rightclick Alex 0 63 0 UP", "setblock 0 64 0 AIR", "setblock 0 64 0 BRICKS");
        // The stale marble record at this spot must not turn the bricks into a ruby drop, and
        // blocks.yml ends empty again; the shard given here refills slot 0, which the last
        // placement emptied.
        String replaced = server.run("break Alex 0 64 0", "as Alex peltavia give ruby_shard");
        assertTrue(replaced.contains("[drop] BRICKS x1") && !replaced.contains("[drop] PAPER"), replaced);
        assertEquals("{}\n", Files.readString(server.data("blocks.yml")));

        // Slot 1 is empty again, so the new copper_gear lands there.
        server.run("as Alex peltavia give copper_gear", "hold Alex 1", "rightclick Alex 0 63 0 SOUTH");
        // Closing leaves hard recorded at 0 63 1 in blocks.yml, which the restarted server must
        // read back.
        server.close();
        try (TestServer restarted = TestServer.start(runFolder)) {
            restarted.run("join Alex", "as Alex peltavia give pick", "as Alex peltavia give ruby_shard");
            // The stand-in keeps its world in memory only, so the note block a real world keeps is set again.
            assertTrue(restarted.run("setblock 0 63 1 NOTE_BLOCK", "break Alex 0 63 1").contains("[drop] PAPER x1 {name=Copper Gear"));
            // Breaking a custom block in creative gives no drop at all.
            String creative = restarted.run("hold Alex 1", "rightclick Alex 0 63 0 UP", "gamemode Alex creative", "break Alex 0 64 0");
            assertTrue(creative.contains("[break] Alex broke NOTE_BLOCK") && !creative.contains("[drop]"));
        }
    }
}
