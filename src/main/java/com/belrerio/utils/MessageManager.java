package com.belrerio.utils;

import com.belrerio.core.DiscordLinkPlugin;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads messages_<language>.yml (language: tr or en) from the data folder, with the jar's copy as
 * defaults, and turns & colour codes into §.
 */
public class MessageManager {

    private final DiscordLinkPlugin plugin;
    private FileConfiguration messages;

    public MessageManager(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    public void reloadMessages() {
        String fileName = "messages_" + plugin.getConfig().getString("language", "tr").toLowerCase() + ".yml";
        // Bilinmeyen dil: Türkçe dosya kullanılır
        if (plugin.getResource(fileName) == null) {
            fileName = "messages_tr.yml";
        }
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            plugin.saveResource(fileName, false);
        }
        messages = YamlConfiguration.loadConfiguration(file);

        // Jar'daki dosya varsayılan değerler (yeni eklenen anahtarlar için)
        InputStream defaults = plugin.getResource(fileName);
        if (defaults != null) {
            messages.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public FileConfiguration getMessages() {
        return messages;
    }

    public String getMessage(String key) {
        return translateColors(messages.getString(key, key));
    }

    public String translateColors(String text) {
        if (text == null) return "";
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }

    /**
     * "#2C8888" -> Color; a missing or bad value gives the default embed colour #2C8888.
     */
    public Color parseHexColorToAwt(String hex) {
        try {
            return Color.decode(hex.trim());
        } catch (RuntimeException e) {
            return new Color(0x2C8888);
        }
    }
}
