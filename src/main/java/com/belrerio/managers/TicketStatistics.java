/*
 * Credits admins for tickets and keeps those credits and a total ticket count in statistics.yml in
 * the plugin data folder. recordAdminMessage counts each admin's messages per ticket in memory,
 * skipping short or repetitive text; onTicketClosed takes that ticket's tally, gives one credit
 * (the current epoch millis) to the admin with the most counted messages, and saves. The query
 * methods count credit timestamps newer than a period's cutoff. Per-ticket tallies are never
 * written to disk, so a restart loses counts for tickets still open; cleanupOldRecords drops
 * credits older than 90 days.
 */
package com.belrerio.managers;

import com.belrerio.core.DiscordLinkPlugin;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class TicketStatistics {

    private final DiscordLinkPlugin plugin;
    private final File statsFile;
    /**
     * Replaced with a fresh empty config on every saveStats, so only admin_credits and
     * total_tickets are written back.
     */
    private FileConfiguration statsConfig;

    // Admin performans takibi (geçici - hafızada)
    private final Map<Integer, Map<String, Integer>> ticketAdminMessages = new ConcurrentHashMap<>();
    
    // Admin'e verilen ticket kredileri (kalıcı) - admin Discord ID -> ticket'lerin verilme zamanları
    private final Map<String, List<Long>> adminTicketCredits = new ConcurrentHashMap<>();
    
    // Toplam ticket sayısı (kalıcı)
    private int totalTickets = 0;

    // Minimum mesaj uzunluğu (anlamsız mesajları filtrelemek için)
    private static final int MIN_MESSAGE_LENGTH = 5;
    // Maksimum tekrar edilen karakter oranı
    private static final double MAX_REPEAT_RATIO = 0.6;

    public TicketStatistics(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
        this.statsFile = new File(plugin.getDataFolder(), "statistics.yml");
        // Runs once here; with no file yet, the credits stay empty and totalTickets stays 0.
        loadStats();
    }

    public void recordAdminMessage(String adminDiscordId, int ticketId, String messageContent) {
        // Mesaj kalitesi kontrolü - anlamsız mesajları atla
        if (!isValidMessage(messageContent)) {
            return;
        }

        // Adds 1 per accepted message; for example, two valid messages from admin A and one from B
        // on the same ticket give {A=2, B=1}.
        ticketAdminMessages.computeIfAbsent(ticketId, k -> new ConcurrentHashMap<>())
                .merge(adminDiscordId, 1, Integer::sum);
    }

    /**
     * Mesajın geçerli/anlamlı olup olmadığını kontrol eder
     */
    private boolean isValidMessage(String content) {
        if (content == null)
            return false;

        String trimmed = content.trim();

        // Çok kısa mesajlar
        if (trimmed.length() < MIN_MESSAGE_LENGTH) {
            // Runs before the word list check, so short replies such as "ok" or "evet" are
            // rejected even though the word list contains them.
            return false;
        }

        // Tamamen aynı karakterden oluşan mesajlar (aaaaaaaa, 111111, vb.)
        if (trimmed.chars().distinct().count() == 1) {
            // Rejects text made of a single repeated character, for example "aaaaa" or "11111".
            return false;
        }

        // Çok tekrar eden karakterler (aaaaaabb gibi)
        if (hasHighRepeatRatio(trimmed)) {
            // For example, "aaaaaabb" has 6 of its 8 letters the same: 0.75 is above 0.6, so it is
            // rejected.
            return false;
        }

        // Anlamsız yazı (çok kısa + tamamı büyük harf + küçük harf yok + anlamlı kelime yok)
        if (trimmed.length() < 15 && 
            trimmed.equals(trimmed.toUpperCase()) &&
            !trimmed.matches(".*[a-zğüşıöç].*") &&
            !containsMeaningfulWord(trimmed)) {
            // Rejects text under 15 characters that has no lowercase letter and no listed word,
            // for example "ASDF!"; "NO WAY" passes because it contains "no".
            return false;
        }

        return true;
    }

    /**
     * Mesajdaki karakterlerin tekrar oranını kontrol eder
     */
    private boolean hasHighRepeatRatio(String text) {
        if (text.length() < 4)
            return false;

        Map<Character, Integer> charCount = new HashMap<>();
        // Lowercasing lets 'A' and 'a' count together; spaces and punctuation are skipped, so the
        // ratio is over letters and digits only.
        for (char c : text.toLowerCase().toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                charCount.merge(c, 1, Integer::sum);
            }
        }

        // Text with no letters or digits returns false here, which also keeps the division below
        // from using a zero total.
        if (charCount.isEmpty())
            return false;

        int maxCount = charCount.values().stream().max(Integer::compare).orElse(0);
        int totalLetters = charCount.values().stream().mapToInt(Integer::intValue).sum();

        // The test is strict: "aaabb" gives 3/5 = 0.6 and is not rejected.
        return (double) maxCount / totalLetters > MAX_REPEAT_RATIO;
    }

    /**
     * Mesajda anlamlı kelime olup olmadığını kontrol eder
     */
    private boolean containsMeaningfulWord(String text) {
        // Matching is by substring, so "hi" also matches inside "this" and "no" inside "not".
        String[] meaningfulWords = { "merhaba", "selam", "tamam", "evet", "hayır", "ok", "teşekkür",
                "hello", "hi", "yes", "no", "thanks", "okay", "sorun", "yardım", "help" };
        String lower = text.toLowerCase();
        for (String word : meaningfulWords) {
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }

    // Ticket kapandığında istatistikleri güncelle
    public void onTicketClosed(int ticketId) {
        // Removing the tally means a second close of the same id finds nothing and returns early.
        Map<String, Integer> adminMessages = ticketAdminMessages.remove(ticketId);
        if (adminMessages == null || adminMessages.isEmpty()) return;
        
        // Ticket'e en çok mesaj atan admini bul
        String topAdmin = adminMessages.entrySet().stream()
                .max(Comparator.comparingInt(Map.Entry::getValue))
                .map(Map.Entry::getKey)
                .orElse(null);
        
        // If admins tie, Stream.max keeps the first tied entry in the map's iteration order.
        if (topAdmin != null) {
            // Admin'e +1 ticket kredisi ver
            adminTicketCredits.computeIfAbsent(topAdmin, k -> new ArrayList<>())
                    .add(Instant.now().toEpochMilli());
            
            plugin.getLogger().info("Ticket #" + ticketId + " kredisi " + topAdmin + " adminına verildi. (" + 
                    adminMessages.get(topAdmin) + " mesaj)");
            
            // Kaydet
            saveStats();
        }
    }

    public void recordPlayerMessage() {
    }

    public void recordNewTicket() {
        // Every new ticket rewrites the whole statistics file.
        totalTickets++;
        saveStats();
    }

    // ========== İSTATİSTİK SORGULARI ==========
    
    // Zaman aralığı enum
    public enum TimePeriod {
        /**
         * The day count is subtracted from now to get the cutoff; ALL's 0 is never used, since the
         * queries give ALL a cutoff of 0 directly.
         */
        DAY(1, "Son 1 Gün"),
        WEEK(7, "Son 1 Hafta"),
        MONTH(30, "Son 1 Ay"),
        ALL(0, "Tüm Zamanlar");
        
        private final int days;
        private final String displayName;
        
        TimePeriod(int days, String displayName) {
            this.days = days;
            this.displayName = displayName;
        }
        
        public int getDays() { return days; }
        public String getDisplayName() { return displayName; }
    }
    
    // Admin istatistik snapshot'u (belirli dönem için)
    public static class AdminStats {
        private final int uniqueTicketsAnswered;
        private final int totalMessages; // Şimdilik ticket sayısıyla aynı
        
        /**
         * getAdminStats passes the same credit count for both values.
         */
        public AdminStats(int uniqueTicketsAnswered, int totalMessages) {
            this.uniqueTicketsAnswered = uniqueTicketsAnswered;
            this.totalMessages = totalMessages;
        }
        
        public int getUniqueTicketsAnswered() { return uniqueTicketsAnswered; }
        public int getTotalMessages() { return totalMessages; }
    }
    
    /**
     * Belirtilen zaman aralığına göre admin istatistiklerini getir
     */
    public Map<String, AdminStats> getAdminStats(TimePeriod period) {
        Map<String, AdminStats> stats = new HashMap<>();
        // Credits must be strictly newer than this cutoff to count.
        long cutoff = period == TimePeriod.ALL ? 0 : 
                Instant.now().minus(period.getDays(), ChronoUnit.DAYS).toEpochMilli();
        
        for (Map.Entry<String, List<Long>> entry : adminTicketCredits.entrySet()) {
            String adminId = entry.getKey();
            List<Long> timestamps = entry.getValue();
            
            // For example, with WEEK and credits from 2 and 10 days ago, the cutoff is 7 days ago,
            // so the count is 1.
            int ticketCount = (int) timestamps.stream()
                    .filter(ts -> ts > cutoff)
                    .count();
            
            // Admins with no credits in the period are left out of the result.
            if (ticketCount > 0) {
                stats.put(adminId, new AdminStats(ticketCount, ticketCount));
            }
        }
        
        return stats;
    }
    
    /**
     * Tüm zamanlar için admin istatistiklerini getir
     */
    public Map<String, AdminStats> getAllAdminStats() {
        return getAdminStats(TimePeriod.ALL);
    }

    /**
     * Belirli bir zaman aralığında toplam mesaj sayısını döndür.
     * Ticket sistemi için bu, toplam verilen ticket sayısıdır.
     */
    public int getTotalMessages(TimePeriod period) {
        long cutoff = period == TimePeriod.ALL ? 0 : 
                Instant.now().minus(period.getDays(), ChronoUnit.DAYS).toEpochMilli();
        
        // Counts every credit timestamp across all admins, so the result is the number of credited
        // tickets, not messages.
        return adminTicketCredits.values().stream()
                .flatMap(Collection::stream)
                .filter(ts -> ts > cutoff)
                .mapToInt(ts -> 1)
                .sum();
    }
    
    /**
     * Tüm zamanlar için toplam mesaj sayısı
     */
    public int getTotalTicketMessages() {
        return getTotalMessages(TimePeriod.ALL);
    }

    public int getTotalTickets() {
        return totalTickets;
    }

    // ========== DOSYA İŞLEMLERİ ==========
    
    private void loadStats() {
        if (!statsFile.exists()) {
            // With no file, the config starts empty and the counts keep their defaults.
            statsConfig = new YamlConfiguration();
            return;
        }
        statsConfig = YamlConfiguration.loadConfiguration(statsFile);
        
        // Admin credits'leri yükle
        if (statsConfig.contains("admin_credits")) {
            for (String adminId : statsConfig.getConfigurationSection("admin_credits").getKeys(false)) {
                List<Long> timestamps = statsConfig.getLongList("admin_credits." + adminId);
                // Copied into an ArrayList so that later add and removeIf calls can change it.
                adminTicketCredits.put(adminId, new ArrayList<>(timestamps));
            }
        }
        
        // Toplam ticket sayısını yükle
        totalTickets = statsConfig.getInt("total_tickets", 0);
    }

    public void saveStats() {
        statsConfig = new YamlConfiguration();
        
        // Admin credits'leri kaydet
        for (Map.Entry<String, List<Long>> entry : adminTicketCredits.entrySet()) {
            statsConfig.set("admin_credits." + entry.getKey(), entry.getValue());
        }
        
        // Toplam ticket sayısını kaydet
        statsConfig.set("total_tickets", totalTickets);
        
        try {
            statsConfig.save(statsFile);
        } catch (IOException e) {
            // A failed save is only logged; the in-memory credits and count stay as they are.
            plugin.getLogger().warning("İstatistikler kaydedilemedi: " + e.getMessage());
        }
    }
    
    /**
     * 90 günden eski kayıtları temizle
     */
    public void cleanupOldRecords() {
        long cutoff = Instant.now().minus(90, ChronoUnit.DAYS).toEpochMilli();
        
        for (List<Long> timestamps : adminTicketCredits.values()) {
            // Removes only credits strictly older than 90 days; an admin whose list becomes empty
            // stays in the map and is saved with an empty list.
            timestamps.removeIf(ts -> ts < cutoff);
        }
        
        saveStats();
    }
}
