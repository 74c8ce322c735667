// Stand-in for the Bukkit API (org.bukkit.command.TabCompleter): completes a command's arguments.
package org.bukkit.command;

public interface TabCompleter {
}
