/*
 * Player-only command that passes the sender straight to the report scoreboard's toggleScoreboard;
 * the console only gets the player_only message.
 */
package com.belrerio.commands;

import com.belrerio.core.DiscordLinkPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /raporgizle: hides or shows the report scoreboard.
 */
public class ReportToggleCommand implements CommandExecutor {

    private final DiscordLinkPlugin plugin;

    public ReportToggleCommand(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }
        plugin.getReportScoreboard().toggleScoreboard((Player) sender);
        return true;
    }
}
