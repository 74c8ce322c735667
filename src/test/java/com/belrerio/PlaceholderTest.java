/*
 * Writes linked_accounts.yml before the server starts, so Steve loads as linked to 111222333, then
 * opens a report for him and resolves the placeholders through the server's papi console command
 * for Steve and for the unlinked Alex.
 */
package com.belrerio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13: %discordlink_...% placeholders through PlaceholderAPI, for a linked player with an open report and an unlinked one. */
class PlaceholderTest {

    @Test
    void placeholdersShowLinkAndOpenReports(@TempDir Path folder) throws Exception {
        // The data folder must exist before the server starts so the written file is read when the
        // plugin loads.
        Path data = Files.createDirectories(folder.resolve("plugins/DiscordLink"));
        Files.writeString(data.resolve("linked_accounts.yml"), "linked:\n  " + TestServer.uuid("Steve") + ": '111222333'\n");
        try (TestServer t = TestServer.start(folder)) {
            t.server.console("join Steve");
            t.server.console("as Steve /rapor Yardim lazim");
            t.server.console("papi Steve %discordlink_is_linked% %discordlink_discord_id% %discordlink_active_reports%");
            t.server.console("papi Alex %discordlink_is_linked% %discordlink_discord_id% %discordlink_unknown%");

            // The three values for Steve: linked, his Discord id and one active report.
            assertTrue(t.server.output().contains("[PlaceholderAPI] Eşleşmiş 111222333 1"));
            // Alex has no link, so the id placeholder gives "Yok", and an unknown placeholder is
            // left unchanged in the output.
            assertTrue(t.server.output().contains("[PlaceholderAPI] Eşleşmemiş Yok %discordlink_unknown%"));
        }
    }
}
