/*
 * Admin-only reload with two player-only subcommands. With no arguments it reloads the config and
 * then the messages, reloads the Discord bot only when the plugin reports it is configured, and
 * restarts the transcript server.
 */
package com.belrerio.commands;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.utils.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /cdiscordreload [setup|gui]: reloads config, messages, bot and transcript server; "setup"
 * restarts the web setup for this player, "gui" opens the in-game setup GUI.
 */
public class ReloadCommand implements CommandExecutor {

    private final DiscordLinkPlugin plugin;

    public ReloadCommand(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageManager messages = plugin.getMessageManager();
        if (!sender.hasPermission("discordlink.admin")) {
            sender.sendMessage(messages.getMessage("general.no_permission"));
            return true;
        }

        if (args.length == 0) {
            plugin.getConfigManager().reloadConfig();
            // MessageManager.reloadMessages picks messages_<language>.yml from the config's
            // language key, which is why it runs after the config reload.
            messages.reloadMessages();
            if (plugin.isConfigured()) {
                // When the plugin is not configured, the bot is skipped, but the transcript server
                // is still restarted.
                plugin.getDiscordManager().reload();
            }
            plugin.startTranscriptServer();
            sender.sendMessage(messages.getMessage("reload.success"));
            return true;
        }

        String sub = args[0].toLowerCase();
        // The subcommand is checked before the sender type. A console typing setup or gui is told
        // player_only, while any other word gets the usage text.
        if (!sub.equals("setup") && !sub.equals("gui")) {
            sender.sendMessage(messages.getMessage("usage.cdiscordreload"));
            return true;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.getMessage("general.player_only"));
            return true;
        }
        Player player = (Player) sender;
        // setup restarts the setup flow for this player's UUID and then sends them the setup
        // message; gui only opens the setup GUI.
        if (sub.equals("setup")) {
            plugin.startSetupFlow(player.getUniqueId());
            plugin.sendSetupMessage(player);
        } else {
            plugin.getSetupListener().openGui(player);
        }
        return true;
    }
}
