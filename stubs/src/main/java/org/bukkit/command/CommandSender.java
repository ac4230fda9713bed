// Stand-in for Paper's API (stubs/): whoever runs a command; messages to it are printed on the console.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import standin.StandInServer;

public class CommandSender {
    private final String name;

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(Component message) {
        StandInServer.get().print("[to " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
