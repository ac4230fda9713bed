// Stand-in for Paper's API (stubs/): a player's client reports on an offered resource pack.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public final class PlayerResourcePackStatusEvent extends Event {
    private final Player player;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player player, Status status) {
        this.player = player;
        this.status = status;
    }

    public Player getPlayer() {
        return player;
    }

    public Status getStatus() {
        return status;
    }

    public enum Status {
        ACCEPTED, DOWNLOADED, SUCCESSFULLY_LOADED, DISCARDED, DECLINED, FAILED_DOWNLOAD, INVALID_URL, FAILED_RELOAD
    }
}
