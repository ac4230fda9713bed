// Stand-in for Paper's API (stubs/): what every plug-in offers the server and other code.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public abstract class Plugin {
    public abstract String getName();

    public abstract File getDataFolder();

    public abstract Logger getLogger();
}
