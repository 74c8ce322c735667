/*
 * Lets an admin post text into a Discord channel by its id through the bot. The outcome comes back
 * to the sender through the callbacks of DiscordManager.sendChannelMessage.
 */
package com.belrerio.commands;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.utils.MessageManager;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /discordmsg <kanalId> <mesaj>: the bot sends the message to a Discord channel.
 */
public class DiscordMsgCommand implements CommandExecutor {

    private final DiscordLinkPlugin plugin;

    public DiscordMsgCommand(DiscordLinkPlugin plugin) {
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
            sender.sendMessage(messages.getMessage("usage.discordmsg"));
            return true;
        }
        // args[0] is the channel id and is passed on as given, and the remaining words are joined
        // with single spaces. The result arrives through the callbacks after onCommand has already
        // returned.
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        plugin.getDiscordManager().sendChannelMessage(args[0], message,
                success -> sender.sendMessage(messages.getMessage("msg.sent")),
                error -> sender.sendMessage(messages.getMessage("msg.failed").replace("{error}", error)));
        return true;
    }
}
