// Stand-in for the Bukkit API (org.bukkit.World): a world's name and time of day.
package org.bukkit;

public interface World {
    String getName();

    long getTime();
}
