/*
 * Keeps the links between Minecraft player UUIDs and Discord IDs, plus short-lived one-time codes
 * used to pair them. loadLinkedAccounts reads linked_accounts.yml and, when a database data source
 * is present and returns links, replaces them all with the database's. linkAccount and
 * unlinkAccount change memory, then the database, then rewrite the YAML file through saveData.
 * Codes come in two kinds: codeMap maps codes made for a player UUID, discordCodes maps codes made
 * for a Discord ID, and a scheduled task removes each entry after 6000 ticks.
 */
package com.belrerio.managers;

import com.belrerio.core.DiscordLinkPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class LinkManager {

    private final DiscordLinkPlugin plugin;
    private FileConfiguration linkConfig;
    private File linkFile;
    
    // UUID -> DiscordID
    private final Map<UUID, String> linkedAccounts = new HashMap<>();
    
    // OTP: Code -> UUID (For link command)
    private final Map<String, UUID> codeMap = new HashMap<>(); 

    /**
     * Filled by generateCode(String) through addDiscordCode; codeTimestamps, keyed by Discord ID,
     * holds when each of these was made.
     */
    private final Map<String, String> discordCodes = new HashMap<>(); // code -> DiscordID

    public LinkManager(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
        loadLinkedAccounts();
    }

    public void loadLinkedAccounts() {
        // If createNewFile fails, the error is logged and loading still goes on with whatever the
        // file yields.
        linkFile = new File(plugin.getDataFolder(), "linked_accounts.yml");
        // 1. Initial YAML check
        if (!linkFile.exists()) {
            try {
                linkFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create linked_accounts.yml: " + e.getMessage());
            }
        }
        linkConfig = YamlConfiguration.loadConfiguration(linkFile);
        
        // Temporary map to hold data from YAML or DB
        Map<UUID, String> currentLinks = new HashMap<>();

        // Load from YAML first
        if (linkConfig.contains("linked")) {
            // Only the direct children of "linked" are read, each key a UUID string; keys that
            // UUID.fromString rejects are skipped without a message.
            for (String uuidStr : linkConfig.getConfigurationSection("linked").getKeys(false)) {
                String discordId = linkConfig.getString("linked." + uuidStr);
                try {
                    currentLinks.put(UUID.fromString(uuidStr), discordId);
                } catch (IllegalArgumentException ignored) {}
            }
        }
        
        // 2. Database Overwrite (If enabled)
        if (plugin.getDatabaseManager() != null && plugin.getDatabaseManager().getDataSource() != null) {
             // A null map keeps the YAML links, while any non-null map, even an empty one,
             // replaces them all.
             Map<UUID, String> dbLinks = plugin.getDatabaseManager().loadLinks();
             if (dbLinks != null) {
                  // TOTAL SYNC: Database is the source of truth
                  currentLinks.clear();
                  currentLinks.putAll(dbLinks);
                  plugin.getLogger().info("Synchronized " + dbLinks.size() + " links from database (Source of Truth).");
             }
        }
        
        // The swap happens in one block held on linkedAccounts, so code locking the same map sees
        // the old set or the new one, never a mix.
        synchronized (linkedAccounts) {
            linkedAccounts.clear();
            linkedAccounts.putAll(currentLinks);
        }
        plugin.getLogger().info("Loaded " + linkedAccounts.size() + " total linked accounts.");
    }

    // --- OTP Logic (Link Command) ---
    public String generateCode(UUID uuid) {
        // A UUID string starts with hex digits, so the code is six lowercase hex characters, 16^6
        // = 16,777,216 values; a repeat overwrites the earlier entry in codeMap.
        String code = UUID.randomUUID().toString().substring(0, 6); // shorter code
        codeMap.put(code, uuid);
        // Expire in 5 minutes
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> codeMap.remove(code), 6000L);
        return code;
    }

    public UUID getPlayerByCode(String code) {
        return codeMap.get(code);
    }

    // --- Token Logic (Web Login) ---
    
    public UUID getUuidFromToken(String token) {
        // Web tokens share codeMap with in-game link codes, so any code there resolves here as
        // well.
        return getPlayerByCode(token);
    }

    public void removeWebToken(String token) {
        removeCode(token);
    }

    public void addDiscordCode(String code, String discordId) {
        discordCodes.put(code, discordId);
        // Expire in 5 minutes
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> discordCodes.remove(code), 6000L);
    }

    public String getCodeOwner(String code) {
        return discordCodes.get(code);
    }

    public void removeCode(String code) {
        // Clears the string from both code maps and drops the requester's timestamp, so
        // getCodeTimestamp returns null for that Discord ID afterwards.
        String discordId = discordCodes.remove(code);
        if (discordId != null) {
            codeTimestamps.remove(discordId);
        }
        codeMap.remove(code);
    }

    public void removeCodeByDiscordId(String discordId) {
        // Drops every pending code for this Discord ID; codeMap and codeTimestamps are left as
        // they are.
        discordCodes.values().removeIf(val -> val.equals(discordId));
    }
    
    // --- Link Management ---
    
    public void linkAccount(UUID uuid, String discordId) {
        // Overwrites any Discord ID this UUID held before.
        linkedAccounts.put(uuid, discordId);
        
        // Save to DB immediately
        if (plugin.getDatabaseManager() != null && plugin.getDatabaseManager().getDataSource() != null) {
            // Bukkit may have no name for a player who never joined, in which case the database
            // gets "Unknown".
            String playerName = Bukkit.getOfflinePlayer(uuid).getName();
            plugin.getDatabaseManager().saveLink(uuid, discordId, playerName != null ? playerName : "Unknown");
        }
        
        saveData();
    }

    public void unlinkAccount(UUID uuid) {
        linkedAccounts.remove(uuid);
        
        // Remove from DB immediately
        if (plugin.getDatabaseManager() != null && plugin.getDatabaseManager().getDataSource() != null) {
            plugin.getDatabaseManager().deleteLink(uuid);
        }
        
        saveData();
    }

    public boolean isLinked(UUID uuid) {
        return linkedAccounts.containsKey(uuid);
    }

    public boolean isDiscordLinked(String discordId) {
        // Both this and getMinecraftUuid scan every link; getMinecraftUuid returns the first match
        // in HashMap order, or null.
        return linkedAccounts.containsValue(discordId);
    }

    public String getDiscordId(UUID uuid) {
        return linkedAccounts.get(uuid);
    }

    public UUID getMinecraftUuid(String discordId) {
        for (Map.Entry<UUID, String> entry : linkedAccounts.entrySet()) {
            if (entry.getValue().equals(discordId)) return entry.getKey();
        }
        return null;
    }

    public void saveData() {
        // Nothing is written until loadLinkedAccounts has set linkConfig, which the constructor
        // does.
        if (linkConfig == null) return;
        
        // Save to YAML (File)
        linkConfig.set("linked", null); // Clear old
        for (Map.Entry<UUID, String> entry : linkedAccounts.entrySet()) {
            linkConfig.set("linked." + entry.getKey().toString(), entry.getValue());
        }
        try {
            linkConfig.save(linkFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save linked_accounts.yml: " + e.getMessage());
        }
    }
    
    public Map<UUID, String> getLinkedAccounts() {
        // A read-only view, not a copy, so it shows later link changes.
        return Collections.unmodifiableMap(linkedAccounts);
    }
    
    // Bot integration getters
    public Map<UUID, String> getAllLinks() {
        return getLinkedAccounts();
    }
    
    public int getLinkedPlayerCount() {
        return linkedAccounts.size();
    }
    
    // Codes access
    public Map<String, UUID> getAllCodes() {
        return Collections.unmodifiableMap(codeMap);
    }
    
    public Map<String, String> getAllDiscordCodes() {
        return Collections.unmodifiableMap(discordCodes);
    }
    
    // Button cooldown tracking
    private final Map<String, Long> buttonCooldowns = new HashMap<>();
    
    // Code timestamps
    private final Map<String, Long> codeTimestamps = new HashMap<>();
    
    /**
     * Registers the code with its 5-minute removal and records the request time under the Discord
     * ID; the scheduled removal clears the code but not that timestamp.
     */
    public String generateCode(String discordId) {
        String code = UUID.randomUUID().toString().substring(0, 6);
        // Track which Discord user requested this
        addDiscordCode(code, discordId); 
        codeTimestamps.put(discordId, System.currentTimeMillis());
        return code;
    }
    
    public Long getCodeTimestamp(String discordId) {
        return codeTimestamps.get(discordId);
    }
    
    public long getButtonCooldown(String discordId) {
        // 0 for a Discord ID that never had a cooldown set.
        return buttonCooldowns.getOrDefault(discordId, 0L);
    }
    
    public void setButtonCooldown(String discordId) {
        buttonCooldowns.put(discordId, System.currentTimeMillis());
    }
    
    public String getActiveCode(String discordId) {
        // Returns the first code found for this Discord ID in HashMap order, or null when it has
        // none.
        for (Map.Entry<String, String> entry : discordCodes.entrySet()) {
            if (entry.getValue().equals(discordId)) return entry.getKey();
        }
        return null;
    }
    
    /**
     * Expiry is handled by the tasks scheduled in generateCode and addDiscordCode.
     */
    public void cleanupExpiredCodes() {
        // Codes expire through their scheduled removal tasks
    }
}
