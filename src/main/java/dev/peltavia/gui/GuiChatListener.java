/*
 * Rewrites each chat message so that registered GUI unicode sequences, including typed escapes,
 * are shown in their custom font.
 */
package dev.peltavia.gui;

import dev.peltavia.PeltaViaPlugin;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class GuiChatListener implements Listener {
    private final PeltaViaPlugin plugin;

    public GuiChatListener(PeltaViaPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        // Skipping when nothing is registered leaves the message and its styling untouched.
        if (plugin.guiRegistry().all().isEmpty()) return;
        // The message is flattened to plain text, so any styling it carried is lost in the rebuilt
        // component.
        String plain = PlainTextComponentSerializer.plainText().serialize(event.message());
        event.message(GuiUnicodeRenderer.render(plain, plugin.guiRegistry().all()));
    }
}
