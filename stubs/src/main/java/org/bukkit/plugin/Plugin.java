// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin): what the server, bStats and keys ask of a plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();
}
