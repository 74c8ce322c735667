/*
 * Runs a small embedded HTTP server that links a Minecraft account to a Discord account through
 * Discord's OAuth2 code flow. A player opens /verify with a token the link manager knows; the
 * server resolves it to the player's UUID and redirects the browser to Discord's authorize page,
 * passing the same token as state. Discord then sends the browser to /callback with a code and
 * that state. The server trades the code for an access token, reads the Discord user, records the
 * link, consumes the token and shows a success page. /style.css serves the shared stylesheet from
 * WebResources, and any other path gets a plain 404.
 */
package com.belrerio.web;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.managers.ConfigManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class LinkWebServer extends NanoHTTPD {

    private final DiscordLinkPlugin plugin;
    /**
     * One client is shared by the token exchange and the user lookup for every callback.
     */
    private final HttpClient httpClient;

    /**
     * The constructor only stores the port and does not call start, so listening begins only when
     * start is called on the instance.
     */
    public LinkWebServer(DiscordLinkPlugin plugin, int port) {
        super(port);
        this.plugin = plugin;
        this.httpClient = HttpClient.newHttpClient();
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Routing compares the path exactly, so a trailing slash such as /verify/ falls through to
        // 404. The query string is not part of getUri and is read through getParms instead.
        String uri = session.getUri();

        if (uri.equals("/verify")) {
            return handleVerify(session);
        } else if (uri.equals("/callback")) {
            return handleCallback(session);
        } else if (uri.equals("/style.css")) {
            return newFixedLengthResponse(Response.Status.OK, "text/css", WebResources.CSS);
        }

        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
    }

    private Response handleVerify(IHTTPSession session) {
        Map<String, String> parms = session.getParms();
        String token = parms.get("token");

        if (token == null || token.isEmpty()) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html",
                    WebResources.getErrorPage("Missing Token"));
        }

        // The token must resolve to a UUID here, but it is not removed. It stays usable until a
        // callback consumes it, so the same link can be opened again before then.
        UUID uuid = plugin.getLinkManager().getUuidFromToken(token);
        if (uuid == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html",
                    WebResources.getErrorPage("Invalid or Expired Token"));
        }

        // Redirect to Discord
        ConfigManager config = plugin.getConfigManager();
        String clientId = config.getClientId();
        String redirectUri = config.getRedirectUri();
        String scope = config.getScope();

        // clientId and redirectUri are required to build the URL; scope is not checked.
        if (clientId == null || redirectUri == null) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html",
                    WebResources.getErrorPage("Server Misconfiguration"));
        }

        // Only the redirect URI is URL-encoded. The token travels as state so the callback can map
        // the returning browser back to the same player.
        String discordAuthUrl = String.format(
                "https://discord.com/api/oauth2/authorize?client_id=%s&redirect_uri=%s&response_type=code&scope=%s&state=%s",
                clientId,
                URLEncoder.encode(redirectUri, StandardCharsets.UTF_8),
                scope,
                token);

        // The body is empty because the browser follows the Location header.
        Response response = newFixedLengthResponse(Response.Status.REDIRECT, "text/html", "");
        response.addHeader("Location", discordAuthUrl);
        return response;
    }

    private Response handleCallback(IHTTPSession session) {
        Map<String, String> parms = session.getParms();
        String code = parms.get("code");
        String state = parms.get("state"); // This is our web_token

        // Both the code from Discord and the echoed state are required; a denied authorization
        // comes back without a code and lands here.
        if (code == null || state == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html",
                    WebResources.getErrorPage("Invalid Callback"));
        }

        // The state must still map to a player. The lookup fails for a token the link manager no
        // longer knows, including one consumed by an earlier successful callback.
        UUID uuid = plugin.getLinkManager().getUuidFromToken(state);
        if (uuid == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html",
                    WebResources.getErrorPage("Session Expired - generate a new link in-game"));
        }

        try {
            // Exchange code for token
            JsonObject tokenResponse = exchangeCode(code);
            // exchangeCode returns whatever JSON Discord sent, including error bodies, so the
            // presence of access_token is the success test.
            if (tokenResponse == null || !tokenResponse.has("access_token")) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html",
                        WebResources.getErrorPage("Failed to exchange code"));
            }

            String accessToken = tokenResponse.get("access_token").getAsString();

            // Get User Info
            JsonObject userResponse = getUserInfo(accessToken);
            if (userResponse == null || !userResponse.has("id")) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html",
                        WebResources.getErrorPage("Failed to fetch user info"));
            }

            String discordId = userResponse.get("id").getAsString();
            // username is read without a has check, so a response lacking it ends in the catch
            // block below.
            String username = userResponse.get("username").getAsString();
            String avatar = userResponse.has("avatar") && !userResponse.get("avatar").isJsonNull()
                    ? userResponse.get("avatar").getAsString()
                    : null;
            // A missing discriminator defaults to "0", which the in-game message treats as having
            // no tag.
            String discriminator = userResponse.has("discriminator") ? userResponse.get("discriminator").getAsString()
                    : "0";

            // Check if already linked
            if (plugin.getLinkManager().isDiscordLinked(discordId)) {
                // Only the Discord side is checked for an existing link; a UUID that already has a
                // link is left to linkAccount.
                return newFixedLengthResponse(Response.Status.CONFLICT, "text/html",
                        WebResources.getErrorPage("This Discord account is already linked!"));
            }

            // Link accounts
            plugin.getLinkManager().linkAccount(uuid, discordId);
            // The token is removed only after linking, so any failure above leaves it usable for
            // another attempt.
            plugin.getLinkManager().removeWebToken(state); // Consume token

            // Get player name, falling back to a default
            OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(uuid);
            // getName can be null for a player the server has never seen, hence the "Steve"
            // fallback for the success page.
            String mcName = offlinePlayer.getName() != null ? offlinePlayer.getName() : "Steve";

            // Notify player in-game
            Player player = offlinePlayer.getPlayer();
            // The in-game messages go out only when the player is online at callback time; the
            // link is stored either way.
            if (player != null && player.isOnline()) {
                String msg = plugin.getMessageManager().getMessage("link.success_linked");
                player.sendMessage(msg);
                // With discriminator 1234 this prints "Linked to: name#1234"; with "0" it prints
                // just the username.
                player.sendMessage("\u00a7aLinked to: " + username + (discriminator.equals("0") ? "" : "#" + discriminator));
            }

            // A user with an avatar hash gets their own CDN image; otherwise Discord's default
            // avatar 0 is shown.
            String avatarUrl = avatar != null
                    ? "https://cdn.discordapp.com/avatars/" + discordId + "/" + avatar + ".png"
                    : "https://cdn.discordapp.com/embed/avatars/0.png";

            return newFixedLengthResponse(Response.Status.OK, "text/html",
                    WebResources.getSuccessPage(username, avatarUrl, mcName));

        } catch (Exception e) {
            // Any exception from the HTTP calls, JSON parsing or linking is logged with its stack
            // trace, and its message is placed on the error page.
            plugin.getLogger().log(Level.SEVERE, "OAuth Error", e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html",
                    WebResources.getErrorPage("Internal Error: " + e.getMessage()));
        }
    }

    /**
     * Sends the form-encoded authorization_code grant with the client credentials from config. The
     * redirect_uri must match the one sent from /verify for Discord to accept the code.
     */
    private JsonObject exchangeCode(String code) throws Exception {
        ConfigManager config = plugin.getConfigManager();
        String clientId = config.getClientId();
        String clientSecret = config.getClientSecret();
        String redirectUri = config.getRedirectUri();

        String body = String.format(
                "client_id=%s&client_secret=%s&grant_type=authorization_code&code=%s&redirect_uri=%s",
                clientId, clientSecret, URLEncoder.encode(code, StandardCharsets.UTF_8), redirectUri);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("https://discord.com/api/oauth2/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // The HTTP status is not checked. A body that is not a JSON object makes getAsJsonObject
        // throw, and handleCallback's catch turns that into an error page.
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private JsonObject getUserInfo(String accessToken) throws Exception {
        // Reads the current Discord user, sending the access token as a Bearer credential.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("https://discord.com/api/users/@me"))
                .header("Authorization", "Bearer " + accessToken)
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
