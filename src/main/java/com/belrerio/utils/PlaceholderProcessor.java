/*
 * Replaces {name} tokens in a text with live server values. process builds a fresh name-to-value
 * map through buildPlaceholders on every call, then walks each regex match and swaps in the mapped
 * value. The map draws on Bukkit's player counts, server name, MOTD, version, a reflective TPS
 * lookup and the first world's clock. It adds linked-player and open-report counts from the
 * plugin's managers when those managers are present. getAvailablePlaceholders is a separate
 * hand-written help list whose names mirror the map keys.
 */
package com.belrerio.utils;

import com.belrerio.core.DiscordLinkPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Placeholder işleyicisi
 */
public class PlaceholderProcessor {

    /**
     * Used only to reach the link and report managers while building values.
     */
    private final DiscordLinkPlugin plugin;

    // {isim} biçimindeki placeholderları yakalar
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{([^}]+)\\}");

    public PlaceholderProcessor(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Text içindeki placeholderları değiştirir
     */
    public String process(String text) {
        // Null or empty input is returned as is, so no map is built for it.
        if (text == null || text.isEmpty()) {
            return text;
        }

        // The map is built per call, so every value reflects the server state at the moment of
        // processing; nothing is cached between calls.
        Map<String, String> placeholders = buildPlaceholders();

        Matcher matcher = PLACEHOLDER_PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            // Names are lowercased before lookup, so {Players} and {PLAYERS} both hit the key
            // players. The pattern needs at least one non-brace character, so {} is never matched.
            String placeholder = matcher.group(1).toLowerCase();
            // An unknown name falls back to the whole match, leaving the token in place: with 5
            // players online, "Online {players}/{foo}" becomes "Online 5/{foo}".
            String replacement = placeholders.getOrDefault(placeholder, matcher.group(0));
            // quoteReplacement keeps any $ or backslash in a value, such as a MOTD, from being
            // read by appendReplacement as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last match; without it, anything after the final placeholder
        // would be lost.
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Tüm placeholderları oluşturur
     */
    private Map<String, String> buildPlaceholders() {
        // Each group of alias keys is filled from one computed value, so all aliases in a group
        // yield the same string within a call.
        Map<String, String> placeholders = new HashMap<>();

        // Oyuncu sayıları
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        int maxPlayers = Bukkit.getMaxPlayers();

        placeholders.put("oyuncusayisi", String.valueOf(onlinePlayers));
        placeholders.put("oyuncu_sayisi", String.valueOf(onlinePlayers));
        placeholders.put("oyuncu", String.valueOf(onlinePlayers));
        placeholders.put("players", String.valueOf(onlinePlayers));
        placeholders.put("online", String.valueOf(onlinePlayers));
        placeholders.put("cevrimici", String.valueOf(onlinePlayers));

        placeholders.put("maxoyuncu", String.valueOf(maxPlayers));
        placeholders.put("max_oyuncu", String.valueOf(maxPlayers));
        placeholders.put("maxplayers", String.valueOf(maxPlayers));

        // Sunucu bilgileri
        placeholders.put("sunucu", Bukkit.getServer().getName());
        placeholders.put("server", Bukkit.getServer().getName());
        placeholders.put("motd", Bukkit.getServer().getMotd());

        // Versiyon
        placeholders.put("version", Bukkit.getServer().getVersion());
        placeholders.put("surum", Bukkit.getServer().getVersion());

        // TPS (getTPS yoksa N/A)
        try {
            Object server = Bukkit.getServer();
            // The method is looked up by reflection so servers whose class lacks getTPS still
            // work. Any failure here, including a missing method or an unexpected return type,
            // lands in the catch and yields N/A.
            Method getTPS = server.getClass().getMethod("getTPS");
            double[] tps = (double[]) getTPS.invoke(server);
            // Only the first array element is used, formatted with one decimal place.
            placeholders.put("tps", String.format("%.1f", tps[0]));
        } catch (Exception e) {
            placeholders.put("tps", "N/A");
        }

        // Ana dünya adı ve saati
        if (!Bukkit.getWorlds().isEmpty()) {
            // Only the first world in Bukkit's list is used. When no world is loaded, the world
            // and time keys are never set, so those tokens stay literal in the output.
            placeholders.put("dunya", Bukkit.getWorlds().get(0).getName());
            placeholders.put("world", Bukkit.getWorlds().get(0).getName());

            // Saat (Minecraft saati)
            long worldTime = Bukkit.getWorlds().get(0).getTime();
            // Tick 0 is treated as 06:00: hours add 6 to the thousands of ticks and wrap at 24,
            // and minutes scale the leftover ticks to 60. For 13500 ticks, 13 + 6 = 19 and 500 *
            // 60 / 1000 = 30, giving 19:30; 18000 gives 24 % 24 = 0, so 00:00.
            int hours = (int) ((worldTime / 1000 + 6) % 24);
            int minutes = (int) (worldTime % 1000 * 60 / 1000);
            placeholders.put("zaman", String.format("%02d:%02d", hours, minutes));
            placeholders.put("time", String.format("%02d:%02d", hours, minutes));
        }

        // DiscordLink bilgileri
        if (plugin.getLinkManager() != null) {
            // Linked and report counts are added only when their manager exists; otherwise process
            // leaves those tokens untouched.
            int linkedCount = plugin.getLinkManager().getLinkedPlayerCount();
            placeholders.put("bagli", String.valueOf(linkedCount));
            placeholders.put("linked", String.valueOf(linkedCount));
            placeholders.put("baglioyuncu", String.valueOf(linkedCount));
        }

        // Rapor bilgileri
        if (plugin.getReportManager() != null) {
            int openReports = plugin.getReportManager().getOpenReportCount();
            placeholders.put("raporlar", String.valueOf(openReports));
            placeholders.put("rapor", String.valueOf(openReports));
            placeholders.put("reports", String.valueOf(openReports));
        }

        return placeholders;
    }

    /**
     * Kullanılabilir placeholderları listeler
     */
    public static String[] getAvailablePlaceholders() {
        // process does not read this list, so a name added to buildPlaceholders appears here only
        // if it is also added by hand.
        return new String[] {
                "{oyuncusayisi} - Online oyuncu sayisi",
                "{oyuncu_sayisi} - Online oyuncu sayisi",
                "{oyuncu} - Online oyuncu sayisi",
                "{players} - Online player count",
                "{online} - Online player count",
                "{cevrimici} - Online oyuncu sayisi",
                "{maxoyuncu} - Maksimum oyuncu sayisi",
                "{max_oyuncu} - Maksimum oyuncu sayisi",
                "{maxplayers} - Maximum player count",
                "{sunucu} - Sunucu adi",
                "{server} - Server name",
                "{motd} - Sunucu MOTD",
                "{version} - Sunucu versiyonu",
                "{surum} - Sunucu versiyonu",
                "{tps} - Sunucu TPS",
                "{dunya} - Ana dunya adi",
                "{world} - Main world name",
                "{zaman} - Oyun ici zaman",
                "{time} - In-game time",
                "{bagli} - Bagli oyuncu sayisi",
                "{linked} - Linked player count",
                "{baglioyuncu} - Bagli oyuncu sayisi",
                "{raporlar} - Acik rapor sayisi",
                "{rapor} - Acik rapor sayisi",
                "{reports} - Open report count"
        };
    }
}
