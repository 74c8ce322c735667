/*
 * Seeds linked_accounts.yml and statistics.yml, then runs one server that files and closes a
 * report. It checks that all four data files are non-empty, that a second run reads the link and
 * serves the old transcript URL, and that the statistics come back unchanged. Both runs share one
 * folder, so the second start keeps the first config.yml and its ports.
 */
package com.belrerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J25: without a database, links, reports, transcript tokens and statistics survive a stop and a new start. */
class StorageTest {

    @Test
    void ymlFilesSurviveStopAndRestart(@TempDir Path folder) throws Exception {
        Path data = Files.createDirectories(folder.resolve("plugins/DiscordLink"));
        // A real timestamp whose exact value must come back in admin_credits after both runs.
        long credit = System.currentTimeMillis();
        Files.writeString(data.resolve("linked_accounts.yml"), "linked:\n  " + TestServer.uuid("Steve") + ": '111222333'\n");
        Files.writeString(data.resolve("statistics.yml"), "admin_credits:\n  '999': [" + credit + "]\ntotal_tickets: 4\n");
        String transcriptUrl;
        try (TestServer t = TestServer.start(folder)) {
            t.server.console("join Steve");
            t.server.console("as Steve /rapor Esyalarim kayboldu");
            t.server.console("raporkapat 1");
            // The greedy .* removes everything up to the last §b, leaving just the URL.
            transcriptUrl = t.awaitReceived("Steve", "Transcript: ").replaceAll(".*§b", "");
        }
        for (String file : List.of("linked_accounts.yml", "reports.yml", "transcripts.yml", "statistics.yml")) {
            assertTrue(Files.size(data.resolve(file)) > 0, file);
        }

        try (TestServer t = TestServer.start(folder)) {
            t.server.console("papi Steve %discordlink_is_linked% %discordlink_discord_id% %discordlink_active_reports%");
            // This means linked, Discord ID 111222333 and 0 active reports, since the only report
            // was closed.
            assertTrue(t.server.output().contains("[PlaceholderAPI] Eşleşmiş 111222333 0"));
            HttpResponse<String> transcript = TestServer.get(transcriptUrl);
            assertEquals(200, transcript.statusCode());
            assertTrue(transcript.body().contains("Esyalarim kayboldu"));
        }
        YamlConfiguration stats = YamlConfiguration.loadConfiguration(data.resolve("statistics.yml").toFile());
        assertEquals(List.of(credit), stats.getLongList("admin_credits.999"));
        assertEquals(4, stats.getInt("total_tickets"));
    }
}
