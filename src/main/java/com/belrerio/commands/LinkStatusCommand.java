/*
 * Tells the player whether a Discord link is stored for their UUID in LinkManager. If one is, it
 * shows the tag that DiscordManager gives for that id.
 */
package com.belrerio.commands;

import com.belrerio.core.DiscordLinkPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /linkstatus: shows the linked Discord user, or how to link.
 */
public class LinkStatusCommand implements CommandExecutor {

    private final DiscordLinkPlugin plugin;

    public LinkStatusCommand(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }
        Player player = (Player) sender;
        String discordId = plugin.getLinkManager().getDiscordId(player.getUniqueId());
        // A null id is the only sign of no link, and the tag is fetched only when an id exists.
        if (discordId == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("link.status_not_linked"));
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("link.status_linked")
                    .replace("{discord}", plugin.getDiscordManager().getUserTag(discordId)));
        }
        return true;
    }
}
