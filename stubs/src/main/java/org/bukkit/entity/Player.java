// Stand-in for Paper's API (stubs/): an online player; what it is shown is printed on the console.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import standin.StandInServer;

public final class Player extends CommandSender {
    private final UUID uniqueId;
    private final World world;
    private final InetSocketAddress virtualHost;
    private final PlayerInventory inventory = new PlayerInventory();
    private GameMode gameMode = GameMode.SURVIVAL;
    private Inventory openInventory;
    private boolean online = true;

    public Player(String name, World world, InetSocketAddress virtualHost) {
        super(name);
        // Always the offline-mode UUID derived from the name; Paper uses the account's UUID on an
        // online-mode server.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.world = world;
        this.virtualHost = virtualHost;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        // Always x 0.5, y 64, z 0.5, not the player's real position as in Paper.
        return new Location(world, 0.5, 64, 0.5);
    }

    public InetSocketAddress getVirtualHost() {
        return virtualHost;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        StandInServer.get().print("[open] " + getName() + ": " + GsonComponentSerializer.gson().serialize(inventory.title())
                + " size=" + inventory.getSize() + inventory);
    }

    public Inventory getOpenInventory() {
        return openInventory;
    }

    public void setResourcePack(String url, byte[] hash, Component prompt, boolean required) {
        // Only printed; no client answers, so status events come only from console packstatus
        // lines.
        StandInServer.get().print("[pack] " + getName() + " offered " + url + " sha1=" + HexFormat.of().formatHex(hash)
                + " prompt=\"" + PlainTextComponentSerializer.plainText().serialize(prompt) + "\" required=" + required);
    }

    public void kick(Component reason) {
        StandInServer.get().print("[kick] " + getName() + ": " + PlainTextComponentSerializer.plainText().serialize(reason));
        StandInServer.get().quit(this);
    }
}
