/*
 * Brings the plugin up and down and keeps its configuration in step with a shared database.
 * onEnable connects the database, pulls shared config, builds the managers, then chooses between
 * two modes. If the bot token or guild id is missing, a token-protected setup web server runs;
 * otherwise the Discord bot starts and a link web server runs. Both servers use the setup_port
 * key, so each start method stops the other first. Async timers expire codes, poll the database
 * for config, links and reports, and a changed token is applied on the main thread. onDisable
 * stops components and saves data.
 */
package com.belrerio.core;

import org.bstats.bukkit.Metrics;
import com.belrerio.commands.AdminCommand;
import com.belrerio.commands.DiscordDmCommand;
import com.belrerio.commands.DiscordMsgCommand;
import com.belrerio.commands.LinkCodeCommand;
import com.belrerio.commands.LinkCommand;
import com.belrerio.commands.LinkStatusCommand;
import com.belrerio.commands.ReloadCommand;
import com.belrerio.commands.ReportCheckCommand;
import com.belrerio.commands.ReportCloseCommand;
import com.belrerio.commands.ReportCommand;
import com.belrerio.commands.ReportToggleCommand;
import com.belrerio.commands.UnlinkCommand;
import com.belrerio.database.DatabaseManager;
import com.belrerio.discord.DiscordManager;
import com.belrerio.hooks.DiscordLinkExpansion;
import com.belrerio.listeners.LogListener;
import com.belrerio.listeners.PlayerEventListener;
import com.belrerio.listeners.SetupListener;
import com.belrerio.managers.BatchedLogger;
import com.belrerio.managers.ConfigManager;
import com.belrerio.managers.LinkManager;
import com.belrerio.managers.ReportManager;
import com.belrerio.managers.ReportScoreboard;
import com.belrerio.managers.TicketStatistics;
import com.belrerio.managers.TranscriptManager;
import com.belrerio.utils.MessageManager;
import com.belrerio.web.LinkWebServer;
import com.belrerio.web.ReportWebServer;
import com.belrerio.web.TranscriptWebServer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Central holder that the commands, listeners and managers reach through their constructor
 * argument; the getters expose components that stay null until onEnable builds them.
 */
public class DiscordLinkPlugin extends JavaPlugin {

    /**
     * A non-null getDataSource() on this manager is the test used throughout for shared database
     * mode; without it the sync timers and config loading do nothing.
     */
    private DatabaseManager databaseManager;
    private LinkManager linkManager;
    private DiscordManager discordManager;
    private ReportManager reportManager;
    private ReportScoreboard reportScoreboard;
    private MessageManager messageManager;
    /**
     * Setup server, non-null only while the setup flow runs; it shares setup_port with
     * linkWebServer, so at most one of the two is kept assigned.
     */
    private ReportWebServer webServer;
    /**
     * Link server started once the plugin is configured; replaced or stopped whenever the setup
     * server takes the port.
     */
    private LinkWebServer linkWebServer;
    private ConfigManager configManager;
    private SetupListener setupListener;
    private TicketStatistics ticketStatistics;
    private TranscriptManager transcriptManager;
    private TranscriptWebServer transcriptWebServer;
    private BatchedLogger batchedLogger;
    /**
     * Non-null exactly while setup is pending; startSetupFlow sets it, stopSetup clears it, and
     * the join listener only notifies operators while it is set.
     */
    private String setupToken;

    /**
     * Construction order matters: the database connects first, shared config is merged next, and
     * the managers come after so they read the merged values.
     */
    @Override
    public void onEnable() {
        // Save default config if it doesn't exist
        saveDefaultConfig();
        
        // Initialize config manager
        this.configManager = new ConfigManager(this);
        
        // Database bağlantısını başlat
        this.databaseManager = new DatabaseManager(this);
        this.databaseManager.connect();
        
        // MySQL bağlıysa config'i veritabanından yükle
        if (this.databaseManager.getDataSource() != null) {
            // Runs before any manager is constructed, so a second server joining a populated
            // database starts with the shared token and guild id instead of the local
            // placeholders.
            loadConfigFromDatabase();
        }
        
        // Initialize managers
        this.messageManager = new MessageManager(this);
        this.linkManager = new LinkManager(this);
        this.reportManager = new ReportManager(this);
        this.reportScoreboard = new ReportScoreboard(this);
        this.ticketStatistics = new TicketStatistics(this);
        this.batchedLogger = new BatchedLogger(this);
        this.transcriptManager = new TranscriptManager(this);
        // Only constructed here; the bot login happens later through start(), either in the
        // configured branch below or after a database sync.
        this.discordManager = new DiscordManager(this);
        
        // Start transcript web server
        if (getConfig().getBoolean("transcript.enabled", true)) {
            int transcriptPort = getConfig().getInt("transcript.port", 8082);
            try {
                // A failure is logged and the field stays null, which the null check in onDisable
                // then skips.
                this.transcriptWebServer = new TranscriptWebServer(this, transcriptPort);
            } catch (Exception e) {
                getLogger().warning("Transcript web sunucusu başlatılamadı: " + e.getMessage());
            }
        }
        
        // Initialize setup listener before the setup check
        this.setupListener = new SetupListener(this);
        getServer().getPluginManager().registerEvents(setupListener, this);
        
        // Example: a fresh config still holding BOT_TOKEN_HERE fails isConfigured, so the setup
        // server starts with no player attached and the URL and token go to the console.
        if (!isConfigured()) {
            startSetupFlow(null);
        } else {
            // Start Discord bot asynchronously
            new Thread(() -> discordManager.start()).start();
            // Takes setup_port for the link server; no setup server exists at this point in a
            // configured start.
            startLinkServer();
        }

        // Register LinkCode Command
        registerCommand("linkcode", new LinkCodeCommand(this));
        registerCommand("unlink", new UnlinkCommand(this));
        registerCommand("linkstatus", new LinkStatusCommand(this));

        // Register Admin Commands
        AdminCommand adminCmd = new AdminCommand(this);
        // One AdminCommand instance serves all four names, so any state it keeps is shared across
        // them.
        registerCommand("unlinkplayer", adminCmd);
        registerCommand("listlinks", adminCmd);
        registerCommand("clearcode", adminCmd);
        registerCommand("activecodes", adminCmd);

        // Register link command
        registerCommand("link", new LinkCommand(this));

        // Register Report Commands
        registerCommand("rapor", new ReportCommand(this));
        
        registerCommand("raporkapat", new ReportCloseCommand(this));
        registerCommand("raporcheck", new ReportCheckCommand(this));
        registerCommand("raporgizle", new ReportToggleCommand(this));

        // Register Reload Command
        registerCommand("cdiscordreload", new ReloadCommand(this));

        // Register Discord Messaging Commands
        registerCommand("discorddm", new DiscordDmCommand(this));
        registerCommand("discordmsg", new DiscordMsgCommand(this));

        // Register events
        getServer().getPluginManager().registerEvents(new PlayerEventListener(this), this);
        getServer().getPluginManager().registerEvents(new LogListener(this), this);

        // Schedule cleanup task - her 10 dakikada bir süresi dolan kodları temizle
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Runs off the main thread every 10 minutes, first after one full interval rather than
            // at enable.
            linkManager.cleanupExpiredCodes();
        }, 12000L, 12000L); // 12000 ticks = 10 dk
        
        // Schedule config sync - her 30 saniyede bir veritabanından config değişikliklerini kontrol et
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Polls every 30 seconds; the method exits at once when no database is connected.
            checkAndSyncConfigFromDatabase();
        }, 600L, 600L); // 600 ticks = 30 saniye

        // Schedule link sync - her 60 saniyede bir linked_accounts tablosunu yenile
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Checked on every run so a server with local storage only never reloads links from
            // the database.
            if (databaseManager != null && databaseManager.getDataSource() != null) {
                linkManager.loadLinkedAccounts();
            }
        }, 1200L, 1200L); // 1200 ticks = 60 saniye
        
        // Schedule report sync - her 1 saniyede bir raporları veritabanından senkronize et
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            if (databaseManager != null && databaseManager.getDataSource() != null) {
                // Reports are pulled every second, but only in shared database mode.
                reportManager.syncReportsFromDb();
            }
        }, 20L, 20L); // 20 ticks = 1 saniye

        getLogger().info("CDiscord başarıyla etkinleştirildi!");
        
        // PlaceholderAPI entegrasyonu
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The expansion is registered only when PlaceholderAPI is installed, so the plugin
            // still loads without it.
            new DiscordLinkExpansion(this).register();
        }
        
        // bStats metrics
        new Metrics(this, 12345);

        // OP Oyuncuları Bilgilendirme Sistemi
        getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onJoin(PlayerJoinEvent event) {
                // Only operators are told, and only while a setup token is pending; after
                // stopSetup clears it, joins produce nothing.
                if (setupToken != null && event.getPlayer().isOp()) {
                    sendSetupMessage(event.getPlayer());
                }
            }
        }, this);
    }
    
    /**
     * Opens the setup flow; the token survives repeated calls, so a restarted flow shows the same
     * code. Both web servers are stopped first because they bind the same setup_port, and
     * playerUuid is null when the flow is started at enable.
     */
    public void startSetupFlow(UUID playerUuid) {
        // Generate token if null
        if (setupToken == null) {
            // Eight picks from 36 symbols give 36^8 = 2,821,109,907,456 possible tokens.
            setupToken = generateRandomToken(8);
        }
        
        int port = getConfig().getInt("setup_port", 8080);
        
        // If server is already running (e.g. from a previous session), stop it
        if (webServer != null) {
            // Stop errors are ignored so a broken previous instance cannot block the new server.
            try { webServer.stopServer(); } catch (Exception ignored) {}
            webServer = null;
        }
        
        // Stop LinkWebServer if it's running (port conflict)
        if (linkWebServer != null) {
            try { linkWebServer.stop(); } catch (Exception ignored) {}
            linkWebServer = null;
        }

        // Initialize and start the setup server
        webServer = new ReportWebServer(this, port, this.setupToken, playerUuid);
        try {
            webServer.start();
            
            // The URL and token are printed to the console so an admin without in-game access can
            // still finish setup.
            getLogger().info("===============================================");
            getLogger().info("   CDISCORD SETUP REQUIRED");
            getLogger().info("   URL: http://" + getServerIp() + ":" + port + "/");
            getLogger().info("   TOKEN: " + this.setupToken);
            getLogger().info("===============================================");
            
        } catch (Exception e) {
            getLogger().severe("Could not start setup web server: " + e.getMessage());
        }
    }

    /**
     * Builds the token with SecureRandom, drawing each character independently with nextInt(36) as
     * an index into the 26 letters and 10 digits.
     */
    private String generateRandomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public String getServerIp() {
        String ip = getConfig().getString("server_ip", "auto");
        if (ip == null || ip.equalsIgnoreCase("auto")) {
            // Try to get IP from server properties first
            ip = getServer().getIp();
            
            // If properties IP is empty or 0.0.0.0, look for a local network address
            if (ip == null || ip.isEmpty() || ip.equals("0.0.0.0")) {
                try {
                    // Try to find the first non-loopback IPv4 address
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    while (interfaces != null && interfaces.hasMoreElements()) {
                        NetworkInterface iface = interfaces.nextElement();
                        if (iface.isLoopback() || !iface.isUp()) continue;
                        
                        Enumeration<InetAddress> addresses = iface.getInetAddresses();
                        while (addresses.hasMoreElements()) {
                            InetAddress addr = addresses.nextElement();
                            // IPv6 addresses are passed over; the first IPv4 found in enumeration
                            // order wins.
                            if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                                return addr.getHostAddress();
                            }
                        }
                    }
                    // Fallback to the local host address
                    return InetAddress.getLocalHost().getHostAddress();
                } catch (Exception e) {
                    // Any lookup failure degrades to "localhost" instead of breaking the setup
                    // message.
                    return "localhost";
                }
            }
        }
        return ip;
    }

    /**
     * Sends the setup URL and token to one player in section-sign colour codes, using the same
     * setup_port key the setup server was started with.
     */
    public void sendSetupMessage(Player player) {
        String ip = getServerIp();
        int port = getConfig().getInt("setup_port", 8080);
        
        player.sendMessage("§b§l[CDiscord] §eLütfen web tabanlı kurulumu tamamlayın!");
        player.sendMessage("§7Aşağıdaki bağlantıyı açın ve sohbetteki şifreyi girin:");
        player.sendMessage("§bURL: §f§nhttp://" + ip + ":" + port + "/");
        player.sendMessage("§bGiriş Şifresi: §e" + setupToken);
        player.sendMessage("§7§o(Şifreyi web sitesindeki kutucuğa girmelisiniz)");
    }

    /**
     * Shutdown order: the scoreboard is cleared first, the bot goes down after the log flush, the
     * managers then save, and the database disconnects last so those saves can still reach it.
     */
    @Override
    public void onDisable() {
        if (reportScoreboard != null) reportScoreboard.cleanup();
        // Flushes the queued logs while the bot is still connected.
        if (batchedLogger != null) batchedLogger.shutdown();
        if (discordManager != null) discordManager.shutdown();
        if (webServer != null) webServer.stopServer();
        if (linkManager != null) linkManager.saveData();
        if (reportManager != null) reportManager.saveReports();
        if (ticketStatistics != null) ticketStatistics.saveStats();
        if (transcriptManager != null) transcriptManager.saveTokens();
        if (transcriptWebServer != null) transcriptWebServer.stopServer();
        if (linkWebServer != null) linkWebServer.stop();
        if (databaseManager != null) databaseManager.disconnect();
        getLogger().info("CDiscord devre dışı bırakıldı!");
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LinkManager getLinkManager() {
        return linkManager;
    }

    public DiscordManager getDiscordManager() {
        return discordManager;
    }

    public ReportManager getReportManager() {
        return reportManager;
    }
    
    public ReportScoreboard getReportScoreboard() {
        return reportScoreboard;
    }
    
    public BatchedLogger getBatchedLogger() {
        return batchedLogger;
    }

    public TicketStatistics getTicketStatistics() {
        return ticketStatistics;
    }
    
    public TranscriptManager getTranscriptManager() {
        return transcriptManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    /**
     * Both values must be present, non-empty and not their placeholders. Example: a real token
     * with guild_id "GUILD_ID_HERE" returns false.
     */
    public boolean isConfigured() {
        String token = getConfig().getString("bot_token");
        String guildId = getConfig().getString("guild_id");
        return token != null && !token.equals("BOT_TOKEN_HERE") && !token.isEmpty() &&
               guildId != null && !guildId.equals("GUILD_ID_HERE") && !guildId.isEmpty();
    }

    public ReportWebServer getWebServer() {
        return webServer;
    }

    public void setWebServer(ReportWebServer webServer) {
        this.webServer = webServer;
    }

    public SetupListener getSetupListener() {
        return setupListener;
    }

    /**
     * Ends the setup flow and clears the token, which stops the join notices; the link server
     * takes the port only if the config is now complete.
     */
    public void stopSetup() {
        if (webServer != null) {
            webServer.stopServer();
            webServer = null;
        }
        setupToken = null;
        
        // Start LinkWebServer after setup is complete
        if (isConfigured()) {
            startLinkServer();
        }
    }
    
    /**
     * Frees setup_port by stopping both servers, then binds the link server; calling it again
     * restarts the link server rather than failing on a taken port.
     */
    public void startLinkServer() {
        // Stop any running server first to avoid port conflicts
        if (linkWebServer != null) {
            try { linkWebServer.stop(); } catch (Exception ignored) {}
            linkWebServer = null;
        }
        if (webServer != null) {
            try { webServer.stopServer(); } catch (Exception ignored) {}
            webServer = null;
        }
        
        int port = getConfig().getInt("setup_port", 8080);
        linkWebServer = new LinkWebServer(this, port);
        try {
            // A start failure is only logged, and the field keeps the unstarted instance.
            linkWebServer.start();
            getLogger().info("Link Web Server started on port " + port);
        } catch (Exception e) {
            getLogger().severe("Could not start Link Web Server: " + e.getMessage());
        }
    }
    
    /**
     * Rebuilds the transcript server from the current config; when transcript.enabled is false,
     * the old server is stopped and none replaces it.
     */
    public void startTranscriptServer() {
        if (transcriptWebServer != null) {
            try { transcriptWebServer.stop(); } catch (Exception ignored) {}
            transcriptWebServer = null;
        }
        if (getConfig().getBoolean("transcript.enabled", true)) {
            int transcriptPort = getConfig().getInt("transcript.port", 8082);
            try {
                transcriptWebServer = new TranscriptWebServer(this, transcriptPort);
            } catch (Exception e) {
                getLogger().warning("Transcript web sunucusu başlatılamadı: " + e.getMessage());
            }
        }
    }

    /**
     * Helper method to register commands safely
     */
    private void registerCommand(String name, CommandExecutor executor) {
        // getCommand returns null for a name not declared in plugin.yml; that case is logged
        // instead of thrown, so the other commands still register.
        PluginCommand command = getCommand(name);
        if (command != null) {
            command.setExecutor(executor);
            // Executors that also complete tabs are wired for both roles, so they need only one
            // registration.
            if (executor instanceof TabCompleter) {
                command.setTabCompleter((TabCompleter) executor);
            }
        } else {
            getLogger().warning("Komut '" + name + "' plugin.yml içerisinde bulunamadı!");
        }
    }
    
    /**
     * Config'i veritabanından yükle (MySQL bağlıysa)
     */
    private void loadConfigFromDatabase() {
        if (databaseManager == null || databaseManager.getDataSource() == null) {
            return;
        }
        
        try {
            Map<String, String> dbConfig = databaseManager.getAllConfigFromDb();
            
            // With an empty table the local config stays untouched.
            if (dbConfig.isEmpty()) {
                getLogger().info("[MultiServer] No shared config found in database.");
                return;
            }
            
            // Check if bot_token exists in DB
            String dbToken = dbConfig.get("bot_token");
            // A missing or placeholder token in the database means the shared config is not ready
            // yet, so none of its keys are applied, not even valid ones.
            if (dbToken == null || dbToken.isEmpty() || dbToken.equals("BOT_TOKEN_HERE")) {
                getLogger().info("[MultiServer] Database config not ready, using local config.");
                return;
            }
            
            getLogger().info("[MultiServer] Loading shared config from database...");
            
            // Apply DB config to local config
            for (Map.Entry<String, String> entry : dbConfig.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                
                // Empty or null values are skipped, so they never blank out a local key.
                if (value != null && !value.isEmpty()) {
                    // Handle support_roles specially
                    if (key.equals("support_roles") && value.contains(",")) {
                        // A comma list becomes a YAML list: "123 , 456,789" is stored as ["123",
                        // "456", "789"]. A single id without a comma stays a plain string.
                        List<String> roleList = Arrays.asList(value.split("\\s*,\\s*"));
                        getConfig().set(key, roleList);
                    } else {
                        // Only logs_enabled is turned into a boolean; Boolean.valueOf gives true
                        // for "true" in any case and false for anything else, "yes" included.
                        getConfig().set(key, key.equals("logs_enabled") ? Boolean.valueOf(value) : value);
                    }
                }
            }
            
            // Saving and then reloading keeps the file and the in-memory config identical.
            saveConfig();
            reloadConfig();
            
            getLogger().info("[MultiServer] Config synchronized from database successfully!");
            
        } catch (Exception e) {
            getLogger().warning("[MultiServer] Failed to load config from database: " + e.getMessage());
        }
    }
    
    /**
     * Veritabanından config güncellemesi yapılmış mı kontrol et ve sync yap
     * Bu metod periyodik olarak çağrılır
     */
    private void checkAndSyncConfigFromDatabase() {
        // Runs on an async timer thread, so it only reads the database here and hands any change
        // to the main thread.
        if (databaseManager == null || databaseManager.getDataSource() == null) {
            return;
        }
        
        try {
            Map<String, String> dbConfig = databaseManager.getAllConfigFromDb();
            
            if (dbConfig.isEmpty()) {
                return;
            }
            
            // Check if bot_token exists in DB
            String dbToken = dbConfig.get("bot_token");
            // A missing local token defaults to the placeholder, which counts as first-time setup
            // below.
            String localToken = getConfig().getString("bot_token", "BOT_TOKEN_HERE");
            
            // DB'de token yoksa işlem yapma
            if (dbToken == null || dbToken.isEmpty() || dbToken.equals("BOT_TOKEN_HERE")) {
                return;
            }
            
            // Eğer yerel token yoksa ama DB'de varsa -> İlk kurulum.
            // Yerel token varsa ve DB'deki ile FARKLIYSA -> Güncelleme.
            if (localToken.equals("BOT_TOKEN_HERE") || localToken.isEmpty()) {
                 getLogger().info("[MultiServer] New config found in database! Syncing...");
            } else if (dbToken.equals(localToken)) {
                // Only a token difference triggers a sync; other keys changed in the database are
                // applied only when the token differs as well.
                return; // Aynıysa bir şey yapma
            } else {
                getLogger().info("[MultiServer] Config updated from another server! Syncing...");
            }
            
            // Exceptions are swallowed because this runs every 30 seconds and a failed check is
            // simply tried again. The config and the web servers are changed on the main thread.
            getServer().getScheduler().runTask(this, () -> applyDatabaseConfig(dbConfig));
            
        } catch (Exception e) {
            // Sessizce hata ver, önemli değil
        }
    }
    
    /**
     * Veritabanından gelen config'i uygula
     */
    private void applyDatabaseConfig(Map<String, String> dbConfig) {
        // Captured before the keys are overwritten, so first activation can be told apart from a
        // reload.
        boolean wasConfigured = isConfigured();
        
        for (Map.Entry<String, String> entry : dbConfig.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            
            if (value != null && !value.isEmpty()) {
                // Handle support_roles specially
                if (key.equals("support_roles") && value.contains(",")) {
                    List<String> roleList = Arrays.asList(value.split("\\s*,\\s*"));
                    getConfig().set(key, roleList);
                } else {
                    getConfig().set(key, key.equals("logs_enabled") ? Boolean.valueOf(value) : value);
                }
            }
        }
        
        // The file is written before the state checks below, so isConfigured reads the merged
        // values.
        saveConfig();
        reloadConfig();
        
        getLogger().info("[MultiServer] Config synchronized from database!");
        
        // Eğer setup aktifse durdur
        if (webServer != null) {
            // stopSetup may already start the link server; the later startLinkServer call stops it
            // and starts it again without a port conflict.
            stopSetup();
        }
        
        // Eğer daha önce yapılandırılmamıssa -> Başlat
        if (!wasConfigured && isConfigured()) {
            // Reached only on the transition from unconfigured to configured, such as a server
            // that was waiting in setup while another server finished it.
            getLogger().info("[MultiServer] Starting Discord bot with synced config...");
            // The bot starts on its own thread, as in onEnable, so the main thread does not wait
            // for the login.
            getServer().getScheduler().runTask(this, () -> {
                new Thread(() -> discordManager.start()).start();
                startLinkServer();
            });
        } 
        // Eğer zaten yapılandırılmışsa ve bot mevcutsa -> Yeniden yükle
        else if (wasConfigured && isConfigured() && discordManager != null) {
            // An already configured server keeps its bot and only reloads it with the new values.
            getLogger().info("[MultiServer] Reloading Discord bot with new config...");
            getServer().getScheduler().runTask(this, () -> {
                discordManager.reload();
            });
        }
    }
}
