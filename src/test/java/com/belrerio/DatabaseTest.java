/*
 * Runs the plugin against a live MySQL-compatible database with database.enabled and a t_ table
 * prefix, then checks the rows it writes and the values it reads back. Each test drops the three
 * tables, starts a TestServer with the database settings plus its own keys, and drives it through
 * console commands or HTTP. It then polls the tables or the plugin state until the expected values
 * appear. Links, reports and shared config are covered, including rows changed directly as another
 * server would, and a wrong password leaving the plugin on its YAML files.
 */
package com.belrerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrerio.core.DiscordLinkPlugin;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.discord.DiscordStandIn;

/** J26: with database.enabled, links, reports and shared config in the machine's MariaDB (127.0.0.1:3306, root). */
class DatabaseTest {

    @BeforeEach
    void dropTables() throws SQLException {
        // Each test starts without the three tables, so the plugin must create them again and no
        // rows carry over between tests.
        for (String table : List.of("users", "reports", "config")) sql("DROP TABLE IF EXISTS t_" + table);
    }

    private static Connection connect() throws SQLException {
        // The connection opens without a database so the test database can be created if missing;
        // setCatalog then selects it.
        Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
        connection.createStatement().execute("CREATE DATABASE IF NOT EXISTS discordlink_test");
        connection.setCatalog("discordlink_test");
        return connection;
    }

    /**
     * Each statement opens a fresh connection, and the values bind to the ? placeholders in order
     * starting at index 1.
     */
    private static void sql(String statement, Object... values) throws SQLException {
        try (Connection connection = connect(); PreparedStatement prepared = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) prepared.setObject(i + 1, values[i]);
            prepared.executeUpdate();
        }
    }

    /** Each row as its columns joined with '|'. */
    private static List<String> rows(String query) throws SQLException {
        // Rows come back in the database's order, so any query with several expected rows needs
        // ORDER BY to compare against a fixed list.
        List<String> rows = new ArrayList<>();
        try (Connection connection = connect(); ResultSet result = connection.createStatement().executeQuery(query)) {
            while (result.next()) {
                List<String> columns = new ArrayList<>();
                // JDBC columns start at 1, and a NULL column ends up as the text null in the
                // joined string.
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) columns.add(result.getString(i));
                rows.add(String.join("|", columns));
            }
        }
        return rows;
    }

    /** Waits up to 5 seconds for the plug-in's queued writes to give these rows. */
    private static void awaitRows(String query, String... expected) throws Exception {
        // Polls every 50 ms until the rows match or 5000 ms pass, then asserts once more so a
        // timeout fails with both lists shown.
        long end = System.currentTimeMillis() + 5000;
        while (!rows(query).equals(List.of(expected)) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(List.of(expected), rows(query));
    }

    private static TestServer start(Path folder, Object... keysAndValues) throws Exception {
        // The test's own key-value pairs are appended after the three database settings, so a test
        // can add more, such as a password.
        List<Object> keys = new ArrayList<>(List.of("database.enabled", true, "database.database", "discordlink_test", "database.table-prefix", "t_"));
        keys.addAll(Arrays.asList(keysAndValues));
        return TestServer.start(folder, keys.toArray());
    }

    @Test
    void linksAreWrittenDeletedAndAHandAddedRowIsTakenUp(@TempDir Path folder) throws Exception {
        try (TestServer t = start(folder)) {
            String steve = TestServer.uuid("Steve").toString();
            t.server.console("join Steve");
            // The code is made for Discord id 111 and then redeemed in game, so the users row
            // should hold Steve's UUID, 111 and the name Steve.
            t.server.console("as Steve /linkcode " + t.plugin.getLinkManager().generateCode("111")); // code as the Discord button hands it out
            awaitRows("SELECT uuid, discord_id, discord_username FROM t_users", steve + "|111|Steve");
            t.server.console("as Steve /unlink");
            // Expecting no rows checks that /unlink deletes the row rather than leaving it behind.
            awaitRows("SELECT uuid FROM t_users");

            // A row inserted directly becomes visible only after loadLinkedAccounts runs; the
            // placeholder then shows its Discord id 999.
            sql("INSERT INTO t_users (uuid, discord_id) VALUES (?, '999')", TestServer.uuid("Alex").toString());
            t.plugin.getLinkManager().loadLinkedAccounts(); // what the link sync task runs every minute
            t.server.console("papi Alex %discordlink_discord_id%");
            t.awaitOutput("[PlaceholderAPI] 999");
        }
    }

    @Test
    void reportsAreWrittenAndAChangedRowIsReadBackWithinASecond(@TempDir Path folder) throws Exception {
        try (TestServer t = start(folder)) {
            t.server.console("join Steve");
            t.server.console("as Steve /rapor Esyalarim kayboldu");
            t.server.console("as Steve /rapor ikinci mesaj");
            // The second /rapor adds to the same open report, so there is one row with is_open 1.
            // The first text stays in initial_message, and messages holds only the later one as a
            // JSON list.
            awaitRows("SELECT id, reporter_name, initial_message, is_open, messages FROM t_reports", "1|Steve|Esyalarim kayboldu|1|[\"Steve: ikinci mesaj\"]");

            sql("UPDATE t_reports SET is_open = 0, messages = '[\"helper: tamam\"]' WHERE id = 1"); // as another server would
            // Gives the plugin 1500 ms, checking every 20 ms, to take up the closed state and new
            // messages from the changed row.
            long end = System.currentTimeMillis() + 1500;
            while (t.plugin.getReportManager().getReport(1).isOpen() && System.currentTimeMillis() < end) Thread.sleep(20);
            assertFalse(t.plugin.getReportManager().getReport(1).isOpen());
            assertEquals(List.of("helper: tamam"), t.plugin.getReportManager().getReport(1).getMessages());
        }
        // With the database on, no reports.yml is written at all.
        assertFalse(Files.exists(folder.resolve("plugins/DiscordLink/reports.yml")));
    }

    @Test
    void setupSaveSharesConfigThatAServerWithoutTokenTakesAtStart(@TempDir Path folder) throws Exception {
        DiscordStandIn.reset();
        String botToken = DiscordStandIn.token(), guild = DiscordStandIn.id("Stand-in Guild");
        try (TestServer t = start(folder.resolve("a"))) {
            // The setup token is the last word of the console line containing TOKEN:, and it
            // authorises the save request.
            String setupToken = t.awaitOutput("   TOKEN: ").replaceAll(".* ", "");
            HttpRequest save = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + t.plugin.getConfig().getInt("setup_port") + "/api/save"))
                    .header("Authorization", setupToken).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"botToken\":\"" + botToken + "\",\"guildId\":\"" + guild
                            + "\",\"categoryId\":\"1\",\"archiveCategoryId\":\"2\",\"staffRoleId\":\"3\",\"logsEnabled\":\"false\",\"botActivity\":\"Oyuncular {players}\"}"))
                    .build();
            assertEquals(200, HttpClient.newHttpClient().send(save, HttpResponse.BodyHandlers.ofString()).statusCode());
            // Form fields map to config keys; for example, categoryId 1 becomes ticket_category_id
            // and staffRoleId 3 becomes support_role_id. ORDER BY keeps the seven rows in key
            // order.
            awaitRows("SELECT config_key, config_value FROM t_config ORDER BY config_key", "bot_activity|Oyuncular {players}",
                    "bot_token|" + botToken, "closed_ticket_category_id|2", "guild_id|" + guild, "logs_enabled|false", "support_role_id|3", "ticket_category_id|1");
            t.awaitOutput("Successfully connected to Discord as DiscordLink");
        }
        // A second server in its own folder, with no token of its own, takes the guild, activity
        // and logs settings from the shared table at start and connects.
        try (TestServer t = start(folder.resolve("b"))) {
            t.awaitOutput("Successfully connected to Discord as DiscordLink");
            assertEquals(guild, t.plugin.getConfig().getString("guild_id"));
            assertEquals("Oyuncular {players}", t.plugin.getConfig().getString("bot_activity"));
            assertFalse(t.plugin.getConfig().getBoolean("logs_enabled", true));
        }
    }

    @Test
    void runningServerTakesANewTokenStopsSetupAndStartsItsBot(@TempDir Path folder) throws Exception {
        DiscordStandIn.reset();
        try (TestServer t = start(folder)) {
            t.awaitOutput("CDISCORD SETUP REQUIRED");
            // Inserting the token and guild directly plays the part of a save made on another
            // server.
            sql("INSERT INTO t_config (config_key, config_value) VALUES ('bot_token', ?), ('guild_id', ?)", // as another server's save
                    DiscordStandIn.token(), DiscordStandIn.id("Stand-in Guild"));
            // The private sync method is called through reflection instead of waiting for its
            // scheduled run.
            Method sync = DiscordLinkPlugin.class.getDeclaredMethod("checkAndSyncConfigFromDatabase"); // what the 30 s sync task runs
            sync.setAccessible(true);
            sync.invoke(t.plugin);
            t.awaitOutput("Link Web Server started on port"); // the config is applied on the main thread
            // A null getWebServer shows that the setup web server has stopped once the synced
            // config was applied.
            assertNull(t.plugin.getWebServer());
            t.awaitOutput("Successfully connected to Discord as DiscordLink");
        }
    }

    @Test
    void wrongPasswordLeavesThePluginOnItsFiles(@TempDir Path folder) throws Exception {
        try (TestServer t = start(folder, "database.password", "yanlis")) {
            // A failed database connection is logged, but the plugin stays enabled.
            t.awaitOutput("SEVERE: [DiscordLink] Could not connect to the database!");
            assertTrue(t.plugin.isEnabled());
            t.server.console("join Steve");
            // The link then lands in linked_accounts.yml, where the Discord id appears quoted as
            // '111'.
            t.server.console("as Steve /linkcode " + t.plugin.getLinkManager().generateCode("111"));
            assertTrue(Files.readString(folder.resolve("plugins/DiscordLink/linked_accounts.yml")).contains("'111'"));
        }
    }
}
