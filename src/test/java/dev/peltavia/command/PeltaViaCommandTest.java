/*
 * Covers each /peltavia subcommand typed at the console or by a joined player: menu, reload, pack,
 * status, list, give, summon, gui and tab completion. Lines run through TestServer come back as
 * printed text, so checks match messages marked '[to CONSOLE]' or '[to Alex]' and the server's
 * lines for opened inventories, drops, spawns and offered packs. Each test starts on the bundled
 * defaults with a free port, so counts and ids reflect the four sample items and one GUI unless a
 * test adds more and reloads.
 */
package dev.peltavia.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltavia.TestServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PeltaViaCommandTest {
    /**
     * The full printed form of one ruby shard as give makes it: model data, item model and the tag
     * holding its namespaced id.
     */
    private static final String RUBY = "PAPER x1 {name=Ruby Shard, custom-model-data=10001, item-model=peltavia:ruby_shard, lore=null, "
            + "tags={peltavia:custom_item_id=peltavia:ruby_shard}}";

    @TempDir
    Path runFolder;

    @Test
    void menuGoesToPlayersAndTheConsoleGetsUsage() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            // A bare 'peltavia' prints usage, menu needs a player, and an unknown word gets its
            // own message.
            String console = server.run("peltavia", "peltavia menu", "peltavia bogus");
            assertTrue(console.contains("[to CONSOLE] /peltavia menu | reload | pack | status | list | give <id> [amount] | summon <id> | gui <id>"));
            assertTrue(console.contains("[to CONSOLE] Only players can use this command."));
            assertTrue(console.contains("[to CONSOLE] Unknown subcommand."));
            String player = server.run("join Alex", "as Alex peltavia", "as Alex peltavia menu");
            // Both the bare command and 'menu' open the same 36-slot menu for a player, so the
            // opened line appears twice.
            assertEquals(2, player.split("\\[open] Alex: \\{\"color\":\"aqua\",\"text\":\"PeltaVia Menu\"} size=36", -1).length - 1);
        }
    }

    @Test
    void reloadLoadsNewItems() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            // An item with only custom-model-data set is listed after the four samples once
            // reloaded.
            server.set("custom-items.late", Map.of("custom-model-data", 20000));
            String out = server.run("peltavia reload", "peltavia list");
            assertTrue(out.contains("[to CONSOLE] PeltaVia reloaded."));
            assertTrue(out.contains("PeltaVia items (5): example_gem, ruby_shard, emerald_coin, copper_gear, late"));
        }
    }

    @Test
    void packRebuildsOffersAndChecksTheUrl() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            // 'pack' rebuilds the zip, offers it to the joined player, and reports the URL to
            // whoever ran it.
            String out = server.run("join Alex", "peltavia pack");
            assertTrue(out.contains("[pack] Alex offered http://127.0.0.1:" + server.port()), out);
            assertTrue(out.contains("[to CONSOLE] Resource pack rebuilt: http://127.0.0.1:" + server.port() + "/peltavia-pack.zip"));
            // The reachability check finishes after the command returns, so await polls the output
            // for its line; the size shown must equal the zip on disk.
            assertTrue(server.await("URL is reachable").contains("Resource pack URL is reachable: http://127.0.0.1:" + server.port()
                    + "/peltavia-pack.zip (" + Files.size(server.data("generated/peltavia-pack.zip")) + " bytes)"));

            // A port bound and released again has nothing listening on it, so the check against it
            // fails with ConnectException.
            int unusedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                unusedPort = socket.getLocalPort();
            }
            server.set("resource-pack.public-url", "http://127.0.0.1:" + unusedPort + "/peltavia-pack.zip");
            // When a player runs it, the rebuild and check results go to that player instead of
            // the console.
            String failed = server.run("peltavia reload", "as Alex peltavia pack");
            assertTrue(failed.contains("[to Alex] Resource pack rebuilt: http://127.0.0.1:" + unusedPort));
            failed = server.await("Fix config");
            assertTrue(failed.contains("[to Alex] Resource pack URL is NOT reachable: http://127.0.0.1:" + unusedPort + "/peltavia-pack.zip"));
            assertTrue(failed.contains("[to Alex] Reason: ConnectException"));
            // A failed check names the exception type and points at the settings that decide the
            // URL.
            assertTrue(failed.contains("[to Alex] Fix config: set resource-pack.public-url, or set public-host/public-port"));
        }
    }

    @Test
    void statusShowsCountsUrlAndSha1() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            String out = server.run("peltavia status");
            assertTrue(out.contains("[to CONSOLE] PeltaVia status: 4 items, 0 blocks, 1 GUIs."));
            // The sha1 is matched as 40 lowercase hex digits, not a fixed value, because it
            // depends on the built zip.
            assertTrue(out.matches("(?s).*Resource pack: http://127\\.0\\.0\\.1:" + server.port() + "/peltavia-pack\\.zip sha1=[0-9a-f]{40}.*"), out);
        }
    }

    @Test
    void listNamesItemsBlocksAndGuis() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            // The block names its item without a namespace; list shows only the block's own id.
            server.set("custom-blocks.gem_block", Map.of("item", "example_gem"));
            String out = server.run("peltavia reload", "peltavia list");
            assertTrue(out.contains("PeltaVia items (4): example_gem, ruby_shard, emerald_coin, copper_gear"));
            assertTrue(out.contains("PeltaVia blocks (1): gem_block"));
            assertTrue(out.contains("PeltaVia GUIs (1): default_double_chest"));
        }
    }

    @Test
    void giveChecksAmountAndIdAndDropsLeftovers() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            // give needs a player even when an item id is supplied.
            assertTrue(server.run("peltavia give ruby_shard").contains("[to CONSOLE] Only players can use this command."));
            String out = server.run("join Alex", "as Alex peltavia give ruby_shard", "as Alex peltavia give ruby_shard 0",
                    "as Alex peltavia give ruby_shard 65", "as Alex peltavia give ruby_shard ten", "as Alex peltavia give nope", "inv Alex");
            assertTrue(out.contains("[to Alex] Gave 1x peltavia:ruby_shard"));
            // 0, 65 and 'ten' each fail with the same range message, so it appears three times.
            assertEquals(3, out.split("Amount must be a number from 1 to 64.", -1).length - 1);
            assertTrue(out.contains("[to Alex] Unknown custom item: nope"));
            // The one valid give lands in slot 0 as a single shard.
            assertTrue(out.contains("[0] " + RUBY));

            // The namespaced id works too. Slot 0 already holds one shard, so 36 stacks of 64
            // exceed the 36 slots' 2304 items by exactly one, and that one is dropped at Alex's
            // position with a message.
            String[] fill = Collections.nCopies(36, "as Alex peltavia give peltavia:ruby_shard 64").toArray(String[]::new);
            String full = server.run(fill);
            assertTrue(full.contains("[drop] " + RUBY + " at world 0.5 64.0 0.5"), full);
            assertTrue(full.contains("[to Alex] Inventory was full; dropped leftovers at your location."));
        }
    }

    @Test
    void summonSpawnsADisplayHoldingTheItem() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            String out = server.run("join Alex", "as Alex peltavia summon ruby_shard", "as Alex peltavia summon nope");
            // summon spawns an item display at the player's position holding the same item that
            // give produces.
            assertTrue(out.contains("[spawn] ItemDisplay holding " + RUBY + " at world 0.5 64.0 0.5"));
            assertTrue(out.contains("[to Alex] Summoned peltavia:ruby_shard"));
            assertTrue(out.contains("[to Alex] Unknown custom item: nope"));
        }
    }

    @Test
    void guiOpensAnInventoryTitledWithItsGlyph() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            String out = server.run("join Alex", "as Alex peltavia gui default_double_chest", "as Alex peltavia gui nope");
            // The title puts the GUI's glyph in the white peltavia:gui font before the configured
            // text, and the inventory opens with 54 slots.
            assertTrue(out.contains("[open] Alex: {\"extra\":[{\"color\":\"white\",\"font\":\"peltavia:gui\",\"text\":\"\uE000\"},\"Storage\"],\"text\":\"\"} size=54"), out);
            assertTrue(out.contains("[to Alex] Unknown custom GUI: nope"));
        }
    }

    @Test
    void tabCompletesSubcommandsIdsAndAmounts() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            // 'g' completes to both subcommands that start with g. Ids complete with or without
            // the namespace, the amount argument offers fixed counts, and list takes no argument,
            // so it completes to nothing.
            String out = server.run("join Alex", "as Alex tab peltavia g", "as Alex tab peltavia give ru", "as Alex tab peltavia summon peltavia:e",
                    "as Alex tab peltavia gui ", "as Alex tab peltavia give ruby_shard ", "as Alex tab peltavia list x");
            // Everything from the first tab line on is compared, so order matters and no extra
            // line may follow.
            assertEquals("[tab] [give, gui]\n[tab] [ruby_shard]\n[tab] [peltavia:example_gem, peltavia:emerald_coin]\n"
                    + "[tab] [peltavia:default_double_chest, default_double_chest]\n[tab] [1, 16, 32, 64]\n[tab] []",
                    out.substring(out.indexOf("[tab]")));
        }
    }
}
