/*
 * Drives a two-page in-game setup GUI that edits the plugin config. A click is handled only when
 * the title names a setup page and the top inventory is the exact object last remembered for that
 * player, so each path that opens a page calls rememberOpenInventory right after. A slot either
 * starts a chat edit, toggles a setting then saves and reopens the page, switches page, or saves
 * everything and reloads the Discord bot. A chat edit closes the GUI and waits for the player's
 * next chat message, whose value is written and saved by tasks on the main server thread before
 * the GUI reopens.
 */
package com.belrerio.listeners;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.gui.SetupGUI;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;

public class SetupListener implements Listener {

    private final DiscordLinkPlugin plugin;
    private final SetupGUI gui;
    /**
     * Maps a player to the config key waiting for chat input. The entry is removed by the next
     * chat message from that player, on the asynchronous chat thread.
     */
    private final Map<UUID, String> editingPlayers = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Top inventory last opened per player; an entry is removed when the player leaves the GUI for
     * a chat edit or a reload, and replaced whenever a page is reopened.
     */
    private final Map<UUID, Inventory> openSetupInventories = new HashMap<>();

    public SetupListener(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
        this.gui = new SetupGUI(plugin);
    }

    public void openGui(Player player) {
        gui.open(player);
        // Must come after gui.open so that getOpenInventory returns the newly opened view.
        rememberOpenInventory(player);
    }

    private void rememberOpenInventory(Player player) {
        // The top inventory is stored rather than the view because the click check compares it by
        // reference.
        openSetupInventories.put(player.getUniqueId(), player.getOpenInventory().getTopInventory());
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();

        if (!title.equals("CDiscord Setup") && !title.equals("CDiscord Setup - Advanced")) {
            return;
        }

        // Reference comparison: an inventory with a matching title that is not the remembered one
        // fails here, and the click is left uncancelled.
        if (openSetupInventories.get(event.getWhoClicked().getUniqueId()) != event.getView().getTopInventory()) {
            return;
        }

        if (title.equals("CDiscord Setup")) {
            handlePage1Click(event);
        } else if (title.equals("CDiscord Setup - Advanced")) {
            handlePage2Click(event);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // PAGE 1 CLICK HANDLER
    // ═══════════════════════════════════════════════════════════════

    private void handlePage1Click(InventoryClickEvent event) {
        // Every click in a remembered page is cancelled, so items cannot be taken out, even from
        // slots with no action.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player))
            return;
        Player player = (Player) event.getWhoClicked();
        int slot = event.getSlot();

        String editingKey = null;
        String editingName = null;

        // Chat-input slots are matched first; a slot found here returns before the toggle switch
        // below, and a slot in neither switch does nothing.
        switch (slot) {
            // === INPUT SLOTS (Chat) ===
            case 11: // Bot Token
                editingKey = "bot_token";
                editingName = "Bot Token";
                break;
            case 13: // Guild ID
                editingKey = "guild_id";
                editingName = "Guild ID";
                break;
            case 15: // Bot Activity
                editingKey = "bot_activity";
                editingName = "Bot Activity";
                break;
            case 24: // Log Channel ID
                editingKey = "log_channel_id";
                editingName = "Log Channel ID";
                break;
            case 29: // Ticket Category ID (Active)
                editingKey = "ticket_category_id";
                editingName = "Ticket Category ID";
                break;
            case 31: // Closed Category ID
                editingKey = "closed_ticket_category_id";
                editingName = "Closed Category ID";
                break;
            case 33: // Archive Category ID
                editingKey = "archive_category_id";
                editingName = "Archive Category ID";
                break;
            case 38: // Support Role ID
                editingKey = "support_role_id";
                editingName = "Support Role ID";
                break;
            case 42: // Admin User ID
                editingKey = "admin_discord_id";
                editingName = "Admin User ID";
                break;
        }

        if (editingKey != null) {
            startEditing(player, editingKey, editingName);
            return;
        }

        // === TOGGLES & ACTIONS ===
        switch (slot) {
            case 20: // Language
                String currentLang = plugin.getConfig().getString("language", "tr");
                // Switches between tr and en only; any value other than tr, such as en or an
                // unknown code, becomes tr.
                String nextLang = currentLang.equalsIgnoreCase("tr") ? "en" : "tr";
                plugin.getConfig().set("language", nextLang);
                plugin.saveConfig();
                // Messages are reloaded after the save so that the refreshed page uses the new
                // language.
                plugin.getMessageManager().reloadMessages(); // Reload messages for new language
                player.sendMessage("§aLanguage changed to: §e" + nextLang.toUpperCase());
                gui.openPage1(player); // Refresh
                rememberOpenInventory(player);
                break;

            case 22: // Logs Toggle
                // An absent key counts as enabled, so the first click writes false; the message
                // below shows !currentLogs, the value just written.
                boolean currentLogs = plugin.getConfig().getBoolean("logs_enabled", true);
                plugin.getConfig().set("logs_enabled", !currentLogs);
                plugin.saveConfig();
                player.sendMessage("§aLogs are now: " + (!currentLogs ? "§aENABLED" : "§cDISABLED"));
                gui.openPage1(player);
                rememberOpenInventory(player);
                break;

            case 49: // SAVE & RELOAD
                applyAndReload(player);
                break;

            case 50: // Next Page
                // Switching pages replaces the remembered inventory, since the click check for
                // page 2 needs its new top inventory.
                gui.openPage2(player);
                rememberOpenInventory(player);
                break;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // PAGE 2 CLICK HANDLER
    // ═══════════════════════════════════════════════════════════════

    private void handlePage2Click(InventoryClickEvent event) {
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player))
            return;
        Player player = (Player) event.getWhoClicked();
        int slot = event.getSlot();

        String editingKey = null;
        String editingName = null;

        switch (slot) {
            case 11: // OAuth2 Client ID
                editingKey = "oauth2.client_id";
                editingName = "OAuth2 Client ID";
                break;
            case 12: // OAuth2 Secret
                editingKey = "oauth2.client_secret";
                editingName = "OAuth2 Client Secret";
                break;
            case 13: // OAuth2 Redirect
                editingKey = "oauth2.redirect_uri";
                editingName = "OAuth2 Redirect URI";
                break;
            case 14: // OAuth2 Scope
                editingKey = "oauth2.scope";
                editingName = "OAuth2 Scope";
                break;
            // The two .port keys and token expiry are the ones onChat parses as integers; every
            // other key is stored as the typed text.
            case 21: // Transcript Port
                editingKey = "transcript.port";
                editingName = "Transcript Port";
                break;
            case 22: // Transcript Base URL
                editingKey = "transcript.base_url";
                editingName = "Transcript Base URL";
                break;
            case 23: // Token Expiry
                editingKey = "transcript.token_expiry_hours";
                editingName = "Token Expiry (hours)";
                break;
            case 30: // DB Host
                editingKey = "database.host";
                editingName = "DB Host";
                break;
            case 31: // DB Port
                editingKey = "database.port";
                editingName = "DB Port";
                break;
            case 32: // DB Name
                editingKey = "database.database";
                editingName = "DB Name";
                break;
            case 33: // DB User
                editingKey = "database.user";
                editingName = "DB User";
                break;
            case 34: // DB Password
                editingKey = "database.password";
                editingName = "DB Password";
                break;
            case 35: // Table Prefix
                editingKey = "database.table-prefix";
                editingName = "DB Table Prefix";
                break;
        }

        if (editingKey != null) {
            startEditing(player, editingKey, editingName);
            return;
        }

        // === TOGGLES & ACTIONS ===
        switch (slot) {
            case 20: // Transcript Toggle
                boolean transcriptEnabled = plugin.getConfig().getBoolean("transcript.enabled", true);
                plugin.getConfig().set("transcript.enabled", !transcriptEnabled);
                plugin.saveConfig();
                player.sendMessage("§aTranscript is now: " + (!transcriptEnabled ? "§aENABLED" : "§cDISABLED"));
                gui.openPage2(player);
                rememberOpenInventory(player);
                break;

            case 29: // Database Toggle
                // Unlike the transcript toggle, a missing database.enabled counts as false, so the
                // first click turns it on.
                boolean dbEnabled = plugin.getConfig().getBoolean("database.enabled", false);
                plugin.getConfig().set("database.enabled", !dbEnabled);
                plugin.saveConfig();
                player.sendMessage("§aDatabase is now: " + (!dbEnabled ? "§aENABLED" : "§cDISABLED"));
                gui.openPage2(player);
                rememberOpenInventory(player);
                break;

            case 48: // Back
                gui.openPage1(player);
                rememberOpenInventory(player);
                break;

            case 49: // SAVE & RELOAD
                applyAndReload(player);
                break;
        }
    }

    private void startEditing(Player player, String key, String name) {
        // Closing and forgetting the inventory first means no page handler accepts clicks while
        // the player is typing.
        player.closeInventory();
        openSetupInventories.remove(player.getUniqueId());
        // Replaces any earlier pending key for this player, so only the most recently clicked
        // field is edited.
        editingPlayers.put(player.getUniqueId(), key);
        player.sendMessage("§aEditing: §e" + name);
        player.sendMessage("§7Type the new value in chat. Type 'cancel' to cancel.");
    }

    private void applyAndReload(Player player) {
        player.closeInventory();
        openSetupInventories.remove(player.getUniqueId());
        player.sendMessage("§aReloading plugin and restarting bot...");

        // Persist in-memory changes, then reload from disk
        plugin.saveConfig();
        // Saved before reloading so in-memory edits are on disk when the config is read back; the
        // Discord manager reload then runs against the reloaded config.
        plugin.reloadConfig();

        plugin.getDiscordManager().reload(); // Restarts bot

        player.sendMessage("§aDone!");
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // Players with no pending edit chat normally, and their event is left untouched.
        if (!editingPlayers.containsKey(event.getPlayer().getUniqueId()))
            return;

        Player player = event.getPlayer();
        // Removing the key before validating makes it good for this one message, whatever the
        // message says.
        String key = editingPlayers.remove(player.getUniqueId());
        String value = event.getMessage();

        event.setCancelled(true); // Don't broadcast

        // Matches cancel in any letter case; the chat event is already cancelled, so the word is
        // not broadcast, and the GUI reopens on the main thread with nothing changed.
        if (value.equalsIgnoreCase("cancel")) {
            player.sendMessage("§cCancelled.");
            // Re-open gui
            plugin.getServer().getScheduler().runTask(plugin, () -> openGui(player));
            return;
        }

        // Validate and Save
        if (key.endsWith(".port") || key.equals("transcript.token_expiry_hours")) {
            try {
                int numVal = Integer.parseInt(value);
                plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getConfig().set(key, numVal));
            } catch (NumberFormatException e) {
                player.sendMessage("§cInvalid number! Please try again.");
                return;
            }
        } else {
            // Other keys store the raw message as typed, with no trimming.
            plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getConfig().set(key, value));
        }

        // Chat arrives off the main thread, so the config is changed and saved on it.
        plugin.getServer().getScheduler().runTask(plugin, plugin::saveConfig);
        // Sent at once from the chat thread, before the queued set and save tasks have run; the
        // save task is queued after the set task.
        player.sendMessage("§aUpdated " + key + " to: " + value);

        // Re-open GUI on sync thread
        plugin.getServer().getScheduler().runTask(plugin, () -> openGui(player));
    }
}
