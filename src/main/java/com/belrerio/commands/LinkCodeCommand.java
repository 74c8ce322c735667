/*
 * Completes the Discord-side linking flow in game. The code is mapped to a Discord id through
 * LinkManager.getCodeOwner, and the player is linked only if neither side is linked yet. The code
 * is then consumed and a green log embed is posted.
 */
package com.belrerio.commands;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.managers.LinkManager;
import com.belrerio.utils.MessageManager;

import java.awt.Color;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /linkcode <kod>: links the player with the Discord user who got the code from the get_link_code
 * button.
 */
public class LinkCodeCommand implements CommandExecutor {

    private final DiscordLinkPlugin plugin;

    public LinkCodeCommand(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageManager messages = plugin.getMessageManager();
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.getMessage("general.player_only"));
            return true;
        }
        Player player = (Player) sender;
        if (args.length != 1) {
            player.sendMessage(messages.getMessage("usage.linkcode"));
            return true;
        }

        LinkManager linkManager = plugin.getLinkManager();
        String code = args[0];
        // The checks run in a fixed order: player already linked, then unknown code, then Discord
        // account already linked. The first one that fails decides the message, and nothing is
        // changed.
        String discordId = linkManager.getCodeOwner(code);
        if (linkManager.isLinked(player.getUniqueId())) {
            player.sendMessage(messages.getMessage("link.already_linked"));
            return true;
        }
        if (discordId == null) {
            player.sendMessage(messages.getMessage("link.invalid_code"));
            return true;
        }
        if (linkManager.isDiscordLinked(discordId)) {
            player.sendMessage(messages.getMessage("link.discord_already_linked"));
            return true;
        }

        // The link is stored before the code is removed. The code is only consumed on success, so
        // a failed attempt leaves it usable.
        linkManager.linkAccount(player.getUniqueId(), discordId);
        linkManager.removeCode(code);
        player.sendMessage(messages.getMessage("link.success_linked"));

        // The log names the Discord side by the mention string that DiscordManager builds from the
        // id, next to the player's in-game name.
        plugin.getDiscordManager().sendLogMessage(
                "🔗 Hesap Bağlandı",
                "Oyuncu: " + player.getName() + "\nDiscord: " + plugin.getDiscordManager().getUserMention(discordId),
                Color.GREEN,
                null);
        return true;
    }
}
