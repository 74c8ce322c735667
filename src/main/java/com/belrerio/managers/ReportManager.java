/*
 * Tracks support reports in memory by id, with a second map from each player UUID to the id of
 * that player's active report. Construction loads reports.yml, then, if a database data source is
 * present and returns reports, replaces everything with the database's. Each change goes to the
 * database when a DatabaseManager exists and also calls saveReports, which rewrites the YAML file
 * only while database.enabled is false. Most methods hold the lock on the reports map, which also
 * guards activeReports.
 */
package com.belrerio.managers;

import com.belrerio.core.DiscordLinkPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;

public class ReportManager {
    private final Map<Integer, Report> reports = new HashMap<>();
    /**
     * Holds at most one id per player; a newer or reopened report replaces the earlier entry.
     */
    private final Map<UUID, Integer> activeReports = new HashMap<>(); // UUID -> report ID
    private final DiscordLinkPlugin plugin;
    private final File storageFile;

    /**
     * Kept above the highest id seen, though createReport picks ids by searching for gaps.
     */
    private int nextId = 1;

    public ReportManager(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
        this.storageFile = new File(plugin.getDataFolder(), "reports.yml");
        // YAML is read first so that the database sync that follows can replace it.
        loadReports();
        syncReportsFromDb();
    }

    public Report createReport(UUID uuid, String name, String message) {
        Report report;
        // The id is the lowest positive integer not in use, searched in 1..size+1; n reports fill
        // at most n of those n+1 ids, so one is always free. For ids {1,2,4} the range is 1..4 and
        // 3 is picked; for {1,2,3} it is 4. Deleted ids are reused.
        synchronized (reports) {
            // Find lowest available ID
            int reportId = java.util.stream.IntStream.rangeClosed(1, reports.size() + 1)
                    .filter(i -> !reports.containsKey(i))
                    .findFirst()
                    .orElse(1);
            
            if (reportId >= nextId) nextId = reportId + 1;
            
            report = new Report(reportId, uuid, name, message);
            reports.put(report.getReportId(), report);
            // Replaces any earlier active report this player had.
            activeReports.put(uuid, report.getReportId());
        }
        
        // The database and file writes run after the lock is released.
        if (plugin.getDatabaseManager() != null) plugin.getDatabaseManager().saveReport(report);
        saveReports();
        
        // Report notification -> Admins
        String rawAdminMsg = plugin.getMessageManager().getMessages().getString("report.new_admin_broadcast");
        // Used when the message key is missing or empty.
        if (rawAdminMsg == null || rawAdminMsg.isEmpty()) {
            rawAdminMsg = "&8[&bCDiscord&8] &e📢 YENİ DESTEK TALEBİ!\n&7Gönderen: &a{player}\n&7Sebep: &f{reason}\n&7ID: &b#{id}";
        }
        // Player name and reason are inserted before translateColors runs, so their text is
        // processed along with the template.
        rawAdminMsg = rawAdminMsg.replace("{player}", name)
                               .replace("{reason}", message)
                               .replace("{id}", String.valueOf(report.getReportId()));
        
        String adminMsg = plugin.getMessageManager().translateColors(rawAdminMsg);
        
        for (org.bukkit.entity.Player p : plugin.getServer().getOnlinePlayers()) {
            if (p.hasPermission("rapor.admin")) {
                // Split on newlines so each line goes out as its own chat line, only to players
                // holding the "rapor.admin" permission.
                p.sendMessage(adminMsg.split("\n"));
            }
        }

        return report;
    }

    public Report getReport(int id) {
        synchronized (reports) {
            return reports.get(id);
        }
    }

    public Report getPlayerActiveReport(UUID uuid) {
        synchronized (reports) {
            Integer id = activeReports.get(uuid);
            return (id != null) ? reports.get(id) : null;
        }
    }

    public List<Report> getOpenReports() {
        synchronized (reports) {
            return reports.values().stream()
                    .filter(Report::isOpen)
                    .collect(Collectors.toList());
        }
    }

    public void addMessage(int reportId, String message, boolean fromAdmin) {
        synchronized (reports) {
            Report report = reports.get(reportId);
            if (report != null) {
                report.addMessage(message);
                // Records only who sent the latest message.
                report.setLastMessageFromAdmin(fromAdmin);
                if (plugin.getDatabaseManager() != null) plugin.getDatabaseManager().saveReport(report);
                saveReports();
            }
        }
    }
    
    public void closeReport(int reportId) {
        synchronized (reports) {
            Report report = reports.get(reportId);
            if (report != null) {
                report.setOpen(false);
                // Closing frees the player's active slot, when it holds this report, so a later
                // report can take it.
                activeReports.remove(report.getPlayerUuid(), reportId);
                if (plugin.getDatabaseManager() != null) plugin.getDatabaseManager().saveReport(report);
                saveReports();
            }
        }
    }

    public void setReportChannel(int reportId, String channelId) {
        synchronized (reports) {
            Report report = reports.get(reportId);
            if (report != null) {
                report.setDiscordChannelId(channelId);
                if (plugin.getDatabaseManager() != null) plugin.getDatabaseManager().saveReport(report);
                saveReports();
            }
        }
    }

    public Report getReportByChannel(String channelId) {
        synchronized (reports) {
            // channelId must not be null, since equals is called on it; reports with no channel
            // never match.
            return reports.values().stream()
                    .filter(r -> channelId.equals(r.getDiscordChannelId()))
                    .findFirst()
                    .orElse(null);
        }
    }

    private void loadReports() {
        // A missing file or a file without a "reports" section leaves the maps empty.
        if (!storageFile.exists()) return;

        YamlConfiguration config = YamlConfiguration.loadConfiguration(storageFile);
        if (!config.contains("reports")) return;

        // Each child of "reports" is one report; any exception for an entry, such as a non-numeric
        // key or a missing or malformed uuid, skips just that entry with a warning.
        for (String idStr : config.getConfigurationSection("reports").getKeys(false)) {
            try {
                int id = Integer.parseInt(idStr);
                UUID playerUuid = UUID.fromString(config.getString("reports." + idStr + ".uuid"));
                String name = config.getString("reports." + idStr + ".name");
                String initialMsg = config.getString("reports." + idStr + ".initialMessage");
                
                Report r = new Report(id, playerUuid, name, initialMsg);
                r.setDiscordChannelId(config.getString("reports." + idStr + ".discordChannelId"));
                // Entries without an open flag load as open and so become active.
                r.setOpen(config.getBoolean("reports." + idStr + ".open", true));
                r.setLastMessageFromAdmin(config.getBoolean("reports." + idStr + ".lastMessageFromAdmin", false));
                
                List<String> messages = config.getStringList("reports." + idStr + ".messages");
                for (String msg : messages) {
                    r.addMessage(msg);
                }
                
                reports.put(id, r);
                // When a player has several open reports, the last one loaded becomes the active
                // one.
                if (r.isOpen()) activeReports.put(playerUuid, id);
                if (id >= nextId) nextId = id + 1;
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load YAML report " + idStr);
            }
        }
    }

    public void saveReports() {
        // Checks the config flag, not whether a data source exists, so with the flag on nothing is
        // written to the file.
        if (plugin.getConfig().getBoolean("database.enabled", false)) {
            return; // Use Database instead
        }
        // A fresh YAML document built from every report overwrites the file, so deleted reports
        // disappear from it.
        YamlConfiguration config = new YamlConfiguration();
        synchronized (reports) {
            for (Report r : reports.values()) {
                String path = "reports." + r.getReportId();
                config.set(path + ".uuid", r.getPlayerUuid().toString());
                config.set(path + ".name", r.getPlayerName());
                config.set(path + ".initialMessage", r.getInitialMessage());
                config.set(path + ".discordChannelId", r.getDiscordChannelId());
                config.set(path + ".open", r.isOpen());
                config.set(path + ".lastMessageFromAdmin", r.isLastMessageFromAdmin());
                config.set(path + ".messages", r.getMessages());
            }
        }
        try {
            config.save(storageFile);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save reports to YAML!");
        }
    }

    public void syncReportsFromDb() {
        // Needs both a manager and a data source; a null from loadReports leaves current data in
        // place.
        if (plugin.getDatabaseManager() == null || plugin.getDatabaseManager().getDataSource() == null) return;
        
        Map<Integer, Report> dbReports = plugin.getDatabaseManager().loadReports();
        if (dbReports == null) return;
        
        synchronized (reports) {
            // A full replace: reports loaded from YAML that the database lacks are dropped.
            reports.clear();
            activeReports.clear();
            reports.putAll(dbReports);
            int maxId = 0;
            for (Report r : dbReports.values()) {
                if (r.getReportId() > maxId) maxId = r.getReportId();
                if (r.isOpen()) activeReports.put(r.getPlayerUuid(), r.getReportId());
            }
            // For database ids {2,7} and nextId 1, nextId becomes 8; it never goes down.
            if (maxId >= nextId) nextId = maxId + 1;
        }
    }

    public void syncActiveReport(UUID uuid, int id) {
        // Sets the mapping without the lock and without checking that the report exists or is
        // open.
        activeReports.put(uuid, id);
    }

    public Report findFirstOpenReport(UUID uuid) {
        // Scans every report without the lock, in HashMap order, so the first match may not be the
        // report activeReports points to.
        return reports.values().stream()
                .filter(r -> r.getPlayerUuid().equals(uuid) && r.isOpen())
                .findFirst().orElse(null);
    }

    public String getPlayerChannelId(UUID uuid) {
        Report r = findFirstOpenReport(uuid);
        return r != null ? r.getDiscordChannelId() : null;
    }

    public void deleteReport(int id) {
        synchronized (reports) {
            Report r = reports.remove(id);
            // The two-argument remove clears the player's entry only if it still points to this
            // id.
            if (r != null) activeReports.remove(r.getPlayerUuid(), id);
        }
        if (plugin.getDatabaseManager() != null) plugin.getDatabaseManager().deleteReport(id);
        saveReports();
    }

    public int getOpenReportCount() {
        // Counts over every report without holding the lock.
        return (int) reports.values().stream().filter(Report::isOpen).count();
    }

    /**
     * Re-opens a previously closed report.
     * This maps the player back to the report as their active report.
     */
    public void reopenReport(int reportId) {
        synchronized (reports) {
            Report report = reports.get(reportId);
            if (report != null) {
                report.setOpen(true);
                // Takes over the player's active slot even if another report of theirs is still
                // open; that report stays open.
                activeReports.put(report.getPlayerUuid(), reportId);
                if (plugin.getDatabaseManager() != null) plugin.getDatabaseManager().saveReport(report);
                saveReports();
            }
        }
    }
}
