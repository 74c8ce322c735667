/*
 * Drives the plug-in's admin commands through console lines on a started TestServer and waits for
 * the replies that a player or the console gets. The first test edits config.yml, reloads, opens
 * the setup page and the setup inventory, and then checks each rejection. The second checks that
 * /discorddm and /discordmsg answer with usage or with a send failure while no bot is connected.
 * Each test gets its own temporary folder, so the config.yml that TestServer writes starts fresh.
 */
package com.belrerio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J10 /cdiscordreload [setup|gui] and J11 /discorddm, /discordmsg (Minecraft half, no bot connected). */
class SetupAndDiscordCommandsTest {

    @Test
    void reloadReadsLanguageAndSetupAndGuiWork(@TempDir Path folder) throws Exception {
        // The database password is ten characters long, yet the GUI later shows it as four stars,
        // so the mask does not give away its length.
        try (TestServer t = TestServer.start(folder, "database.password", "abcdefghij")) {
            Path config = folder.resolve("plugins/DiscordLink/config.yml");
            // This relies on the saved config.yml holding the literal text language: tr. If that
            // value were written quoted, the replace would change nothing and messages_en.yml
            // would not appear.
            Files.writeString(config, Files.readString(config).replace("language: tr", "language: en"));
            t.server.console("cdiscordreload");
            t.awaitOutput("CONSOLE: §aCDiscord settings reloaded!");
            assertEquals(true, Files.exists(folder.resolve("plugins/DiscordLink/messages_en.yml")));

            t.server.console("join Admin op");
            t.server.console("join Bob");
            t.server.console("as Admin /cdiscordreload setup");
            // Read from the live config, which holds the free port that TestServer picked.
            int port = t.plugin.getConfig().getInt("setup_port");
            t.awaitReceived("Admin", "§bURL: §f§nhttp://127.0.0.1:" + port + "/");
            assertEquals(200, TestServer.get("http://127.0.0.1:" + port + "/").statusCode());

            t.server.console("as Admin /cdiscordreload gui");
            t.awaitReceived("Admin", "[inventory] CDiscord Setup");
            t.server.console("click Admin 50");
            t.awaitReceived("Admin", "[slot 34] REDSTONE §eDB Password | §7Current: **** |");
            t.server.console("click Admin 48");
            t.server.console("click Admin 13");
            t.server.console("as Admin 123456789");
            t.awaitReceived("Admin", "§aUpdated guild_id to: 123456789");
            t.server.console("click Admin 22");
            t.server.console("click Admin 49");
            t.awaitReceived("Admin", "§aDone!");
            assertEquals("123456789", t.plugin.getConfig().getString("guild_id"));
            assertEquals(false, t.plugin.getConfig().getBoolean("logs_enabled"));

            t.server.console("as Admin /cdiscordreload foo");
            t.awaitReceived("Admin", "§cUsage: §e/cdiscordreload [setup|gui]");
            t.server.console("cdiscordreload gui");
            t.awaitOutput("CONSOLE: §cThis command can only be used by players!");
            // Bob joined without op, so even the plain reload is refused.
            t.server.console("as Bob /cdiscordreload");
            t.awaitReceived("Bob", "§cYou don't have permission to use this command!");
        }
    }

    @Test
    void discordDmAndMsgTellUsageAndFailureWithoutBot(@TempDir Path folder) throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.server.console("join Bob");
            // Linked straight through the manager, so Bob has the Discord ID 111 and the DM fails
            // only because no bot is connected.
            t.plugin.getLinkManager().linkAccount(TestServer.uuid("Bob"), "111");
            t.server.console("discorddm Bob");
            // The config here is left unchanged, so the language stays tr and the replies are
            // Turkish.
            t.awaitOutput("CONSOLE: §cKullanım: §e/discorddm <oyuncu|discord adı> <mesaj>");
            t.server.console("discorddm Bob merhaba dostum");
            t.awaitOutput("CONSOLE: §cDM gönderilemedi: §eBot bağlı değil veya geçersiz Discord ID");
            t.server.console("discorddm someone merhaba");
            t.awaitOutput("CONSOLE: §cDM gönderilemedi: §eBot bağlı değil");
            t.server.console("discordmsg 123");
            t.awaitOutput("CONSOLE: §cKullanım: §e/discordmsg <kanalId> <mesaj>");
            t.server.console("discordmsg 123 selam");
            t.awaitOutput("CONSOLE: §cMesaj gönderilemedi: §eBot bağlı değil veya geçersiz kanal ID");
            t.server.console("as Bob /discordmsg 123 selam");
            t.awaitReceived("Bob", "§cBu komutu kullanma yetkiniz yok!");
        }
    }
}
