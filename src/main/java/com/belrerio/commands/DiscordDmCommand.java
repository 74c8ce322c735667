/*
 * Sends a direct message through the Discord bot. The first argument is tried first as a Minecraft
 * player name with a stored link. If there is no link, it is passed to
 * DiscordManager.findMemberByName. Both paths end in send, whose success and error callbacks
 * report back to the command sender.
 */
package com.belrerio.commands;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.utils.MessageManager;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /discorddm <oyuncu|discord adı> <mesaj>: the bot DMs a linked player's Discord account, or the
 * guild member with that name.
 */
public class DiscordDmCommand implements CommandExecutor {

    private final DiscordLinkPlugin plugin;

    public DiscordDmCommand(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageManager messages = plugin.getMessageManager();
        if (!sender.hasPermission("discordlink.admin")) {
            sender.sendMessage(messages.getMessage("general.no_permission"));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(messages.getMessage("usage.discorddm"));
            return true;
        }
        String target = args[0];
        // Every word after the target is joined with single spaces, so /discorddm Steve hello
        // there sends "hello there".
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        String discordId = plugin.getLinkManager().getDiscordId(Bukkit.getOfflinePlayer(target).getUniqueId());
        if (discordId != null) {
            send(sender, target, discordId, message);
        } else {
            // The member lookup and the send run through callbacks, so onCommand returns before
            // any reply arrives. Error text from the callback fills the {error} placeholder of
            // dm.failed.
            plugin.getDiscordManager().findMemberByName(target,
                    member -> send(sender, target, member.getId(), message),
                    error -> sender.sendMessage(messages.getMessage("dm.failed").replace("{error}", error)));
        }
        return true;
    }

    /**
     * The success message names the target as the sender typed it, not the resolved Discord
     * account.
     */
    private void send(CommandSender sender, String target, String discordId, String message) {
        MessageManager messages = plugin.getMessageManager();
        plugin.getDiscordManager().sendDirectTextMessage(discordId, message,
                success -> sender.sendMessage(messages.getMessage("dm.sent").replace("{target}", target)),
                error -> sender.sendMessage(messages.getMessage("dm.failed").replace("{error}", error)));
    }
}
