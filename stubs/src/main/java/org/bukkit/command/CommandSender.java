// Stand-in for the Bukkit API (org.bukkit.command.CommandSender): a player or the console running commands.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    void sendMessage(String... messages);

    boolean isOp();

    boolean hasPermission(String name);
}
