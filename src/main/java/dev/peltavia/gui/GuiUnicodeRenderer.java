/*
 * Turns a plain string into a component in which each registered GUI unicode sequence becomes a
 * separate white span in that GUI's font. decodeEscapes first converts written escapes into real
 * characters; render then scans the decoded text and batches the characters between matches into
 * plain spans.
 */
package dev.peltavia.gui;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

public final class GuiUnicodeRenderer {
    private GuiUnicodeRenderer() {
    }

    public static String decodeEscapes(String input) {
        // Null and empty input both yield an empty string.
        if (input == null || input.isEmpty()) return "";

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (ch == '\\' && i + 5 < input.length() && input.charAt(i + 1) == 'u') {
                String hex = input.substring(i + 2, i + 6);
                try {
                    builder.append((char) Integer.parseInt(hex, 16));
                    // Adding 5 here, plus the loop's own increment, skips all six characters of
                    // the escape.
                    i += 5;
                    continue;
                } catch (NumberFormatException ignored) {
                    // Keep the original text if the escape is not valid.
                }
            }

            // This accepts "U+" or "u+" with one to six hex digits, e.g. "U+E001x" reads E001 and
            // stops at x; the length check needs at least four characters after the plus.
            if ((ch == 'U' || ch == 'u') && i + 5 < input.length() && input.charAt(i + 1) == '+') {
                int end = i + 2;
                while (end < input.length() && end < i + 8 && isHex(input.charAt(end))) {
                    end++;
                }
                if (end > i + 2) {
                    try {
                        builder.appendCodePoint(Integer.parseInt(input.substring(i + 2, end), 16));
                        // This leaves i on the last hex digit, so the loop's increment lands on
                        // the first character after the escape.
                        i = end - 1;
                        continue;
                    } catch (IllegalArgumentException ignored) {
                        // Keep the original text if the escape is not valid, including a value
                        // past the last code point, U+10FFFF.
                    }
                }
            }

            builder.append(ch);
        }
        return builder.toString();
    }

    public static Component render(String message, Collection<CustomGuiDefinition> guis) {
        // An empty GUI collection returns the message as it is, without decoding its escapes.
        if (message == null || message.isEmpty() || guis.isEmpty()) return Component.text(message == null ? "" : message);
        String value = decodeEscapes(message);

        // Longest sequences are tried first, so "AB" wins over "A" when both are registered.
        List<CustomGuiDefinition> ordered = guis.stream()
                .sorted(Comparator.comparingInt((CustomGuiDefinition gui) -> gui.unicode().length()).reversed())
                .toList();

        TextComponent.Builder root = Component.text();
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < value.length(); ) {
            CustomGuiDefinition match = null;
            for (CustomGuiDefinition gui : ordered) {
                if (value.startsWith(gui.unicode(), i)) {
                    match = gui;
                    break;
                }
            }

            if (match == null) {
                plain.append(value.charAt(i));
                i++;
                continue;
            }

            // Pending plain text is flushed before the glyph so the output keeps the input's
            // order.
            if (!plain.isEmpty()) {
                root.append(Component.text(plain.toString()));
                plain.setLength(0);
            }
            root.append(Component.text(match.unicode())
                    .font(Key.key(match.fontPath()))
                    .color(NamedTextColor.WHITE));
            i += match.unicode().length();
        }

        if (!plain.isEmpty()) {
            root.append(Component.text(plain.toString()));
        }
        return root.build();
    }

    /**
     * Accepts ASCII hex digits only.
     */
    private static boolean isHex(char ch) {
        return (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f');
    }
}
