/*
 * Starts a test server whose plugin logs in to DiscordStandIn, then acts on the Discord side
 * through DiscordStandIn.console (messages, button clicks, modal submits, member leaves) and on
 * the Minecraft side through the server console. It checks the text lines DiscordStandIn prints
 * per channel or DM together with plugin state and files. Each test resets DiscordStandIn first,
 * through start or directly, so lines printed by an earlier test cannot satisfy a later check. The
 * plugin answers events asynchronously, so checks use discord or a deadline loop that re-reads
 * lines until a match appears, rather than reading them once.
 */
package com.belrerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.discord.DiscordStandIn;

/** The Discord jobs J14-J21 and the Discord halves of J2, J6, J9, J11, J12, on the Discord stand-in with the real JDA. */
class DiscordJobsTest {

    /**
     * Looks up the DiscordStandIn id for a named guild, channel, category, role or user, so config
     * values and LinkManager calls can name fixtures by readable names.
     */
    private static String id(String name) {
        return DiscordStandIn.id(name);
    }

    /** A server whose bot has logged in to the stand-in's fixture guild. */
    private static TestServer start(Path folder, Object... more) throws Exception {
        // Resets before the fixture is built, so the messages and DMs left by an earlier test are
        // gone before this bot logs in.
        DiscordStandIn.reset();
        // Key/value pairs for TestServer.start that point every configured channel, category and
        // role at DiscordStandIn fixtures; bot_activity's "{players}" is what j20 sees rendered as
        // "Playing 0 oyuncu".
        Object[] fixture = {"bot_token", DiscordStandIn.token(), "guild_id", id("Stand-in Guild"),
            "log_channel_id", id("logs"), "match_channel_id", id("matches"), "ticket_category_id", id("Tickets"),
            "closed_ticket_category_id", id("Closed Tickets"), "support_role_id", id("Support"), "bot_activity", "{players} oyuncu"};
        // The caller's pairs are copied after the fixture, so a repeated key comes later in the
        // array; j16 relies on its later empty support_role_id taking effect.
        Object[] values = new Object[fixture.length + more.length];
        System.arraycopy(fixture, 0, values, 0, fixture.length);
        System.arraycopy(more, 0, values, fixture.length, more.length);
        TestServer t = TestServer.start(folder, values);
        // Blocks until login succeeds, so every test begins with the bot connected and the Discord
        // listeners ready.
        t.awaitOutput("Successfully connected to Discord as DiscordLink");
        return t;
    }

    /** Waits up to 15 seconds for a printed Discord line of a channel ("#name") or DM ("@user") containing the text. */
    private static String discord(String where, String text) throws InterruptedException {
        // The deadline is checked only after a full scan, so a line already present is returned
        // even when the wait has run out, and at least one scan always happens.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            // "@alice" reads the DMs of user alice with the '@' stripped; "#logs" is passed on
            // unchanged as a channel name.
            List<String> lines = where.startsWith("@") ? DiscordStandIn.dms(where.substring(1)) : DiscordStandIn.messages(where);
            for (String line : lines)
                if (line.contains(text))
                    return line;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("No Discord line with '" + text + "' in " + where + ": " + lines);
            Thread.sleep(50);
        }
    }

    /**
     * Takes a single snapshot without waiting; used where the same line must appear a given number
     * of times, which discord cannot check because it returns the first match.
     */
    private static long count(String channel, String text) {
        return DiscordStandIn.messages(channel).stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void j14DiscordCommands(@TempDir Path folder) throws Exception {
        try (TestServer t = start(folder)) {
            // Only owner runs !linkembed here; the check on the next line expects the panel's
            // button, and the one after it expects the command message to be removed.
            DiscordStandIn.console("say owner #general !linkembed");
            discord("#general", "buttons: [🎮 Get Link Code:get_link_code]");
            discord("#general", "message deleted: <owner> !linkembed");
            DiscordStandIn.console("say alice #general !linkstatus");
            discord("#general", "embed: ❌ Not Linked");
            // alice is refused both in the channel and in a DM, so none of these attempts may add
            // a panel.
            DiscordStandIn.console("say alice #general !ticketsetup");
            DiscordStandIn.console("say alice @dm !ticketsetup"); // no member in a DM: no admin either
            DiscordStandIn.console("say owner #general !ticketsetup");
            discord("#general", "buttons: [🎫 Destek Talebi Aç:ticket_create]");
            // Exactly one ticket_create button proves that neither of alice's attempts posted a
            // panel.
            assertEquals(1, count("#general", "ticket_create"));

            DiscordStandIn.console("say alice #general !linkembedsetup");
            DiscordStandIn.console("say alice @dm !linkembedsetup");
            DiscordStandIn.console("say owner #general !linkembedsetup");
            discord("#general", "listesine **eklendi**");
            // The owner's first !linkembedsetup stores the channel id in the link_embed_channels
            // list of the plugin config.
            assertEquals(List.of(id("general")), t.plugin.getConfig().getStringList("link_embed_channels"));
            // alice's DM holds only her own two commands, so the bot sent her no reply to either.
            assertEquals(List.of("DM @alice <alice>: !ticketsetup", "DM @alice <alice>: !linkembedsetup"), DiscordStandIn.dms("alice"));
            // #logs is not in link_embed_channels, so !linkembed is refused there.
            DiscordStandIn.console("say owner #logs !linkembed");
            discord("#logs", "❌ Bu komut bu kanalda kullanılamaz!");
            // Running the setup again in the same channel removes it, leaving the list empty.
            DiscordStandIn.console("say owner #general !linkembedsetup");
            discord("#general", "listesinden **kaldırıldı**. (0 kanal kaldı)");
        }
    }

    @Test
    void j15LinkCodeButtonAndJ2LinkCode(@TempDir Path folder) throws Exception {
        try (TestServer t = start(folder)) {
            t.server.console("join Bob");
            // Bob is linked before he clicks, so his click must be answered with the
            // already-linked embed that names his player.
            t.plugin.getLinkManager().linkAccount(TestServer.uuid("Bob"), id("bob"));
            DiscordStandIn.console("say owner #general !linkembed");
            discord("#general", "get_link_code");
            DiscordStandIn.console("click alice #general get_link_code");
            // Captures the code from the "/linkcode CODE`" text of the ephemeral embed; the
            // backtick after \w+ ends the match.
            Matcher code = Pattern.compile("/linkcode (\\w+)`").matcher(discord("#general", "to alice (ephemeral): embed: 🎉 Bağlantı Kodu"));
            assertTrue(code.find());
            // A second click by alice straight after the first is answered with the cooldown embed
            // instead of a new code.
            DiscordStandIn.console("click alice #general get_link_code");
            discord("#general", "to alice (ephemeral): embed: ⏳ Bekleme Süresi");
            DiscordStandIn.console("click bob #general get_link_code");
            discord("#general", "to bob (ephemeral): embed: ❌ Zaten Bağlı: Discord hesabınız **Bob** hesabına bağlı!");

            t.server.console("join Steve");
            // Steve redeems the code alice received, which links Steve to alice's Discord id and
            // consumes the code, as the next assertions check.
            t.server.console("as Steve /linkcode " + code.group(1));
            t.awaitReceived("Steve", "Hesabınız Discord ile başarıyla bağlandı");
            assertEquals(id("alice"), t.plugin.getLinkManager().getDiscordId(TestServer.uuid("Steve")));
            assertNull(t.plugin.getLinkManager().getCodeOwner(code.group(1)));
            discord("#matches", "embed: 🔗 Hesap Bağlandı: Oyuncu: Steve / Discord: @alice");
        }
    }

    @Test
    void j16TicketButtonAndModal(@TempDir Path folder) throws Exception {
        // An empty support_role_id makes the ticket button answer with the system error instead of
        // opening the modal.
        try (TestServer t = start(folder, "support_role_id", "")) {
            DiscordStandIn.console("say owner #general !ticketsetup");
            discord("#general", "ticket_create");
            DiscordStandIn.console("click alice #general ticket_create");
            discord("#general", "to alice (ephemeral): ❌ **Sistem Hatası:** Support ekibi ayarlanmamış!");

            // Set at runtime without a reload; the next click succeeding shows the handler reads
            // the role from config on each click.
            t.plugin.getConfig().set("support_role_id", id("Support"));
            DiscordStandIn.console("click alice #general ticket_create");
            discord("#general", "to alice: modal ticket_modal \"Destek Talebi Oluştur\" fields: username");
            // The channel name is built from the form's username and the report id, so "Alex" and
            // report 1 give #ticket-alex-1.
            DiscordStandIn.console("modal alice #general ticket_modal username=Alex | reason=Sunucuda bir hata var");
            discord("#general", "to alice (ephemeral): ✅ Destek talebiniz oluşturuldu!");
            // @everyone is denied VIEW_CHANNEL, while the Support role and the submitting user
            // alice are each granted view and send.
            discord("#ticket-alex-1", ") in Tickets | @everyone allow - deny VIEW_CHANNEL");
            discord("#ticket-alex-1", "permissions: @Support allow VIEW_CHANNEL,MESSAGE_SEND deny -");
            discord("#ticket-alex-1", "permissions: alice allow VIEW_CHANNEL,MESSAGE_SEND deny -");
            discord("#ticket-alex-1", "<DiscordLink>: @Support 🎫 Yeni destek talebi açıldı!");
            discord("#ticket-alex-1", "**Alex**: Sunucuda bir hata var [Rapor ID: #1] [Discord: (Bağlı Değil)] | buttons: [🛡️ Kapat:openclose]");
            assertEquals(id("ticket-alex-1"), t.plugin.getReportManager().getReport(1).getDiscordChannelId());
            // The form named Alex, who is not linked, so the new report is bound to no player
            // UUID.
            assertNull(t.plugin.getReportManager().getPlayerActiveReport(TestServer.uuid("Alex")), "an unlinked form binds no player");
        }
    }

    @Test
    void j6AndJ17TicketChatBothWays(@TempDir Path folder) throws Exception {
        try (TestServer t = start(folder)) {
            t.server.console("join Steve");
            t.server.console("join Admin op");
            t.server.console("as Steve /rapor Oyunda takildim");
            discord("#ticket-steve-1", "**Steve**: Oyunda takildim [Rapor ID: #1]");
            // Clicking slot 0 of the /raporcheck GUI makes Admin watch report #1, so Discord
            // replies also reach Admin.
            t.server.console("as Admin /raporcheck");
            t.server.console("click Admin 0");
            t.awaitReceived("Admin", "Rapor #1 takip ediliyor!");

            // A message in the ticket channel is relayed to the report's player and to the
            // watching admin, and stored in the report with the Discord name.
            DiscordStandIn.console("say helper #ticket-steve-1 Merhaba Steve");
            t.awaitReceived("Steve", "§a[Destek] §chelper§7: §fMerhaba Steve");
            t.awaitReceived("Admin", "Merhaba Steve");
            assertTrue(t.plugin.getReportManager().getReport(1).getMessages().contains("§chelper§7: §fMerhaba Steve"));
            // Steve's follow-up /rapor goes back to the same ticket channel, posted by the bot.
            t.server.console("as Steve /rapor Tesekkurler");
            discord("#ticket-steve-1", "<DiscordLink>: **Steve**: Tesekkurler");
        }
    }

    @Test
    void j18TicketButtons(@TempDir Path folder) throws Exception {
        try (TestServer t = start(folder)) {
            // Linking Steve to alice before the report makes alice the channel member whose
            // permissions change and who gets the close DM.
            t.plugin.getLinkManager().linkAccount(TestServer.uuid("Steve"), id("alice"));
            t.server.console("join Steve");
            t.server.console("as Steve /rapor Yardim");
            discord("#ticket-steve-1", "Kapat:openclose");
            DiscordStandIn.console("click helper #ticket-steve-1 openclose");
            discord("#ticket-steve-1", "embed: Ticket Kapatıldı: Oda oyuncudan gizlendi.");
            discord("#ticket-steve-1", "(Kapatan: helper) | buttons: [🔓 Tekrar Aç:reopen, 🗑️ Kanalı Sil:delete]");
            discord("#ticket-steve-1", "to helper (ephemeral): ✅ Rapor #1 kapatıldı!");
            discord("#ticket-steve-1", "moved to Closed Tickets");
            // Closing keeps alice's MESSAGE_SEND but denies VIEW_CHANNEL, hiding the channel from
            // her.
            discord("#ticket-steve-1", "permissions: alice allow MESSAGE_SEND deny VIEW_CHANNEL");
            discord("@alice", "embed: Ticket Kapatıldı #1: Destek talebiniz kapatıldı. [Kapatan: @helper] [📄 Transcript: [Görüntüle](http://");
            t.awaitReceived("Steve", "§c⚠ Destek talebiniz #1 kapatıldı!");

            DiscordStandIn.console("click helper #ticket-steve-1 reopen");
            discord("#ticket-steve-1", "moved to Tickets");
            // Waits for a second "alice allow VIEW_CHANNEL,MESSAGE_SEND" line: the first came when
            // the channel was created, so discord would return early on that one.
            for (long end = System.currentTimeMillis() + 10_000; count("#ticket-steve-1", "alice allow VIEW_CHANNEL,MESSAGE_SEND") < 2 && System.currentTimeMillis() < end; )
                Thread.sleep(50);
            assertEquals(2, count("#ticket-steve-1", "alice allow VIEW_CHANNEL,MESSAGE_SEND"), "reopen gives the owner the channel back");
            discord("#ticket-steve-1", "<DiscordLink>: 🔓 **Ticket tekrar açıldı!**");
            // Reopening deletes the earlier close embed from the channel.
            discord("#ticket-steve-1", "message deleted: <DiscordLink> embed: Ticket Kapatıldı");
            t.awaitReceived("Steve", "§a🔓 Destek talebiniz #1 tekrar açıldı!");
            assertTrue(t.plugin.getReportManager().getReport(1).isOpen());

            DiscordStandIn.console("click helper #ticket-steve-1 openclose");
            // Waits for a second close embed, one per close, so the delete clicks act on a closed
            // ticket.
            for (long end = System.currentTimeMillis() + 10_000; count("#ticket-steve-1", "<DiscordLink>: embed: Ticket Kapatıldı") < 2 && System.currentTimeMillis() < end; )
                Thread.sleep(50);
            // alice, the ticket owner, may not delete the channel; the owner account may, and
            // deleting removes report 1 from ReportManager.
            DiscordStandIn.console("click alice #ticket-steve-1 delete");
            discord("#ticket-steve-1", "to alice (ephemeral): ❌ Raporları silme yetkiniz yok!");
            DiscordStandIn.console("click owner #ticket-steve-1 delete");
            discord("#ticket-steve-1", "channel #ticket-steve-1 deleted");
            assertNull(t.plugin.getReportManager().getReport(1));
        }
    }

    @Test
    void j9RaporkapatArchivesOrDeletesAndJ21Credit(@TempDir Path folder) throws Exception {
        // With archive_category_id set, closing moves the channel to Archive instead of deleting
        // it.
        try (TestServer t = start(folder, "archive_category_id", id("Archive"))) {
            t.plugin.getLinkManager().linkAccount(TestServer.uuid("Steve"), id("alice"));
            t.server.console("join Steve");
            t.server.console("as Steve /rapor Yardim lutfen");
            discord("#ticket-steve-1", "Kapat:openclose");
            DiscordStandIn.console("say helper #ticket-steve-1 Bakiyorum hemen");
            DiscordStandIn.console("say helper #ticket-steve-1 Sorun cozuldu mu");
            DiscordStandIn.console("say owner #ticket-steve-1 Kontrol ettim");
            // Waiting for the last of the three Discord messages to reach Steve ensures all three
            // were handled before the close.
            t.awaitReceived("Steve", "Kontrol ettim");
            t.server.console("as Steve /raporkapat");
            discord("#ticket-steve-1", "(Kapatan: Steve) | buttons: [🔓 Tekrar Aç:reopen, 🗑️ Kanalı Sil:delete]");
            discord("#ticket-steve-1", "<DiscordLink>: ✅ Rapor #1 kapatıldı!");
            discord("#ticket-steve-1", "moved to Archive");
            discord("#ticket-steve-1", "permissions: alice allow MESSAGE_SEND deny VIEW_CHANNEL");
            discord("@alice", "[Kapatan: Steve] [📄 Transcript:");
            t.awaitReceived("Steve", "§e📄 Transcript: §bhttp://");
            // statistics.yml must credit helper, who wrote two messages, and hold no entry for
            // owner.
            String statistics = Files.readString(folder.resolve("plugins/DiscordLink/statistics.yml"));
            assertTrue(statistics.contains("'" + id("helper") + "':"), statistics);
            assertFalse(statistics.contains(id("owner")), statistics);

            // Clearing the archive category at runtime makes the next close delete the channel
            // after posting the transcript link.
            t.plugin.getConfig().set("archive_category_id", "");
            t.server.console("as Steve /rapor Yine ben");
            discord("#ticket-steve-2", "Kapat:openclose");
            // The console closes by id, since it has no report of its own.
            t.server.console("raporkapat 2");
            discord("#ticket-steve-2", "🔒 **Ticket kapatıldı.** (Arşiv kategorisi ayarlanmadığı için siliniyor...) / 📄 Transcript: http://");
            discord("#ticket-steve-2", "channel #ticket-steve-2 deleted");
        }
    }

    @Test
    void j19MemberLeavesIsUnlinked(@TempDir Path folder) throws Exception {
        try (TestServer t = start(folder)) {
            t.plugin.getLinkManager().linkAccount(TestServer.uuid("Steve"), id("alice"));
            t.server.console("join Steve");
            // alice leaving the guild unlinks Steve, tells him in game and announces it in
            // #matches.
            DiscordStandIn.console("leave alice");
            t.awaitReceived("Steve", "§c⚠️ Bağlantı Kesildi - Discord sunucusundan ayrıldınız!");
            discord("#matches", "embed: 🚪 Otomatik Bağlantı Kesme: Üye ayrıldı: Steve");
            assertNull(t.plugin.getLinkManager().getDiscordId(TestServer.uuid("Steve")));
        }
    }

    @Test
    void j20PresenceFromBotActivity(@TempDir Path folder) throws Exception {
        try (TestServer t = start(folder)) {
            // With no players online, "{players}" renders as 0.
            assertEquals("online, Playing 0 oyuncu", DiscordStandIn.presence());
            t.server.console("join Steve");
            // The reload is what refreshes the presence; the loop below waits for it to show one
            // player.
            t.server.console("cdiscordreload");
            t.awaitOutput("CDiscord ayarları yeniden yüklendi!");
            long end = System.currentTimeMillis() + 10_000;
            while (!DiscordStandIn.presence().equals("online, Playing 1 oyuncu") && System.currentTimeMillis() < end)
                Thread.sleep(50);
            assertEquals("online, Playing 1 oyuncu", DiscordStandIn.presence());
        }
    }

    @Test
    void loginWithWrongTokenIsRefused(@TempDir Path folder) throws Exception {
        // Calls TestServer.start directly, since start would wait for a login that this wrong
        // token never completes.
        DiscordStandIn.reset();
        try (TestServer t = TestServer.start(folder, "bot_token", "wrong-token", "guild_id", id("Stand-in Guild"))) {
            t.awaitOutput("Failed to connect to Discord! Check your Bot Token and Intents.");
            // A failed login leaves no JDA instance.
            assertNull(t.plugin.getDiscordManager().getJda());
        }
    }

    @Test
    void j11DiscordDmAndMsg(@TempDir Path folder) throws Exception {
        try (TestServer t = start(folder)) {
            t.plugin.getLinkManager().linkAccount(TestServer.uuid("Steve"), id("alice"));
            // "Steve" is a linked player, so the DM goes to alice's Discord account.
            t.server.console("discorddm Steve merhaba Steve");
            discord("@alice", "<DiscordLink>: merhaba Steve");
            t.awaitOutput("CONSOLE: §aDM gönderildi: §eSteve");
            // "bob" is no linked player, yet the DM still reaches Discord user bob.
            t.server.console("discorddm bob selam bob");
            discord("@bob", "<DiscordLink>: selam bob");
            // A name matching neither a linked player nor a Discord user gives the not-found
            // error.
            t.server.console("discorddm nobody selam");
            t.awaitOutput("CONSOLE: §cDM gönderilemedi: §eKullanıcı bulunamadı: nobody");
            t.server.console("discordmsg " + id("matches") + " kanal mesaji");
            discord("#matches", "<DiscordLink>: kanal mesaji");
            t.awaitOutput("CONSOLE: §aMesaj kanala gönderildi.");
            // "123" matches no channel id, so the send fails with the channel-not-found message.
            t.server.console("discordmsg 123 olmayan");
            t.awaitOutput("CONSOLE: §cMesaj gönderilemedi: §eKanal bulunamadı: 123");
        }
    }

    @Test
    void j12ServerLogsAreBatched(@TempDir Path folder) throws Exception {
        // log_events.quit set to false keeps the quit event out of the batched log, as checked
        // below.
        try (TestServer t = start(folder, "log_events.quit", false)) {
            t.server.console("join Steve");
            t.server.console("join Alex");
            t.server.console("kill Steve Alex");
            t.server.console("quit Alex");
            // The joins, the kill and the death appear together in one batched embed, in event
            // order.
            String log = discord("#logs", "embed: 📊 Server Logs (Batched): 📥 **Steve** joined the server. / 📥 **Alex** joined the server.");
            assertTrue(log.contains("⚔️ **Alex** killed **Steve**"), log);
            assertTrue(log.contains("☠️ "), log);
            assertFalse(log.contains("left the server"), log);
            t.plugin.getBatchedLogger().log("☠️ " + "a".repeat(4100)); // longer than one embed holds
            // The long entry still reaches #logs, so an entry over one embed's size is not
            // dropped.
            discord("#logs", "aaaa");
            t.server.console("join Late");
            // Logged just before the server closes, so only the flush on disable can send it.
            t.plugin.getBatchedLogger().log("☠️ " + "b".repeat(4100));
        }
        discord("#logs", "📥 **Late** joined the server."); // flushed when the plug-in is disabled
        discord("#logs", "bbbb");
    }
}
