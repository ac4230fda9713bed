/*
 * Checks that chat glyphs written raw, as a backslash-u escape or in U+ form come out as
 * components in the peltavia:gui font, and that this stops once no GUIs are configured.
 */
package dev.peltavia.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltavia.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiChatListenerTest {
    @TempDir
    Path runFolder;

    @Test
    void glyphsAndTheirEscapesComeOutInTheGuiFont() throws Exception {
        try (TestServer server = TestServer.start(runFolder)) {
            String glyph = "{\"color\":\"white\",\"font\":\"peltavia:gui\",\"text\":\"\uE000\"}";
            String out = server.run("join Alex", "chat Alex a \uE000 b \\uE000 c U+E000 d");
            assertTrue(out.contains("[chat] <Alex> {\"extra\":[\"a \"," + glyph + ",\" b \"," + glyph + ",\" c \"," + glyph + ",\" d\"],\"text\":\"\"}"), out);
            // U+110000 lies past the last Unicode code point, so it stays as text while the valid
            // one after it is converted.
            String tooHigh = server.run("chat Alex U+110000 U+E000");
            assertTrue(tooHigh.contains("[chat] <Alex> {\"extra\":[\"U+110000 \"," + glyph + "],\"text\":\"\"}"), tooHigh);

            server.set("custom-guis", null);
            // With custom-guis removed and reloaded, the escape stays plain text.
            assertTrue(server.run("peltavia reload", "chat Alex a \\uE000").contains("[chat] <Alex> \"a \\\\uE000\""));
        }
    }
}
