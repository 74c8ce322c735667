/*
 * Bridges a Discord bot with a Minecraft server for account linking and support tickets. JDA
 * delivers message, button, modal and member-leave events to the overridden handlers. Text
 * commands post embeds whose button IDs route back into onButtonInteraction, and the ticket button
 * opens a modal whose submission creates a report and its channel. Messages in an open ticket
 * channel are stored, counted and relayed to the in-game owner, while the close, reopen and delete
 * buttons change report state, channel category and viewing permissions. Player messages and
 * scoreboard updates are scheduled onto the server thread, and interaction replies go through
 * helpers that drop expired or already-acknowledged errors.
 */
package com.belrerio.discord;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.managers.Report;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.channel.concrete.Category;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRemoveEvent;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.callbacks.IModalCallback;
import net.dv8tion.jda.api.interactions.callbacks.IReplyCallback;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.interactions.modals.Modal;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Registered as a JDA listener. Handlers run on JDA's event threads, so in-game messaging and
 * scoreboard changes are handed to the Bukkit scheduler rather than called directly.
 */
public class DiscordListener extends ListenerAdapter {

    /**
     * Shared access point for config, managers, statistics and scoreboard. Every handler reads its
     * collaborators through it at call time rather than caching them.
     */
    private final DiscordLinkPlugin plugin;

    /**
     * Holds the plugin for the listener's lifetime; nothing is read from it until events arrive.
     */
    public DiscordListener(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Safely replies to an interaction event, ignoring "Unknown Interaction" (10062)
     * and "already acknowledged" (40060) errors.
     */
    private void safeReply(IReplyCallback event, EmbedBuilder embed, boolean ephemeral) {
        // Queues the reply without blocking. The success callback is empty, and any failure other
        // than the two ignored codes is logged as a warning with only the exception message.
        event.replyEmbeds(embed.build())
             .setEphemeral(ephemeral)
             .queue(hook -> {
                 // Success callback
             }, error -> {
                 // Failure callback - check if it's an "Unknown Interaction" error
                 if (error instanceof net.dv8tion.jda.api.exceptions.ErrorResponseException) {
                     net.dv8tion.jda.api.exceptions.ErrorResponseException ere = (net.dv8tion.jda.api.exceptions.ErrorResponseException) error;
                     if (ere.getErrorCode() == 10062 || ere.getErrorCode() == 40060) {
                         // Silently ignore - interaction expired or already acknowledged
                         return;
                     }
                 }
                 // For other errors, log them
                 plugin.getLogger().warning("Discord Interaction Error: " + error.getMessage());
             });
    }

    /**
     * Safely replies with a modal, handling interaction errors.
     */
    private void safeReplyModal(IModalCallback event, Modal modal) {
        // Opening a modal is itself the interaction's reply, so it must be the first and only
        // response to the event. Errors are filtered the same way as in the embed reply helper.
        event.replyModal(modal)
             .queue(hook -> {
                 // Success
             }, error -> {
                 if (error instanceof net.dv8tion.jda.api.exceptions.ErrorResponseException) {
                     net.dv8tion.jda.api.exceptions.ErrorResponseException ere = (net.dv8tion.jda.api.exceptions.ErrorResponseException) error;
                     if (ere.getErrorCode() == 10062 || ere.getErrorCode() == 40060) {
                         // Ignore expired interactions
                         return;
                     }
                 }
                 plugin.getLogger().warning("Discord Modal Interaction Error: " + error.getMessage());
             });
    }

    /**
     * Safely replies to an interaction event with simple text.
     */
    private void safeReply(IReplyCallback event, String message, boolean ephemeral) {
        // Plain-text variant of the embed helper with the same error filtering, used for short
        // ephemeral notices.
        event.reply(message)
             .setEphemeral(ephemeral)
             .queue(hook -> {
                 // Success callback
             }, error -> {
                 if (error instanceof net.dv8tion.jda.api.exceptions.ErrorResponseException) {
                     net.dv8tion.jda.api.exceptions.ErrorResponseException ere = (net.dv8tion.jda.api.exceptions.ErrorResponseException) error;
                     if (ere.getErrorCode() == 10062 || ere.getErrorCode() == 40060) {
                         // Silently ignore
                         return;
                     }
                 }
                 plugin.getLogger().warning("Discord Interaction Error: " + error.getMessage());
             });
    }

    @Override
    public void onMessageReceived(@Nonnull MessageReceivedEvent event) {
        // Bot authors, including this bot's own posts, are skipped first, so relayed or
        // announcement messages never feed back into commands or ticket storage.
        if (event.getAuthor().isBot()) return;

        // Raw content keeps mention tokens such as <@id>, which formatMentions later turns into
        // readable names.
        String msg = event.getMessage().getContentRaw();
        // The channel ID is the key that ties a Discord text channel to its report.
        String channelId = event.getChannel().getId();

        // Link commands
        handleLinkCommands(event, msg);

        // Sync ticket chat with our format - RELAY TO MC AS ADMIN
        if (plugin.getReportManager() != null) {
            // This runs for every non-bot message, after the link commands have been checked. Only
            // a channel mapped to a report that is still open goes on to the relay, so a closed
            // ticket keeps its channel but stops syncing. A message starting with ** is dropped
            // from storage, statistics and relay alike.
            Report report = plugin.getReportManager().getReportByChannel(channelId);
            if (report != null && report.isOpen()) {

                // FILTER: Ignore messages starting with **
                if (msg.startsWith("**")) return;

                // Member is null outside a guild context, in which case the account name is used
                // as the fallback.
                Member member = event.getMember();
                // Default to nickname/name if MC lookup fails
                String authorName = (member != null && member.getEffectiveName() != null)
                        ? member.getEffectiveName() : event.getAuthor().getName();

                // Try to get MC Name if linked
                String discordId = event.getAuthor().getId();
                // A linked Minecraft name takes precedence over the Discord name. For example, a
                // Discord user shown as Mod whose linked UUID resolves to the offline name Steve
                // is relayed as Steve. If the server has no name for that UUID and it is the
                // report owner, the name stored on the report is used instead.
                java.util.UUID mcUuid = plugin.getLinkManager().getMinecraftUuid(discordId);

                if (mcUuid != null) {
                    OfflinePlayer mcPlayer = Bukkit.getOfflinePlayer(mcUuid);
                    if (mcPlayer.getName() != null) {
                        authorName = mcPlayer.getName();
                    } else if (report.getPlayerUuid().equals(mcUuid)) {
                        authorName = report.getPlayerName();
                    }
                }

                // Format mentions - ensure ALL types of mentions are converted
                String cleanMsg = formatMentions(event.getMessage(), msg);

                // Format for reportManager/Storage
                String formattedMessage = "§c" + authorName + "§7: §f" + cleanMsg;

                // 1. Add to Storage
                plugin.getReportManager().addMessage(report.getReportId(), formattedMessage, true);

                // 1.5 Record in statistics
                // If the message is from the ticket owner (player), record as 'player'
                // Otherwise, record as the specific admin for detailed stats
                if (plugin.getTicketStatistics() != null) {
                    // Only an author whose linked UUID equals the report owner's UUID counts as
                    // the player. Everyone else, including an unlinked author, is recorded as an
                    // admin under their Discord ID together with the raw, unformatted message.
                    if (mcUuid != null && mcUuid.equals(report.getPlayerUuid())) {
                        // Player message
                        plugin.getTicketStatistics().recordPlayerMessage();
                    } else {
                        // Admin message - record individual admin stats
                        plugin.getTicketStatistics().recordAdminMessage(discordId, report.getReportId(), msg);
                    }
                }

                // 2. Relay to Minecraft Player (if online)
                String finalAuthorName = authorName;
                // The Bukkit player and scoreboard API is used on the main server thread, so the
                // relay is scheduled there. cleanMsg and finalAuthorName are captured as
                // effectively final values for the lambda.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Player reportOwner = Bukkit.getPlayer(report.getPlayerUuid());
                    // The owner receives the line only while online. Watchers are refreshed in
                    // either case, so staff following the report see new messages even when the
                    // owner is away.
                    if (reportOwner != null && reportOwner.isOnline()) {
                        reportOwner.sendMessage("§a[Destek] §c" + finalAuthorName + "§7: §f" + cleanMsg);

                        // Ensure scoreboard is visible
                        plugin.getReportScoreboard().showScoreboard(reportOwner, report.getReportId(), true);
                    }

                    // 3. Relay to Admins watching
                    plugin.getReportScoreboard().refreshWatchers(report.getReportId());
                });
            }
        }
    }

    /**
     * Commands match the whole message exactly, so extra text or a different case leaves the
     * message as ordinary chat. Each branch is a separate if, and at most one can match a given
     * string.
     */
    private void handleLinkCommands(MessageReceivedEvent event, String msg) {
        // !linkembed
        if (msg.equals("!linkembed")) {
            // Check if channel is allowed
            List<String> allowedChannels = plugin.getConfig().getStringList("link_embed_channels");
            // A missing or empty channel list leaves the command usable everywhere; once any
            // channel is listed, only those channels accept it. The refusal notice deletes itself
            // five seconds after it is posted.
            if (allowedChannels != null && !allowedChannels.isEmpty() && !allowedChannels.contains(event.getChannel().getId())) {
                event.getChannel().sendMessage("❌ Bu komut bu kanalda kullanılamaz!").queue(m -> m.delete().queueAfter(5, TimeUnit.SECONDS));
                return;
            }

            EmbedBuilder embed = new EmbedBuilder();
            // Title, thumbnail, footer and colour come from config, with a fallback colour when
            // embed.color is absent. The description text is fixed.
            embed.setTitle(plugin.getConfig().getString("embed.title"));
            embed.setDescription("Click the button below to link your Discord account with Minecraft!\n\n" +
                    "**How it works:**\n" +
                    "1️⃣ Click the '🎮 Get Link Code' button\n" +
                    "2️⃣ You'll receive a 6-digit code\n" +
                    "3️⃣ Join Minecraft server\n" +
                    "4️⃣ Use `/linkcode <code>` in-game\n\n" +
                    "✅ Your accounts will be linked!");
            embed.setColor(plugin.getMessageManager().parseHexColorToAwt(
                    plugin.getConfig().getString("embed.color", "#2C8888")));
            embed.setThumbnail(plugin.getConfig().getString("embed.thumbnail"));
            embed.setFooter(plugin.getConfig().getString("embed.footer"));
            embed.setTimestamp(Instant.now());

            // The button ID get_link_code is what onButtonInteraction routes to
            // handleLinkCodeButton. The command message is deleted only after the embed has been
            // posted, so a failed send leaves the command visible.
            event.getChannel().sendMessageEmbeds(embed.build())
                    .setActionRow(Button.success("get_link_code", "🎮 Get Link Code"))
                    .queue(s -> event.getMessage().delete().queue());
        }

        // !linkstatus
        if (msg.equals("!linkstatus")) {
            String discordId = event.getAuthor().getId();
            EmbedBuilder embed = new EmbedBuilder();

            // Anyone can run this. It reports only the sender's own link state and replies
            // publicly in the channel.
            if (plugin.getLinkManager().isDiscordLinked(discordId)) {
                java.util.UUID uuid = plugin.getLinkManager().getMinecraftUuid(discordId);
                OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
                embed.setTitle("✅ Account Linked");
                embed.setDescription("Linked to " + player.getName() + "!");
                embed.setColor(Color.GREEN);
                // The avatar thumbnail is added only when the server knows a name for the linked
                // UUID.
                if (player.getName() != null)
                    embed.setThumbnail("https://minotar.net/helm/" + player.getName() + "/100.png");
            } else {
                embed.setTitle("❌ Not Linked");
                embed.setDescription("Use !link (or find the embed) to get your code.");
                embed.setColor(Color.RED);
            }
            embed.setTimestamp(Instant.now());
            event.getChannel().sendMessageEmbeds(embed.build()).queue();
        }

        // !ticketsetup
        if (msg.equals("!ticketsetup")) {
            // Members without Administrator are ignored silently: there is no reply and the
            // command message stays in place.
            if (event.getMember() == null || !event.getMember().hasPermission(Permission.ADMINISTRATOR)) return;

            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("📩 Destek Talebi Oluştur");
            embed.setDescription("Minecraft sunucumuzla ilgili bir sorun mu yaşıyorsunuz?\nAşağıdaki butona tıklayarak destek talebi oluşturabilirsiniz.");
            embed.setColor(plugin.getMessageManager().parseHexColorToAwt(
                    plugin.getConfig().getString("embed.color", "#2C8888")));
            embed.setFooter(plugin.getConfig().getString("embed.footer", "Discord Link System"));

            // ticket_create is the ID that onButtonInteraction answers with the ticket modal.
            event.getChannel().sendMessageEmbeds(embed.build())
                    .setActionRow(Button.primary("ticket_create", "🎫 Destek Talebi Aç"))
                    .queue(s -> event.getMessage().delete().queue());
        }

        // !linkembedsetup - Toggle channel in link_embed_channels config
        if (msg.equals("!linkembedsetup")) {
            // Uses the same silent Administrator gate as the ticket setup command.
            if (event.getMember() == null || !event.getMember().hasPermission(Permission.ADMINISTRATOR)) return;
            
            String currentChannelId = event.getChannel().getId();
            List<String> allowedChannels = plugin.getConfig().getStringList("link_embed_channels");
            
            // A null result is replaced by an empty list, so the toggle below can always add to
            // it.
            if (allowedChannels == null) {
                allowedChannels = new ArrayList<>();
            } else {
                allowedChannels = new ArrayList<>(allowedChannels); // Make mutable
            }
            
            // Toggles this channel's membership and persists the list at once with saveConfig. For
            // example, with channels A and B listed, running the command in A removes A and
            // reports one channel left; running it again in A adds A back. Both confirmations
            // delete themselves after ten seconds.
            if (allowedChannels.contains(currentChannelId)) {
                allowedChannels.remove(currentChannelId);
                plugin.getConfig().set("link_embed_channels", allowedChannels);
                plugin.saveConfig();
                event.getChannel().sendMessage("❌ Bu kanal link embed listesinden **kaldırıldı**. (" + allowedChannels.size() + " kanal kaldı)").queue(m -> m.delete().queueAfter(10, TimeUnit.SECONDS));
            } else {
                allowedChannels.add(currentChannelId);
                plugin.getConfig().set("link_embed_channels", allowedChannels);
                plugin.saveConfig();
                event.getChannel().sendMessage("✅ Bu kanal link embed listesine **eklendi**! (!linkembed artık burada çalışır)").queue(m -> m.delete().queueAfter(10, TimeUnit.SECONDS));
            }
            // The command message itself is removed in both cases.
            event.getMessage().delete().queue();
        }
    }

    @Override
    public void onButtonInteraction(@Nonnull ButtonInteractionEvent event) {
        // Component IDs are routing keys shared with the embeds this class posts: get_link_code,
        // ticket_create and the ticket-channel controls. An ID that matches none of them gets no
        // reply.
        String buttonId = event.getComponentId();

        // Handle link code button
        if (buttonId.equals("get_link_code")) {
            handleLinkCodeButton(event);
            return;
        }

        // Handle ticket creation
        if (buttonId.equals("ticket_create")) {

            // Check if config is valid
            List<String> supportRoles = plugin.getDiscordManager().getSupportRoleIds();
            // Ticket creation is refused up front, before any modal is shown, when no support role
            // IDs are configured.
            boolean hasConfig = supportRoles != null && !supportRoles.isEmpty();

            if (!hasConfig) {
                safeReply(event, "❌ **Sistem Hatası:** Support ekibi ayarlanmamış!\nLütfen sunucu yöneticisine bildirin. (Config: support_roles eksik)", true);
                return;
            }

            // Open modal for ticket details
            net.dv8tion.jda.api.interactions.components.text.TextInput nameInput =
                    net.dv8tion.jda.api.interactions.components.text.TextInput.create("username", "Minecraft Kullanıcı Adınız", net.dv8tion.jda.api.interactions.components.text.TextInputStyle.SHORT)
                            .setPlaceholder("Oyundaki isminiz...")
                            .setMinLength(3)
                            .setMaxLength(16)
                            .setRequired(true)
                            .build();

            // The IDs username and reason are the keys onModalInteraction reads back. Discord
            // enforces the lengths on the client side: 3 to 16 characters for the name and 10 to
            // 1000 for the reason, and both fields are required.
            net.dv8tion.jda.api.interactions.components.text.TextInput reasonInput =
                    net.dv8tion.jda.api.interactions.components.text.TextInput.create("reason", "Sebebi", net.dv8tion.jda.api.interactions.components.text.TextInputStyle.PARAGRAPH)
                            .setPlaceholder("Neden destek talebi oluşturuyorsunuz?")
                            .setMinLength(10)
                            .setMaxLength(1000)
                            .setRequired(true)
                            .build();

            // The modal ID ticket_modal must match the check in onModalInteraction, otherwise the
            // submission is ignored.
            Modal modal = Modal.create("ticket_modal", "Destek Talebi Oluştur")
                    .addActionRow(nameInput)
                    .addActionRow(reasonInput)
                    .build();

            // The modal is this interaction's only response, so nothing else may reply to the
            // event afterwards.
            safeReplyModal(event, modal);
            return;
        }

        // Handle ticket control buttons
        if (buttonId.equals("openclose") || buttonId.equals("delete") || buttonId.equals("close") || buttonId.equals("reopen")) {
            // openclose, delete, close and reopen are resolved against the report bound to the
            // clicked channel.
            handleTicketButton(event, buttonId);
        }
    }

    private void handleLinkCodeButton(ButtonInteractionEvent event) {
        String discordId = event.getUser().getId();

        // Check cooldown
        long cooldown = plugin.getLinkManager().getButtonCooldown(discordId);
        long now = System.currentTimeMillis();

        // The cooldown is a 30-second window per Discord user, measured from the stored timestamp.
        // For example, a stamp at 100000 ms and a click at 112500 ms give 12500 ms elapsed, which
        // integer division turns into 12 whole seconds, so the wait shown is 18 seconds. The stamp
        // is refreshed as soon as this check passes, before the linked and active-code checks, so
        // those replies also start a new window.
        if (now - cooldown < 30000) {
            long waitSeconds = 30 - ((now - cooldown) / 1000);
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("⏳ Bekleme Süresi");
            embed.setDescription("Yeni kod almak için **" + waitSeconds + " saniye** bekleyin!");
            embed.setColor(Color.ORANGE);
            safeReply(event, embed, true);
            return;
        }

        // Update cooldown
        plugin.getLinkManager().setButtonCooldown(discordId);

        // Check if already linked
        if (plugin.getLinkManager().isDiscordLinked(discordId)) {
            // An already linked user is told which Minecraft name the account is linked to instead
            // of receiving a code.
            java.util.UUID uuid = plugin.getLinkManager().getMinecraftUuid(discordId);
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("❌ Zaten Bağlı");
            embed.setDescription("Discord hesabınız **" + player.getName() + "** hesabına bağlı!");
            embed.setColor(Color.RED);
            safeReply(event, embed, true);
            return;
        }

        // Check for active code
        String existingCode = plugin.getLinkManager().getActiveCode(discordId);
        // An outstanding code is shown again rather than replaced, so repeated clicks after the
        // cooldown keep the same code for as long as the link manager returns it.
        if (existingCode != null) {
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("⏳ Bağlantı Kodunuz");
            embed.setDescription("**Mevcut kodunuz:** `" + existingCode + "`\n\n" +
                    "Minecraft'ta bu komutu kullanın:\n" +
                    "`/linkcode " + existingCode + "`\n\n" +
                    "⏰ Kod 10 dakika sonra geçersiz olur.");
            embed.setColor(Color.ORANGE);
            safeReply(event, embed, true);
            return;
        }

        // Generate new code
        String code = plugin.getLinkManager().generateCode(discordId);

        // Every reply from this handler is ephemeral, so a code is visible only to the user who
        // clicked.
        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle("🎉 Bağlantı Kodu Oluşturuldu!");
        embed.setDescription("**Kodunuz:** `" + code + "`\n\n" +
                "**Nasıl bağlanılır:**\n" +
                "1. Minecraft sunucusuna girin\n" +
                "2. Oyun içinde bu komutu kullanın:\n" +
                "`/linkcode " + code + "`\n\n" +
                "⏰ Kod 10 dakika sonra geçersiz olur");
        embed.setColor(Color.GREEN);
        embed.setFooter("Discord Link System");

        safeReply(event, embed, true);
    }

    private void handleTicketButton(ButtonInteractionEvent event, String buttonId) {
        // The report is looked up by the button's channel ID, so these controls work only inside a
        // ticket channel.
        String channelId = event.getChannel().getId();

        // Get report
        Report report = plugin.getReportManager().getReportByChannel(channelId);
        if (report == null) {
            safeReply(event, "❌ Bu kanal için rapor bulunamadı!", true);
            return;
        }

        // Without a configured guild_id, or when the bot cannot see that guild, the handler
        // returns without answering the interaction.
        String guildId = plugin.getConfig().getString("guild_id", "");
        if (guildId.isEmpty())
            return;

        Guild guild = event.getJDA().getGuildById(guildId);
        if (guild == null)
            return;

        // close is still a recognised ID but only points users to the current button. An ID not
        // listed here falls through the switch without effect.
        switch (buttonId) {
            case "openclose":
                handleOpenCloseButton(event, report, guild);
                break;
            case "delete":
                handleDeleteButton(event, report, guild);
                break;
            case "reopen":
                handleReopenButton(event, report, guild);
                break;
            case "close":
                safeReply(event, "Artık 'Kapat' butonu kullanılıyor.", true);
                break;
        }
    }

    private void handleOpenCloseButton(ButtonInteractionEvent event, Report report, Guild guild) {
        // Closing an already closed report is refused before anything is deferred.
        if (!report.isOpen()) {
            safeReply(event, "❌ Bu rapor zaten kapalı!", true);
            return;
        }

        // Defer reply to avoid interaction expiration
        event.deferReply(true).queue(null, e -> {
            // Deferring acknowledges the click at once and makes later responses go through
            // event.getHook(). Any deferral failure is discarded, whatever its code.
            if (e instanceof net.dv8tion.jda.api.exceptions.ErrorResponseException &&
                    ((net.dv8tion.jda.api.exceptions.ErrorResponseException) e).getErrorCode() == 10062) {
                return;
            }
        });

        // asTextChannel expects the ticket to be a guild text channel; any other channel type
        // throws here.
        TextChannel channel = event.getChannel().asTextChannel();

        // Generate transcript BEFORE moving channel
        String discordId = plugin.getLinkManager().getDiscordId(report.getPlayerUuid());
        // The transcript token is created before the report is closed and the channel is moved.
        // When no transcript manager exists the URL stays null, which leaves the transcript field
        // out of both embeds.
        String transcriptUrl = null;
        if (plugin.getTranscriptManager() != null) {
            String token = plugin.getTranscriptManager().createTranscriptToken(report.getReportId());
            transcriptUrl = plugin.getTranscriptManager().getTranscriptUrl(token);
        }

        // Send DM with transcript link
        if (discordId != null) {
            final String finalTranscriptUrl = transcriptUrl;

            if (plugin.getDiscordManager().getJda() != null) {
                // The ticket owner's Discord ID comes from the link table, so an unlinked owner
                // gets no DM. Failures in the user lookup, the DM channel and the send are all
                // swallowed, so blocked DMs do not stop the close.
                plugin.getDiscordManager().getJda().retrieveUserById(discordId).queue(user -> {
                    EmbedBuilder dmEmbed = new EmbedBuilder();
                    dmEmbed.setTitle("Ticket Kapatıldı #" + report.getReportId());
                    dmEmbed.setDescription("Destek talebiniz kapatıldı.");
                    dmEmbed.setColor(Color.RED);
                    dmEmbed.addField("Kapatan", event.getUser().getAsMention(), true);
                    if (finalTranscriptUrl != null) {
                        dmEmbed.addField("📄 Transcript", "[Görüntüle](" + finalTranscriptUrl + ")", false);
                    }

                    user.openPrivateChannel()
                            .queue(dmChannel -> dmChannel.sendMessageEmbeds(dmEmbed.build()).queue(null, e -> {
                            }));
                }, e -> {
                });
            }
        }

        // Update database
        plugin.getReportManager().closeReport(report.getReportId());

        // Record to ticket statistics
        if (plugin.getTicketStatistics() != null) {
            // Statistics are updated only after the report has been marked closed in storage.
            plugin.getTicketStatistics().onTicketClosed(report.getReportId());
        }

        // Send the closure message with control buttons
        EmbedBuilder embed = new EmbedBuilder();
        // This public embed carries the reopen and delete buttons, whose IDs route back through
        // handleTicketButton. The reopen handler deletes this same message.
        embed.setTitle("Ticket Kapatıldı");
        embed.setDescription("Oda oyuncudan gizlendi. Tekrar açmak, silmek veya transcript almak için butonları kullanın.");
        embed.setColor(Color.RED);
        embed.setFooter("Kapatan: " + event.getUser().getName());
        embed.setTimestamp(Instant.now());
        if (transcriptUrl != null) {
            embed.addField("📄 Transcript", "[Chat logunu görüntüle](" + transcriptUrl + ")", false);
        }

        // Buttons: Open Again, Delete
        channel.sendMessageEmbeds(embed.build())
                .setActionRow(
                        Button.success("reopen", "🔓 Tekrar Aç"),
                        Button.danger("delete", "🗑️ Kanalı Sil")
                ).queue();

        // Confirms the close to the clicker through the deferred interaction hook.
        event.getHook().sendMessage("✅ Rapor #" + report.getReportId() + " kapatıldı!").queue();

        // Move to Closed category
        String closedCategoryId = plugin.getConfig().getString("closed_ticket_category_id", "");
        // An empty closed_ticket_category_id, or an ID that does not resolve to a category, leaves
        // the channel where it is.
        if (!closedCategoryId.isEmpty()) {
            Category closedCategory = guild.getCategoryById(closedCategoryId);
            if (closedCategory != null) {
                channel.getManager().setParent(closedCategory).queue();
            }
        }

        // HIDE from player (Remove permission/override for player, but KEEP for
        // staff/bot)
        if (discordId != null) {
            // The owner is fetched again as a guild member so that their standing can be checked.
            // If that lookup fails, for example because they left the guild, a warning is logged
            // and no override changes.
            guild.retrieveMemberById(discordId).queue(member -> {
                if (member == null)
                    return;

                // Check if user is staff (Support, Admin, or Permission)
                boolean isStaff = false;
                // Staff means Administrator, Manage Channels, or holding any configured support
                // role. The nested loops stop at the first matching role.
                if (member.hasPermission(Permission.ADMINISTRATOR) || member.hasPermission(Permission.MANAGE_CHANNEL)) {
                    isStaff = true;
                }

                if (!isStaff) {
                    // Check if member has any configured support roles
                    List<String> supportRoleIds = plugin.getDiscordManager().getSupportRoleIds();
                    for (String roleId : supportRoleIds) {
                        for (net.dv8tion.jda.api.entities.Role role : member.getRoles()) {
                            if (role.getId().equals(roleId)) {
                                isStaff = true;
                                break;
                            }
                        }
                        if (isStaff)
                            break;
                    }
                }

                // Only a non-staff owner loses VIEW_CHANNEL, through a member-specific override. A
                // staff owner keeps access and gets an ephemeral note instead, and any exception
                // thrown while sending that note is ignored.
                if (!isStaff) {
                    // Only remove VIEW_CHANNEL for standard users
                    channel.upsertPermissionOverride(member)
                            .setDenied(Permission.VIEW_CHANNEL)
                            .queue();
                } else {
                    try {
                        event.getHook()
                                .sendMessage("🛡️ Yetkili olduğunuz için kanal erişiminiz kaldırılmadı.")
                                .setEphemeral(true)
                                .queue();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }, error -> {
                plugin.getLogger().warning("[CDiscord] Could not retrieve member " + discordId
                        + " for permission removal: " + error.getMessage());
            });
        }

        // Notify MC player + hide scoreboard (SYNC)
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Runs on the server thread. Bukkit.getPlayer returns only online players, so the
            // owner's notice and scoreboard hide need them online, but admin watchers of this
            // report are cleared in every case.
            Player mcPlayer = Bukkit.getPlayer(report.getPlayerUuid());
            if (mcPlayer != null) {
                mcPlayer.sendMessage("§c⚠ Destek talebiniz #" + report.getReportId() + " kapatıldı!");
                plugin.getReportScoreboard().hideScoreboard(mcPlayer);
            }
            plugin.getReportScoreboard().cleanAdminWatching(report.getReportId());
        });
    }

    private void handleReopenButton(ButtonInteractionEvent event, Report report, Guild guild) {
        // Reopening a report that is already open is refused with a notice.
        if (report.isOpen()) {
            safeReply(event, "❌ Bu rapor zaten açık!", true);
            return;
        }

        // Delete the closed embed message
        event.getMessage().delete().queue(null, e -> plugin.getLogger().warning("Kapatma embedi silinemedi: " + e.getMessage()));

        // The clicked button's message, which is the closure embed, was deleted just before. A
        // failed delete is only logged and reopening continues.
        plugin.getReportManager().reopenReport(report.getReportId());

        TextChannel channel = event.getChannel().asTextChannel();

        // Move back to open ticket category
        String categoryId = plugin.getConfig().getString("ticket_category_id", "");
        // Same rule as when closing: an empty or unresolved ticket_category_id leaves the
        // channel's category unchanged.
        if (!categoryId.isEmpty()) {
            Category category = guild.getCategoryById(categoryId);
            if (category != null) {
                channel.getManager().setParent(category).queue();
            }
        }

        // RESTORE permission
        String discordId = plugin.getLinkManager().getDiscordId(report.getPlayerUuid());
        // Grants both view and send to the linked owner through the member override that closing
        // set to deny. An unlinked owner, or one no longer in the guild, gets nothing, and the
        // lookup error is discarded.
        if (discordId != null) {
            guild.retrieveMemberById(discordId).queue(member -> channel.upsertPermissionOverride(member)
                    .setAllowed(Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND)
                    .queue(), error -> {});
        }

        // Notify MC player
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player mcPlayer = Bukkit.getPlayer(report.getPlayerUuid());
            if (mcPlayer != null && mcPlayer.isOnline()) {
                mcPlayer.sendMessage("§a🔓 Destek talebiniz #" + report.getReportId() + " tekrar açıldı!");
                // Title timings are in ticks: 10 to fade in, 60 to stay and 20 to fade out.
                mcPlayer.sendTitle("§aTICKET AÇILDI", "§eAdmin talebinizi tekrar açtı", 10, 60, 20);

                // Re-show Scoreboard
                plugin.getReportScoreboard().showScoreboard(mcPlayer, report.getReportId(), true);
            }
        });

        channel.sendMessage("🔓 **Ticket tekrar açıldı!**").queue();

        // Unlike closing, this handler is not deferred, so the reply goes straight to the
        // interaction.
        safeReply(event, "✅ Rapor tekrar açıldı!", true);
    }

    private void handleDeleteButton(ButtonInteractionEvent event, Report report, Guild guild) {
        // A missing member, as happens outside a guild, counts as having no permission.
        Member member = event.getMember();
        if (member == null) {
            safeReply(event, "❌ Raporları silme yetkiniz yok!", true);
            return;
        }

        // Delete rights add up from several sources: server owner, Administrator, Manage Channels,
        // any configured support role, or the single admin_discord_id from config. Any one of them
        // is enough.
        boolean hasPermission = false;
        if (member.isOwner())
            hasPermission = true;
        if (member.hasPermission(Permission.ADMINISTRATOR))
            hasPermission = true;
        if (member.hasPermission(Permission.MANAGE_CHANNEL))
            hasPermission = true;

        // Also check support roles
        if (!hasPermission) {
            List<String> supportRoleIds = plugin.getDiscordManager().getSupportRoleIds();
            for (String roleId : supportRoleIds) {
                for (net.dv8tion.jda.api.entities.Role role : member.getRoles()) {
                    if (role.getId().equals(roleId)) {
                        hasPermission = true;
                        break;
                    }
                }
                if (hasPermission)
                    break;
            }
        }

        // Check specific Admin Discord ID
        String adminDiscordId = plugin.getConfig().getString("admin_discord_id");
        // A missing admin_discord_id key disables this check.
        if (adminDiscordId != null && event.getUser().getId().equals(adminDiscordId)) {
            hasPermission = true;
        }

        if (!hasPermission) {
            safeReply(event, "❌ Raporları silme yetkiniz yok!", true);
            return;
        }

        // Proceed with deletion
        plugin.getReportManager().deleteReport(report.getReportId());

        // Notify MC and Cleanup
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player mcPlayer = Bukkit.getPlayer(report.getPlayerUuid());
            if (mcPlayer != null) {
                plugin.getReportScoreboard().hideScoreboard(mcPlayer);
            }
            // Admin watchers are cleared even when the owner is offline. The report has already
            // been removed from storage, and the channel is deleted two seconds later without a
            // reply to the interaction.
            plugin.getReportScoreboard().cleanAdminWatching(report.getReportId());
        });

        // Delete Channel
        event.getChannel().delete().queueAfter(2, TimeUnit.SECONDS);
    }

    // Auto-unlink on guild leave
    @Override
    public void onGuildMemberRemove(@Nonnull GuildMemberRemoveEvent event) {
        // Fires for any member leaving a guild the bot is in; only linked accounts are affected.
        String discordId = event.getUser().getId();

        if (plugin.getLinkManager().isDiscordLinked(discordId)) {
            java.util.UUID uuid = plugin.getLinkManager().getMinecraftUuid(discordId);
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);

            // The link is removed by Minecraft UUID before the player is notified, so an online
            // player sees the message after the link is already gone.
            plugin.getLinkManager().unlinkAccount(uuid);

            // Only an online player gets the in-game notice. The log entry is sent either way.
            if (player.isOnline()) {
                player.getPlayer().sendMessage("§c⚠️ Bağlantı Kesildi - Discord sunucusundan ayrıldınız!");
            }

            plugin.getDiscordManager().sendLogMessage(
                    "🚪 Otomatik Bağlantı Kesme",
                    "Üye ayrıldı: " + player.getName(),
                    Color.ORANGE,
                    null);
        }
    }

    private String formatMentions(Message message, String content) {
        String result = content;

        // @everyone and @here
        result = result.replace("@everyone", "§b@everyone§f");
        result = result.replace("@here", "§b@here§f");

        // User mentions - try all possible formats
        for (net.dv8tion.jda.api.entities.User user : message.getMentions().getUsers()) {
            // Both the <@id> and <@!id> forms are replaced, since either may appear in raw
            // content.
            String mentionPattern = "<@" + user.getId() + ">";
            String mentionPatternAlt = "<@!" + user.getId() + ">";

            // Use the simple username without extra spaces
            String replacement = "§b@" + user.getName() + "§f";

            result = result.replace(mentionPattern, replacement);
            result = result.replace(mentionPatternAlt, replacement);
        }

        // Role mentions
        for (net.dv8tion.jda.api.entities.Role role : message.getMentions().getRoles()) {
            // Role tokens take the <@&id> form and are replaced with the role's name.
            String mentionPattern = "<@&" + role.getId() + ">";
            String replacement = "§b@" + role.getName() + "§f";
            result = result.replace(mentionPattern, replacement);
        }

        // Channel mentions (if any)
        for (net.dv8tion.jda.api.entities.channel.middleman.GuildChannel channel : message.getMentions().getChannels()) {
            // Channel tokens take the <#id> form and are replaced with a # plus the channel name.
            String mentionPattern = "<#" + channel.getId() + ">";
            String replacement = "§b#" + channel.getName() + "§f";
            result = result.replace(mentionPattern, replacement);
        }

        // Safety net: Catch any remaining raw mention strings that were not resolved above
        result = result.replaceAll("<@!?(\\d+)>", "§b@Kullanıcı§f");
        result = result.replaceAll("<@&(\\d+)>", "§b@Rol§f");
        result = result.replaceAll("<#(\\d+)>", "§b#Kanal§f");

        return result;
    }

    @Override
    public void onModalInteraction(@Nonnull ModalInteractionEvent event) {
        if (event.getModalId().equals("ticket_modal")) {
            // The field IDs match the inputs built for ticket_create, where both were marked
            // required.
            String username = event.getValue("username").getAsString();
            String reason = event.getValue("reason").getAsString();
            String discordId = event.getUser().getId();

            // Try to resolve UUID
            java.util.UUID uuid = null;
            // A linked account files the report under its real Minecraft UUID, so the relay and
            // scoreboard reach that player in game.
            if (plugin.getLinkManager().isDiscordLinked(discordId)) {
                uuid = plugin.getLinkManager().getMinecraftUuid(discordId);
            }

            if (uuid == null) {
                // Not linked: nothing shows that the named player is this user, so the report is
                // bound to the Discord account and reaches no player in game
                uuid = java.util.UUID.nameUUIDFromBytes(("Discord:" + discordId).getBytes(StandardCharsets.UTF_8));
            }

            // Create report
            Report report = plugin.getReportManager().createReport(uuid, username, reason);

            // Create channel
            plugin.getDiscordManager().createTicketChannel(report, reason, discordId);

            // The report is created before the channel so that the channel can be built from it.
            // The confirmation is ephemeral.
            safeReply(event, "✅ Destek talebiniz oluşturuldu! Sizin için bir kanal açtık.", true);
        }
    }

}
