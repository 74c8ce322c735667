// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPIPlugin): the PlaceholderAPI plug-in the host reports as present; it keeps the registered expansions.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;

public final class PlaceholderAPIPlugin extends org.bukkit.plugin.java.JavaPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The instance of the running server, or null when it has none. */
    public static PlaceholderAPIPlugin getInstance() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin plugin ? plugin : null;
    }

    /** Identifier (lower case) to expansion. */
    public Map<String, PlaceholderExpansion> getExpansions() {
        return expansions;
    }
}
