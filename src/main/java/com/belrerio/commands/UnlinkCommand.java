/*
 * Removes the sender's own link through LinkManager and posts an orange log embed naming the
 * player and the Discord account.
 */
package com.belrerio.commands;

import com.belrerio.core.DiscordLinkPlugin;

import java.awt.Color;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /unlink: removes the player's own Discord link.
 */
public class UnlinkCommand implements CommandExecutor {

    private final DiscordLinkPlugin plugin;

    public UnlinkCommand(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }
        Player player = (Player) sender;
        // The id is read before unlinking because the log message still needs it for the mention
        // once the link is gone.
        String discordId = plugin.getLinkManager().getDiscordId(player.getUniqueId());
        // With no link stored, nothing is removed and no log message is posted.
        if (discordId == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("link.not_linked"));
            return true;
        }

        plugin.getLinkManager().unlinkAccount(player.getUniqueId());
        player.sendMessage(plugin.getMessageManager().getMessage("link.unlinked"));

        plugin.getDiscordManager().sendLogMessage(
                "🔓 Bağlantı Kaldırıldı",
                "Oyuncu: " + player.getName() + "\nDiscord: " + plugin.getDiscordManager().getUserMention(discordId),
                Color.ORANGE,
                null);
        return true;
    }
}
