/*
 * Runs a StandInServer in a test folder with the plug-in loaded, and offers helpers that wait for
 * printed or received lines and make plain HTTP GETs. start writes config.yml only when it is
 * missing, so a second start in the same folder keeps the ports and edits of the first. Instances
 * are meant for try-with-resources, where close stops the server.
 */
package com.belrerio;

import com.belrerio.core.DiscordLinkPlugin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.configuration.file.YamlConfiguration;
import standin.server.StandInServer;

/**
 * Test harness: a stand-in server in a folder with the plug-in enabled from its class folder through plugin.yml.
 * Before the first start it writes the plug-in's config.yml with free ports and 127.0.0.1 (plus the given values).
 */
public final class TestServer implements AutoCloseable {
    public final StandInServer server;
    public final DiscordLinkPlugin plugin;

    private TestServer(StandInServer server, DiscordLinkPlugin plugin) {
        this.server = server;
        this.plugin = plugin;
    }

    public static TestServer start(Path folder, Object... keysAndValues) throws IOException {
        Path config = folder.resolve("plugins/DiscordLink/config.yml");
        if (!Files.exists(config)) {
            // Starts from the config.yml bundled with the plug-in, so every key not set below
            // keeps its shipped default.
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    DiscordLinkPlugin.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
            int setupPort = freePort();
            int transcriptPort = freePort();
            yaml.set("server_ip", "127.0.0.1");
            yaml.set("setup_port", setupPort);
            // The OAuth2 callback points at setup_port, the port that the link server later holds.
            yaml.set("oauth2.redirect_uri", "http://127.0.0.1:" + setupPort + "/callback");
            yaml.set("transcript.port", transcriptPort);
            yaml.set("transcript.base_url", "http://localhost:" + transcriptPort);
            // Keys sit at even indexes with each value right after its key. They are applied last,
            // so they override the values above, and an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < keysAndValues.length; i += 2) yaml.set((String) keysAndValues[i], keysAndValues[i + 1]);
            yaml.save(config.toFile());
        }
        StandInServer server = StandInServer.start(folder);
        try {
            return new TestServer(server, (DiscordLinkPlugin) server.loadPlugin(
                    DiscordLinkPlugin.class.getProtectionDomain().getCodeSource().getLocation()));
        } catch (RuntimeException e) {
            // Stops the half-started server before rethrowing, so a failed load does not leave it
            // running.
            server.stop();
            throw e;
        }
    }

    /** The offline-mode UUID the server gives a player name. */
    public static UUID uuid(String name) {
        // Uses the same scheme as Bukkit's offline mode: an MD5-based version 3 UUID of
        // OfflinePlayer:<name>.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static int freePort() throws IOException {
        // Port 0 lets the operating system choose. The socket is closed before returning so that
        // the server can bind the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static HttpResponse<String> get(String url) throws IOException, InterruptedException {
        // The default client does not follow redirects, which lets callers read Location headers.
        // A new client is built for each call.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Waits up to 10 seconds for a printed line containing the text. */
    public String awaitOutput(String text) {
        return await(server::output, text);
    }

    /** Waits up to 10 seconds for a line the online player received containing the text. */
    public String awaitReceived(String player, String text) {
        return await(() -> server.player(player).received(), text);
    }

    private static String await(Supplier<List<String>> lines, String text) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The whole list is scanned on each pass, so a line printed before the call also
            // matches.
            for (String line : lines.get()) if (line.contains(text)) return line;
            if (System.currentTimeMillis() > end) throw new AssertionError("No line with '" + text + "' in " + lines.get());
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
