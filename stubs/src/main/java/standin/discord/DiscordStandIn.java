// Stand-in for Discord: its guild, REST routes, gateway and OAuth2, reached by the real JDA on 127.0.0.1:443.
package standin.discord;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Discord: a loopback Discord that the unchanged plug-in and the real JDA reach on
 * 127.0.0.1:443 (DiscordWire carries the bytes). It holds the guild of guild.json in memory,
 * answers the REST routes and gateway payloads the plug-in's jobs use, prints every action of the
 * bot as it happens, and lets console lines act as Discord users
 * (say, click, modal, leave, show, dms, channels).
 */
public final class DiscordStandIn {

    private static final Gson GSON = new Gson();
    private static final String[] ACTIVITY = {"Playing", "Streaming", "Listening to", "Watching", "", "Competing in"};
    private static final String[] PERMISSION = {"", "", "", "ADMINISTRATOR", "MANAGE_CHANNEL", "", "", "", "", "", "VIEW_CHANNEL", "MESSAGE_SEND"};
    private static final Pattern MENTION = Pattern.compile("<(@[!&]?|#)(\\d+)>");

    private static boolean started;
    private static long counter;
    private static String token;
    private static String presence = "";
    private static JsonObject guild;
    private static JsonObject self;
    private static final Map<String, JsonObject> users = new LinkedHashMap<>();
    private static final Map<String, JsonObject> members = new LinkedHashMap<>();
    private static final Map<String, JsonObject> roles = new LinkedHashMap<>();
    /** Guild channels (with guild_id) and DM channels (type 1), by id. */
    private static final Map<String, JsonObject> channels = new LinkedHashMap<>();
    private static final Map<String, List<JsonObject>> posts = new HashMap<>();
    /** Printed lines by "#channel" or "@user" (DMs). */
    private static final Map<String, List<String>> printed = new HashMap<>();
    /** Interaction token -> id, channel_id, user_id and whether it was acknowledged. */
    private static final Map<String, JsonObject> interactions = new HashMap<>();
    /** User id -> custom id of the modal the bot showed that user. */
    private static final Map<String, String> modals = new HashMap<>();
    /** "code:..." and "bearer:..." OAuth2 grants -> user id. */
    private static final Map<String, String> grants = new HashMap<>();
    private static final List<DiscordWire.Gateway> gateways = new CopyOnWriteArrayList<>();

    private DiscordStandIn() {
    }

    /** Starts the stand-in once per JVM (idempotent). */
    public static synchronized void start() {
        if (started)
            return;
        started = true;
        reset();
        String keystore = System.getProperty("discord.standin.keystore",
                System.getProperty("javax.net.ssl.trustStore", "stubs/target/discord-standin.jks"));
        try {
            DiscordWire.listen(keystore, "changeit".toCharArray());
            System.out.println("[Discord] stand-in listening on 127.0.0.1:443, guild " + str(guild, "name"));
        } catch (Exception e) {
            System.out.println("[Discord] stand-in could not listen on 127.0.0.1:443: " + e);
        }
    }

    /** Puts the guild back to the fixture, forgets messages, DMs, interactions and grants, and drops gateway sessions. */
    public static synchronized void reset() {
        for (DiscordWire.Gateway gateway : gateways)
            gateway.close(4000, "Stand-in reset");
        gateways.clear();
        JsonObject fixture;
        try (Reader in = new InputStreamReader(DiscordStandIn.class.getResourceAsStream("guild.json"), StandardCharsets.UTF_8)) {
            fixture = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map<?, ?> map : List.of(users, members, roles, channels, posts, printed, interactions, modals, grants))
            map.clear();
        token = str(fixture, "token");
        guild = fixture.getAsJsonObject("guild");
        presence = "";
        for (JsonElement e : fixture.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            user.addProperty("discriminator", "0");
            if (user.has("bot"))
                self = user;
            users.put(id(user), user);
        }
        for (JsonElement e : fixture.getAsJsonArray("roles")) {
            JsonObject role = e.getAsJsonObject();
            role.addProperty("color", 0);
            role.addProperty("mentionable", true);
            roles.put(id(role), role);
        }
        for (JsonElement e : fixture.getAsJsonArray("channels")) {
            JsonObject channel = e.getAsJsonObject();
            channel.add("guild_id", guild.get("id"));
            channel.add("permission_overwrites", new JsonArray());
            channels.put(id(channel), channel);
        }
        for (JsonElement e : fixture.getAsJsonArray("members")) {
            JsonObject member = e.getAsJsonObject();
            member.add("user", users.get(str(member, "user")));
            member.addProperty("joined_at", "2024-01-01T00:00:00+00:00");
            members.put(id(member.getAsJsonObject("user")), member);
        }
    }

    // ---- what tests read ----

    /** Lines printed for a guild channel ("#name" or "name"), oldest first. */
    public static synchronized List<String> messages(String channel) {
        return new ArrayList<>(printed.getOrDefault(channel.startsWith("#") ? channel : "#" + channel, List.of()));
    }

    /** Lines printed for the DM channel of a fixture user. */
    public static synchronized List<String> dms(String user) {
        return new ArrayList<>(printed.getOrDefault("@" + user, List.of()));
    }

    /** The guild's channels: "#name (id) in Category | overwrites". */
    public static synchronized List<String> channels() {
        List<String> list = new ArrayList<>();
        for (JsonObject channel : channels.values())
            if (channel.has("guild_id"))
                list.add(describeChannel(channel));
        return list;
    }

    /** The bot's presence as last set: "online, Playing ...". */
    public static synchronized String presence() {
        return presence;
    }

    public static synchronized String token() {
        return token;
    }

    /** The id of the guild, a user, a role or a guild channel, by its fixture name. */
    public static synchronized String id(String name) {
        if (name.equals(str(guild, "name")))
            return str(guild, "id");
        JsonObject found = user(name) != null ? user(name) : channel(name);
        for (JsonObject role : roles.values())
            if (found == null && str(role, "name").equals(name))
                found = role;
        return found == null ? null : id(found);
    }

    // ---- console ----

    /** Runs one console line after the word "discord", e.g. "say <user> <#channel> <text>". */
    public static synchronized void console(String line) {
        String[] word = line.trim().split(" ", 2);
        String[] arg = word.length > 1 ? word[1].split(" ", word[0].equals("modal") ? 4 : 3) : new String[0];
        JsonObject user = arg.length > 0 ? user(arg[0]) : null;
        // "@dm" is the user's DM channel with the bot
        JsonObject channel = arg.length > 1 ? (arg[1].equals("@dm") && user != null ? dm(id(user)) : channel(arg[1])) : null;
        switch (word[0]) {
            case "say", "click", "modal" -> {
                if (user == null || channel == null || arg.length < 3 || !members.containsKey(id(user)))
                    print(null, "not sent: needs a guild member, a #channel and more (" + line + ")");
                else if (word[0].equals("say"))
                    post(channel, user, object("content", arg[2]), null);
                else if (word[0].equals("click"))
                    click(user, channel, arg[2]);
                else
                    submit(user, channel, arg[2], arg.length > 3 ? arg[3] : "");
            }
            case "leave" -> {
                JsonObject member = user == null ? null : members.remove(id(user));
                if (member == null) {
                    print(null, "no member " + String.join(" ", arg));
                    return;
                }
                print(null, name(user) + " left " + str(guild, "name"));
                dispatch("GUILD_MEMBER_REMOVE", object("guild_id", str(guild, "id"), "user", user));
            }
            case "show", "dms" -> {
                JsonObject shown = word[0].equals("show") ? channel(arg.length > 0 ? arg[0] : "") : user == null ? null : dm(id(user));
                if (shown == null) {
                    print(null, "no such " + (word[0].equals("show") ? "channel" : "user") + ": " + String.join(" ", arg));
                    return;
                }
                List<JsonObject> list = posts.getOrDefault(id(shown), List.of());
                print(null, label(shown) + ": " + list.size() + " message(s)");
                for (JsonObject message : list)
                    print(null, label(shown) + " <" + name(message.getAsJsonObject("author")) + ">: " + describe(message));
            }
            case "channels" -> channels().forEach(c -> print(null, c));
            default -> print(null, "discord say|click|modal|leave|show|dms|channels ... (not understood: " + line + ")");
        }
    }

    private static void click(JsonObject user, JsonObject channel, String customId) {
        JsonObject target = null;
        for (JsonObject message : posts.getOrDefault(id(channel), List.of()))
            if (buttons(message).stream().anyMatch(b -> b.endsWith(":" + customId)))
                target = message;
        if (target == null) {
            print(null, "no message in " + label(channel) + " with a button " + customId);
            return;
        }
        print(key(channel), label(channel) + " <" + name(user) + "> clicked " + customId);
        interact(3, user, channel, object("custom_id", customId, "component_type", 2), target);
    }

    private static void submit(JsonObject user, JsonObject channel, String modalId, String fields) {
        if (!modalId.equals(modals.remove(id(user)))) {
            print(null, "no modal " + modalId + " open for " + name(user));
            return;
        }
        JsonArray rows = new JsonArray();
        for (String field : fields.split("\\|")) {
            int eq = field.indexOf('=');
            if (eq > 0)
                rows.add(object("type", 1, "components", List.of(object("type", 4,
                        "custom_id", field.substring(0, eq).trim(), "value", field.substring(eq + 1).trim()))));
        }
        print(key(channel), label(channel) + " <" + name(user) + "> submitted " + modalId + ": " + fields.trim());
        interact(5, user, channel, object("custom_id", modalId, "components", rows), null);
    }

    private static void interact(int type, JsonObject user, JsonObject channel, JsonObject data, JsonObject message) {
        String interactionToken = "interaction-" + snowflake();
        // Every interaction carries the fixed locale "tr" and a fixed app_permissions value, while
        // Discord sends the acting user's locale and the bot's permissions in that channel.
        JsonObject interaction = object("id", snowflake(), "application_id", id(self), "type", type,
                "token", interactionToken, "version", 1, "guild_id", str(guild, "id"), "channel_id", id(channel),
                "channel", channel, "member", members.get(id(user)), "data", data, "locale", "tr", "app_permissions", "8");
        if (message != null)
            interaction.add("message", message);
        // Tokens here stay valid until reset(), while Discord's interaction tokens expire after 15
        // minutes.
        interactions.put(interactionToken, object("id", id(interaction), "channel_id", id(channel), "user_id", id(user)));
        dispatch("INTERACTION_CREATE", interaction);
    }

    // ---- gateway ----

    static synchronized void opened(DiscordWire.Gateway gateway) {
        send(gateway, 10, null, object("heartbeat_interval", 41250));
    }

    static synchronized void closed(DiscordWire.Gateway gateway) {
        gateways.remove(gateway);
    }

    static synchronized void received(DiscordWire.Gateway gateway, String text) {
        JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
        JsonObject d = payload.get("d") != null && payload.get("d").isJsonObject() ? payload.getAsJsonObject("d") : new JsonObject();
        switch (payload.get("op").getAsInt()) {
            case 1 -> send(gateway, 11, null, null);
            case 2 -> identify(gateway, d);
            case 3 -> presence(d);
            // RESUME: sessions are not kept, so the client is told to identify again.
            case 6 -> send(gateway, 9, null, false);
            case 8 -> chunk(gateway, d);
            default -> {
            }
        }
    }

    private static void identify(DiscordWire.Gateway gateway, JsonObject d) {
        if (!str(d, "token").replaceFirst("^Bot ", "").equals(token)) {
            gateway.close(4004, "Authentication failed.");
            return;
        }
        gateways.add(gateway);
        if (d.has("presence"))
            presence(d.getAsJsonObject("presence"));
        send(gateway, 0, "READY", object("v", 10, "user", self, "session_id", "standin-" + snowflake(),
                "resume_gateway_url", "wss://gateway.discord.gg", "private_channels", List.of(),
                "guilds", List.of(object("id", str(guild, "id"), "unavailable", true)), "application", object("id", id(self), "flags", 0)));
        JsonObject full = guild.deepCopy();
        List<JsonObject> guildChannels = new ArrayList<>();
        channels.values().stream().filter(c -> c.has("guild_id")).forEach(guildChannels::add);
        full.add("roles", GSON.toJsonTree(roles.values()));
        full.add("channels", GSON.toJsonTree(guildChannels));
        full.add("members", GSON.toJsonTree(members.values()));
        full.addProperty("member_count", members.size());
        for (String empty : List.of("threads", "guild_scheduled_events", "emojis", "stickers", "voice_states", "presences", "features"))
            full.add(empty, new JsonArray());
        send(gateway, 0, "GUILD_CREATE", full);
    }

    private static void presence(JsonObject d) {
        JsonArray activities = d.getAsJsonArray("activities");
        JsonObject activity = activities != null && activities.size() > 0 ? activities.get(0).getAsJsonObject() : null;
        presence = str(d, "status") + (activity == null ? "" : ", " + ACTIVITY[activity.get("type").getAsInt()] + " " + str(activity, "name"));
        print(null, "presence of " + name(self) + ": " + presence);
    }

    /** REQUEST_GUILD_MEMBERS by name prefix, answered in one GUILD_MEMBERS_CHUNK. */
    private static void chunk(DiscordWire.Gateway gateway, JsonObject d) {
        // Only a username prefix is matched. A request by user_ids has no query, so it gets every
        // member up to the limit. Discord's split into chunks of at most 1000 members never
        // happens here.
        String query = str(d, "query").toLowerCase();
        int limit = d.has("limit") && d.get("limit").getAsInt() > 0 ? d.get("limit").getAsInt() : members.size();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject member : members.values()) {
            JsonObject user = member.getAsJsonObject("user");
            if (found.size() < limit && name(user).toLowerCase().startsWith(query))
                found.add(member);
        }
        send(gateway, 0, "GUILD_MEMBERS_CHUNK", object("guild_id", str(guild, "id"), "members", found,
                "chunk_index", 0, "chunk_count", 1, "not_found", List.of(), "nonce", d.get("nonce")));
    }

    private static void send(DiscordWire.Gateway gateway, int op, String type, Object d) {
        JsonObject payload = object("op", op, "d", d);
        if (op == 0) {
            payload.addProperty("s", ++gateway.sequence);
            payload.addProperty("t", type);
        }
        gateway.send(payload.toString());
    }

    private static void dispatch(String type, JsonObject d) {
        for (DiscordWire.Gateway gateway : gateways)
            send(gateway, 0, type, d);
    }

    // ---- REST and OAuth2 ----

    static synchronized DiscordWire.Reply http(String method, String target, Map<String, String> headers, String body) {
        int q = target.indexOf('?');
        String path = (q < 0 ? target : target.substring(0, q)).replaceFirst("^/api/(v\\d+/)?", "");
        Map<String, String> query = form(q < 0 ? "" : target.substring(q + 1));
        String auth = headers.getOrDefault("authorization", "");
        String[] p = path.split("/");
        if (path.equals("oauth2/authorize"))
            return authorize(target, query);
        if (path.equals("oauth2/token")) {
            // The exchange checks only the code, while Discord also checks client_id,
            // client_secret, grant_type and redirect_uri. Discord's reply also carries a
            // refresh_token, which this one lacks.
            String user = grants.remove("code:" + form(body).get("code"));
            if (user == null)
                return json(400, object("error", "invalid_grant"));
            String accessToken = "access-" + snowflake();
            grants.put("bearer:" + accessToken, user);
            return json(200, object("access_token", accessToken, "token_type", "Bearer", "expires_in", 604800, "scope", "identify"));
        }
        if (auth.startsWith("Bearer ")) {
            String user = grants.get("bearer:" + auth.substring(7));
            // A bearer token opens only users/@me here, whatever scope Discord would have granted.
            return user != null && path.equals("users/@me") ? json(200, users.get(user)) : json(401, error("401: Unauthorized", 0));
        }
        JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (p[0].equals("interactions") || p[0].equals("webhooks"))
            return interaction(method, p, in);
        if (!auth.equals("Bot " + token))
            return json(401, error("401: Unauthorized", 0));
        StringBuilder shape = new StringBuilder(method + " ");
        for (String part : p)
            shape.append(part.matches("\\d+") ? "*" : part).append('/');
        switch (shape.toString()) {
            case "GET users/@me/":
                return json(200, self);
            case "GET users/*/":
                return found(users.get(p[1]), 10013, "Unknown User");
            case "POST users/@me/channels/":
                return found(dm(str(in, "recipient_id")), 10013, "Unknown User");
            // Guild ids in these paths are not checked, so any guild id finds the fixture's
            // members and takes new channels, where Discord answers Unknown Guild.
            case "GET guilds/*/members/*/":
                return found(members.get(p[3]), 10007, "Unknown Member");
            case "POST guilds/*/channels/":
                return json(201, createChannel(in));
            default:
        }
        JsonObject channel = channels.get(p.length > 1 ? p[1] : "");
        if (channel == null || !p[0].equals("channels"))
            return json(404, error(channel == null ? "Unknown Channel" : "404: Not Found", channel == null ? 10003 : 0));
        switch (shape.toString()) {
            case "POST channels/*/messages/":
                return json(200, post(channel, self, in, null));
            case "DELETE channels/*/messages/*/":
                return deleteMessage(channel, p[3]);
            case "PATCH channels/*/":
                return json(200, updateChannel(channel, in));
            case "DELETE channels/*/":
                channels.remove(id(channel));
                print(key(channel), "channel " + label(channel) + " deleted");
                dispatch("CHANNEL_DELETE", channel);
                return json(200, channel);
            case "PUT channels/*/permissions/*/":
                JsonArray overwrites = channel.getAsJsonArray("permission_overwrites");
                for (int i = overwrites.size() - 1; i >= 0; i--)
                    if (id(overwrites.get(i).getAsJsonObject()).equals(p[3]))
                        overwrites.remove(i);
                JsonObject overwrite = object("id", p[3], "type", in.get("type"), "allow", str(in, "allow"), "deny", str(in, "deny"));
                overwrites.add(overwrite);
                print(key(channel), label(channel) + " permissions: " + describeOverwrite(overwrite));
                dispatch("CHANNEL_UPDATE", channel);
                return json(204, null);
            default:
                return json(404, error("404: Not Found", 0));
        }
    }

    /** Interaction callbacks and their follow-up webhooks; the interaction token is the credential. */
    private static DiscordWire.Reply interaction(String method, String[] p, JsonObject in) {
        JsonObject interaction = p.length > 2 ? interactions.get(p[2]) : null;
        JsonObject channel = interaction == null ? null : channels.get(str(interaction, "channel_id"));
        if (channel == null)
            return json(404, error("Unknown interaction", 10062));
        String user = name(users.get(str(interaction, "user_id")));
        if (p[0].equals("webhooks")) {
            // Only a numeric message id can be deleted, so Discord's @original path gives 404
            // here. PATCH, which Discord uses to edit the original response, falls through to
            // Unknown Webhook.
            if (method.equals("DELETE") && p.length == 5)
                return deleteMessage(channel, p[4]);
            if (!interaction.has("acked") || !method.equals("POST"))
                return json(404, error("Unknown Webhook", 10015));
            // The first follow-up of a deferred reply takes the place of the "thinking" message, ephemeral or not.
            if (interaction.remove("ephemeral") != null)
                in.addProperty("flags", (in.has("flags") ? in.get("flags").getAsInt() : 0) | 64);
            JsonObject message = post(channel, self, in, user);
            message.addProperty("webhook_id", id(self));
            return json(200, message);
        }
        if (interaction.has("acked"))
            return json(400, error("Interaction has already been acknowledged.", 40060));
        interaction.addProperty("acked", true);
        JsonObject data = in.has("data") ? in.getAsJsonObject("data") : new JsonObject();
        String to = label(channel) + " <" + name(self) + "> to " + user;
        // Only types 4, 5 and 9 are accepted, so Discord's deferred update (6) and update message
        // (7) responses get error 50035 here.
        switch (in.get("type").getAsInt()) {
            case 4 -> post(channel, self, data, user);
            case 5 -> {
                boolean ephemeral = data.has("flags") && (data.get("flags").getAsInt() & 64) != 0;
                if (ephemeral)
                    interaction.addProperty("ephemeral", true);
                print(key(channel), to + (ephemeral ? " (ephemeral)" : "") + ": (thinking...)");
            }
            case 9 -> {
                modals.put(str(interaction, "user_id"), str(data, "custom_id"));
                List<String> fields = new ArrayList<>();
                for (JsonElement row : data.getAsJsonArray("components"))
                    for (JsonElement input : row.getAsJsonObject().getAsJsonArray("components"))
                        fields.add(str(input.getAsJsonObject(), "custom_id") + " (" + str(input.getAsJsonObject(), "label") + ")");
                print(key(channel), to + ": modal " + str(data, "custom_id") + " \"" + str(data, "title") + "\" fields: " + String.join(", ", fields));
            }
            default -> {
                interaction.remove("acked");
                return json(400, error("Invalid interaction response type", 50035));
            }
        }
        return json(204, null);
    }

    /** OAuth2 authorize: a page to pick a fixture user, then a redirect to redirect_uri with code and state. */
    private static DiscordWire.Reply authorize(String target, Map<String, String> query) {
        // Discord shows a consent page and checks redirect_uri against the application's
        // registered ones. Here the user comes from a "user" query parameter and any redirect_uri
        // is used as given.
        JsonObject user = query.containsKey("user") ? user(query.get("user")) : null;
        if (user == null) {
            StringBuilder page = new StringBuilder("<html><body><h1>Stand-in Discord</h1><p>Authorize application ")
                    .append(query.get("client_id")).append(" as:</p><ul>");
            for (JsonObject u : users.values())
                if (!u.has("bot"))
                    page.append("<li><a href=\"").append(target).append("&user=").append(name(u)).append("\">").append(name(u)).append("</a></li>");
            return new DiscordWire.Reply(200, "text/html", page.append("</ul></body></html>").toString(), null);
        }
        String code = "code-" + snowflake();
        grants.put("code:" + code, id(user));
        print(null, name(user) + " authorized application " + query.get("client_id"));
        String redirect = query.getOrDefault("redirect_uri", "");
        return new DiscordWire.Reply(302, "text/html", "", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8));
    }

    // ---- state changes ----

    private static JsonObject post(JsonObject channel, JsonObject author, JsonObject data, String to) {
        // mentions, mention_roles and mention_everyone are always empty or false, where Discord
        // fills them from the content.
        JsonObject message = object("id", snowflake(), "type", 0, "channel_id", id(channel), "author", author,
                "content", str(data, "content"), "flags", data.has("flags") ? data.get("flags").getAsInt() : 0,
                "embeds", data.has("embeds") ? data.get("embeds") : new JsonArray(),
                "components", data.has("components") ? data.get("components") : new JsonArray(),
                "mentions", List.of(), "mention_roles", List.of(), "attachments", List.of(),
                "timestamp", OffsetDateTime.now().toString(), "tts", false, "pinned", false, "mention_everyone", false);
        if (channel.has("guild_id"))
            message.add("guild_id", channel.get("guild_id"));
        for (JsonElement embed : message.getAsJsonArray("embeds"))
            embed.getAsJsonObject().addProperty("type", "rich");
        posts.computeIfAbsent(id(channel), k -> new ArrayList<>()).add(message);
        boolean ephemeral = (message.get("flags").getAsInt() & 64) != 0;
        print(key(channel), label(channel) + " <" + name(author) + ">" + (to == null ? "" : " to " + to)
                + (ephemeral ? " (ephemeral)" : "") + ": " + describe(message));
        if ((channel.has("guild_id") || author != self) && !ephemeral) {
            JsonObject event = message.deepCopy();
            JsonObject member = channel.has("guild_id") ? members.get(id(author)) : null;
            if (member != null)
                event.add("member", member);
            dispatch("MESSAGE_CREATE", event);
        }
        return message;
    }

    private static DiscordWire.Reply deleteMessage(JsonObject channel, String messageId) {
        JsonObject message = null;
        for (JsonObject m : posts.getOrDefault(id(channel), List.of()))
            if (id(m).equals(messageId))
                message = m;
        if (message == null)
            return json(404, error("Unknown Message", 10008));
        posts.get(id(channel)).remove(message);
        print(key(channel), label(channel) + " message deleted: <" + name(message.getAsJsonObject("author")) + "> " + describe(message));
        dispatch("MESSAGE_DELETE", object("id", id(message), "channel_id", id(channel), "guild_id", str(guild, "id")));
        return json(204, null);
    }

    private static JsonObject dm(String userId) {
        JsonObject user = users.get(userId);
        if (user == null)
            return null;
        for (JsonObject channel : channels.values())
            if (!channel.has("guild_id") && id(channel.getAsJsonArray("recipients").get(0).getAsJsonObject()).equals(userId))
                return channel;
        JsonObject channel = object("id", snowflake(), "type", 1, "recipients", List.of(user));
        channels.put(id(channel), channel);
        return channel;
    }

    private static JsonObject createChannel(JsonObject in) {
        // Only type, name, permission_overwrites and parent_id are kept. Other fields Discord
        // accepts on creation, such as topic, are dropped.
        JsonObject channel = object("id", snowflake(), "type", in.has("type") ? in.get("type").getAsInt() : 0,
                "name", str(in, "name"), "guild_id", str(guild, "id"), "position", channels.size(),
                "permission_overwrites", in.has("permission_overwrites") ? in.get("permission_overwrites") : new JsonArray());
        if (in.has("parent_id"))
            channel.add("parent_id", in.get("parent_id"));
        channels.put(id(channel), channel);
        print(key(channel), "channel created: " + describeChannel(channel));
        dispatch("CHANNEL_CREATE", channel);
        return channel;
    }

    private static JsonObject updateChannel(JsonObject channel, JsonObject in) {
        List<String> changes = new ArrayList<>();
        // Only these four fields change. Discord's other PATCH fields, such as position or nsfw,
        // are ignored but still answered with 200.
        for (String field : List.of("name", "parent_id", "topic", "permission_overwrites"))
            if (in.has(field)) {
                channel.add(field, in.get(field));
                changes.add(field.equals("parent_id") ? "moved to " + name(channels.get(str(in, field))) : field + " set");
            }
        print(key(channel), label(channel) + " " + String.join(", ", changes));
        dispatch("CHANNEL_UPDATE", channel);
        return channel;
    }

    // ---- printing and lookups ----

    private static void print(String key, String text) {
        System.out.println("[Discord] " + text);
        if (key != null)
            printed.computeIfAbsent(key, k -> new ArrayList<>()).add(text);
    }

    private static String describe(JsonObject message) {
        List<String> parts = new ArrayList<>();
        if (!str(message, "content").isEmpty())
            parts.add(readable(str(message, "content")));
        for (JsonElement e : message.getAsJsonArray("embeds")) {
            JsonObject embed = e.getAsJsonObject();
            StringBuilder text = new StringBuilder("embed: ").append(str(embed, "title"));
            if (embed.has("description"))
                text.append(": ").append(readable(str(embed, "description")));
            if (embed.has("fields"))
                for (JsonElement field : embed.getAsJsonArray("fields"))
                    text.append(" [").append(str(field.getAsJsonObject(), "name")).append(": ")
                            .append(readable(str(field.getAsJsonObject(), "value"))).append("]");
            if (embed.has("footer"))
                text.append(" (").append(str(embed.getAsJsonObject("footer"), "text")).append(")");
            parts.add(text.toString());
        }
        if (!buttons(message).isEmpty())
            parts.add("buttons: " + buttons(message));
        return String.join(" | ", parts).replace("\n", " / ");
    }

    private static List<String> buttons(JsonObject message) {
        List<String> buttons = new ArrayList<>();
        for (JsonElement row : message.getAsJsonArray("components"))
            for (JsonElement button : row.getAsJsonObject().getAsJsonArray("components"))
                buttons.add(str(button.getAsJsonObject(), "label") + ":" + str(button.getAsJsonObject(), "custom_id"));
        return buttons;
    }

    private static String describeChannel(JsonObject channel) {
        JsonObject parent = channels.get(str(channel, "parent_id"));
        List<String> overwrites = new ArrayList<>();
        for (JsonElement overwrite : channel.getAsJsonArray("permission_overwrites"))
            overwrites.add(describeOverwrite(overwrite.getAsJsonObject()));
        return label(channel) + " (" + id(channel) + ")" + (parent == null ? "" : " in " + name(parent))
                + (overwrites.isEmpty() ? "" : " | " + String.join("; ", overwrites));
    }

    private static String describeOverwrite(JsonObject overwrite) {
        JsonObject target = roles.containsKey(id(overwrite)) ? roles.get(id(overwrite)) : users.get(id(overwrite));
        return (target == null ? id(overwrite) : (target.has("username") ? "" : "@") + name(target)) + " allow " + permissions(str(overwrite, "allow"))
                + " deny " + permissions(str(overwrite, "deny"));
    }

    private static String permissions(String raw) {
        long bits = raw.isEmpty() ? 0 : Long.parseLong(raw);
        List<String> names = new ArrayList<>();
        for (int bit = 0; bit < 64; bit++)
            if ((bits & (1L << bit)) != 0)
                names.add(bit < PERMISSION.length && !PERMISSION[bit].isEmpty() ? PERMISSION[bit] : "bit" + bit);
        return names.isEmpty() ? "-" : String.join(",", names);
    }

    private static String readable(String text) {
        return MENTION.matcher(text).replaceAll(m -> {
            JsonObject o = m.group(1).equals("@&") ? roles.get(m.group(2)) : m.group(1).equals("#") ? channels.get(m.group(2)) : users.get(m.group(2));
            return Matcher.quoteReplacement(o == null ? m.group() : (m.group(1).equals("#") ? "#" : "@") + name(o));
        });
    }

    private static String key(JsonObject channel) {
        return channel.has("guild_id") ? "#" + str(channel, "name")
                : "@" + name(channel.getAsJsonArray("recipients").get(0).getAsJsonObject());
    }

    private static String label(JsonObject channel) {
        return channel.has("guild_id") ? key(channel) : "DM " + key(channel);
    }

    private static JsonObject user(String name) {
        for (JsonObject user : users.values())
            if (name(user).equals(name))
                return user;
        return null;
    }

    /** The newest guild channel with that name ("#name" or "name"). */
    private static JsonObject channel(String name) {
        JsonObject found = null;
        for (JsonObject channel : channels.values())
            if (channel.has("guild_id") && str(channel, "name").equals(name.replaceFirst("^#", "")))
                found = channel;
        return found;
    }

    private static String name(JsonObject o) {
        return o == null ? "?" : o.has("username") ? str(o, "username") : str(o, "name").replaceFirst("^@", "");
    }

    private static String id(JsonObject o) {
        return o.get("id").getAsString();
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String snowflake() {
        // The counter fills all 22 low bits, where Discord's snowflake layout splits them into
        // worker, process and increment fields.
        return Long.toString(((System.currentTimeMillis() - 1420070400000L) << 22) | (++counter & 0x3FFFFF));
    }

    private static JsonObject object(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2)
            o.add((String) pairs[i], pairs[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    private static JsonObject error(String message, int code) {
        return object("message", message, "code", code);
    }

    private static DiscordWire.Reply json(int status, JsonElement body) {
        return new DiscordWire.Reply(status, "application/json", body == null ? null : body.toString(), null);
    }

    private static DiscordWire.Reply found(JsonObject o, int code, String message) {
        return o != null ? json(200, o) : json(404, error(message, code));
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
