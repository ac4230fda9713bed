package dev.peltavia.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.peltavia.registry.PeltaViaKey;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

class GuiUnicodeRendererTest {
    @Test
    void escapesDecodeOnlyWhenWholeAndValid() {
        // U+1F600 lies above the 16-bit range, so it decodes to the surrogate pair D83D DE00;
        // lowercase u+0041 is accepted and gives A.
        assertEquals("\uE000|\uD83D\uDE00|A", GuiUnicodeRenderer.decodeEscapes("\\uE000|U+1F600|u+0041"));
        // ZZZZ is not hex and U+41 has too few digits, so both are left exactly as written.
        assertEquals("\\uZZZZ U+41", GuiUnicodeRenderer.decodeEscapes("\\uZZZZ U+41"));
        assertEquals("", GuiUnicodeRenderer.decodeEscapes(null));
    }

    @Test
    void longerGlyphWinsOverItsPrefix() {
        CustomGuiDefinition shortGlyph = new CustomGuiDefinition(new PeltaViaKey("a", "short"), "", 1, "\uE000", null, 0, 0, 13, 256);
        CustomGuiDefinition longGlyph = new CustomGuiDefinition(new PeltaViaKey("b", "long"), "", 1, "\uE000\uE001", null, 0, 0, 13, 256);
        Component rendered = GuiUnicodeRenderer.render("x\uE000\uE001", List.of(shortGlyph, longGlyph));
        assertEquals("x\uE000\uE001", PlainTextComponentSerializer.plainText().serialize(rendered));
        // Child 0 holds the plain x and child 1 the glyph run, whose font is namespace b's gui
        // font.
        assertEquals("b:gui", rendered.children().get(1).font().asString());
    }
}
