/*
 * Wraps the plugin's Bukkit configuration. reloadConfig writes the default config file if none
 * exists, reloads it from disk and caches the result, and each getter reads one key from that
 * cached copy. The constructor calls reloadConfig, so the getters work right away, and edits on
 * disk show only after another reloadConfig.
 */
package com.belrerio.managers;

import com.belrerio.core.DiscordLinkPlugin;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final DiscordLinkPlugin plugin;
    private FileConfiguration config;

    public ConfigManager(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
        reloadConfig();
    }

    public void reloadConfig() {
        plugin.saveDefaultConfig(); // Ensure config exists
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public String getClientId() {
        return config.getString("oauth2.client_id");
    }

    public String getClientSecret() {
        return config.getString("oauth2.client_secret");
    }

    public String getRedirectUri() {
        return config.getString("oauth2.redirect_uri");
    }

    /**
     * The scope falls back to "identify" and the port to 8080 when their keys are absent; the
     * other getters return null for a missing key.
     */
    public String getScope() {
        return config.getString("oauth2.scope", "identify");
    }

    public int getSetupPort() {
        return config.getInt("setup_port", 8080);
    }

    public String getBotToken() {
        return config.getString("bot_token");
    }
    
    public String getGuildId() {
        return config.getString("guild_id");
    }
}
