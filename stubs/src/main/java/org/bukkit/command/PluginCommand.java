// Stand-in for the Bukkit API (org.bukkit.command.PluginCommand): a command of plugin.yml with its executor.
package org.bukkit.command;

import java.util.Map;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Made by the host from a plugin.yml entry (usage, permission, permission-message). */
    public PluginCommand(String name, Plugin owner, Map<String, Object> properties) {
        super(name);
        this.owningPlugin = owner;
        Object usage = properties.get("usage");
        this.usage = usage == null ? "" : usage.toString();
        Object permission = properties.get("permission");
        this.permission = permission == null ? null : permission.toString();
        Object message = properties.get("permission-message");
        this.permissionMessage = message == null ? null : message.toString();
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Checks the permission, runs the executor and prints the usage when it returns false. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owningPlugin.isEnabled() || !testPermission(sender)) return true;
        boolean success = executor != null && executor.onCommand(sender, this, label, args);
        if (!success && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return success;
    }
}
