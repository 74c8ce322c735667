/*
 * Handles four admin commands that read or change LinkManager's state: removing a player's link,
 * listing every link with its Discord tag, removing a pending code, and listing pending codes of
 * both kinds. One permission check guards all branches before the switch on the command name.
 * Player names come from Bukkit's offline-player lookup and Discord tags from
 * DiscordManager.getUserTag. Each reply is a MessageManager template with its placeholders
 * replaced.
 */
package com.belrerio.commands;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.managers.LinkManager;
import com.belrerio.utils.MessageManager;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * One executor for /unlinkplayer, /listlinks, /clearcode and /activecodes, told apart by the
 * command name.
 */
public class AdminCommand implements CommandExecutor {

    private final DiscordLinkPlugin plugin;

    public AdminCommand(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageManager messages = plugin.getMessageManager();
        LinkManager linkManager = plugin.getLinkManager();
        // The check comes before the switch, so all four commands share the discordlink.admin
        // permission. Returning true everywhere means Bukkit never prints the command's usage text
        // itself.
        if (!sender.hasPermission("discordlink.admin")) {
            sender.sendMessage(messages.getMessage("general.no_permission"));
            return true;
        }

        // Lower-casing matters because the cases match exact names. A name that matches no case
        // falls through to the final return true and gets no reply.
        switch (command.getName().toLowerCase()) {
            case "unlinkplayer": {
                if (args.length != 1) {
                    sender.sendMessage(messages.getMessage("usage.unlinkplayer"));
                    return true;
                }
                // The name is resolved to an offline player, so the link lookup works even when
                // the target is not online. Replies echo args[0] as typed, not the resolved name.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
                // A null Discord id means no link is stored, so nothing is removed and the
                // not_linked message is sent instead.
                String discordId = linkManager.getDiscordId(target.getUniqueId());
                if (discordId == null) {
                    sender.sendMessage(messages.getMessage("admin.not_linked").replace("{player}", args[0]));
                    return true;
                }
                linkManager.unlinkAccount(target.getUniqueId());
                sender.sendMessage(messages.getMessage("admin.unlinked").replace("{player}", args[0]));
                return true;
            }
            case "listlinks": {
                Map<UUID, String> links = linkManager.getAllLinks();
                sender.sendMessage(messages.getMessage("admin.list_header").replace("{count}", String.valueOf(links.size())));
                for (Map.Entry<UUID, String> entry : links.entrySet()) {
                    // getName can be null for a UUID the server has never seen; the raw UUID
                    // string is shown in that case.
                    String name = Bukkit.getOfflinePlayer(entry.getKey()).getName();
                    sender.sendMessage(messages.getMessage("admin.list_entry")
                            .replace("{player}", name != null ? name : entry.getKey().toString())
                            .replace("{discord}", plugin.getDiscordManager().getUserTag(entry.getValue())));
                }
                return true;
            }
            case "clearcode": {
                if (args.length != 1) {
                    sender.sendMessage(messages.getMessage("usage.clearcode"));
                    return true;
                }
                // A code may sit in either of two maps: one owned by a Discord id, read by
                // getCodeOwner, or one owned by a player, read by getPlayerByCode. It counts as
                // missing only if neither lookup finds it.
                if (linkManager.getCodeOwner(args[0]) == null && linkManager.getPlayerByCode(args[0]) == null) {
                    sender.sendMessage(messages.getMessage("admin.code_not_found").replace("{code}", args[0]));
                    return true;
                }
                // removeCode takes the same string whichever map held the code.
                linkManager.removeCode(args[0]);
                sender.sendMessage(messages.getMessage("admin.code_cleared").replace("{code}", args[0]));
                return true;
            }
            case "activecodes": {
                Map<String, String> discordCodes = linkManager.getAllDiscordCodes();
                Map<String, UUID> webCodes = linkManager.getAllCodes();
                // The no_codes message is sent only when both maps are empty. Otherwise the header
                // is sent and Discord codes are listed before web codes.
                if (discordCodes.isEmpty() && webCodes.isEmpty()) {
                    sender.sendMessage(messages.getMessage("admin.no_codes"));
                    return true;
                }
                sender.sendMessage(messages.getMessage("admin.codes_header"));
                for (Map.Entry<String, String> entry : discordCodes.entrySet()) {
                    // The timestamp is looked up by the Discord id, not by the code, and a missing
                    // timestamp shows an age of 0. Example: a code made 95000 ms ago gives 95000 /
                    // 1000 = 95 seconds.
                    Long time = linkManager.getCodeTimestamp(entry.getValue());
                    long seconds = time != null ? (System.currentTimeMillis() - time) / 1000 : 0;
                    sender.sendMessage(messages.getMessage("admin.code_discord")
                            .replace("{code}", entry.getKey())
                            .replace("{discord}", plugin.getDiscordManager().getUserTag(entry.getValue()))
                            .replace("{seconds}", String.valueOf(seconds)));
                }
                // Web codes are listed without an age, showing only the code and the owner's name,
                // or the UUID when no name is known.
                for (Map.Entry<String, UUID> entry : webCodes.entrySet()) {
                    String name = Bukkit.getOfflinePlayer(entry.getValue()).getName();
                    sender.sendMessage(messages.getMessage("admin.code_web")
                            .replace("{code}", entry.getKey())
                            .replace("{player}", name != null ? name : entry.getValue().toString()));
                }
                return true;
            }
        }
        return true;
    }
}
