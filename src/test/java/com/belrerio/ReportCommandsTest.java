/*
 * Covers the Minecraft side of reports: /rapor opens or adds to a report, /raporcheck opens an
 * inventory GUI whose slot click makes an admin watch a report, /raporgizle toggles the report
 * scoreboard, and /raporkapat closes a report as its player, a watching admin or the console by
 * id. Tests check what players and the console receive, ReportManager and ReportScoreboard state,
 * and the YAML files written under the plugin folder.
 */
package com.belrerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrerio.managers.Report;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J6-J9: /rapor, /raporcheck with its GUI, /raporgizle and /raporkapat (Minecraft half). */
class ReportCommandsTest {

    @Test
    void reportRefusesThenOpensAddsAndWatchingAdminAnswers(@TempDir Path folder) throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.server.console("join Admin op");
            t.server.console("join Bob");
            // An empty /rapor gives usage and the console is refused, so no report exists
            // afterwards.
            t.server.console("as Bob /rapor");
            t.server.console("rapor test");
            assertEquals(List.of("§cKullanım: §e/rapor <mesaj>"), t.server.player("Bob").received());
            t.awaitOutput("CONSOLE: §cBu komut sadece oyuncular tarafından kullanılabilir!");
            assertEquals(0, t.plugin.getReportManager().getOpenReportCount());
            t.server.console("as Bob /rapor Esyalarim kayboldu");
            t.awaitReceived("Admin", "§7Gönderen: §aBob");
            t.awaitReceived("Bob", "§a§l✓ §aDestek talebiniz oluşturuldu! §7(ID: §e#1§7)");
            t.awaitReceived("Bob", "[scoreboard] §6● §bRapor #1 §6●");

            // With report #1 open, Bob's second /rapor is appended to it rather than opening a new
            // one.
            t.server.console("as Bob /rapor hala yok");
            t.awaitReceived("Bob", "§aMesajınız destek talebi §e#1§a'ye eklendi.");
            t.server.console("as Admin /raporcheck");
            t.server.console("click Admin 0");
            // While watching #1, the admin's /rapor answers that report and is relayed to Bob.
            t.server.console("as Admin /rapor Bakiyorum simdi");
            t.awaitReceived("Bob", "§a[Destek] §cAdmin§7: §fBakiyorum simdi");

            Report report = t.plugin.getReportManager().getReport(1);
            // The opening text is not in the message list; only the follow-ups are, and the
            // admin's entry keeps its color codes.
            assertEquals(List.of("Bob: hala yok", "§cAdmin§7: §fBakiyorum simdi"), report.getMessages());
            assertTrue(report.isLastMessageFromAdmin());
            assertEquals(1, t.plugin.getReportManager().getOpenReportCount());
            // The opening text is written to reports.yml.
            assertTrue(Files.readString(folder.resolve("plugins/DiscordLink/reports.yml")).contains("Esyalarim kayboldu"));
        }
    }

    @Test
    void reportCheckGuiClickStartsWatching(@TempDir Path folder) throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.server.console("join Admin op");
            t.server.console("join Bob");
            t.server.console("as Admin /raporcheck");
            t.awaitReceived("Admin", "§7Açık destek talebi yok.");
            t.server.console("as Bob /rapor Esyalarim kayboldu");
            // Bob is not op, so he may not open the GUI.
            t.server.console("as Bob /raporcheck");
            t.awaitReceived("Bob", "§cBu komutu kullanma yetkiniz yok!");

            t.server.console("as Admin /raporcheck");
            t.awaitReceived("Admin", "[inventory] §6§lAçık Destek Talepleri");
            // Slot 0 shows report #1 and slot 8 is a glass pane.
            t.awaitReceived("Admin", "[slot 0] PAPER §e§lRapor #1 | §7Oyuncu: §fBob | §7Mesaj: §fEsyalarim kayboldu");
            t.awaitReceived("Admin", "[slot 8] GRAY_STAINED_GLASS_PANE");
            t.server.console("click Admin 0");
            t.awaitReceived("Admin", "§a§l✓ §aRapor #1 takip ediliyor!");
            assertEquals(1, t.plugin.getReportScoreboard().getWatchingReportId(TestServer.uuid("Admin")));
        }
    }

    @Test
    void reportScoreboardToggles(@TempDir Path folder) throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.server.console("join Bob");
            t.server.console("as Bob /raporgizle");
            t.awaitReceived("Bob", "§cAktif bir destek talebiniz yok!");
            t.server.console("as Bob /rapor Esyalarim kayboldu");
            t.awaitReceived("Bob", "[scoreboard] §6● §bRapor #1 §6●");
            // The first toggle hides the shown scoreboard, the second shows it again, and Bob
            // stays watching report 1.
            t.server.console("as Bob /raporgizle");
            t.awaitReceived("Bob", "[scoreboard removed]");
            t.awaitReceived("Bob", "§7Rapor scoreboard'u gizlendi.");
            t.server.console("as Bob /raporgizle");
            t.awaitReceived("Bob", "§aRapor scoreboard'u gösteriliyor.");
            assertEquals(1, t.plugin.getReportScoreboard().getWatchingReportId(TestServer.uuid("Bob")));

            t.plugin.getReportManager().createReport(TestServer.uuid("Bob"), "Bob", "Discord formundan"); // as the ticket form opens one for a linked player
            // Closing #1 leaves the directly created report open, so the next toggle shows #2.
            t.server.console("raporkapat 1");
            t.awaitReceived("Bob", "§c⚠ Destek talebiniz #1 kapatıldı!");
            t.server.console("as Bob /raporgizle");
            t.awaitReceived("Bob", "[scoreboard] §6● §bRapor #2 §6●");
        }
    }

    @Test
    void reportCloseRefusesThenClosesByPlayerWatchingAdminAndConsole(@TempDir Path folder) throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.server.console("join Admin op");
            t.server.console("join Bob");
            t.server.console("join Carl");
            t.server.console("as Bob /raporkapat");
            t.awaitReceived("Bob", "§cAktif bir destek talebiniz yok!");
            t.server.console("as Bob /rapor Esyalarim kayboldu");
            t.server.console("as Carl /rapor Biri evimi yakti");
            // Passing an id is refused for a non-op player.
            t.server.console("as Bob /raporkapat 1");
            t.awaitReceived("Bob", "§cBu komutu kullanma yetkiniz yok!");
            t.server.console("raporkapat");
            t.awaitOutput("CONSOLE: §cKullanım: §e/raporkapat [id]");
            // A non-numeric id prints the same usage line, which is why the count below is 2.
            t.server.console("raporkapat abc");
            t.server.console("raporkapat 99");
            t.awaitOutput("CONSOLE: §cAçık destek talebi bulunamadı: §e#99");
            assertEquals(2, t.server.output().stream().filter("CONSOLE: §cKullanım: §e/raporkapat [id]"::equals).count());
            // None of the refused closes closed anything.
            assertEquals(2, t.plugin.getReportManager().getOpenReportCount());
            // With no id, Bob closes his own open report and receives a transcript link.
            t.server.console("as Bob /raporkapat");
            t.awaitReceived("Bob", "§c⚠ Destek talebiniz #1 kapatıldı!");
            t.awaitReceived("Bob", "§e📄 Transcript: §bhttp://127.0.0.1:");

            t.server.console("as Admin /raporcheck");
            t.server.console("click Admin 0");
            // The admin closes the report being watched, #2, without giving an id.
            t.server.console("as Admin /raporkapat");
            t.awaitReceived("Carl", "§c⚠ Destek talebiniz #2 kapatıldı!");
            t.awaitReceived("Admin", "§aTicket #2 başarıyla kapatıldı.");

            t.server.console("as Bob /rapor Yine kayboldu");
            // A new report from Bob gets id 3, and the console closes it by that id.
            t.server.console("raporkapat 3");
            t.awaitOutput("CONSOLE: §aDestek talebi §e#3 §akapatıldı.");
            t.awaitReceived("Bob", "§c⚠ Destek talebiniz #3 kapatıldı!");
            assertEquals(0, t.plugin.getReportManager().getOpenReportCount());
            // The close of #3 is written to transcripts.yml.
            assertTrue(Files.readString(folder.resolve("plugins/DiscordLink/transcripts.yml")).contains("report_id: 3"));
        }
    }
}
