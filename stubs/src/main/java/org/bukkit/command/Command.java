// Stand-in for the Bukkit API (org.bukkit.command.Command): a command with its usage and permission.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    protected String usage = "";
    protected String permission;
    protected String permissionMessage;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A command's own permission is checked before it runs; without it the sender is told so. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty() || target.hasPermission(permission)) return true;
        target.sendMessage(permissionMessage != null ? permissionMessage
                : "§cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        return false;
    }
}
