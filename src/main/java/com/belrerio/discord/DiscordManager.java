/*
 * Connects a Discord bot through JDA and sends plugin events to Discord: log embeds, direct and
 * channel messages, member lookups, and support ticket channels that are created on open and
 * archived or deleted on close. start builds the JDA client and blocks until it is ready. It then
 * starts two repeating async Bukkit tasks, one refreshing the bot activity text and one flushing
 * buffered event logs, and shutdown flushes, cancels both and closes JDA. Several send methods
 * hand their work to a DiscordQueue and check jda again when the action runs, because shutdown
 * sets it to null. Ticket methods also update the report manager, scoreboards, statistics and
 * online players on the server thread.
 */
package com.belrerio.discord;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.managers.Report;
import com.belrerio.utils.PlaceholderProcessor;

import java.awt.Color;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.Category;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.utils.cache.CacheFlag;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class DiscordManager {

    private final DiscordLinkPlugin plugin;
    private final PlaceholderProcessor placeholderProcessor;
    /**
     * Null until start connects and again after shutdown, so every use below checks it first.
     */
    private JDA jda;
    private DiscordQueue queue;
    /**
     * Bukkit task id of the activity refresher, or -1 when no task is scheduled; the log flush
     * task id below uses the same convention.
     */
    private int activityTaskId = -1;

    /**
     * Event-log embeds waiting for the next flush. sendEventLog appends and flushLogBuffer drains
     * it from different threads, so every access synchronizes on the list itself.
     */
    private final List<EmbedBuilder> logBuffer = new ArrayList<>();
    private int logBufferTaskId = -1;

    public DiscordManager(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
        this.queue = new DiscordQueue(plugin, this);
        this.placeholderProcessor = new PlaceholderProcessor(plugin);
    }

    public void start() {
        // A missing key yields the empty default, so both an unset token and the literal
        // BOT_TOKEN_HERE stop here before any connection is attempted.
        String token = plugin.getConfig().getString("bot_token", "");
        if (token.isEmpty() || token.equals("BOT_TOKEN_HERE")) {
            plugin.getLogger().warning("Bot Token is invalid or not set in config.yml!");
            return;
        }

        try {
            String activityTemplate = plugin.getConfig().getString("bot_activity", "Discord Link System");
            // A null template falls back to the default text, and a null or blank processed result
            // falls back again. For example, a template that resolves to "   " still shows Discord
            // Link System.
            String processedActivity = placeholderProcessor.process(
                    activityTemplate != null ? activityTemplate : "Discord Link System");
            final String safeActivity = (processedActivity != null &&
                    !processedActivity.trim().isEmpty()) ? processedActivity : "Discord Link System";

            // GUILD_MEMBERS is needed for the member lookups used by ticket and search methods,
            // and the disabled cache flags drop presence, voice, emoji and sticker data that
            // nothing in this class reads.
            this.jda = JDABuilder.createDefault(token)
                    .enableIntents(GatewayIntent.GUILD_MEMBERS, GatewayIntent.GUILD_MESSAGES,
                            GatewayIntent.MESSAGE_CONTENT)
                    .disableCache(
                            CacheFlag.ACTIVITY,
                            CacheFlag.VOICE_STATE,
                            CacheFlag.EMOJI,
                            CacheFlag.STICKER,
                            CacheFlag.CLIENT_STATUS,
                            CacheFlag.ONLINE_STATUS,
                            CacheFlag.SCHEDULED_EVENTS)
                    .setActivity(Activity.playing(safeActivity))
                    .addEventListeners(new DiscordListener(plugin))
                    .build();

            // Blocks the calling thread until the gateway is ready. reload therefore runs start on
            // an async task so this wait does not hold the server thread.
            this.jda.awaitReady();
            plugin.getLogger().info("Successfully connected to Discord as " + jda.getSelfUser().getName());

            // The timers start only after a successful connection; when the token check or the
            // connection fails, neither task is scheduled.
            startActivityUpdateTask();
            startLogBufferTask();

        } catch (Exception e) {
            // Any failure during build or the ready wait is logged with its stack trace and not
            // rethrown, so callers cannot tell from start itself whether the bot connected.
            plugin.getLogger().severe("Failed to connect to Discord! Check your Bot Token and Intents.");
            e.printStackTrace();
        }
    }

    /**
     * Called every minute by the activity task, so placeholders in bot_activity are re-resolved
     * and config changes show up without reconnecting.
     */
    public void updateActivity() {
        if (jda == null)
            return;
        String activityTemplate = plugin.getConfig().getString("bot_activity", "Discord Link System");
        String processedActivity = placeholderProcessor.process(
                activityTemplate != null ? activityTemplate : "Discord Link System");
        final String safeActivity = (processedActivity != null &&
                !processedActivity.trim().isEmpty()) ? processedActivity : "Discord Link System";
        jda.getPresence().setActivity(Activity.playing(safeActivity));
    }

    private void startActivityUpdateTask() {
        // Cancelling an existing task first keeps repeated start calls from stacking several
        // refresh timers.
        if (activityTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(activityTaskId);
        }

        // Bukkit runs 20 ticks per second, so 1200 ticks gives a first run after 60 seconds and a
        // refresh every 60 seconds after that.
        activityTaskId = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::updateActivity,
                1200L, 1200L).getTaskId();
    }

    public PlaceholderProcessor getPlaceholderProcessor() {
        return placeholderProcessor;
    }

    public void shutdown() {
        // Sends what is still buffered; JDA's shutdown lets queued requests finish. The flush
        // timer stops with the connection, so logs buffered until start() connects again wait.
        flushLogBuffer();
        if (activityTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(activityTaskId);
            activityTaskId = -1;
        }
        if (logBufferTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(logBufferTaskId);
            logBufferTaskId = -1;
        }

        if (jda != null) {
            jda.shutdown();
            jda = null;
        }
    }

    /**
     * shutdown runs synchronously on the caller's thread, and the new connection is opened later
     * on an async task. Until that task reconnects, jda is null and send methods quietly skip
     * their work.
     */
    public void reload() {
        shutdown();

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::start);
    }

    public JDA getJda() {
        return jda;
    }

    /**
     * Sends one embed per call to match_channel_id through the queue. The timestamp is set when
     * the queued action runs, and a footer is added only when one is given.
     */
    public void sendLogMessage(String title, String description, Color color, String footer) {
        String channelId = plugin.getConfig().getString("match_channel_id", "");
        if (channelId.isEmpty())
            return;

        queue.add(() -> {
            if (jda == null)
                return;
            // The channel is resolved at send time from JDA's cache, and an id with no matching
            // text channel drops the message without a log entry.
            TextChannel activeChannel = jda.getTextChannelById(channelId);
            if (activeChannel != null) {
                EmbedBuilder eb = new EmbedBuilder();
                eb.setTitle(title);
                eb.setDescription(description);
                eb.setColor(color);
                if (footer != null)
                    eb.setFooter(footer);
                eb.setTimestamp(Instant.now());
                activeChannel.sendMessageEmbeds(eb.build()).queue();
            }
        });
    }

    /**
     * Unlike sendLogMessage, this targets log_channel_id and only buffers the embed. It does not
     * need a connection, so entries can pile up while jda is null.
     */
    public void sendEventLog(EmbedBuilder eb) {
        if (!plugin.getConfig().getBoolean("logs_enabled", true))
            return;

        String channelId = plugin.getConfig().getString("log_channel_id", "");
        if (channelId.isEmpty())
            return;

        // Stamping now rather than at flush time keeps the event time, since the flush can run up
        // to five seconds later.
        eb.setTimestamp(Instant.now());

        synchronized (logBuffer) {
            logBuffer.add(eb);
        }
    }

    private void startLogBufferTask() {
        if (logBufferTaskId != -1)
            Bukkit.getScheduler().cancelTask(logBufferTaskId);

        // 100 ticks is five seconds, so event logs reach Discord in batches at most about five
        // seconds after they were buffered.
        logBufferTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            flushLogBuffer();
        }, 100L, 100L).getTaskId();
    }

    private void flushLogBuffer() {
        List<EmbedBuilder> toSend;
        // The buffer is copied and cleared under the lock, and the network work happens outside it
        // so that sendEventLog is not blocked during sending.
        synchronized (logBuffer) {
            if (logBuffer.isEmpty())
                return;
            toSend = new ArrayList<>(logBuffer);
            logBuffer.clear();
        }

        String channelId = plugin.getConfig().getString("log_channel_id", "");
        // These checks come after the buffer is cleared, so a missing channel id, channel or
        // connection discards the drained embeds instead of keeping them for the next flush.
        if (channelId.isEmpty() || jda == null)
            return;

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null)
            return;

        // Send buffered embeds in groups of up to 10 per message
        for (int i = 0; i < toSend.size(); i += 10) {
            int end = Math.min(i + 10, toSend.size());
            List<net.dv8tion.jda.api.entities.MessageEmbed> embeds = new ArrayList<>();
            for (int j = i; j < end; j++) {
                embeds.add(toSend.get(j).build());
            }
            channel.sendMessageEmbeds(embeds).queue();
        }
    }

    /**
     * Same route as sendLogMessage, but the caller builds the embed, and only its timestamp is
     * overwritten when the queued action runs.
     */
    public void sendLogEmbed(EmbedBuilder eb) {
        String channelId = plugin.getConfig().getString("match_channel_id", "");
        if (channelId.isEmpty())
            return;

        queue.add(() -> {
            if (jda == null)
                return;
            TextChannel activeChannel = jda.getTextChannelById(channelId);
            if (activeChannel != null) {
                eb.setTimestamp(Instant.now());
                activeChannel.sendMessageEmbeds(eb.build()).queue();
            }
        });
    }

    public void sendDirectMessage(String discordId, EmbedBuilder embed) {
        // jda is checked here and again when the action runs. Failure to find the user is logged,
        // while failures opening the DM or sending are not reported.
        if (discordId == null || discordId.isEmpty() || jda == null)
            return;

        queue.add(() -> {
            if (jda == null)
                return;
            jda.retrieveUserById(discordId).queue(user -> {
                user.openPrivateChannel().queue(channel -> {
                    channel.sendMessageEmbeds(embed.build()).queue();
                });
            }, failure -> {
                plugin.getLogger().warning("Could not send DM to " + discordId);
            });
        });
    }

    /**
     * Reports the outcome through callbacks at each stage: not connected, user not found, DM
     * channel not opened, or send failed. onSuccess receives null because there is no value to
     * pass, and both callbacks may be null. The failure strings are shown to the caller and are
     * not parsed anywhere here.
     */
    public void sendDirectTextMessage(String discordId, String message, java.util.function.Consumer<Void> onSuccess,
            java.util.function.Consumer<String> onFailure) {
        if (discordId == null || discordId.isEmpty() || jda == null) {
            if (onFailure != null)
                onFailure.accept("Bot bağlı değil veya geçersiz Discord ID");
            return;
        }

        queue.add(() -> {
            if (jda == null) {
                if (onFailure != null)
                    onFailure.accept("Bot bağlı değil");
                return;
            }
            // The user is fetched through a request, not read from cache, so users who share a
            // guild with the bot but are not cached can still be found.
            jda.retrieveUserById(discordId).queue(user -> {
                user.openPrivateChannel().queue(channel -> {
                    channel.sendMessage(message).queue(
                            success -> {
                                if (onSuccess != null)
                                    onSuccess.accept(null);
                            },
                            error -> {
                                plugin.getLogger().warning("Could not send text DM to " + discordId + ": " + error.getMessage());
                                if (onFailure != null)
                                    onFailure.accept(error.getMessage());
                            }
                    );
                }, error -> {
                    plugin.getLogger().warning("Could not open DM channel for " + discordId);
                    if (onFailure != null)
                        onFailure.accept("DM kanalı açılamadı");
                });
            }, failure -> {
                plugin.getLogger().warning("Could not find user " + discordId);
                if (onFailure != null)
                    onFailure.accept("Kullanıcı bulunamadı");
            });
        });
    }

    /**
     * Resolves a guild member from a typed name in guild_id. A name with a discriminator such as
     * Steve#1234 is cut to Steve, and up to 10 members whose name starts with that prefix are
     * requested. An exact match on username or effective name, ignoring case, wins; otherwise the
     * first returned member is passed to onSuccess.
     */
    public void findMemberByName(String username, java.util.function.Consumer<net.dv8tion.jda.api.entities.Member> onSuccess, java.util.function.Consumer<String> onFailure) {
        if (jda == null) {
            if (onFailure != null)
                onFailure.accept("Bot bağlı değil");
            return;
        }

        String guildId = plugin.getConfig().getString("guild_id", "");
        if (guildId.isEmpty()) {
            if (onFailure != null)
                onFailure.accept("Guild ID ayarlanmamış");
            return;
        }

        Guild guild = jda.getGuildById(guildId);
        if (guild == null) {
            if (onFailure != null)
                onFailure.accept("Guild bulunamadı");
            return;
        }


        // Only the part before the first # is searched, so any discriminator is never used for
        // matching.
        String searchName = username.contains("#") ? username.split("#")[0] : username;
        String searchLower = searchName.toLowerCase();
        // The prefix search is asynchronous, so onSuccess and onFailure run later on a JDA thread,
        // not on the caller's thread.
        guild.retrieveMembersByPrefix(searchName, 10).onSuccess(members -> {
            if (members.isEmpty()) {
                if (onFailure != null)
                    onFailure.accept("Kullanıcı bulunamadı: " + username);
                return;
            }

            for (net.dv8tion.jda.api.entities.Member m : members) {
                if (m.getUser().getName().equalsIgnoreCase(searchLower) ||
                        m.getEffectiveName().equalsIgnoreCase(searchLower)) {
                    if (onSuccess != null)
                        onSuccess.accept(m);
                    return;
                }
            }

            // With no exact match, the first prefix hit is returned as a best guess. Steve could
            // therefore resolve to a member named Steven.
            if (onSuccess != null)
                onSuccess.accept(members.get(0));

        }).onError(error -> {
            if (onFailure != null)
                onFailure.accept("Arama hatası: " + error.getMessage());
        });
    }

    /**
     * Mirrors sendDirectTextMessage for a text channel. A missing id or connection fails at once;
     * an unknown channel or send error is logged and reported through onFailure when the queued
     * action runs.
     */
    public void sendChannelMessage(String channelId, String message, java.util.function.Consumer<Void> onSuccess,
            java.util.function.Consumer<String> onFailure) {
        if (channelId == null || channelId.isEmpty() || jda == null) {
            if (onFailure != null)
                onFailure.accept("Bot bağlı değil veya geçersiz kanal ID");
            return;
        }

        queue.add(() -> {
            if (jda == null) {
                if (onFailure != null)
                    onFailure.accept("Bot bağlı değil");
                return;
            }
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel == null) {
                plugin.getLogger().warning("Channel not found: " + channelId);
                if (onFailure != null)
                    onFailure.accept("Kanal bulunamadı: " + channelId);
                return;
            }

            channel.sendMessage(message).queue(
                    success -> {
                        if (onSuccess != null)
                            onSuccess.accept(null);
                    },
                    error -> {
                        plugin.getLogger().warning("Could not send message to channel " + channelId + ": " + error.getMessage());
                        if (onFailure != null)
                            onFailure.accept(error.getMessage());
                    }
            );
        });
    }

    /**
     * Reads only JDA's user cache and makes no request. It returns the username when the user is
     * cached, the id itself when not cached or not connected, and an empty string for a null id.
     */
    public String getUserTag(String discordId) {
        if (discordId == null || discordId.isEmpty() || jda == null)
            return discordId != null ? discordId : "";
        net.dv8tion.jda.api.entities.User user = jda.getUserById(discordId);
        return user != null ? user.getName() : discordId;
    }

    public String getUserMention(String discordId) {
        // Builds Discord's user mention syntax without any lookup, so a null id produces <@null>.
        return "<@" + discordId + ">";
    }

    public void createTicketChannel(Report report, String message) {
        createTicketChannel(report, message, null);
    }

    /**
     * openerDiscordId is used when the report's player has no linked Discord account, so a ticket
     * opened from Discord can still grant its opener access.
     */
    public void createTicketChannel(Report report, String message, String openerDiscordId) {

        // The scoreboard is shown on the server thread before any Discord checks, so the player
        // sees it even when the bot is offline or the guild or category is not configured.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(report.getPlayerUuid());
            if (player != null) {
                plugin.getReportScoreboard().showScoreboard(player, report.getReportId(), true);
            }
        });

        if (jda == null)
            return;

        String guildId = plugin.getConfig().getString("guild_id");
        String categoryId = plugin.getConfig().getString("ticket_category_id");

        // Missing or empty guild_id or ticket_category_id ends the call silently, without creating
        // a channel or logging anything.
        if (guildId == null || categoryId == null || guildId.isEmpty() || categoryId.isEmpty()) {
            return;
        }

        Guild guild = jda.getGuildById(guildId);
        if (guild == null)
            return;

        Category category = guild.getCategoryById(categoryId);
        if (category == null)
            return;

        // For player Steve and report 42 the name is ticket-steve-42.
        String channelName = "ticket-" + report.getPlayerName().toLowerCase() + "-" + report.getReportId();

        // Denying VIEW_CHANNEL to the public role at creation means the channel is hidden from
        // everyone until the overrides below grant access to support roles and the ticket owner.
        guild.createTextChannel(channelName, category)
                .addPermissionOverride(guild.getPublicRole(), null, EnumSet.of(Permission.VIEW_CHANNEL))
                .queue(channel -> {

                    // Each support role that exists gets view and send rights in its own request.
                    // An id that does not resolve is skipped with no log entry.
                    List<String> supportRoleIds = getSupportRoleIds();
                    for (String roleId : supportRoleIds) {
                        try {
                            Role supportRole = guild.getRoleById(roleId);
                            if (supportRole != null) {
                                channel.upsertPermissionOverride(supportRole)
                                        .setAllowed(Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND)
                                        .queue();
                            }
                        } catch (Exception e) {
                            plugin.getLogger().warning("Error adding permission for Role ID: " + roleId);
                        }
                    }

                    // The linked account takes precedence over openerDiscordId; the opener is used
                    // only when no link exists.
                    String discordId = plugin.getLinkManager().getDiscordId(report.getPlayerUuid());
                    if (discordId == null && openerDiscordId != null) {
                        discordId = openerDiscordId;
                    }

                    final String finalDiscordId = discordId;

                    if (finalDiscordId != null) {
                        guild.retrieveMemberById(finalDiscordId).queue(member -> {
                            if (member != null) {
                                channel.upsertPermissionOverride(member)
                                        .setAllowed(Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND)
                                        .queue();
                            }
                        }, error -> plugin.getLogger().warning("Failed to find member for ID: " + finalDiscordId));
                    }

                    // Records the new channel id for this report so the ticket can be found again
                    // later, for example by closeTicket through the report's channel id.
                    plugin.getReportManager().setReportChannel(report.getReportId(), channel.getId());

                    sendTicketEmbed(report, message, channel);
                });
    }

    /**
     * Pings every configured support role that resolves in the channel's guild. When none resolve,
     * it pings the guild owner instead, and then posts the ticket embed with a close button whose
     * component id is openclose.
     */
    private void sendTicketEmbed(Report report, String message, TextChannel channel) {
        List<String> supportRoleIds = getSupportRoleIds();
        StringBuilder mentionBuilder = new StringBuilder();
        boolean mentionSent = false;

        for (String roleId : supportRoleIds) {
            try {
                Role role = channel.getGuild().getRoleById(roleId);
                if (role != null) {
                    mentionBuilder.append(role.getAsMention()).append(" ");
                    mentionSent = true;
                } else {
                    plugin.getLogger()
                            .warning("[Ticket] Could not find Support Role with ID: " + roleId + ". Check your config.yml!");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[Ticket] Error fetching role " + roleId + ": " + e.getMessage());
            }
        }

        // The owner fallback needs a request, so that ping may arrive after the embed below, which
        // is queued straight away.
        if (mentionSent) {
            mentionBuilder.append("🎫 Yeni destek talebi açıldı!");
            channel.sendMessage(mentionBuilder.toString()).queue();
        } else {
            channel.getGuild().retrieveOwner().queue(owner -> {
                if (owner != null) {
                    channel.sendMessage(owner.getAsMention() + " 🎫 Yeni destek talebi açıldı! (Support roles not configured/found)")
                            .queue();
                }
            });
        }

        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(plugin.getConfig().getString("embed.title", "Ticket System"));
        embed.setDescription("**" + report.getPlayerName() + "**: " + message);
        embed.addField("Rapor ID", "#" + report.getReportId(), true);

        String discordId = plugin.getLinkManager().getDiscordId(report.getPlayerUuid());
        // A raw mention string is built here instead of calling getUserMention, and unlinked
        // players are shown as not linked.
        String discordTag = (discordId != null) ? "<@" + discordId + ">" : "(Bağlı Değil)";
        embed.addField("Discord", discordTag, true);

        embed.setColor(
                plugin.getMessageManager().parseHexColorToAwt(plugin.getConfig().getString("embed.color", "#2C8888")));
        embed.setTimestamp(Instant.now());

        channel.sendMessageEmbeds(embed.build())
                .setActionRow(Button.secondary("openclose", "🛡️ Kapat"))
                .queue();

        // Counts the ticket only once the embed has been queued, so tickets whose channel creation
        // failed are not recorded.
        if (plugin.getTicketStatistics() != null) {
            plugin.getTicketStatistics().recordNewTicket();
        }
    }

    /**
     * Steps run in a fixed order: create a transcript token, close the report, update statistics,
     * notify players in game, then update Discord. The transcript token is created while the
     * report is still open. The in-game steps run even when the bot is offline or the channel
     * cannot be found.
     */
    public void closeTicket(Report report, String closedBy) {
        if (report == null)
            return;

        String transcriptUrl = null;
        if (plugin.getTranscriptManager() != null) {
            String token = plugin.getTranscriptManager().createTranscriptToken(report.getReportId());
            transcriptUrl = plugin.getTranscriptManager().getTranscriptUrl(token);
        }

        plugin.getReportManager().closeReport(report.getReportId());

        if (plugin.getTicketStatistics() != null) {
            plugin.getTicketStatistics().onTicketClosed(report.getReportId());
        }

        final String finalTranscriptUrlInGame = transcriptUrl;
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player mcPlayer = Bukkit.getPlayer(report.getPlayerUuid());
            if (mcPlayer != null) {
                mcPlayer.sendMessage("§c⚠ Destek talebiniz #" + report.getReportId() + " kapatıldı!");
                if (finalTranscriptUrlInGame != null) {
                    mcPlayer.sendMessage("§e📄 Transcript: §b" + finalTranscriptUrlInGame);
                }
                plugin.getReportScoreboard().hideScoreboard(mcPlayer);
            }

            // Konsol/Discord marks a close that did not come from a player. Otherwise closedBy is
            // treated as an exact player name, and that player gets the transcript link unless
            // they are the ticket owner, who was already told above.
            if (finalTranscriptUrlInGame != null && closedBy != null && !closedBy.equals("Konsol/Discord")) {
                Player adminPlayer = Bukkit.getPlayerExact(closedBy);
                if (adminPlayer != null && !adminPlayer.equals(mcPlayer)) {
                    adminPlayer.sendMessage("§aTicket #" + report.getReportId() + " başarıyla kapatıldı.");
                    adminPlayer.sendMessage("§e📄 Transcript: §b" + finalTranscriptUrlInGame);
                }
            }

            plugin.getReportScoreboard().cleanAdminWatching(report.getReportId());
        });

        if (jda == null)
            return;

        String guildId = plugin.getConfig().getString("guild_id");
        if (guildId == null || guildId.isEmpty())
            return;
        Guild guild = jda.getGuildById(guildId);
        if (guild == null)
            return;

        String channelId = report.getDiscordChannelId();
        if (channelId == null || channelId.isEmpty())
            return;
        TextChannel channel = guild.getTextChannelById(channelId);
        if (channel == null)
            return;

        // Only linked players get a DM. Failures to find the user or to send are swallowed by the
        // empty handlers.
        String discordId = plugin.getLinkManager().getDiscordId(report.getPlayerUuid());
        if (discordId != null) {
            final String finalTranscriptUrl = transcriptUrl;
            jda.retrieveUserById(discordId).queue(user -> {
                EmbedBuilder dmEmbed = new EmbedBuilder();
                dmEmbed.setTitle("Ticket Kapatıldı #" + report.getReportId());
                dmEmbed.setDescription("Destek talebiniz kapatıldı.");
                dmEmbed.setColor(Color.RED);
                dmEmbed.addField("Kapatan", closedBy, true);
                if (finalTranscriptUrl != null) {
                    dmEmbed.addField("📄 Transcript", "[Görüntüle](" + finalTranscriptUrl + ")", false);
                }
                user.openPrivateChannel()
                        .queue(dmChannel -> dmChannel.sendMessageEmbeds(dmEmbed.build()).queue(null, e -> {
                        }));
            }, e -> {
            });
        }

        String archiveCategoryId = plugin.getConfig().getString("archive_category_id", "");
        // An empty or missing archive_category_id selects delete mode, and any other value selects
        // archive mode, even when the category id does not resolve.
        boolean archiveMode = !archiveCategoryId.isEmpty();

        if (archiveMode) {
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("Ticket Kapatıldı");
            embed.setDescription("Oda oyuncudan gizlendi. Tekrar açmak, silmek veya transcript almak için butonları kullanın.");
            embed.setColor(Color.RED);
            embed.setFooter("Kapatan: " + closedBy);
            embed.setTimestamp(Instant.now());

            if (transcriptUrl != null) {
                embed.addField("📄 Transcript", "[Chat logunu görüntüle](" + transcriptUrl + ")", false);
            }

            // The reopen and delete buttons carry component ids that a listener elsewhere must
            // handle. The close message below is queued separately, so the two may arrive in
            // either order.
            channel.sendMessageEmbeds(embed.build())
                    .setActionRow(
                            Button.success("reopen", "🔓 Tekrar Aç"),
                            Button.danger("delete", "🗑️ Kanalı Sil"))
                    .queue();

            channel.sendMessage("✅ Rapor #" + report.getReportId() + " kapatıldı!").queue();

            // An archive category id that does not resolve leaves the channel in its current
            // category, but the owner is still hidden below.
            Category archiveCategory = guild.getCategoryById(archiveCategoryId);
            if (archiveCategory != null) {
                channel.getManager().setParent(archiveCategory).queue();
            }

            if (discordId != null) {
                guild.retrieveMemberById(discordId).queue(member -> {
                    if (member == null)
                        return;

                    boolean isStaff = false;
                    // Members with Administrator or Manage Channels rights, or any configured
                    // support role, count as staff. A ticket owner who is also staff keeps access
                    // to the archived channel.
                    if (member.hasPermission(Permission.ADMINISTRATOR) || member.hasPermission(Permission.MANAGE_CHANNEL))
                        isStaff = true;

                    if (!isStaff) {
                        List<String> supportRoleIds = getSupportRoleIds();
                        for (String roleId : supportRoleIds) {
                            for (Role r : member.getRoles()) {
                                if (r.getId().equals(roleId)) {
                                    isStaff = true;
                                    break;
                                }
                            }
                            if (isStaff)
                                break;
                        }
                    }

                    // Hide the archived channel from the ticket owner unless they are staff
                    if (!isStaff) {
                        channel.upsertPermissionOverride(member)
                                .setDenied(Permission.VIEW_CHANNEL)
                                .queue();
                    }
                }, error -> plugin.getLogger()
                        .warning("[CDiscord] Could not retrieve member " + discordId
                                + " for permission removal: " + error.getMessage()));
            }
        } else {
            channel.sendMessage("🔒 **Ticket kapatıldı.** (Arşiv kategorisi ayarlanmadığı için siliniyor...)\n" +
                    "📄 Transcript: " + (transcriptUrl != null ? transcriptUrl : "Oluşturulamadı")).queue();
            // The delete is delayed five seconds so the closing message with the transcript link
            // can be read first.
            channel.delete().queueAfter(5, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    /**
     * Collects role ids that are made only of digits from the support_roles list, then adds the
     * single support_role_id key if it is also digits and not already present. For example,
     * support_roles of 111 and abc with support_role_id 222 gives [111, 222]. The list is rebuilt
     * from config on each call, so config reloads take effect at once.
     */
    public List<String> getSupportRoleIds() {
        List<String> validRoles = new ArrayList<>();

        List<String> configRoles = plugin.getConfig().getStringList("support_roles");
        if (configRoles != null) {
            for (String roleId : configRoles) {
                if (roleId != null && !roleId.isEmpty() && roleId.matches("\\d+")
                        && !roleId.equals("ROLE_ID_1") && !roleId.equals("ROLE_ID_2")) {
                    validRoles.add(roleId);
                }
            }
        }

        String oldRole = plugin.getConfig().getString("support_role_id");
        if (oldRole != null && !oldRole.isEmpty() && oldRole.matches("\\d+")) {
            if (!validRoles.contains(oldRole)) {
                validRoles.add(oldRole);
            }
        }

        return validRoles;
    }
}
