/*
 * Picks one open report and hands it to DiscordManager.closeTicket with the closer's name. With an
 * id argument, that report is chosen; players need rapor.admin for this, the console does not.
 * Without an id, a player's report is, in order: the report on their scoreboard (admins only),
 * their active report, then their first open report. The console must give an id.
 */
package com.belrerio.commands;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.managers.Report;
import com.belrerio.managers.ReportManager;
import com.belrerio.utils.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /raporkapat [id]: closes the report an admin watches or the player's own open report; with an id
 * (admins and the console) that report.
 */
public class ReportCloseCommand implements CommandExecutor {

    private final DiscordLinkPlugin plugin;

    public ReportCloseCommand(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageManager messages = plugin.getMessageManager();
        ReportManager reportManager = plugin.getReportManager();
        Report report = null;

        if (args.length > 0) {
            // Senders that are not players, such as the console, skip the permission check.
            if (sender instanceof Player && !sender.hasPermission("rapor.admin")) {
                sender.sendMessage(messages.getMessage("general.no_permission"));
                return true;
            }
            int id;
            try {
                // A non-numeric id shows the usage text. A number with no report, or with a closed
                // report, shows not_found with the id as typed.
                id = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                sender.sendMessage(messages.getMessage("usage.raporkapat"));
                return true;
            }
            report = reportManager.getReport(id);
            if (report == null || !report.isOpen()) {
                sender.sendMessage(messages.getMessage("report.not_found").replace("{id}", args[0]));
                return true;
            }
        } else if (sender instanceof Player) {
            Player player = (Player) sender;
            // İzlenen rapor (admin), yoksa oyuncunun kendi açık raporu
            Integer watchingId = plugin.getReportScoreboard().getWatchingReportId(player.getUniqueId());
            // The watched id is ignored for non-admins. A watched report that is missing or
            // already closed falls back to the player's own report.
            if (watchingId != null && player.hasPermission("rapor.admin")) {
                report = reportManager.getReport(watchingId);
            }
            if (report == null || !report.isOpen()) {
                report = reportManager.getPlayerActiveReport(player.getUniqueId());
                // findFirstOpenReport covers players for whom no active report is recorded.
                if (report == null) report = reportManager.findFirstOpenReport(player.getUniqueId());
            }
            if (report == null || !report.isOpen()) {
                player.sendMessage(messages.getMessage("report.no_active"));
                return true;
            }
        } else {
            sender.sendMessage(messages.getMessage("usage.raporkapat"));
            return true;
        }

        // Senders that are not players are recorded as Konsol/Discord, and only they get a
        // confirmation here; this method sends a player none.
        plugin.getDiscordManager().closeTicket(report, sender instanceof Player ? sender.getName() : "Konsol/Discord");
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.getMessage("report.closed").replace("{id}", String.valueOf(report.getReportId())));
        }
        return true;
    }
}
