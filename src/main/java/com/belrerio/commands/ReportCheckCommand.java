/*
 * Builds a chest GUI from ReportManager.getOpenReports, with one paper item per report. Each item
 * is named with the report id and lists the reporter and the first message in its lore. The id is
 * also kept in the item's persistent data under report_id, so a click handler can read it without
 * parsing text. Slots left over are filled with grey glass panes.
 */
package com.belrerio.commands;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.managers.Report;
import com.belrerio.utils.MessageManager;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * /raporcheck: opens the GUI of open reports; PlayerEventListener handles the clicks by title and
 * the report_id stored in each item.
 */
public class ReportCheckCommand implements CommandExecutor {

    private final DiscordLinkPlugin plugin;

    public ReportCheckCommand(DiscordLinkPlugin plugin) {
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
        // This command uses the rapor.admin permission, not discordlink.admin. The check runs
        // after the player test, so the console always gets player_only.
        if (!player.hasPermission("rapor.admin")) {
            player.sendMessage(messages.getMessage("general.no_permission"));
            return true;
        }
        List<Report> reports = plugin.getReportManager().getOpenReports();
        // An empty list returns early, which also keeps the size formula from giving an inventory
        // of 0 slots.
        if (reports.isEmpty()) {
            player.sendMessage(messages.getMessage("report.no_open_reports"));
            return true;
        }

        // 9'un katı, en fazla 54 slot
        int size = Math.min(54, (reports.size() + 8) / 9 * 9);
        // For the size above, 10 reports give (10 + 8) / 9 * 9 = 18 slots and 9 reports give 9.
        // With 60 reports the size is capped at 54, so only the first 54 are shown.
        Inventory inv = Bukkit.createInventory(null, size, "§6§lAçık Destek Talepleri");
        // The key is namespaced to this plugin, so code reading the id back must build the same
        // plugin and report_id pair.
        NamespacedKey key = new NamespacedKey(plugin, "report_id");

        // The i < size bound stops the loop at 54 items when there are more reports than slots.
        for (int i = 0; i < reports.size() && i < size; i++) {
            Report report = reports.get(i);
            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName("§e§lRapor #" + report.getReportId());
            meta.setLore(Arrays.asList(
                    messages.getMessage("gui.player").replace("{player}", report.getPlayerName()),
                    messages.getMessage("gui.message").replace("{message}", String.valueOf(report.getInitialMessage())),
                    "",
                    messages.getMessage("gui.click")));
            meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, report.getReportId());
            item.setItemMeta(meta);
            inv.setItem(i, item);
        }

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        // Filling starts right after the last report item. When there are more reports than slots,
        // the start is past size and nothing is filled.
        for (int i = reports.size(); i < size; i++) {
            inv.setItem(i, filler);
        }

        player.openInventory(inv);
        return true;
    }
}
