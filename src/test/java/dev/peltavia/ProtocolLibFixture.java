package dev.peltavia;

import org.bukkit.plugin.java.JavaPlugin;

/** An empty plug-in named ProtocolLib, loaded beside PeltaVia by the start test. */
public final class ProtocolLibFixture extends JavaPlugin {
}
