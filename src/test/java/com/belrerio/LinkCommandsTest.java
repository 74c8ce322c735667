/*
 * Runs the link commands as players and as the console, then checks what each sender received and
 * the LinkManager state; preconditions such as existing links and codes are set directly through
 * LinkManager. Two kinds of code appear: generateCode ties a code to a Discord id and is redeemed
 * with /linkcode, while /link gives a player a web code that getPlayerByCode resolves back to that
 * player. Admin commands list, clear and unlink these from the console, and non-op players are
 * refused.
 */
package com.belrerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrerio.managers.LinkManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2-J5: /linkcode, /link, /unlink, /linkstatus and the four admin link commands. */
class LinkCommandsTest {

    @Test
    void linkCodeRefusesMissingUnknownAndTakenCodes(@TempDir Path folder) throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            LinkManager links = t.plugin.getLinkManager();
            t.server.console("join Bob");
            // Each step below hits a different refusal: no argument, an unknown code, a code whose
            // Discord id 111 already belongs to Alice, then a valid code while Bob is already
            // linked to 222.
            t.server.console("as Bob /linkcode");
            t.server.console("as Bob /linkcode nope12");
            links.linkAccount(TestServer.uuid("Alice"), "111");
            String taken = links.generateCode("111");
            t.server.console("as Bob /linkcode " + taken);
            links.linkAccount(TestServer.uuid("Bob"), "222");
            t.server.console("as Bob /linkcode " + links.generateCode("333"));
            // The console is refused because /linkcode needs a player.
            t.server.console("linkcode " + taken);

            // The messages arrive in command order, one for each refused /linkcode.
            assertEquals(List.of("§cKullanım: §e/linkcode <kod>", "§cGeçersiz veya süresi dolmuş kod!",
                    "§cBu Discord hesabı zaten başka bir oyuncuya bağlı!",
                    "§cHesabınız zaten bir Discord hesabına bağlı! §7(/unlink)"), t.server.player("Bob").received());
            // The refused code for 333 left Bob's link at 222.
            assertEquals("222", links.getDiscordId(TestServer.uuid("Bob")));
            t.awaitOutput("CONSOLE: §cBu komut sadece oyuncular tarafından kullanılabilir!");
        }
    }

    @Test
    void linkGivesVerifyUrlWithCodeOfThePlayer(@TempDir Path folder) throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            int port = t.plugin.getConfig().getInt("setup_port");
            t.server.console("join Bob");
            t.server.console("as Bob /link");
            String line = t.awaitReceived("Bob", "/verify?token=");
            assertTrue(line.contains("http://127.0.0.1:" + port + "/verify?token="), line);
            // Adds 6, the length of "token=", to take the code that follows it.
            String code = line.substring(line.indexOf("token=") + 6);
            assertEquals(TestServer.uuid("Bob"), t.plugin.getLinkManager().getPlayerByCode(code));

            t.plugin.getLinkManager().linkAccount(TestServer.uuid("Bob"), "111");
            t.server.console("as Bob /link");
            // Once linked, /link is refused instead of issuing another code.
            t.awaitReceived("Bob", "zaten bir Discord hesabına bağlı");
        }
    }

    @Test
    void unlinkAndLinkStatus(@TempDir Path folder) throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.server.console("join Bob");
            t.plugin.getLinkManager().linkAccount(TestServer.uuid("Bob"), "111");
            t.server.console("as Bob /linkstatus");
            t.server.console("as Bob /unlink");
            t.server.console("as Bob /linkstatus");
            // A second /unlink is refused because the link is already gone.
            t.server.console("as Bob /unlink");

            assertEquals(List.of("§aHesabınız bağlı: §b111", "§aDiscord bağlantınız kaldırıldı.",
                    "§cHesabınız bağlı değil. §e/link §cveya Discord'dan aldığınız kod ile §e/linkcode <kod>",
                    "§cHesabınız bir Discord hesabına bağlı değil!"), t.server.player("Bob").received());
            assertFalse(t.plugin.getLinkManager().isLinked(TestServer.uuid("Bob")));
            // The unlink is also written out, since linked_accounts.yml no longer holds the id.
            assertFalse(Files.readString(folder.resolve("plugins/DiscordLink/linked_accounts.yml")).contains("111"));
        }
    }

    @Test
    void adminListsClearsAndUnlinks(@TempDir Path folder) throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            LinkManager links = t.plugin.getLinkManager();
            t.server.console("join Alice");
            t.server.console("join Bob");
            links.linkAccount(TestServer.uuid("Alice"), "222");
            String discordCode = links.generateCode("333");
            t.server.console("as Bob /link");
            // The greedy ".*token=" removes everything up to the last "token=", leaving only the
            // web code.
            String webCode = t.awaitReceived("Bob", "token=").replaceAll(".*token=", "");

            t.server.console("listlinks");
            // Only Alice counts; Bob's pending web code is not a link.
            t.awaitOutput("CONSOLE: §8[§bCDiscord§8] §eBağlı hesaplar: §b1");
            t.awaitOutput("CONSOLE: §eAlice §7→ §b222");
            t.server.console("activecodes");
            // activecodes lists both kinds, Discord codes by Discord id and web codes by player
            // name.
            t.awaitOutput("CONSOLE: §e" + discordCode + " §7→ Discord: §b333");
            t.awaitOutput("CONSOLE: §e" + webCode + " §7→ Web: §aBob");
            t.server.console("clearcode " + discordCode);
            t.server.console("clearcode " + webCode);
            assertNull(links.getCodeOwner(discordCode));
            assertNull(links.getPlayerByCode(webCode));
            // Clearing a code that is already gone reports it as not found.
            t.server.console("clearcode " + webCode);
            t.awaitOutput("CONSOLE: §cKod bulunamadı: §e" + webCode);
            // Bob is not op, so he may not unlink others.
            t.server.console("as Bob /unlinkplayer Alice");
            t.awaitReceived("Bob", "§cBu komutu kullanma yetkiniz yok!");
            t.server.console("unlinkplayer Alice");
            assertFalse(links.isLinked(TestServer.uuid("Alice")));
            t.awaitOutput("CONSOLE: §aAlice oyuncusunun bağlantısı kaldırıldı.");
            t.server.console("unlinkplayer Alice");
            t.awaitOutput("CONSOLE: §cAlice oyuncusu bağlı değil!");
            t.server.console("unlinkplayer");
            t.awaitOutput("CONSOLE: §cKullanım: §e/unlinkplayer <oyuncu>");
            // Both codes were cleared, so none are left pending.
            t.server.console("activecodes");
            t.awaitOutput("CONSOLE: §7Bekleyen kod yok.");
        }
    }
}
