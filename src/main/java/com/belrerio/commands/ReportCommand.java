/*
 * Routes one chat message into the report system through three branches, and the first that
 * applies wins. An admin's message becomes a reply in the report they watch. Otherwise it is added
 * to the player's own open report, or else it starts a new report with a Discord ticket channel. A
 * message added to an existing report is stored through ReportManager.addMessage, copied to the
 * report's Discord channel, and refreshes the scoreboards of that report's watchers.
 */
package com.belrerio.commands;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.managers.Report;
import com.belrerio.managers.ReportManager;
import com.belrerio.utils.MessageManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /rapor <mesaj>: an admin watching another player's report answers in it; a player with an open
 * report adds to it; otherwise a new report and its Discord ticket channel are created.
 */
public class ReportCommand implements CommandExecutor {

    private final DiscordLinkPlugin plugin;

    public ReportCommand(DiscordLinkPlugin plugin) {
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
        if (args.length == 0) {
            player.sendMessage(messages.getMessage("usage.rapor"));
            return true;
        }
        // All arguments joined with spaces form the message; with no arguments the usage text is
        // shown instead.
        String message = String.join(" ", args);
        UUID uuid = player.getUniqueId();
        ReportManager reportManager = plugin.getReportManager();

        // Admin izlediği rapora yanıt veriyor
        Integer watchingId = plugin.getReportScoreboard().getWatchingReportId(uuid);
        if (watchingId != null && player.hasPermission("rapor.admin")) {
            Report watched = reportManager.getReport(watchingId);
            // The watched report must still be open and belong to someone else. An admin watching
            // their own report falls through and is treated as a player adding to it.
            if (watched != null && watched.isOpen() && !watched.getPlayerUuid().equals(uuid)) {
                String line = "§c" + player.getName() + "§7: §f" + message;
                // The line is stored with the flag true, where player messages pass false. The
                // stored line carries § colour codes, while the Discord copy uses bold markdown
                // instead.
                reportManager.addMessage(watched.getReportId(), line, true);
                Player owner = Bukkit.getPlayer(watched.getPlayerUuid());
                // The owner sees the reply in chat only when online, but it is stored and sent to
                // Discord either way.
                if (owner != null && owner.isOnline()) {
                    owner.sendMessage("§a[Destek] " + line);
                }
                // The two null callbacks mean the admin is told nothing about the outcome of the
                // Discord send.
                plugin.getDiscordManager().sendChannelMessage(watched.getDiscordChannelId(),
                        "**" + player.getName() + "**: " + message, null, null);
                plugin.getReportScoreboard().refreshWatchers(watched.getReportId());
                player.sendMessage(messages.getMessage("report.admin_reply_sent")
                        .replace("{id}", String.valueOf(watched.getReportId())));
                return true;
            }
        }

        // Oyuncunun açık raporuna mesaj ekle
        Report active = reportManager.getPlayerActiveReport(uuid);
        if (active == null) {
            // When no active report is recorded, the first open one is found and recorded with
            // syncActiveReport, so later messages reach it directly.
            active = reportManager.findFirstOpenReport(uuid);
            if (active != null) reportManager.syncActiveReport(uuid, active.getReportId());
        }
        // An active report that is already closed skips this branch, and a new report is created
        // below.
        if (active != null && active.isOpen()) {
            reportManager.addMessage(active.getReportId(), player.getName() + ": " + message, false);
            // Only player messages are counted in the ticket statistics; the admin replies above
            // are not.
            plugin.getTicketStatistics().recordPlayerMessage();
            plugin.getDiscordManager().sendChannelMessage(active.getDiscordChannelId(),
                    "**" + player.getName() + "**: " + message, null, null);
            plugin.getReportScoreboard().refreshWatchers(active.getReportId());
            // The scoreboard is switched to this report only if the player is not watching one
            // already, so an existing view is not replaced.
            if (plugin.getReportScoreboard().getWatchingReportId(uuid) == null) {
                plugin.getReportScoreboard().showScoreboard(player, active.getReportId());
            }
            player.sendMessage(messages.getMessage("report.message_added")
                    .replace("{id}", String.valueOf(active.getReportId())));
            return true;
        }

        // Yeni rapor
        Report report = reportManager.createReport(uuid, player.getName(), message);
        plugin.getDiscordManager().createTicketChannel(report, message);
        player.sendMessage(messages.getMessage("report.created").replace("{id}", String.valueOf(report.getReportId())));
        return true;
    }
}
