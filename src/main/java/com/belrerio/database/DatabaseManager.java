/*
 * Persists Minecraft-to-Discord account links, support reports and key-value settings in MySQL
 * through a HikariCP pool. connect must run first: it reads the database settings, builds the
 * pool, then creates or upgrades the tables. The load, save and delete methods check for a missing
 * pool and return an empty map, null or 0, or do nothing, so the plugin keeps working with the
 * database off or unreachable. Writes are queued on dbExecutor and run one at a time in call
 * order, while reads block the caller. disconnect drains the queue for a bounded time and then
 * closes the pool.
 */
package com.belrerio.database;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.managers.Report;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class DatabaseManager {
    private final DiscordLinkPlugin plugin;
    /**
     * Stays null until the HikariDataSource constructor succeeds, so it is still null when the
     * database is disabled or the connection fails. The null checks in the public methods all rely
     * on this.
     */
    private HikariDataSource dataSource;

    /**
     * Set only in connect, after the enabled check. With the default "dl_" the tables are
     * dl_users, dl_reports and dl_config. It is pasted into the SQL text rather than bound as a
     * parameter.
     */
    private String tablePrefix;

    /**
     * Writes run on this one thread so callers don't block, in the order they were queued. Reads
     * run on the calling thread.
     */
    private final java.util.concurrent.ExecutorService dbExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();

    public DatabaseManager(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    public void connect() {
        // Returning here leaves both dataSource and tablePrefix unset.
        if (!plugin.getConfigManager().getConfig().getBoolean("database.enabled")) {
            plugin.getLogger().info("Database support is disabled in config.");
            return;
        }

        String host = plugin.getConfigManager().getConfig().getString("database.host");
        int port = plugin.getConfigManager().getConfig().getInt("database.port");
        String database = plugin.getConfigManager().getConfig().getString("database.database");
        String user = plugin.getConfigManager().getConfig().getString("database.user");
        String password = plugin.getConfigManager().getConfig().getString("database.password");
        this.tablePrefix = plugin.getConfigManager().getConfig().getString("database.table-prefix", "dl_");

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database + "?sslMode=PREFERRED&autoReconnect=true");
        config.setUsername(user);
        config.setPassword(password);
        // These settings are passed to the MySQL driver so that it caches up to 250 prepared
        // statements per connection, each with SQL up to 2048 characters.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        try {
            dataSource = new HikariDataSource(config);
            plugin.getLogger().info("Successfully connected to the database!");
            // This runs only after the pool exists. A failure inside createTables is logged there
            // and does not clear dataSource, so the manager still counts as connected even when
            // tables are missing.
            createTables();
        } catch (Exception e) {
            // Any exception from building the pool lands here and leaves dataSource null.
            plugin.getLogger().severe("Could not connect to the database! Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Uses CREATE TABLE IF NOT EXISTS, so it is safe to run on every start. The reports upgrade
     * must follow the reports CREATE, because the ALTER needs the table to exist.
     */
    private void createTables() {
        try (Connection connection = getConnection()) {
            String usersTable = "CREATE TABLE IF NOT EXISTS " + tablePrefix + "users (" +
                    "uuid VARCHAR(36) PRIMARY KEY, " +
                    "discord_id VARCHAR(20), " +
                    "discord_username VARCHAR(100), " +
                    "linked_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" + ");";

            try (PreparedStatement statement = connection.prepareStatement(usersTable)) {
                statement.executeUpdate();
            }

            String reportsTable = "CREATE TABLE IF NOT EXISTS " + tablePrefix + "reports (" +
                    "id INT PRIMARY KEY, " +
                    "reporter_uuid VARCHAR(36), " +
                    "reporter_name VARCHAR(16), " +
                    "initial_message TEXT, " +
                    "discord_channel_id VARCHAR(30), " +
                    "messages TEXT, " +
                    "is_open BOOLEAN, " +
                    "last_message_from_admin BOOLEAN DEFAULT FALSE, " +
                    "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" + ");";

            try (PreparedStatement statement = connection.prepareStatement(reportsTable)) {
                statement.executeUpdate();
            }

            // Adds the column to reports tables created before it existed. Both attempts swallow
            // their errors, so creating the config table below still happens.
            try (PreparedStatement upgradeStmt = connection.prepareStatement("ALTER TABLE " + tablePrefix + "reports ADD COLUMN IF NOT EXISTS last_message_from_admin BOOLEAN DEFAULT FALSE")) {
                upgradeStmt.executeUpdate();
            } catch (SQLException ignored) {
                // Retry without IF NOT EXISTS; a failure here means the column already exists or can't be added
                try (PreparedStatement upgradeFallback = connection.prepareStatement("ALTER TABLE " + tablePrefix + "reports ADD COLUMN last_message_from_admin BOOLEAN DEFAULT FALSE")) {
                    upgradeFallback.executeUpdate();
                } catch (SQLException ignored2) {}
            }
            // updated_at is refreshed by MySQL on every update of a row, including the upserts
            // from saveConfigToDb.
            String configTable = "CREATE TABLE IF NOT EXISTS " + tablePrefix + "config (" +
                    "config_key VARCHAR(64) PRIMARY KEY, " +
                    "config_value TEXT, " +
                    "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP" + ");";
            
            try (PreparedStatement statement = connection.prepareStatement(configTable)) {
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not create tables! Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The value is bound twice because the INSERT and the ON DUPLICATE KEY UPDATE clause each take
     * their own placeholder. The method returns before the write runs, and errors are only
     * printed.
     */
    public void saveConfigToDb(String key, String value) {
        if (dataSource == null) return;
        CompletableFuture.runAsync(() -> {
            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement("INSERT INTO " + tablePrefix + "config (config_key, config_value) VALUES (?, ?) ON DUPLICATE KEY UPDATE config_value = ?")) {
                statement.setString(1, key);
                statement.setString(2, value);
                statement.setString(3, value);
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, dbExecutor);
    }

    /**
     * Runs on the caller's thread, so a saveConfigToDb still waiting in dbExecutor is not visible
     * yet. Returns null for a missing key, a stored SQL NULL, a SQL error or no database, and
     * callers cannot tell these apart.
     */
    public String getConfigFromDb(String key) {
        if (dataSource == null) return null;
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT config_value FROM " + tablePrefix + "config WHERE config_key = ?")) {
            statement.setString(1, key);
            // The ResultSet is not closed on its own; it closes when the statement in the
            // try-with-resources closes.
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                return rs.getString("config_value");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty map when there is no database. If a row fails during iteration, the map
     * keeps the rows read before the error.
     */
    public Map<String, String> getAllConfigFromDb() {
        Map<String, String> config = new HashMap<>();
        if (dataSource == null) return config;
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT config_key, config_value FROM " + tablePrefix + "config")) {
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                config.put(rs.getString("config_key"), rs.getString("config_value"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * The pool is closed after at most 10 seconds of waiting, whether or not every queued write
     * has finished.
     */
    public void disconnect() {
        // shutdown() stops new tasks from being accepted; the queued writes are waited for before
        // the pool closes.
        dbExecutor.shutdown();
        try {
            dbExecutor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The pool is still closed below.
            Thread.currentThread().interrupt();
        }
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    /**
     * Each call borrows a pooled connection. Every caller here closes it with try-with-resources,
     * which returns it to the pool.
     */
    public Connection getConnection() throws SQLException {
        if (dataSource == null) {
            throw new SQLException("Database is not connected.");
        }
        return dataSource.getConnection();
    }

    /**
     * Unlike the other loaders, this returns null on a SQL error but an empty map when there is no
     * database, so callers must handle both. A malformed uuid string throws
     * IllegalArgumentException, which is not caught here.
     */
    public Map<UUID, String> loadLinks() {
        Map<UUID, String> links = new HashMap<>();
        if (dataSource == null) return links;
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT uuid, discord_id FROM " + tablePrefix + "users")) {
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                links.put(UUID.fromString(resultSet.getString("uuid")), resultSet.getString("discord_id"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return links;
    }

    /**
     * Upserts by uuid, which is the primary key. linked_at is left out of the UPDATE, so relinking
     * keeps the first link time and only replaces discord_id and discord_username.
     */
    public void saveLink(UUID uuid, String discordId, String username) {
        if (dataSource == null) return;
        CompletableFuture.runAsync(() -> {
            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement("INSERT INTO " + tablePrefix + "users (uuid, discord_id, discord_username) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE discord_id = ?, discord_username = ?")) {
                statement.setString(1, uuid.toString());
                statement.setString(2, discordId);
                statement.setString(3, username);
                statement.setString(4, discordId);
                statement.setString(5, username);
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, dbExecutor);
    }

    public void deleteLink(UUID uuid) {
        if (dataSource == null) return;
        CompletableFuture.runAsync(() -> {
            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement("DELETE FROM " + tablePrefix + "users WHERE uuid = ?")) {
                statement.setString(1, uuid.toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, dbExecutor);
    }

    public void removeLink(UUID uuid) {
        // Same queued delete, under a second name.
        deleteLink(uuid);
    }

    /**
     * Builds one Report per row, keyed by id, and returns the map empty when there is no database
     * or a SQL error occurs before any row is read.
     */
    public Map<Integer, Report> loadReports() {
        Map<Integer, Report> reports = new HashMap<>();
        if (dataSource == null) return reports;
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + tablePrefix + "reports")) {
            ResultSet resultSet = statement.executeQuery();
            com.google.gson.Gson gson = new com.google.gson.Gson();
            while (resultSet.next()) {
                int id = resultSet.getInt("id");
                String uuidStr = resultSet.getString("reporter_uuid");
                String name = resultSet.getString("reporter_name");
                String initialMessage = resultSet.getString("initial_message");
                String channelId = resultSet.getString("discord_channel_id");
                boolean isOpen = resultSet.getBoolean("is_open");
                
                // Defaults to false. getBoolean also returns false for SQL NULL, and the catch
                // covers a table without this column.
                boolean lastMessageFromAdmin = false;
                try {
                    lastMessageFromAdmin = resultSet.getBoolean("last_message_from_admin");
                } catch (SQLException ignored) {}

                String messagesJson = resultSet.getString("messages");
                
                // reporter_uuid must hold a valid UUID string; parse errors are not SQLExceptions
                // and abort the whole load.
                Report report = new Report(id, UUID.fromString(uuidStr), name, initialMessage);
                report.setDiscordChannelId(channelId);
                report.setOpen(isOpen);
                report.setLastMessageFromAdmin(lastMessageFromAdmin);
                
                // A null or empty column leaves the report with no messages. The stored JSON
                // ["hi","ok"] adds "hi" and then "ok", in that order.
                if (messagesJson != null && !messagesJson.isEmpty()) {
                    java.util.List<String> msgs = gson.fromJson(messagesJson, new com.google.gson.reflect.TypeToken<java.util.List<String>>(){}.getType());
                    if (msgs != null) {
                        for (String msg : msgs) {
                            report.addMessage(msg);
                        }
                    }
                }
                reports.put(id, report);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return reports;
    }

    /**
     * The report object is read when the queued task runs, not when this is called, so changes
     * made in between are saved. On an existing id, only the channel, messages, open flag and
     * admin flag are updated; reporter fields and created_at keep their inserted values.
     */
    public void saveReport(Report report) {
        if (dataSource == null) return;
        CompletableFuture.runAsync(() -> {
            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement("INSERT INTO " + tablePrefix + "reports (id, reporter_uuid, reporter_name, initial_message, discord_channel_id, messages, is_open, last_message_from_admin) VALUES (?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE discord_channel_id = ?, messages = ?, is_open = ?, last_message_from_admin = ?")) {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                // Serializes the message list as a JSON array of strings, the same format
                // loadReports parses back.
                String messagesJson = gson.toJson(report.getMessages());
                
                statement.setInt(1, report.getReportId());
                statement.setString(2, report.getPlayerUuid().toString());
                statement.setString(3, report.getPlayerName());
                statement.setString(4, report.getInitialMessage());
                statement.setString(5, report.getDiscordChannelId());
                statement.setString(6, messagesJson);
                statement.setBoolean(7, report.isOpen());
                statement.setBoolean(8, report.isLastMessageFromAdmin());
                
                // Parameters 9 to 12 repeat 5 to 8 for the ON DUPLICATE KEY UPDATE clause.
                statement.setString(9, report.getDiscordChannelId());
                statement.setString(10, messagesJson);
                statement.setBoolean(11, report.isOpen());
                statement.setBoolean(12, report.isLastMessageFromAdmin());
                
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, dbExecutor);
    }

    /**
     * Queued after any earlier saveReport for the same id, so a save followed by a delete leaves
     * no row.
     */
    public void deleteReport(int id) {
        if (dataSource == null) return;
        CompletableFuture.runAsync(() -> {
            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement("DELETE FROM " + tablePrefix + "reports WHERE id = ?")) {
                statement.setInt(1, id);
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, dbExecutor);
    }

    /**
     * On an empty table MAX(id) is SQL NULL and getInt returns 0, so 0 means no reports, no
     * database or an error. A saveReport still queued is not counted.
     */
    public int getMaxReportId() {
        if (dataSource == null) return 0;
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT MAX(id) FROM " + tablePrefix + "reports")) {
            ResultSet rs = statement.executeQuery();
            // MAX always yields exactly one row, so rs.next() is true whenever the query succeeds.
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns null when the database is disabled, or before connect has run.
     */
    public String getTablePrefix() {
        return tablePrefix;
    }

    /**
     * Returns null before connect has run, or when the pool could not be built.
     */
    public HikariDataSource getDataSource() {
        return dataSource;
    }

}
