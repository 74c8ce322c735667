/*
 * Builds the two chest-style setup menus for the plugin's configuration, each a fresh 54-slot
 * inventory with no holder that is opened for one player. Every button is an item whose display
 * name labels a setting and whose lore shows the value read from the plugin config when the page
 * opens, so a shown page does not update if the config changes afterwards. Secrets pass through
 * maskToken before display, and both pages put the apply button in slot 49.
 */
package com.belrerio.gui;

import com.belrerio.core.DiscordLinkPlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SetupGUI {
    private final DiscordLinkPlugin plugin;

    public SetupGUI(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opening always starts on the basic page.
     */
    public void open(Player player) {
        openPage1(player);
    }

    public void openPage1(Player player) {
        // The two pages use different titles, so the menu being shown can be told apart by its
        // title string.
        Inventory inv = Bukkit.createInventory(null, 54, "CDiscord Setup");

        // The § codes are Minecraft formatting colours, such as §e yellow names, §7 grey lore and
        // §a green hints; the empty lore string adds a blank line between value and hint.
        inv.setItem(11, createItem(Material.NAME_TAG, "§eBot Token",
                "§7Current: " + maskToken(plugin.getConfig().getString("bot_token")), "", "§aClick to edit"));
        // Keys read without a default, like guild_id here, render as the text "null" when missing,
        // since a null String is concatenated.
        inv.setItem(13, createItem(Material.OAK_SIGN, "§eGuild ID",
                "§7Current: " + plugin.getConfig().getString("guild_id"), "", "§aClick to edit"));
        inv.setItem(15, createItem(Material.PAPER, "§eBot Activity",
                "§7Current: " + plugin.getConfig().getString("bot_activity"), "", "§aClick to edit"));

        // Dil
        String currentLang = plugin.getConfig().getString("language", "tr").toUpperCase();
        inv.setItem(20, createItem(Material.BOOK, "§eLanguage",
                "§7Current: §6" + currentLang, "", "§aClick to toggle TR/EN"));

        boolean logsEnabled = plugin.getConfig().getBoolean("logs_enabled", true);
        // Toggle settings switch the icon itself: lime dye when true, grey dye when false, with
        // logs treated as enabled if the key is absent.
        inv.setItem(22, createItem(logsEnabled ? Material.LIME_DYE : Material.GRAY_DYE,
                "§eLogs Enabled", "§7Current: " + (logsEnabled ? "§aEnabled" : "§cDisabled"), "", "§aClick to toggle"));

        inv.setItem(24, createItem(Material.BOOKSHELF, "§eLog Channel ID",
                "§7Current: " + plugin.getConfig().getString("log_channel_id", "Not set"), "", "§aClick to edit"));

        inv.setItem(29, createItem(Material.CHEST, "§eTicket Category ID",
                "§7Current: " + plugin.getConfig().getString("ticket_category_id"), "", "§aClick to edit"));
        inv.setItem(31, createItem(Material.ENDER_CHEST, "§eClosed Ticket Category ID",
                "§7Current: " + plugin.getConfig().getString("closed_ticket_category_id"), "", "§aClick to edit"));
        inv.setItem(33, createItem(Material.BARREL, "§eArchive Category ID",
                "§7Current: " + plugin.getConfig().getString("archive_category_id"), "", "§aClick to edit"));

        inv.setItem(38, createItem(Material.IRON_HELMET, "§eSupport Role ID",
                "§7Current: " + plugin.getConfig().getString("support_role_id"), "", "§aClick to edit"));
        inv.setItem(42, createItem(Material.GOLDEN_HELMET, "§eAdmin User ID",
                "§7Current: " + plugin.getConfig().getString("admin_discord_id"), "", "§aClick to edit"));

        // Slot 50, next to the apply button at 49, is labelled as the way to the advanced page.
        inv.setItem(50, createItem(Material.ARROW, "§b§lAdvanced Settings ➡",
                "§7OAuth2, Transcript, Database"));

        inv.setItem(49, createItem(Material.EMERALD_BLOCK, "§a§lAPPLY & RELOAD", "§7Click to save config and", "§7restart the bot."));

        player.openInventory(inv);
    }

    public void openPage2(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, "CDiscord Setup - Advanced");

        // Slots 10, 19 and 28 hold section headers with no click hint, each starting the OAuth2,
        // transcript or database row.
        inv.setItem(10, createItem(Material.TRIPWIRE_HOOK, "§d§lOAuth2 Settings", "§7Discord account linking"));
        // With the default empty string the client ID shows "****", because maskToken treats
        // length 0 as at most 10.
        inv.setItem(11, createItem(Material.NAME_TAG, "§eOAuth2 Client ID",
                "§7Current: " + maskToken(plugin.getConfig().getString("oauth2.client_id", "")), "", "§aClick to edit"));
        inv.setItem(12, createItem(Material.PAPER, "§eOAuth2 Client Secret",
                "§7Current: " + maskToken(plugin.getConfig().getString("oauth2.client_secret", "")), "", "§aClick to edit"));
        inv.setItem(13, createItem(Material.OAK_SIGN, "§eOAuth2 Redirect URI",
                "§7Current: " + plugin.getConfig().getString("oauth2.redirect_uri", "Not set"), "", "§aClick to edit"));
        inv.setItem(14, createItem(Material.BOOK, "§eOAuth2 Scope",
                "§7Current: " + plugin.getConfig().getString("oauth2.scope", "identify guilds"), "", "§aClick to edit"));

        inv.setItem(19, createItem(Material.WRITABLE_BOOK, "§e§lTranscript Settings", "§7Ticket transcript web viewer"));
        boolean transcriptEnabled = plugin.getConfig().getBoolean("transcript.enabled", true);
        inv.setItem(20, createItem(transcriptEnabled ? Material.LIME_DYE : Material.GRAY_DYE,
                "§eTranscript Enabled", "§7Current: " + (transcriptEnabled ? "§aEnabled" : "§cDisabled"), "", "§aClick to toggle"));
        inv.setItem(21, createItem(Material.COMPASS, "§eTranscript Port",
                "§7Current: §6" + plugin.getConfig().getInt("transcript.port", 8082), "", "§aClick to edit"));
        inv.setItem(22, createItem(Material.MAP, "§eTranscript Base URL",
                "§7Current: " + plugin.getConfig().getString("transcript.base_url", "Not set"), "", "§aClick to edit"));
        inv.setItem(23, createItem(Material.CLOCK, "§eToken Expiry (hours)",
                "§7Current: §6" + plugin.getConfig().getInt("transcript.token_expiry_hours", 48), "", "§aClick to edit"));

        inv.setItem(28, createItem(Material.CHEST_MINECART, "§6§lDatabase Settings", "§7MySQL multi-server sync"));
        boolean dbEnabled = plugin.getConfig().getBoolean("database.enabled", false);
        inv.setItem(29, createItem(dbEnabled ? Material.LIME_DYE : Material.GRAY_DYE,
                "§eDatabase Enabled", "§7Current: " + (dbEnabled ? "§aEnabled" : "§cDisabled"), "", "§aClick to toggle"));
        inv.setItem(30, createItem(Material.IRON_INGOT, "§eDB Host",
                "§7Current: " + plugin.getConfig().getString("database.host", "localhost"), "", "§aClick to edit"));
        inv.setItem(31, createItem(Material.GOLD_INGOT, "§eDB Port",
                "§7Current: §6" + plugin.getConfig().getInt("database.port", 3306), "", "§aClick to edit"));
        inv.setItem(32, createItem(Material.DIAMOND, "§eDB Name",
                "§7Current: " + plugin.getConfig().getString("database.database", "cdiscord"), "", "§aClick to edit"));
        inv.setItem(33, createItem(Material.EMERALD, "§eDB User",
                "§7Current: " + plugin.getConfig().getString("database.user", "root"), "", "§aClick to edit"));
        // The database password is masked like the bot token, while host, user, name and prefix
        // are shown in full.
        inv.setItem(34, createItem(Material.REDSTONE, "§eDB Password",
                "§7Current: " + maskToken(plugin.getConfig().getString("database.password", "")), "", "§aClick to edit"));
        inv.setItem(35, createItem(Material.LAPIS_LAZULI, "§eDB Table Prefix",
                "§7Current: " + plugin.getConfig().getString("database.table-prefix", "dl_"), "", "§aClick to edit"));

        // The back arrow uses slot 48, leaving 49 for apply in the same spot as on the basic page.
        inv.setItem(48, createItem(Material.ARROW, "§c§l⬅ Back to Main", "§7Return to basic settings"));
        inv.setItem(49, createItem(Material.EMERALD_BLOCK, "§a§lAPPLY & RELOAD", "§7Click to save config and", "§7restart the bot."));

        player.openInventory(inv);
    }

    /**
     * Wraps a material in an item with a coloured display name and one lore line per vararg, in
     * order; passing no lore strings yields an empty lore list.
     */
    private ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);

        List<String> loreList = new ArrayList<>();
        for (String s : lore) {
            loreList.add(s);
        }
        meta.setLore(loreList);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Null or values of at most 10 characters become "****". Longer values show the first and
     * last five characters. A 20-character value shows 5 + "..." + 5.
     */
    private String maskToken(String token) {
        // For an 11-character value the two five-character slices cover ten of its eleven
        // characters, hiding only the middle one.
        if (token == null || token.length() <= 10) return "****";
        return token.substring(0, 5) + "..." + token.substring(token.length() - 5);
    }
}
