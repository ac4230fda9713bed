/*
 * Drives per-player resource pack delivery from Bukkit events. On join it schedules
 * plugin.sendResourcePack after a configurable delay; status reports are logged, and failures can
 * trigger one delayed resend and an optional kick. retriedPlayers records who has already had that
 * resend and is cleared on a successful load or on quit, so each session, and each failure after a
 * success, gets a fresh retry. Quit also clears the plugin's remembered pack URL for the player.
 */
package dev.peltavia.resourcepack;

import dev.peltavia.PeltaViaPlugin;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

public final class ResourcePackSyncListener implements Listener {
    private final PeltaViaPlugin plugin;
    /**
     * Concurrent set of players who already got their one retry; add returning false is what
     * blocks a second one.
     */
    private final Set<UUID> retriedPlayers = ConcurrentHashMap.newKeySet();

    public ResourcePackSyncListener(PeltaViaPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Skipped when packs are disabled (enabled by default) or no pack has been built.
        if (!plugin.getConfig().getBoolean("resource-pack.enabled", true) || plugin.packBuildResult() == null) {
            return;
        }
        long delay = plugin.getConfig().getLong("resource-pack.join-delay-ticks", 20L);
        // Defaults to 20 ticks, about one second at the normal 20 ticks per second.
        Bukkit.getScheduler().runTaskLater(plugin, () -> plugin.sendResourcePack(event.getPlayer()), delay);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.clearLastResourcePackUrl(event.getPlayer());
        retriedPlayers.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onStatus(PlayerResourcePackStatusEvent event) {
        switch (event.getStatus()) {
            case ACCEPTED -> plugin.getLogger().fine(event.getPlayer().getName() + " accepted the PeltaVia pack.");
            case DOWNLOADED -> plugin.getLogger().fine(event.getPlayer().getName() + " downloaded the PeltaVia pack.");
            case SUCCESSFULLY_LOADED -> {
                retriedPlayers.remove(event.getPlayer().getUniqueId());
                plugin.getLogger().fine(event.getPlayer().getName() + " loaded the PeltaVia pack.");
            }
            case DISCARDED -> plugin.getLogger().fine(event.getPlayer().getName() + " discarded a previous PeltaVia pack request.");
            // DECLINED is logged and can lead to a kick, but shouldRetry excludes it, so it is
            // never resent.
            case DECLINED, FAILED_DOWNLOAD, INVALID_URL, FAILED_RELOAD -> {
                String packUrl = plugin.lastResourcePackUrl(event.getPlayer());
                plugin.getLogger().warning(event.getPlayer().getName() + " reported PeltaVia resource pack status "
                        + event.getStatus() + " (" + packUrl + ")");
                // For example, a first FAILED_DOWNLOAD adds the UUID and schedules a resend; a
                // second failure before SUCCESSFULLY_LOADED finds the UUID present, so nothing
                // more is scheduled.
                if (shouldRetry(event.getStatus()) && retriedPlayers.add(event.getPlayer().getUniqueId())) {
                    long delay = plugin.getConfig().getLong("resource-pack.retry-delay-ticks", 60L);
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // The player may have quit, or been kicked below, during the delay.
                        if (event.getPlayer().isOnline()) {
                            plugin.sendResourcePack(event.getPlayer());
                        }
                    }, delay);
                }
                // The kick runs immediately, before any scheduled retry, so with kick-on-failure
                // enabled the retry finds the player offline and sends nothing.
                if (plugin.getConfig().getBoolean("resource-pack.kick-on-failure", false)) {
                    event.getPlayer().kick(Component.text("PeltaVia resource pack is required."));
                }
            }
            default -> {
            }
        }
    }

    private boolean shouldRetry(PlayerResourcePackStatusEvent.Status status) {
        return status == PlayerResourcePackStatusEvent.Status.FAILED_DOWNLOAD
                || status == PlayerResourcePackStatusEvent.Status.INVALID_URL
                || status == PlayerResourcePackStatusEvent.Status.FAILED_RELOAD;
    }
}
