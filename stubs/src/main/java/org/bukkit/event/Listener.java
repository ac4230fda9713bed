// Stand-in for Paper's API (stubs/): marks a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
