/*
 * Starts the web linking flow. A code from LinkManager.generateCode becomes the token in a URL on
 * the plugin's web server, built from the plugin's server IP and the configured setup port.
 */
package com.belrerio.commands;

import com.belrerio.core.DiscordLinkPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /link: gives the player a five-minute link to LinkWebServer's /verify page (Discord sign-in).
 */
public class LinkCommand implements CommandExecutor {

    private final DiscordLinkPlugin plugin;

    public LinkCommand(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("general.player_only"));
            return true;
        }
        Player player = (Player) sender;
        // A player who is already linked gets no new code, so no token is created for them.
        if (plugin.getLinkManager().isLinked(player.getUniqueId())) {
            player.sendMessage(plugin.getMessageManager().getMessage("link.already_linked"));
            return true;
        }

        String code = plugin.getLinkManager().generateCode(player.getUniqueId());
        // The host comes from plugin.getServerIp() and the port from the setup port setting. The
        // code travels as the token query parameter of /verify over plain http.
        String url = "http://" + plugin.getServerIp() + ":" + plugin.getConfigManager().getSetupPort()
                + "/verify?token=" + code;
        player.sendMessage(plugin.getMessageManager().getMessage("link.web_link").replace("{url}", url));
        player.sendMessage(plugin.getMessageManager().getMessage("link.web_link_expires"));
        return true;
    }
}
