/*
 * Forwards player joins and quits to the plugin's report scoreboard and handles clicks in the
 * open-reports GUI. When a player with the rapor.admin permission clicks a report item, the
 * handler finds the report id, closes the inventory, shows the admin scoreboard for that report
 * and records the player as following it. The id comes from the item's persistent data under the
 * plugin-namespaced key report_id or, failing that, is parsed from the item's display name.
 */
package com.belrerio.listeners;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.managers.Report;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class PlayerEventListener implements Listener {

    private final DiscordLinkPlugin plugin;

    public PlayerEventListener(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    // ═══════════════════════════════════════════════════════════════
    // 1. OYUNCU GİRİŞİ
    // ═══════════════════════════════════════════════════════════════

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Small delay to ensure everything is loaded
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The scoreboard lookup runs one tick after the join, inside the task, and is skipped
            // when the plugin has no report scoreboard.
            if (plugin.getReportScoreboard() != null) {
                plugin.getReportScoreboard().handlePlayerJoin(event.getPlayer());
            }
        }, 1L);
    }

    // ═══════════════════════════════════════════════════════════════
    // 2. OYUNCU ÇIKIŞI - Temizlik
    // ═══════════════════════════════════════════════════════════════

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Same null guard as on join, but here the call runs at once rather than a tick later.
        if (plugin.getReportScoreboard() != null) {
            plugin.getReportScoreboard().handlePlayerQuit(event.getPlayer());
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // 3. ENVANTER TIKLAMA - Rapor Takibi
    // ═══════════════════════════════════════════════════════════════

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player))
            return;

        String title = event.getView().getTitle();

        // Check if it's our reports GUI (supports legacy colors)
        if (!title.startsWith("§6§lAçık Destek Talepleri")) {
            return;
        }

        // Cancelled before the permission check, so no player can move items in this GUI, admin or
        // not; the title prefix, colour codes included, is the only test that marks an inventory
        // as the reports GUI.
        event.setCancelled(true); // Prevent taking items

        Player player = (Player) event.getWhoClicked();

        // Check permission
        if (!player.hasPermission("rapor.admin")) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        // Clicks on empty slots end here; gray stained glass panes are then skipped as filler.
        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }

        // Ignore filler items
        if (clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) {
            return;
        }

        // Get report ID from item meta using PersistentDataContainer
        ItemMeta meta = clicked.getItemMeta();
        if (meta == null)
            return;

        PersistentDataContainer container = meta.getPersistentDataContainer();
        NamespacedKey key = new NamespacedKey(plugin, "report_id");

        // -1 means no id was found; both lookup branches leave it unchanged when they fail, and it
        // is checked further down.
        int reportId = -1;

        // 1. Try getting from PDC (Preferred)
        if (container.has(key, PersistentDataType.INTEGER)) {
            // The display-name branch is only tried when the item has no INTEGER value under this
            // key.
            reportId = container.get(key, PersistentDataType.INTEGER);
        }
        // 2. Fallback: Try parsing from Display Name
        else if (meta.getDisplayName() != null) {
            String displayName = meta.getDisplayName();
            if (displayName.contains("Rapor #")) {
                try {
                    // indexOf takes the first '#' anywhere in the name. Example: "§eRapor #42§7
                    // open" gives "42§7 open", whose first space-separated word is "42§7", and
                    // stripping the colour code leaves 42.
                    String idPart = displayName.substring(displayName.indexOf("#") + 1);
                    // Take the first word after '#' and strip color codes
                    String numberOnly = idPart.split(" ")[0].replaceAll("(?i)§[0-9a-fk-or]", "").trim();
                    reportId = Integer.parseInt(numberOnly);
                } catch (NumberFormatException e) {
                    // A non-numeric word after '#' leaves reportId at -1, which leads to the info
                    // log line at the end.
                    plugin.getLogger().warning("Failed to parse report ID from display name: " + displayName);
                }
            }
        }

        if (reportId != -1) {
            // Get fresh report data to ensure status is up to date
            Report report = plugin.getReportManager().getReport(reportId);

            // The report is looked up again at click time, so an item for a report that was closed
            // after the GUI was built gets the error message instead.
            if (report != null && report.isOpen()) {
                // Order: close the inventory, show the admin scoreboard, then store this player's
                // followed report id.
                player.closeInventory();

                // Show scoreboard
                plugin.getReportScoreboard().showScoreboard(player, reportId, true); // true = is Admin

                // Set player as watching this report
                plugin.getReportScoreboard().setPlayerReportId(player.getUniqueId(), reportId);

                player.sendMessage("§a§l✓ §aRapor #" + reportId + " takip ediliyor!");
                player.sendMessage("§7Admin mod scoreboard aktif.");
                player.sendMessage("§7Mesaj göndermek için: §e/rapor <mesaj>");
            } else {
                player.sendMessage("§cBu rapor artık mevcut değil veya kapalı!");
            }
        } else {
            // Debugging help
            plugin.getLogger()
                    .info("No report ID found for clicked item. Display name: "
                            + (meta.hasDisplayName() ? meta.getDisplayName() : "N/A"));
        }
    }
}
