/*
 * Turns player joins, quits, deaths and player kills into short text lines and hands each one to
 * the plugin's batched logger. Each handler first reads its own boolean under log_events in the
 * plugin config and returns early when it is false; a missing key counts as true, so events are
 * logged unless turned off.
 */
package com.belrerio.listeners;

import com.belrerio.core.DiscordLinkPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class LogListener implements Listener {

    private final DiscordLinkPlugin plugin;

    public LogListener(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!plugin.getConfig().getBoolean("log_events.join", true))
            return;

        Player player = event.getPlayer();
        // Names are wrapped in double asterisks, which is Markdown bold.
        plugin.getBatchedLogger().log("📥 **" + player.getName() + "** joined the server.");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (!plugin.getConfig().getBoolean("log_events.quit", true))
            return;

        Player player = event.getPlayer();
        plugin.getBatchedLogger().log("📤 **" + player.getName() + "** left the server.");
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (!plugin.getConfig().getBoolean("log_events.death", true))
            return;

        Player player = event.getEntity();
        String deathMessage = event.getDeathMessage();
        // Falls back to a plain "<name> died." line when the event carries no death message.
        if (deathMessage == null) {
            deathMessage = player.getName() + " died.";
        }

        plugin.getBatchedLogger().log("☠️ " + deathMessage);
    }

    @EventHandler
    public void onKill(EntityDeathEvent event) {
        if (!plugin.getConfig().getBoolean("log_events.kill", true))
            return;

        // PlayerDeathEvent is a subclass of EntityDeathEvent, so a player killed by another player
        // yields both a death line from onDeath and a kill line here; deaths of non-player
        // entities stop at this check.
        if (!(event.getEntity() instanceof Player))
            return;

        Player victim = (Player) event.getEntity();
        Player killer = victim.getKiller();

        // getKiller is null unless another player caused the death, so mob, fall or environment
        // deaths log nothing here.
        if (killer != null) {
            plugin.getBatchedLogger().log("⚔️ **" + killer.getName() + "** killed **" + victim.getName() + "**");
        }
    }
}
