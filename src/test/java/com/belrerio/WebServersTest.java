/*
 * Tests the plug-in's three HTTP servers end to end with java.net.http. configured starts a server
 * whose bot has logged in to the DiscordStandIn guild, after which the link server answers on
 * setup_port. The first test instead starts without a bot and walks the setup API until the link
 * server takes that port. signIn follows the Discord sign-in by hand through the Location header
 * of each redirect. The remaining tests check linking, transcripts of closed tickets, and the
 * error answers of all three servers.
 */
package com.belrerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.discord.DiscordStandIn;

/** J22 setup server, J23 link server (Discord sign-in on the stand-in), J24 transcript server, over HTTP. */
class WebServersTest {

    /** A request as the setup page's script sends it; a null body is a GET. */
    private static HttpResponse<String> send(String url, String auth, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        // With a body the request becomes a POST with the given Content-Type. Without one, the
        // builder's default GET is sent and contentType is ignored.
        if (body != null)
            request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
        if (auth != null)
            request.header("Authorization", auth);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A server whose bot is logged in to the stand-in guild, so the link server holds setup_port. */
    private static TestServer configured(Path folder) throws Exception {
        DiscordStandIn.reset();
        TestServer t = TestServer.start(folder, "bot_token", DiscordStandIn.token(), "guild_id", DiscordStandIn.id("Stand-in Guild"),
                "ticket_category_id", DiscordStandIn.id("Tickets"), "support_role_id", DiscordStandIn.id("Support"),
                "oauth2.client_id", "1100000000000000010", "oauth2.client_secret", "secret");
        // Both waits must pass before the test uses the link server or the bot.
        t.awaitOutput("Link Web Server started on port");
        t.awaitOutput("Successfully connected to Discord as DiscordLink");
        return t;
    }

    /** /verify, then the stand-in's authorize page picking the user, then the callback it redirects to. */
    private static HttpResponse<String> signIn(String base, String token, String user) throws Exception {
        // Each step reads the Location header because TestServer.get does not follow redirects.
        // The authorize URL already has a query, so the user is added with &.
        String authorize = TestServer.get(base + "/verify?token=" + token).headers().firstValue("Location").orElseThrow();
        String callback = TestServer.get(authorize + "&user=" + user).headers().firstValue("Location").orElseThrow();
        return TestServer.get(callback);
    }

    @Test
    void j22SetupPageStepsSaveAndLinkServerTakesThePort(@TempDir Path folder) throws Exception {
        DiscordStandIn.reset();
        try (TestServer t = TestServer.start(folder)) {
            String base = "http://127.0.0.1:" + t.plugin.getConfig().getInt("setup_port");
            t.server.console("join Admin op");
            t.server.console("as Admin /cdiscordreload setup");
            // The greedy .* stops at the last §e, leaving only the setup token.
            String token = t.awaitReceived("Admin", "Giriş Şifresi").replaceAll(".*§e", "");
            String json = "application/json", text = "text/plain;charset=UTF-8";

            assertTrue(TestServer.get(base + "/").body().contains("saveAdvanced"));
            // Here the token itself is the body; later calls carry it in the Authorization header
            // instead.
            assertEquals(200, send(base + "/api/auth", null, text, token).statusCode());
            assertTrue(send(base + "/api/connect-bot", token, text, DiscordStandIn.token()).body().contains("Stand-in Guild"));
            String guildData = send(base + "/api/guild-data/" + DiscordStandIn.id("Stand-in Guild"), token, null, null).body();
            // Gson writes the role name Old\Staff back with its backslash doubled, so this holds
            // only if the guild data parsed and carried that name intact.
            assertTrue(JsonParser.parseString(guildData).getAsJsonObject().get("roles").toString().contains("\"Old\\\\Staff\""), guildData);
            // Optional IDs are sent as empty strings and logsEnabled as the string false, as the
            // page's script sends them.
            HttpResponse<String> save = send(base + "/api/save", token, json, "{\"botToken\":\"" + DiscordStandIn.token()
                    + "\",\"guildId\":\"" + DiscordStandIn.id("Stand-in Guild") + "\",\"categoryId\":\"" + DiscordStandIn.id("Tickets")
                    + "\",\"archiveCategoryId\":\"\",\"staffRoleId\":\"" + DiscordStandIn.id("Support")
                    + "\",\"language\":\"tr\",\"logsEnabled\":\"false\",\"logChannelId\":\"\",\"botActivity\":\"\"}");
            assertEquals(200, save.statusCode());
            t.awaitReceived("Admin", "§a§l✓ §aKurulum ayarları kaydedildi!");
            t.awaitOutput("Successfully connected to Discord as DiscordLink");
            Thread.sleep(2500); // past the 40 ticks the save once gave the setup server
            // In the JSON the secret reads s\"e\\c, which decodes to s"e\c. Reading it back from
            // the config later checks that both the quote and the backslash survive the save.
            assertEquals(200, send(base + "/api/save-advanced", token, json,
                    "{\"section\":\"oauth2\",\"client_id\":\"42\",\"client_secret\":\"s\\\"e\\\\c\",\"redirect_uri\":\"\",\"scope\":\"identify\"}").statusCode());
            // Sending only the section with no fields is the Skip step, after which the link
            // server starts on setup_port.
            assertEquals(200, send(base + "/api/save-advanced", token, json, "{\"section\":\"database\"}").statusCode()); // Skip
            t.awaitOutput("Link Web Server started on port");

            assertEquals(200, TestServer.get(base + "/style.css").statusCode());
            String config = Files.readString(folder.resolve("plugins/DiscordLink/config.yml"));
            // The quoted IDs show that the values are written as YAML strings, not numbers.
            assertTrue(config.contains("guild_id: '" + DiscordStandIn.id("Stand-in Guild") + "'") && config.contains("client_id: '42'"), config);
            assertEquals("s\"e\\c", t.plugin.getConfig().getString("oauth2.client_secret"));
            assertTrue(DiscordStandIn.dms("owner").toString().contains("Setup Completed"));
            t.server.console("quit Admin");
            t.server.console("join Admin op");
            // Once setup is saved, an operator who joins is no longer sent the setup password.
            assertFalse(t.server.player("Admin").received().toString().contains("Giriş Şifresi"));
        }
    }

    @Test
    void j23LinkSignsInWithDiscordAndLinksThePlayer(@TempDir Path folder) throws Exception {
        try (TestServer t = configured(folder)) {
            String base = "http://127.0.0.1:" + t.plugin.getConfig().getInt("setup_port");
            t.server.console("join Bob");
            t.server.console("as Bob /link");
            // Everything after token= in Bob's message is his link token.
            String token = t.awaitReceived("Bob", "/verify?token=").replaceAll(".*token=", "");

            HttpResponse<String> page = signIn(base, token, "alice");
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("Your Discord account <strong>alice</strong> is now connected."));
            t.awaitReceived("Bob", "§aLinked to: alice");
            // The link is stored as alice's ID in the DiscordStandIn guild.
            assertEquals(DiscordStandIn.id("alice"), t.plugin.getLinkManager().getDiscordId(TestServer.uuid("Bob")));
        }
    }

    @Test
    void j24ClosedTicketTranscriptShowsTheMessages(@TempDir Path folder) throws Exception {
        try (TestServer t = configured(folder)) {
            t.server.console("join Bob");
            // The angle brackets test HTML escaping on the transcript page.
            t.server.console("as Bob /rapor help <b>me</b>");
            // Polls up to 200 times at 50 ms each, ten seconds in all, for the embed before anyone
            // writes in the channel.
            for (int i = 0; i < 200 && DiscordStandIn.messages("ticket-bob-1").stream().noneMatch(line -> line.contains("Rapor ID: #1")); i++)
                Thread.sleep(50); // the ticket embed, posted once the report knows its channel
            // A message from Discord that contains a URL. Bob gets it relayed in game, and the
            // transcript turns it into a link.
            DiscordStandIn.console("say helper #ticket-bob-1 see https://example.com/a");
            t.awaitReceived("Bob", "§chelper§7: §fsee https://example.com/a");
            t.server.console("as Bob /raporkapat");
            String url = t.awaitReceived("Bob", "/transcript/").replaceAll(".*§b", "");

            String page = TestServer.get(url).body();
            assertTrue(page.contains("help &lt;b&gt;me&lt;/b&gt;"), page);
            assertTrue(page.contains("<span class=\"author admin-name\">helper</span>\n<span class=\"admin-badge\">ADMIN</span>"));
            assertTrue(page.contains("<a href=\"https://example.com/a\" target=\"_blank\" class=\"link\">"));
        }
    }

    @Test
    void webErrorPagesAndWrongSetupTokenAreRefused(@TempDir Path folder) throws Exception {
        try (TestServer t = configured(folder)) {
            String base = "http://127.0.0.1:" + t.plugin.getConfig().getInt("setup_port");
            String transcript = "http://127.0.0.1:" + t.plugin.getConfig().getInt("transcript.port");
            t.server.console("join Bob");
            t.server.console("join Carl");
            t.server.console("as Bob /link");
            t.server.console("as Carl /link");
            String bob = t.awaitReceived("Bob", "token=").replaceAll(".*token=", "");
            String carl = t.awaitReceived("Carl", "token=").replaceAll(".*token=", "");
            // Bob links to alice here. This later makes Carl's attempt with alice a 409 and uses
            // up Bob's session.
            signIn(base, bob, "alice");

            assertTrue(TestServer.get(base + "/verify").body().contains("<p>Missing Token</p>"));
            assertTrue(TestServer.get(base + "/verify?token=nope").body().contains("<p>Invalid or Expired Token</p>"));
            // A state with no code is refused as an invalid callback, even though Carl's token is
            // unused.
            assertTrue(TestServer.get(base + "/callback?state=" + carl).body().contains("<p>Invalid Callback</p>"));
            // Bob's token was used up by his sign-in, so a code sent with it finds no session.
            assertTrue(TestServer.get(base + "/callback?code=x&state=" + bob).body().contains("<p>Session Expired"));
            HttpResponse<String> taken = signIn(base, carl, "alice");
            assertEquals(409, taken.statusCode());
            assertTrue(taken.body().contains("<p>This Discord account is already linked!</p>"));

            assertEquals(403, TestServer.get(transcript + "/transcript/nope").statusCode());
            // A valid token for a report that was never filed gives 404, unlike an unknown token's
            // 403.
            String deleted = t.plugin.getTranscriptManager().createTranscriptToken(99);
            assertEquals(404, TestServer.get(transcript + "/transcript/" + deleted).statusCode());
            assertEquals("Transcript Server Active", TestServer.get(transcript + "/health").body());

            t.server.console("join Admin op");
            t.server.console("as Admin /cdiscordreload setup");
            String token = t.awaitReceived("Admin", "Giriş Şifresi").replaceAll(".*§e", "");
            assertEquals(401, send(base + "/api/auth", null, "text/plain", "WRONG").statusCode());
            assertEquals(401, send(base + "/api/connect-bot", "WRONG", "text/plain", DiscordStandIn.token()).statusCode());
            // A correct setup token with a bot token that the DiscordStandIn rejects gives 500,
            // not 401.
            assertEquals(500, send(base + "/api/connect-bot", token, "text/plain", "bad-bot-token").statusCode());
        }
    }
}
