// Stand-in for Paper's API (stubs/): static access to the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.StandInServer;

public final class Bukkit {
    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return StandInServer.get().pluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return StandInServer.get().scheduler();
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return StandInServer.get().onlinePlayers();
    }

    public static String getIp() {
        return StandInServer.get().ip();
    }

    public static List<World> getWorlds() {
        // Always one world here, unlike Paper, which lists every loaded world.
        return List.of(StandInServer.get().world());
    }
}
