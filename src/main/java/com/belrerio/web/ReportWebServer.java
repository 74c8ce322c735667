/*
 * Runs a small embedded HTTP server that serves a one-page browser wizard for configuring the
 * plugin, along with the endpoints that page calls. The page moves through token check, bot login,
 * guild lookup, core save and three optional sections, and every /api/ path except /api/auth must
 * carry the setup token as the raw Authorization header. A successful connect-bot call stores a
 * temporary Discord client in tempJda. Guild-data and the core save read guilds from that client,
 * so they depend on an earlier connect. Settings go into the plugin's config. Saving the database
 * section schedules the plugin's stopSetup, and stopServer shuts down both the client and the
 * listener.
 */
package com.belrerio.web;

import com.belrerio.core.DiscordLinkPlugin;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.Category;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.requests.GatewayIntent;

import org.bukkit.entity.Player;

/**
 * Web-based setup server that allows configuration through a browser.
 */
public class ReportWebServer extends NanoHTTPD {
    /**
     * Supplies the config, logger, scheduler, server and managers that the auth, save and
     * save-advanced handlers use. All settings go through its getConfig and are written to disk
     * with saveConfig.
     */
    private final DiscordLinkPlugin plugin;
    /**
     * Shared secret the browser must send. For /api/auth it travels in the request body. For every
     * other /api/ call it is the whole Authorization header value, with no scheme prefix. Both
     * checks use exact, case-sensitive String.equals.
     */
    private final String authToken;
    /**
     * Player who gets the two chat messages after a successful core save. It may be null, in which
     * case no one is told. The player is also skipped when not found or not online at save time.
     */
    private final UUID setupPlayerUuid;
    /**
     * Temporary Discord client opened by connect-bot and used by guild-data and save. It is
     * replaced on each connect and shut down by stopServer.
     */
    private JDA tempJda;

    /**
     * Only stores the arguments and hands the port to NanoHTTPD. Nothing accepts connections until
     * NanoHTTPD's start method is called on this instance, and the temporary Discord client stays
     * null until the first connect-bot request.
     */
    public ReportWebServer(DiscordLinkPlugin plugin, int port, String authToken, UUID setupPlayerUuid) {
        super(port);
        this.plugin = plugin;
        this.authToken = authToken;
        this.setupPlayerUuid = setupPlayerUuid;
    }

    /**
     * Routes each request by exact path and HTTP method. Only GET / is open. Any /api/ path other
     * than /api/auth is refused with 401 before routing when the token header is missing or
     * different. A path that passes the check but matches no route, or a known path with the wrong
     * method, falls through to 404. Example: GET /api/save with the right header gives 404, and
     * with a wrong header 401.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Method method = session.getMethod();

        // The setup page needs no token, because the page itself is what collects the token from
        // the user.
        if (uri.equals("/") && method == Method.GET) {
            // The page is built from one constant text block and sent with a fixed length on every
            // request to the root path.
            return newFixedLengthResponse(Response.Status.OK, "text/html", getHtmlSetup());
        }

        // API endpoints
        if (uri.startsWith("/api/")) {
            // Simple Auth Check for all API calls except auth
            if (!uri.equals("/api/auth")) {
                // NanoHTTPD keys its header map in lower case, so the lookup uses authorization
                // even though the page sends the Authorization header.
                String tokenHeader = session.getHeaders().get("authorization");
                // The header must equal the token exactly. A value such as Bearer followed by the
                // token, or the token with surrounding spaces, does not match and gets 401.
                if (tokenHeader == null || !tokenHeader.equals(authToken)) {
                    return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Unauthorized");
                }
            }

            // /api/auth skipped the header check above because its token arrives in the body
            // instead. Only POST reaches its handler, and a GET /api/auth ends as 404 below.
            if (uri.equals("/api/auth") && method == Method.POST) {
                return handleAuth(session);
            } else if (uri.equals("/api/connect-bot") && method == Method.POST) {
                // This call blocks until Discord accepts or rejects the bot login, so the page
                // waits on this response for as long as the connect takes.
                return handleConnectBot(session);
            } else if (uri.startsWith("/api/guild-data/") && method == Method.GET) {
                // Whatever follows the prefix is passed on as the guild ID. A bare
                // /api/guild-data/ therefore yields an empty string, which the handler answers
                // with 400.
                return handleGuildData(session, uri.replace("/api/guild-data/", ""));
            } else if (uri.equals("/api/save") && method == Method.POST) {
                return handleSave(session);
            } else if (uri.equals("/api/save-advanced") && method == Method.POST) {
                // The last three wizard steps share this one endpoint and are told apart by the
                // section field inside the JSON body.
                return handleSaveAdvanced(session);
            }
        }

        // Reached by unknown paths, by known paths with the wrong method, and by authorized /api/
        // calls that match no route.
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
    }

    /**
     * Checks the token sent in the request body and answers 200 OK when it matches, otherwise 401
     * Invalid Token. The body is first read straight from the stream using Content-Length. Only
     * when that yields nothing does the method fall back to NanoHTTPD's parseBody. Surrounding
     * whitespace and one pair of enclosing double quotes are removed, so a JSON-encoded string
     * works as well as the plain text the page posts. Any exception also ends in the same 401.
     */
    private Response handleAuth(IHTTPSession session) {
        try {
            // Without a Content-Length header the direct read is skipped and token stays null,
            // which sends the method to the parseBody fallback below.
            String contentLengthStr = session.getHeaders().get("content-length");
            String token = null;

            if (contentLengthStr != null) {
                // A non-numeric length throws NumberFormatException, which the catch turns into
                // 401. A zero or negative length skips the loop and leaves an empty token, which
                // also triggers the fallback.
                int contentLength = Integer.parseInt(contentLengthStr);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The body is read in pieces of at most 1024 bytes and never past the declared
                // length, so the read stops at the end of this request's body. Example: a
                // 1500-byte body is read as 1024 bytes, then 476, and remaining reaches 0.
                byte[] chunk = new byte[1024];
                InputStream in = session.getInputStream();
                int remaining = contentLength;
                while (remaining > 0) {
                    int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
                    // -1 means the stream ended before Content-Length bytes arrived. The bytes
                    // read so far are kept and compared as they are.
                    if (n == -1)
                        break;
                    out.write(chunk, 0, n);
                    remaining -= n;
                }
                // The bytes are decoded with the platform default charset and then trimmed, so a
                // trailing newline or spaces added by a client do not spoil the comparison.
                token = new String(out.toByteArray()).trim();
            }

            // This fallback also covers a body that was present but only whitespace. parseBody
            // stores a POST body that is not form data under the postData key, and that key is
            // absent when there was no body, leaving token null.
            if (token == null || token.isEmpty()) {
                Map<String, String> files = new HashMap<>();
                session.parseBody(files);
                token = files.get("postData");
                if (token != null)
                    token = token.trim();
            }

            // Strip quotes if present
            if (token != null && token.startsWith("\"") && token.endsWith("\"")) {
                // Example: the body "abc" with surrounding quotes becomes abc, and a body of just
                // spaces inside quotes ends up empty. A token made of one lone double quote both
                // starts and ends with a quote, so substring(1, 0) throws and the catch answers
                // 401.
                token = token.substring(1, token.length() - 1).trim();
            }

            // Only the fact of an attempt is logged. The received token itself never reaches the
            // log.
            plugin.getLogger().info("[Setup Auth] Received authentication attempt.");

            // A null token, from an empty body and no postData, fails this check and falls through
            // to the 401 below.
            if (token != null && token.equals(authToken)) {
                return newFixedLengthResponse(Response.Status.OK, "text/plain", "OK");
            }
        } catch (Exception e) {
            // On failure the exception message is logged and the stack trace printed, and the
            // caller still gets the same 401 response as for a wrong token.
            plugin.getLogger().warning("Auth error: " + e.getMessage());
            e.printStackTrace();
        }
        return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Invalid Token");
    }

    /**
     * Logs a bot in with the token from the request body and returns its guilds as a JSON array of
     * id and name objects. Any earlier temporary client is shut down first. The request thread
     * then blocks until the new client is ready. A rejected token, a gateway failure or an
     * interruption while waiting answers 500 with the exception message, while the page shows its
     * own fixed error text.
     */
    private Response handleConnectBot(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            // The page posts the typed bot token as a bare string. parseBody stores a POST body
            // that is not form data under postData.
            String botToken = files.get("postData");

            // Shutting down the previous client before building the next one means each reconnect,
            // for example after a mistyped token, releases the client it replaces.
            if (tempJda != null) {
                tempJda.shutdown();
            }

            // GUILD_MEMBERS is a privileged gateway intent, so the bot's application must have it
            // enabled in its Discord settings for this login to go through.
            tempJda = JDABuilder.createDefault(botToken)
                    .enableIntents(GatewayIntent.GUILD_MEMBERS, GatewayIntent.GUILD_MESSAGES)
                    .build();

            // Waits until the gateway reports ready, which fills the guild cache. Reading
            // getGuilds before that point could return an incomplete list.
            tempJda.awaitReady();

            List<Guild> guilds = tempJda.getGuilds();
            // The JSON is built by hand. IDs are numeric strings that need no escaping, and names
            // go through escape. Example: guilds A with ID 1 and B with ID 2 give
            // [{"id":"1","name":"A"},{"id":"2","name":"B"}]. A bot in no guild gives [].
            StringBuilder json = new StringBuilder("[");
            for (int i = 0; i < guilds.size(); i++) {
                Guild g = guilds.get(i);
                json.append(String.format("{\"id\":\"%s\",\"name\":\"%s\"}",
                        g.getId(), escape(g.getName())));
                // A comma goes after every element except the last, which keeps the array valid
                // for any size, including one element.
                if (i < guilds.size() - 1)
                    json.append(",");
            }
            json.append("]");

            return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain",
                    "Failed to connect: " + e.getMessage());
        }
    }

    private Response handleGuildData(IHTTPSession session, String guildId) {
        if (tempJda == null)
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Bot not connected");

        if (guildId == null || guildId.isEmpty()) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Guild ID is required");
        }

        // The lookup uses the cache filled during awaitReady, so it only finds guilds the
        // connected bot is a member of.
        Guild guild = tempJda.getGuildById(guildId);
        if (guild == null)
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Guild not found");

        List<Category> categories = guild.getCategories();
        List<Role> roles = guild.getRoles();
        List<TextChannel> channels = guild.getTextChannels();

        // Example result for one category, one role and no text channels:
        // {"categories":[{"id":"10","name":"Tickets"}],"roles":[{"id":"20","name":"@everyone"}],"channels":[]}.
        StringBuilder json = new StringBuilder("{");

        json.append("\"categories\":[");
        for (int i = 0; i < categories.size(); i++) {
            Category c = categories.get(i);
            json.append(String.format("{\"id\":\"%s\",\"name\":\"%s\"}", c.getId(), escape(c.getName())));
            if (i < categories.size() - 1)
                json.append(",");
        }
        // This comma separates the categories array from the roles key. The channels array comes
        // last and closes with ] alone.
        json.append("],");

        json.append("\"roles\":[");
        for (int i = 0; i < roles.size(); i++) {
            Role r = roles.get(i);
            json.append(String.format("{\"id\":\"%s\",\"name\":\"%s\"}", r.getId(), escape(r.getName())));
            if (i < roles.size() - 1)
                json.append(",");
        }
        json.append("],");

        json.append("\"channels\":[");
        for (int i = 0; i < channels.size(); i++) {
            TextChannel c = channels.get(i);
            json.append(String.format("{\"id\":\"%s\",\"name\":\"%s\"}", c.getId(), escape(c.getName())));
            if (i < channels.size() - 1)
                json.append(",");
        }
        json.append("]");

        json.append("}");

        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
    }

    /**
     * Saves the core settings from the config step, in this order: set the config values and write
     * them to disk, mirror them to the database when one is connected, reload messages, DM the
     * guild owner, reload the Discord manager and tell the setup player. Any exception before the
     * response is answered with 500 and its message.
     */
    private Response handleSave(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            // The page posts JSON.stringify output. If no body was posted, postData is absent, the
            // first lookup below fails, and the request ends as 500 before any config value is
            // set.
            session.parseBody(files);
            String body = files.get("postData");

            // Parse JSON manually
            String botToken = extractJsonValue(body, "botToken");
            // Each field is looked up on its own, and a key missing from the body comes back null.
            // The page always sends all nine keys, with empty strings for blank inputs, so an
            // unfilled dropdown arrives as an empty string rather than null.
            String guildId = extractJsonValue(body, "guildId");
            String categoryId = extractJsonValue(body, "categoryId");
            String archiveCategoryId = extractJsonValue(body, "archiveCategoryId");
            String staffRoleId = extractJsonValue(body, "staffRoleId");
            String language = extractJsonValue(body, "language");
            String logsEnabledStr = extractJsonValue(body, "logsEnabled");
            String logChannelId = extractJsonValue(body, "logChannelId");
            String botActivity = extractJsonValue(body, "botActivity");

            // Six keys are set on every call, whatever their values. In a Bukkit config, setting
            // null removes the key, and an empty string from a blank dropdown is stored as an
            // empty string.
            plugin.getConfig().set("bot_token", botToken);
            plugin.getConfig().set("guild_id", guildId);
            plugin.getConfig().set("ticket_category_id", categoryId);
            // closed_ticket_category_id here and archive_category_id two lines below both receive
            // the archive category, so code reading either key sees the same ID.
            plugin.getConfig().set("closed_ticket_category_id", archiveCategoryId);
            plugin.getConfig().set("support_role_id", staffRoleId);
            plugin.getConfig().set("archive_category_id", archiveCategoryId);
            // The four optional fields change the config only when present in the body, so a
            // request that leaves one out keeps the value already stored.
            if (language != null)
                plugin.getConfig().set("language", language);

            if (logsEnabledStr != null) {
                // Only the exact lowercase text true enables logs. Any other value that is
                // present, such as false or True, stores false. The page sends true whenever a log
                // channel is selected.
                plugin.getConfig().set("logs_enabled", logsEnabledStr.equals("true"));
            }
            if (logChannelId != null) {
                plugin.getConfig().set("log_channel_id", logChannelId);
            }
            if (botActivity != null) {
                plugin.getConfig().set("bot_activity", botActivity);
            }

            // The file is written before the database mirror and the reloads below. An exception
            // later in this method answers 500, but the file already holds the new values.
            plugin.saveConfig();

            // Sync to database if connected (for multi-server support)
            if (plugin.getDatabaseManager() != null && plugin.getDatabaseManager().getDataSource() != null) {
                // Values are mirrored as strings. logs_enabled goes in as the text true or false,
                // not as the boolean stored in the file. Both the manager and its data source must
                // be non-null, otherwise this block is skipped without error.
                plugin.getDatabaseManager().saveConfigToDb("bot_token", botToken);
                plugin.getDatabaseManager().saveConfigToDb("guild_id", guildId);
                plugin.getDatabaseManager().saveConfigToDb("ticket_category_id", categoryId);
                plugin.getDatabaseManager().saveConfigToDb("closed_ticket_category_id", archiveCategoryId);
                plugin.getDatabaseManager().saveConfigToDb("support_role_id", staffRoleId);
                if (language != null)
                    plugin.getDatabaseManager().saveConfigToDb("language", language);
                if (logsEnabledStr != null)
                    plugin.getDatabaseManager().saveConfigToDb("logs_enabled", logsEnabledStr);
                if (logChannelId != null)
                    plugin.getDatabaseManager().saveConfigToDb("log_channel_id", logChannelId);
                if (botActivity != null)
                    plugin.getDatabaseManager().saveConfigToDb("bot_activity", botActivity);

                plugin.getLogger().info("[CDiscord] Config synced to database for multi-server support.");
            }

            // Runs after the config is saved and before the setup player is messaged below, so
            // those chat lines are taken from the freshly reloaded messages.
            plugin.getMessageManager().reloadMessages();

            // DM the server owner about successful setup
            if (tempJda != null && guildId != null && !guildId.isEmpty()) {
                // Errors raised while starting the lookup are swallowed, so a DM problem never
                // turns a completed save into a 500. Failures inside the queued callbacks happen
                // later on Discord client threads and never reach this catch.
                try {
                    // Uses the temporary client, so the owner DM is attempted only after
                    // connect-bot ran against this server instance and the bot can see the chosen
                    // guild.
                    Guild guild = tempJda.getGuildById(guildId);
                    if (guild != null) {
                        // The owner is fetched first, then a private channel is opened, and the
                        // message is sent from the inner callback. All three run asynchronously,
                        // usually after this method has already returned Saved.
                        guild.retrieveOwner().queue(owner -> {
                            owner.getUser().openPrivateChannel().queue(channel -> {
                                String serverName = plugin.getServer().getName();
                                // The default applies only when the key is absent from the config.
                                // A configured empty string turns the DM off. Every {server} in
                                // the text is replaced with the name from getServer().getName().
                                String msg = plugin.getConfig().getString("setup_success_message",
                                        "\u2705 **Setup Completed!** for **" + serverName + "**");
                                if (msg != null && !msg.isEmpty()) {
                                    channel.sendMessage(msg.replace("{server}", serverName)).queue();
                                }
                            });
                        });
                    }
                } catch (Exception ignored) {
                }
            }

            // Reload Discord
            if (plugin.getDiscordManager() != null)
                plugin.getDiscordManager().reload();

            // Notify the player who started the setup
            if (setupPlayerUuid != null) {
                // getPlayer returns null for a player who is not online, so a player who left
                // during setup is skipped. The isOnline check then guards the remaining case.
                Player player = plugin.getServer().getPlayer(setupPlayerUuid);
                if (player != null && player.isOnline()) {
                    // Both messages are looked up by key in the message manager that was reloaded
                    // a few lines earlier.
                    player.sendMessage(plugin.getMessageManager().getMessage("setup.saved"));
                    player.sendMessage(plugin.getMessageManager().getMessage("setup.reload_success"));
                }
            }

            // The temporary client stays open for the owner DM queued above; stopServer shuts it
            // down when setup ends after the page's last step.
            return newFixedLengthResponse(Response.Status.OK, "text/plain", "Saved");
        } catch (Exception e) {
            // The exception's stack trace is printed, and its message is sent back as the body.
            // The page ignores that body and shows its generic Failed to save configuration text.
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.getMessage());
        }
    }

    /**
     * Escapes backslashes, double quotes, newlines, carriage returns and tabs so a Discord name can
     * sit inside a JSON string. Example: Say "hi" becomes Say \"hi\". Null becomes an empty string.
     */
    private String escape(String s) {
        if (s == null)
            return "";
        // Backslashes must be doubled first. Doing it after the other replacements would double
        // the backslashes they insert, so a newline would come out as \\n instead of \n.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Finds the first "key":"value" pair by plain text search and returns the string value up to
     * its closing double quote, skipping escaped characters. It returns null when the key is absent
     * or its value is not a JSON string, and an empty string for "". The pattern has no space after
     * the colon, which matches the compact JSON.stringify output the setup page sends. The leading
     * quote stops a key such as port from matching a longer key that ends in port. Escaped
     * characters come back unescaped. Example: with the body {"guildId":"123","language":"en"},
     * the key guildId yields 123. A null body throws, and the caller's catch handles it.
     */
    private String extractJsonValue(String json, String key) {
        // Example: the key guildId gives the pattern "guildId":" including the opening quote of
        // the value. That opening quote is why a numeric or boolean value never matches.
        String pattern = "\"" + key + "\":\"";
        int start = json.indexOf(pattern);
        if (start == -1)
            return null;
        // start now points at the first character inside the value's quotes, or at its closing
        // quote when the value is empty.
        start += pattern.length();
        int end = start;
        // The scan stops at the first unescaped quote, and a backslash skips the character after
        // it. Example: with the value a\"b starting at index 10, end moves 10, 11, 13 and stops at
        // 14, so the escaped quote at 12 does not end the value.
        while (end < json.length() && json.charAt(end) != '"')
            end += json.charAt(end) == '\\' ? 2 : 1;
        // Reaching the end of the body without a closing quote means the value is unterminated, so
        // it is treated as absent. A backslash as the very last character can push end two past
        // the last index, and the >= test covers that too.
        if (end >= json.length())
            return null;
        return com.google.gson.JsonParser.parseString(json.substring(start - 1, end + 1)).getAsString();
    }

    /**
     * Saves one optional section, oauth2, transcript or database, chosen by the section field.
     * Text fields are written only when present and non-empty, and enabled flags when present, so
     * a blank input keeps the stored value. A non-numeric port or expiry makes Integer.parseInt
     * throw. The catch then answers 500 before the file is written, but earlier set calls in the
     * same section have already changed the in-memory config. The database section also schedules
     * the plugin's stopSetup.
     */
    private Response handleSaveAdvanced(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            String body = files.get("postData");

            // A body without a section field gets 400 before any config value changes.
            String section = extractJsonValue(body, "section");
            if (section == null) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing section");
            }

            // A switch on a String compares with equals, so section names are case-sensitive.
            // Database with a capital D is rejected as unknown.
            switch (section) {
                case "oauth2":
                    // Keys use the underscore names the page gives its JSON fields. Each key is
                    // matched by its first occurrence anywhere in the body.
                    String clientId = extractJsonValue(body, "client_id");
                    String clientSecret = extractJsonValue(body, "client_secret");
                    String redirectUri = extractJsonValue(body, "redirect_uri");
                    String scope = extractJsonValue(body, "scope");
                    // Empty strings are skipped, so rerunning setup with the secret field left
                    // blank keeps the stored client secret.
                    if (clientId != null && !clientId.isEmpty())
                        plugin.getConfig().set("oauth2.client_id", clientId);
                    if (clientSecret != null && !clientSecret.isEmpty())
                        plugin.getConfig().set("oauth2.client_secret", clientSecret);
                    if (redirectUri != null && !redirectUri.isEmpty())
                        plugin.getConfig().set("oauth2.redirect_uri", redirectUri);
                    if (scope != null && !scope.isEmpty())
                        plugin.getConfig().set("oauth2.scope", scope);
                    break;

                case "transcript":
                    // On the page this comes from a select with the values true or false, so it is
                    // always present when the step is saved. Anything other than the exact text
                    // true stores false.
                    String enabled = extractJsonValue(body, "enabled");
                    // The number input's value is text, so JSON.stringify sends it quoted, for
                    // example "8082". That is why extractJsonValue, which only matches string
                    // values, still finds it.
                    String port = extractJsonValue(body, "port");
                    String baseUrl = extractJsonValue(body, "base_url");
                    String expiry = extractJsonValue(body, "token_expiry_hours");
                    if (enabled != null)
                        plugin.getConfig().set("transcript.enabled", enabled.equals("true"));
                    if (port != null && !port.isEmpty())
                        plugin.getConfig().set("transcript.port", Integer.parseInt(port));
                    if (baseUrl != null && !baseUrl.isEmpty())
                        plugin.getConfig().set("transcript.base_url", baseUrl);
                    if (expiry != null && !expiry.isEmpty())
                        plugin.getConfig().set("transcript.token_expiry_hours", Integer.parseInt(expiry));
                    break;

                // The database step's Skip button posts only the section field. Every lookup below
                // then returns null, nothing is set, and the config is saved unchanged before the
                // scheduled stop.
                case "database":
                    // enabled and port use the same key names as the transcript section. Each
                    // request from the page carries only one section's fields, so the lookups do
                    // not collide.
                    String dbEnabled = extractJsonValue(body, "enabled");
                    String dbHost = extractJsonValue(body, "host");
                    String dbPort = extractJsonValue(body, "port");
                    String dbName = extractJsonValue(body, "database");
                    String dbUser = extractJsonValue(body, "user");
                    String dbPass = extractJsonValue(body, "password");
                    // The body key table_prefix, with an underscore, is stored under
                    // database.table-prefix, with a hyphen.
                    String tablePrefix = extractJsonValue(body, "table_prefix");
                    if (dbEnabled != null)
                        plugin.getConfig().set("database.enabled", dbEnabled.equals("true"));
                    if (dbHost != null && !dbHost.isEmpty())
                        plugin.getConfig().set("database.host", dbHost);
                    if (dbPort != null && !dbPort.isEmpty())
                        plugin.getConfig().set("database.port", Integer.parseInt(dbPort));
                    if (dbName != null && !dbName.isEmpty())
                        plugin.getConfig().set("database.database", dbName);
                    if (dbUser != null && !dbUser.isEmpty())
                        plugin.getConfig().set("database.user", dbUser);
                    // As with the other text fields, an empty password leaves the stored one in
                    // place.
                    if (dbPass != null && !dbPass.isEmpty())
                        plugin.getConfig().set("database.password", dbPass);
                    if (tablePrefix != null && !tablePrefix.isEmpty())
                        plugin.getConfig().set("database.table-prefix", tablePrefix);
                    break;

                default:
                    // Unknown sections return before saveConfig, so nothing is written to disk for
                    // them.
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain",
                            "Unknown section: " + section);
            }

            // One write per request covers every field set by the chosen section.
            plugin.saveConfig();
            plugin.getLogger().info("[CDiscord] Advanced settings saved: " + section);
            // The database step is the page's last, saved or skipped. 40 ticks is about two
            // seconds, and the task runs on the main server thread after this response.
            if (section.equals("database"))
                plugin.getServer().getScheduler().runTaskLater(plugin, plugin::stopSetup, 40L);
            return newFixedLengthResponse(Response.Status.OK, "text/plain", "Saved");
        } catch (Exception e) {
            e.printStackTrace();
            // As in the core save, the exception message becomes the body, and the page shows only
            // its own Failed to save text.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.getMessage());
        }
    }

    /**
     * Shuts down the temporary Discord client, if one exists, and then stops the NanoHTTPD
     * listener. JDA's shutdown lets requests that were already queued, such as the owner DM from
     * the core save, run to completion instead of dropping them.
     */
    public void stopServer() {
        if (tempJda != null) {
            tempJda.shutdown();
        }
        // NanoHTTPD's stop closes the server socket, so any later request to the port is refused.
        stop();
    }

    /**
     * Returns the single-page wizard. Its script moves through six cards in order and keeps the
     * checked token in a page variable, sent as the Authorization header on later calls. Reloading
     * the page loses that token and starts over. Skip on the OAuth2 and transcript cards only
     * switches cards in the browser and sends no request. Skip on the database card posts the
     * section name, so the server still schedules stopSetup. The config step sends the bot token
     * again from the second card's input.
     */
    private String getHtmlSetup() {
        return """
                <!DOCTYPE html>
                <html lang="en">
                <head>
                    <meta charset="UTF-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1.0">
                    <title>CDiscord Setup</title>
                    <link href="https://fonts.googleapis.com/css2?family=Inter:wght@400;500;600;700&display=swap" rel="stylesheet">
                    <style>
                        :root {
                            --bg-dark: #0f172a;
                            --bg-card: #1e293b;
                            --bg-input: #334155;
                            --primary: #6366f1;
                            --primary-hover: #818cf8;
                            --success: #22c55e;
                            --error: #ef4444;
                            --text: #f8fafc;
                            --text-muted: #94a3b8;
                            --border: #475569;
                            --glow: rgba(99, 102, 241, 0.3);
                        }

                        * {
                            margin: 0;
                            padding: 0;
                            box-sizing: border-box;
                            font-family: 'Inter', system-ui, sans-serif;
                        }

                        body {
                            background: var(--bg-dark);
                            background-image: radial-gradient(ellipse at top, rgba(99, 102, 241, 0.1) 0%, transparent 50%);
                            color: var(--text);
                            min-height: 100vh;
                            display: flex;
                            justify-content: center;
                            align-items: center;
                            padding: 1rem;
                        }

                        .container {
                            width: 100%;
                            max-width: 520px;
                        }

                        .card {
                            background: var(--bg-card);
                            border: 1px solid var(--border);
                            border-radius: 16px;
                            padding: 2rem;
                            box-shadow: 0 25px 50px rgba(0, 0, 0, 0.5), 0 0 60px var(--glow);
                            transition: transform 0.3s ease;
                        }

                        .logo {
                            text-align: center;
                            margin-bottom: 1.5rem;
                        }

                        .logo-icon {
                            width: 64px;
                            height: 64px;
                            background: linear-gradient(135deg, var(--primary), #a855f7);
                            border-radius: 16px;
                            display: inline-flex;
                            align-items: center;
                            justify-content: center;
                            font-size: 2rem;
                            margin-bottom: 0.75rem;
                            box-shadow: 0 8px 24px rgba(99, 102, 241, 0.3);
                        }

                        h1 {
                            font-size: 1.5rem;
                            font-weight: 700;
                            margin-bottom: 0.25rem;
                            background: linear-gradient(90deg, #fff, #94a3b8);
                            -webkit-background-clip: text;
                            -webkit-text-fill-color: transparent;
                        }

                        .subtitle {
                            color: var(--text-muted);
                            font-size: 0.875rem;
                        }

                        .form-group {
                            margin-bottom: 1.25rem;
                        }

                        label {
                            display: block;
                            font-size: 0.875rem;
                            font-weight: 500;
                            color: var(--text-muted);
                            margin-bottom: 0.5rem;
                        }

                        input, select {
                            width: 100%;
                            padding: 0.75rem 1rem;
                            background: var(--bg-input);
                            border: 1px solid var(--border);
                            border-radius: 8px;
                            color: var(--text);
                            font-size: 0.95rem;
                            transition: all 0.2s;
                        }

                        input:focus, select:focus {
                            outline: none;
                            border-color: var(--primary);
                            box-shadow: 0 0 0 3px var(--glow);
                        }

                        input::placeholder {
                            color: var(--text-muted);
                            opacity: 0.6;
                        }

                        button {
                            width: 100%;
                            padding: 0.875rem 1.5rem;
                            background: linear-gradient(135deg, var(--primary), #7c3aed);
                            color: white;
                            border: none;
                            border-radius: 8px;
                            font-size: 1rem;
                            font-weight: 600;
                            cursor: pointer;
                            transition: all 0.3s;
                            position: relative;
                            overflow: hidden;
                        }

                        button:hover {
                            transform: translateY(-2px);
                            box-shadow: 0 8px 24px rgba(99, 102, 241, 0.4);
                        }

                        button:disabled {
                            opacity: 0.6;
                            cursor: not-allowed;
                            transform: none;
                        }

                        button.secondary {
                            background: var(--bg-input);
                            border: 1px solid var(--border);
                        }

                        button.secondary:hover {
                            background: var(--border);
                        }

                        .hidden {
                            display: none !important;
                        }

                        .status-message {
                            padding: 0.75rem;
                            border-radius: 8px;
                            font-size: 0.875rem;
                            margin-top: 1rem;
                            display: none;
                        }

                        .status-message.show {
                            display: block;
                        }

                        .status-message.error {
                            background: rgba(239, 68, 68, 0.15);
                            border: 1px solid var(--error);
                            color: #fca5a5;
                        }

                        .status-message.success {
                            background: rgba(34, 197, 94, 0.15);
                            border: 1px solid var(--success);
                            color: #86efac;
                        }

                        .step-indicator {
                            display: flex;
                            justify-content: center;
                            gap: 0.5rem;
                            margin-bottom: 1.5rem;
                        }

                        .step-dot {
                            width: 10px;
                            height: 10px;
                            border-radius: 50%;
                            background: var(--border);
                            transition: all 0.3s;
                        }

                        .step-dot.active {
                            background: var(--primary);
                            box-shadow: 0 0 12px var(--primary);
                        }

                        .step-dot.completed {
                            background: var(--success);
                        }

                        .divider {
                            height: 1px;
                            background: linear-gradient(90deg, transparent, var(--border), transparent);
                            margin: 1.5rem 0;
                        }

                        .info-box {
                            background: rgba(99, 102, 241, 0.1);
                            border: 1px solid rgba(99, 102, 241, 0.3);
                            border-radius: 8px;
                            padding: 1rem;
                            margin-bottom: 1.5rem;
                        }

                        .info-box p {
                            font-size: 0.875rem;
                            color: var(--text-muted);
                            line-height: 1.5;
                        }

                        .success-icon {
                            width: 80px;
                            height: 80px;
                            background: linear-gradient(135deg, var(--success), #15803d);
                            border-radius: 50%;
                            display: flex;
                            align-items: center;
                            justify-content: center;
                            font-size: 2.5rem;
                            margin: 0 auto 1.5rem;
                            animation: pulse 2s infinite;
                        }

                        @keyframes pulse {
                            0%, 100% { box-shadow: 0 0 0 0 rgba(34, 197, 94, 0.4); }
                            50% { box-shadow: 0 0 0 20px rgba(34, 197, 94, 0); }
                        }

                        .footer {
                            text-align: center;
                            margin-top: 1.5rem;
                            color: var(--text-muted);
                            font-size: 0.75rem;
                        }
                    </style>
                </head>
                <body>
                    <div class="container">
                        <!-- Step 1: Authentication -->
                        <div id="auth-step" class="card">
                            <div class="step-indicator">
                                <div class="step-dot active"></div>
                                <div class="step-dot"></div>
                                <div class="step-dot"></div>
                                <div class="step-dot"></div>
                                <div class="step-dot"></div>
                                <div class="step-dot"></div>
                            </div>
                            <div class="logo">
                                <div class="logo-icon">\ud83d\udd17</div>
                                <h1>CDiscord Setup</h1>
                                <p class="subtitle">Multi-server Discord integration</p>
                            </div>
                            <div class="info-box">
                                <p>Enter the security token from your server console to begin setup.</p>
                            </div>
                            <div class="form-group">
                                <label for="auth-token">Security Token</label>
                                <input type="password" id="auth-token" placeholder="Enter token from console...">
                            </div>
                            <button id="btn-auth" onclick="authenticate()">Continue Setup</button>
                            <div id="auth-msg" class="status-message"></div>
                            <div class="footer">Powered by CDiscord</div>
                        </div>

                        <!-- Step 2: Bot Connection -->
                        <div id="bot-step" class="card hidden">
                            <div class="step-indicator">
                                <div class="step-dot completed"></div>
                                <div class="step-dot active"></div>
                                <div class="step-dot"></div>
                                <div class="step-dot"></div>
                                <div class="step-dot"></div>
                                <div class="step-dot"></div>
                            </div>
                            <div class="logo">
                                <div class="logo-icon">\ud83e\udd16</div>
                                <h1>Connect Discord Bot</h1>
                                <p class="subtitle">Link your Discord bot to the server</p>
                            </div>
                            <div class="form-group">
                                <label for="bot-token">Bot Token</label>
                                <input type="password" id="bot-token" placeholder="Paste from Discord Developer Portal...">
                            </div>
                            <button onclick="connectBot()">Connect Bot</button>
                            <div id="bot-msg" class="status-message"></div>
                        </div>

                        <!-- Step 3: Configuration -->
                        <div id="config-step" class="card hidden">
                            <div class="step-indicator">
                                <div class="step-dot completed"></div>
                                <div class="step-dot completed"></div>
                                <div class="step-dot active"></div>
                                <div class="step-dot"></div>
                                <div class="step-dot"></div>
                                <div class="step-dot"></div>
                            </div>
                            <div class="logo">
                                <div class="logo-icon">\u2699\ufe0f</div>
                                <h1>Configure Plugin</h1>
                                <p class="subtitle">Set up channels and roles</p>
                            </div>

                            <div class="form-group">
                                <label for="guild-select">Discord Server</label>
                                <select id="guild-select" onchange="loadChannels()">
                                    <option value="">Select a server...</option>
                                </select>
                            </div>

                            <div id="guild-config" class="hidden">
                                <div class="divider"></div>

                                <div class="form-group">
                                    <label for="category-select">Report Category</label>
                                    <select id="category-select">
                                        <option value="">Select category for tickets...</option>
                                    </select>
                                </div>

                                <div class="form-group">
                                    <label for="archive-category-select">Archive Category</label>
                                    <select id="archive-category-select">
                                        <option value="">Select category for closed tickets...</option>
                                    </select>
                                </div>

                                <div class="form-group">
                                    <label for="role-select">Staff Role</label>
                                    <select id="role-select">
                                        <option value="">Select role for staff access...</option>
                                    </select>
                                </div>

                                <div class="form-group">
                                    <label for="log-channel-select">Log Channel (Optional)</label>
                                    <select id="log-channel-select">
                                        <option value="">Disable logging</option>
                                    </select>
                                </div>

                                <div class="divider"></div>

                                <div class="form-group">
                                    <label for="activity-input">Bot Status Message</label>
                                    <input type="text" id="activity-input" placeholder="e.g., Watching your server">
                                </div>

                                <div class="form-group">
                                    <label for="lang-select">Language</label>
                                    <select id="lang-select">
                                        <option value="en">English</option>
                                        <option value="tr">T\u00fcrk\u00e7e</option>
                                    </select>
                                </div>

                                <button onclick="saveConfig()">Save & Continue</button>
                            </div>

                            <div id="config-msg" class="status-message"></div>
                        </div>

                        <!-- Step 4: OAuth2 Settings -->
                        <div id="oauth-step" class="card hidden">
                            <div class="step-indicator">
                                <div class="step-dot completed"></div>
                                <div class="step-dot completed"></div>
                                <div class="step-dot completed"></div>
                                <div class="step-dot active"></div>
                                <div class="step-dot"></div>
                                <div class="step-dot"></div>
                            </div>
                            <div class="logo">
                                <div class="logo-icon">\ud83d\udd10</div>
                                <h1>OAuth2 Settings</h1>
                                <p class="subtitle">Discord account linking (optional)</p>
                            </div>
                            <div class="info-box">
                                <p>Configure OAuth2 for Discord account linking. Get these from the <a href="https://discord.com/developers/applications" target="_blank" style="color: var(--primary);">Discord Developer Portal</a> \u2192 OAuth2 section.</p>
                            </div>
                            <div class="form-group">
                                <label for="oauth-client-id">Client ID</label>
                                <input type="text" id="oauth-client-id" placeholder="e.g., 123456789012345678">
                            </div>
                            <div class="form-group">
                                <label for="oauth-client-secret">Client Secret</label>
                                <input type="password" id="oauth-client-secret" placeholder="Your OAuth2 client secret">
                            </div>
                            <div class="form-group">
                                <label for="oauth-redirect-uri">Redirect URI</label>
                                <input type="text" id="oauth-redirect-uri" placeholder="e.g., http://yourserver:8080/callback">
                            </div>
                            <div class="form-group">
                                <label for="oauth-scope">Scope</label>
                                <input type="text" id="oauth-scope" value="identify guilds" placeholder="identify guilds">
                            </div>
                            <div style="display: flex; gap: 0.5rem;">
                                <button class="secondary" onclick="skipStep('oauth-step','transcript-step')">Skip</button>
                                <button onclick="saveOAuth()">Save & Continue</button>
                            </div>
                            <div id="oauth-msg" class="status-message"></div>
                        </div>

                        <!-- Step 5: Transcript Settings -->
                        <div id="transcript-step" class="card hidden">
                            <div class="step-indicator">
                                <div class="step-dot completed"></div>
                                <div class="step-dot completed"></div>
                                <div class="step-dot completed"></div>
                                <div class="step-dot completed"></div>
                                <div class="step-dot active"></div>
                                <div class="step-dot"></div>
                            </div>
                            <div class="logo">
                                <div class="logo-icon">\ud83d\udcdd</div>
                                <h1>Transcript Settings</h1>
                                <p class="subtitle">Ticket transcript web viewer (optional)</p>
                            </div>
                            <div class="info-box">
                                <p>Configure the transcript viewer for ticket history. This runs a separate web server to display ticket transcripts.</p>
                            </div>
                            <div class="form-group">
                                <label for="transcript-enabled">Enabled</label>
                                <select id="transcript-enabled">
                                    <option value="true">Enabled</option>
                                    <option value="false">Disabled</option>
                                </select>
                            </div>
                            <div class="form-group">
                                <label for="transcript-port">Port</label>
                                <input type="number" id="transcript-port" value="8082" placeholder="8082">
                            </div>
                            <div class="form-group">
                                <label for="transcript-base-url">Base URL</label>
                                <input type="text" id="transcript-base-url" placeholder="e.g., http://yourserver:8082">
                            </div>
                            <div class="form-group">
                                <label for="transcript-expiry">Token Expiry (hours)</label>
                                <input type="number" id="transcript-expiry" value="48" placeholder="48">
                            </div>
                            <div style="display: flex; gap: 0.5rem;">
                                <button class="secondary" onclick="skipStep('transcript-step','db-step')">Skip</button>
                                <button onclick="saveTranscript()">Save & Continue</button>
                            </div>
                            <div id="transcript-msg" class="status-message"></div>
                        </div>

                        <!-- Step 6: Database Settings -->
                        <div id="db-step" class="card hidden">
                            <div class="step-indicator">
                                <div class="step-dot completed"></div>
                                <div class="step-dot completed"></div>
                                <div class="step-dot completed"></div>
                                <div class="step-dot completed"></div>
                                <div class="step-dot completed"></div>
                                <div class="step-dot active"></div>
                            </div>
                            <div class="logo">
                                <div class="logo-icon">\ud83d\uddc4\ufe0f</div>
                                <h1>Database Settings</h1>
                                <p class="subtitle">MySQL for multi-server sync (optional)</p>
                            </div>
                            <div class="info-box">
                                <p>Enable MySQL database for multi-server synchronization. All connected servers will share the same configuration and link data.</p>
                            </div>
                            <div class="form-group">
                                <label for="db-enabled">Enabled</label>
                                <select id="db-enabled">
                                    <option value="false">Disabled</option>
                                    <option value="true">Enabled</option>
                                </select>
                            </div>
                            <div class="form-group">
                                <label for="db-host">Host</label>
                                <input type="text" id="db-host" value="localhost" placeholder="localhost">
                            </div>
                            <div class="form-group">
                                <label for="db-port">Port</label>
                                <input type="number" id="db-port" value="3306" placeholder="3306">
                            </div>
                            <div class="form-group">
                                <label for="db-name">Database Name</label>
                                <input type="text" id="db-name" value="cdiscord" placeholder="cdiscord">
                            </div>
                            <div class="form-group">
                                <label for="db-user">Username</label>
                                <input type="text" id="db-user" value="root" placeholder="root">
                            </div>
                            <div class="form-group">
                                <label for="db-password">Password</label>
                                <input type="password" id="db-password" placeholder="Database password">
                            </div>
                            <div class="form-group">
                                <label for="db-prefix">Table Prefix</label>
                                <input type="text" id="db-prefix" value="dl_" placeholder="dl_">
                            </div>
                            <div style="display: flex; gap: 0.5rem;">
                                <button class="secondary" onclick="saveAdvanced({section:'database'},'db-step','success-step','db-msg')">Skip</button>
                                <button onclick="saveDatabase()">Save & Finish</button>
                            </div>
                            <div id="db-msg" class="status-message"></div>
                        </div>

                        <!-- Success Step -->
                        <div id="success-step" class="card hidden">
                            <div class="success-icon">\u2713</div>
                            <h1 style="text-align: center; background: none; -webkit-text-fill-color: var(--text);">Setup Complete!</h1>
                            <p style="text-align: center; color: var(--text-muted); margin: 1rem 0;">
                                Your Discord bot is now connected and ready to use.
                                All servers sharing this database will sync automatically.
                            </p>
                            <div class="info-box">
                                <p>You can close this page and return to your Minecraft server.</p>
                            </div>
                        </div>
                    </div>

                    <script>
                        let authToken = '';

                        async function authenticate() {
                            const token = document.getElementById('auth-token').value;
                            const btn = document.getElementById('btn-auth');
                            const msg = document.getElementById('auth-msg');

                            if (!token) {
                                showMessage(msg, 'Please enter the security token.', 'error');
                                return;
                            }

                            btn.disabled = true;
                            btn.textContent = 'Verifying...';

                            try {
                                const res = await fetch('/api/auth', {
                                    method: 'POST',
                                    headers: { 'Content-Type': 'text/plain' },
                                    body: token.trim()
                                });

                                if (res.ok) {
                                    authToken = token;
                                    document.getElementById('auth-step').classList.add('hidden');
                                    document.getElementById('bot-step').classList.remove('hidden');
                                } else {
                                    showMessage(msg, 'Invalid token. Check server console.', 'error');
                                }
                            } catch (e) {
                                showMessage(msg, 'Connection error. Is the server running?', 'error');
                            } finally {
                                btn.disabled = false;
                                btn.textContent = 'Continue Setup';
                            }
                        }

                        async function connectBot() {
                            const botToken = document.getElementById('bot-token').value;
                            const msg = document.getElementById('bot-msg');

                            if (!botToken) {
                                showMessage(msg, 'Please enter the bot token.', 'error');
                                return;
                            }

                            try {
                                showMessage(msg, 'Connecting to Discord...', 'success');

                                const res = await fetch('/api/connect-bot', {
                                    method: 'POST',
                                    headers: { 'Authorization': authToken },
                                    body: botToken
                                });

                                if (res.ok) {
                                    const guilds = await res.json();
                                    const select = document.getElementById('guild-select');
                                    select.innerHTML = '<option value="">Select a server...</option>';
                                    guilds.forEach(g => {
                                        select.add(new Option(g.name, g.id));
                                    });

                                    document.getElementById('bot-step').classList.add('hidden');
                                    document.getElementById('config-step').classList.remove('hidden');
                                } else {
                                    showMessage(msg, 'Invalid bot token or connection failed.', 'error');
                                }
                            } catch (e) {
                                showMessage(msg, 'Network error.', 'error');
                            }
                        }

                        async function loadChannels() {
                            const guildId = document.getElementById('guild-select').value;
                            if (!guildId) {
                                document.getElementById('guild-config').classList.add('hidden');
                                return;
                            }

                            try {
                                const res = await fetch('/api/guild-data/' + guildId, {
                                    headers: { 'Authorization': authToken }
                                });
                                const data = await res.json();

                                const catSelect = document.getElementById('category-select');
                                const archiveSelect = document.getElementById('archive-category-select');
                                const roleSelect = document.getElementById('role-select');
                                const logSelect = document.getElementById('log-channel-select');

                                catSelect.innerHTML = '<option value="">Select category for tickets...</option>';
                                archiveSelect.innerHTML = '<option value="">Select category for closed tickets...</option>';
                                roleSelect.innerHTML = '<option value="">Select role for staff access...</option>';
                                logSelect.innerHTML = '<option value="">Disable logging</option>';

                                data.categories.forEach(c => {
                                    catSelect.add(new Option(c.name, c.id));
                                    archiveSelect.add(new Option(c.name, c.id));
                                });

                                data.roles.filter(r => r.name !== '@everyone').forEach(r => {
                                    roleSelect.add(new Option(r.name, r.id));
                                });

                                data.channels.forEach(c => {
                                    logSelect.add(new Option('#' + c.name, c.id));
                                });

                                document.getElementById('guild-config').classList.remove('hidden');
                            } catch (e) {
                                console.error(e);
                                showMessage(document.getElementById('config-msg'), 'Could not load the server data.', 'error');
                            }
                        }

                        async function saveConfig() {
                            const msg = document.getElementById('config-msg');
                            const logChannel = document.getElementById('log-channel-select').value;

                            const config = {
                                botToken: document.getElementById('bot-token').value,
                                guildId: document.getElementById('guild-select').value,
                                categoryId: document.getElementById('category-select').value,
                                archiveCategoryId: document.getElementById('archive-category-select').value,
                                staffRoleId: document.getElementById('role-select').value,
                                language: document.getElementById('lang-select').value,
                                logsEnabled: logChannel ? "true" : "false",
                                logChannelId: logChannel,
                                botActivity: document.getElementById('activity-input').value
                            };

                            try {
                                showMessage(msg, 'Saving configuration...', 'success');

                                const res = await fetch('/api/save', {
                                    method: 'POST',
                                    headers: {
                                        'Authorization': authToken,
                                        'Content-Type': 'application/json'
                                    },
                                    body: JSON.stringify(config)
                                });

                                if (res.ok) {
                                    document.getElementById('config-step').classList.add('hidden');
                                    document.getElementById('oauth-step').classList.remove('hidden');
                                } else {
                                    showMessage(msg, 'Failed to save configuration.', 'error');
                                }
                            } catch (e) {
                                showMessage(msg, 'Network error.', 'error');
                            }
                        }

                        function skipStep(from, to) {
                            document.getElementById(from).classList.add('hidden');
                            document.getElementById(to).classList.remove('hidden');
                        }

                        async function saveAdvanced(data, fromStep, toStep, msgId) {
                            const msg = document.getElementById(msgId);
                            try {
                                showMessage(msg, 'Saving...', 'success');
                                const res = await fetch('/api/save-advanced', {
                                    method: 'POST',
                                    headers: {
                                        'Authorization': authToken,
                                        'Content-Type': 'application/json'
                                    },
                                    body: JSON.stringify(data)
                                });
                                if (res.ok) {
                                    document.getElementById(fromStep).classList.add('hidden');
                                    document.getElementById(toStep).classList.remove('hidden');
                                } else {
                                    showMessage(msg, 'Failed to save.', 'error');
                                }
                            } catch (e) {
                                showMessage(msg, 'Network error.', 'error');
                            }
                        }

                        function saveOAuth() {
                            saveAdvanced({
                                section: 'oauth2',
                                client_id: document.getElementById('oauth-client-id').value,
                                client_secret: document.getElementById('oauth-client-secret').value,
                                redirect_uri: document.getElementById('oauth-redirect-uri').value,
                                scope: document.getElementById('oauth-scope').value
                            }, 'oauth-step', 'transcript-step', 'oauth-msg');
                        }

                        function saveTranscript() {
                            saveAdvanced({
                                section: 'transcript',
                                enabled: document.getElementById('transcript-enabled').value,
                                port: document.getElementById('transcript-port').value,
                                base_url: document.getElementById('transcript-base-url').value,
                                token_expiry_hours: document.getElementById('transcript-expiry').value
                            }, 'transcript-step', 'db-step', 'transcript-msg');
                        }

                        function saveDatabase() {
                            saveAdvanced({
                                section: 'database',
                                enabled: document.getElementById('db-enabled').value,
                                host: document.getElementById('db-host').value,
                                port: document.getElementById('db-port').value,
                                database: document.getElementById('db-name').value,
                                user: document.getElementById('db-user').value,
                                password: document.getElementById('db-password').value,
                                table_prefix: document.getElementById('db-prefix').value
                            }, 'db-step', 'success-step', 'db-msg');
                        }

                        function showMessage(el, text, type) {
                            el.textContent = text;
                            el.className = 'status-message show ' + type;
                        }
                    </script>
                </body>
                </html>
                """;
    }
}
