/*
 * Drives join, wait and packstatus commands on a test server and counts the printed "[pack] name
 * offered" lines, to check when the pack is sent, when it is resent and when a failure kicks the
 * player. offers splits on a regular expression, which is why the bracket is escaped, and uses
 * limit -1 so a match at the very end still counts.
 */
package dev.peltavia.resourcepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltavia.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcePackSyncListenerTest {
    @TempDir
    Path runFolder;

    private static int offers(String output, String player) {
        return output.split("\\[pack] " + player + " offered", -1).length - 1;
    }

    @Test
    void joiningPlayerIsOfferedThePackAndFailuresResendOnce() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            // Both delays are 5 ticks, so each wait 6 lets exactly one pending offer fire.
            server.set("resource-pack.join-delay-ticks", 5);
            server.set("resource-pack.retry-delay-ticks", 5);
            server.run("peltavia reload");
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                    .digest(Files.readAllBytes(server.data("generated/peltavia-pack.zip"))));

            // Nothing is offered at join itself; the offer waits for the join delay.
            assertFalse(server.run("join Bob").contains("[pack]"));
            String offered = server.run("wait 6");
            assertTrue(offered.contains("[pack] Bob offered http://127.0.0.1:" + server.port() + "/peltavia-pack.zip sha1=" + sha1
                    + " prompt=\"This server uses PeltaVia custom assets.\" required=true"), offered);
            assertTrue(offered.contains("Remote players cannot download localhost URLs."));

            // A first failure is resent once after the retry delay, but a second failure in a row
            // gets no further offer.
            assertTrue(server.run("packstatus Bob FAILED_DOWNLOAD", "wait 6").contains("[pack] Bob offered"));
            assertFalse(server.run("packstatus Bob FAILED_DOWNLOAD", "wait 6").contains("[pack] Bob offered"));
            // A successful load resets the allowance, so the next failure, INVALID_URL here, is
            // resent again.
            assertTrue(server.run("packstatus Bob SUCCESSFULLY_LOADED", "packstatus Bob INVALID_URL", "wait 6").contains("[pack] Bob offered"));
            // Rejoining starts over: one offer after the join and one retry after FAILED_RELOAD
            // give 2.
            assertEquals(2, offers(server.run("quit Bob", "join Bob", "wait 6", "packstatus Bob FAILED_RELOAD", "wait 6"), "Bob"));
            // DECLINED is not retried, so Cid receives only the join offer.
            assertEquals(1, offers(server.run("join Cid", "wait 6", "packstatus Cid DECLINED", "wait 6"), "Cid"));
        }
    }

    @Test
    void kickOnFailureKicksThePlayer() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            server.set("resource-pack.kick-on-failure", true);
            // With kick-on-failure on, a single DECLINED status kicks the player at once, with no
            // wait command in between.
            String out = server.run("peltavia reload", "join Bob", "packstatus Bob DECLINED");
            assertTrue(out.contains("[kick] Bob: PeltaVia resource pack is required.") && out.contains("[quit] Bob left the game"));
        }
    }
}
