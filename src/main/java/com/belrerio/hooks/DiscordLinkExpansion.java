/*
 * Exposes link and report data to PlaceholderAPI under the discordlink identifier, answering
 * is_linked, discord_id and active_reports case-insensitively from the plugin's link and report
 * managers.
 */
package com.belrerio.hooks;

import com.belrerio.core.DiscordLinkPlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class DiscordLinkExpansion extends PlaceholderExpansion {

    private final DiscordLinkPlugin plugin;

    public DiscordLinkExpansion(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "discordlink";
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "ExampleDev";
    }

    @NotNull
    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Even active_reports, which needs no player, returns an empty string when no player is
        // given.
        if (player == null) return "";

        if (params.equalsIgnoreCase("is_linked")) {
            return plugin.getLinkManager().isLinked(player.getUniqueId()) ? "Eşleşmiş" : "Eşleşmemiş";
        }

        if (params.equalsIgnoreCase("discord_id")) {
            String discordId = plugin.getLinkManager().getDiscordId(player.getUniqueId());
            return discordId != null ? discordId : "Yok";
        }

        if (params.equalsIgnoreCase("active_reports")) {
            return String.valueOf(plugin.getReportManager().getOpenReports().size());
        }

        // Null marks any other parameter as unknown to PlaceholderAPI.
        return null;
    }
}
