// Stand-in for Paper's API (stubs/): a chat message that listeners may replace.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Unlike Paper's event, this stub cannot be cancelled.
 */
public final class AsyncChatEvent extends Event {
    private final Player player;
    private Component message;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }
}
