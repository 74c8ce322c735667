/*
 * Issues random tokens that grant access to a report's transcript and renders that report as a
 * standalone HTML page. Tokens live in one concurrent map, loaded from transcripts.yml when the
 * object is built, and the whole file is rewritten after each creation, each lazy expiry removal
 * and each cleanup. Rendering builds a header, then the report's opening message, then one block
 * per stored message; the author is parsed from the message text, and the content is escaped
 * before any URL is turned into a link, image, video or YouTube embed. getTranscriptUrl pairs a
 * token with the configured base address.
 */
package com.belrerio.managers;

import com.belrerio.core.DiscordLinkPlugin;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Transcript HTML oluşturma ve token doğrulama sistemi
 * Discord transcript'leri gibi şık web sayfaları oluşturur
 */
public class TranscriptManager {

    private final DiscordLinkPlugin plugin;
    private final File transcriptsFile;
    /**
     * Maps each token string to its report ID and expiry; shared by every token method, and a
     * ConcurrentHashMap so lookups, inserts and removeIf can run from different threads.
     */
    private final Map<String, TranscriptToken> tokens = new ConcurrentHashMap<>();
    
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 62 alphanumeric symbols, so a 32-character token has 62^32 possible values; none of them is
     * a '.', which keeps each token usable as a single YAML path segment.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public TranscriptManager(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
        this.transcriptsFile = new File(plugin.getDataFolder(), "transcripts.yml");
        // Runs last so that tokens saved by an earlier run are in the map before any validation
        // call.
        loadTokens();
    }

    /**
     * Yeni transcript token'ı oluştur
     */
    public String createTranscriptToken(int reportId) {
        // 32 karakterli güvenli token
        String token = generateToken(32);
        
        // Token geçerlilik süresi (varsayılan 48 saat)
        long expiryHours = plugin.getConfig().getLong("transcript.token_expiry_hours", 48);
        // With the default of 48 hours the token expires 172800 seconds from now; a zero or
        // negative setting gives an expiry at or before now, so the token is rejected on its first
        // check.
        Instant expiresAt = Instant.now().plusSeconds(expiryHours * 3600);
        
        tokens.put(token, new TranscriptToken(reportId, expiresAt));
        // Persists straight away so the new token survives a restart.
        saveTokens();
        
        return token;
    }

    /**
     * Token'ı doğrula ve report ID'sini döndür
     */
    public Integer validateToken(String token) {
        // An unknown token yields null; a null token makes ConcurrentHashMap.get throw
        // NullPointerException instead.
        TranscriptToken info = tokens.get(token);
        if (info == null) return null;
        
        // Süresi dolmuş mu?
        if (Instant.now().isAfter(info.expiresAt)) {
            // Expired tokens are removed lazily here and the file is rewritten, so the same token
            // is then treated as unknown.
            tokens.remove(token);
            saveTokens();
            return null;
        }
        
        return info.reportId;
    }

    /**
     * HTML transcript sayfası oluştur
     */
    public String generateTranscriptHtml(Report report) {
        StringBuilder html = new StringBuilder();
        // Month names come out in Turkish, and times are shown in the server's default zone.
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd MMMM yyyy, HH:mm")
                .withZone(ZoneId.systemDefault())
                .withLocale(new Locale("tr", "TR"));

        html.append("<!DOCTYPE html>\n<html lang=\"tr\">\n<head>\n");
        html.append("<meta charset=\"UTF-8\">\n");
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n");
        html.append("<title>Ticket #").append(report.getReportId()).append(" - Transcript</title>\n");
        html.append("<style>\n");
        html.append(getTranscriptCss());
        html.append("</style>\n</head>\n<body>\n");
        
        // Header
        html.append("<div class=\"container\">\n");
        html.append("<header class=\"header\">\n");
        html.append("<div class=\"header-content\">\n");
        html.append("<h1>\ud83c\udfab Ticket #").append(report.getReportId()).append("</h1>\n");
        html.append("<div class=\"ticket-info\">\n");
        // The badge text shows the open or closed state; CSS gives every badge the same green
        // colouring either way.
        html.append("<span class=\"badge\">").append(report.isOpen() ? "\ud83d\udfe2 A\u00e7\u0131k" : "\ud83d\udd34 Kapal\u0131").append("</span>\n");
        html.append("<span class=\"date\">\ud83d\udcc5 ").append(dateFormatter.format(report.getCreatedAt())).append("</span>\n");
        // The player name is escaped here because it is written straight into the page.
        html.append("<span class=\"player\">\ud83d\udc64 ").append(escapeHtml(report.getPlayerName())).append("</span>\n");
        html.append("</div>\n</div>\n</header>\n\n");
        
        // Mesajlar
        html.append("<div class=\"messages\">\n");
        
        // Başlangıç mesajı
        html.append(createMessageHtml(
                report.getPlayerName(),
                "https://minotar.net/helm/" + report.getPlayerName() + "/48.png",
                report.getInitialMessage(),
                report.getCreatedAt(),
                false,
                dateFormatter
        ));

        // Diğer mesajlar
        List<String> messages = report.getMessages();
        String ticketOwnerName = report.getPlayerName();
        
        for (String msg : messages) {
            // Defaults used when a message matches neither format: the whole text is credited to
            // the ticket owner.
            String authorName = ticketOwnerName;
            String content = msg;
            boolean isAdmin = false;

            // Color-coded format, e.g. "§cMod§7: §fHi": the separator is found at index 5, the
            // author becomes substring(2, 5) = "Mod" and the content starts 6 characters after the
            // separator, giving "Hi".
            if (msg.startsWith("\u00a7c")) {
                // Admin mesajı - §cAdminAdı§7: §fMesaj formatı
                int sepIndex = msg.indexOf("\u00a77: \u00a7f");
                if (sepIndex > 0) {
                    authorName = msg.substring(2, sepIndex); // §c kısmını kaldır
                    content = msg.substring(sepIndex + 6);
                    // A color-coded message whose author matches the owner, ignoring case, is
                    // still shown as a normal owner message.
                    isAdmin = !authorName.equalsIgnoreCase(ticketOwnerName);
                }
            } else if (msg.contains(": ")) {
                // Normal mesaj - YazarAdı: Mesaj formatı
                int colonIdx = msg.indexOf(": ");
                // Only a first ": " at index 1 to 29 counts as an author separator; e.g. "Steve:
                // hello" gives author "Steve" and content "hello", while text whose first ": "
                // comes later stays whole and is credited to the owner.
                if (colonIdx > 0 && colonIdx < 30) { // Makul isim uzunluğu
                    authorName = msg.substring(0, colonIdx);
                    content = msg.substring(colonIdx + 2);
                    isAdmin = !authorName.equalsIgnoreCase(ticketOwnerName);
                }
            }

            // Avatar URL oluştur - authorName boş veya null olabilir
            if (authorName == null || authorName.isEmpty() || authorName.equals("Unknown")) {
                authorName = ticketOwnerName;
            }
            String avatarUrl = "https://minotar.net/helm/" + authorName + "/48.png";
            html.append(createMessageHtml(
                    authorName,
                    avatarUrl,
                    content,
                    Instant.now(),
                    isAdmin,
                    dateFormatter
            ));
        }

        html.append("</div>\n");
        
        // Footer
        html.append("<footer class=\"footer\">\n");
        html.append("<p>CDiscord Ticket System taraf\u0131ndan olu\u015fturuldu</p>\n");
        // The count adds one for the opening message, which is not part of getMessages().
        html.append("<p>Toplam ").append(messages.size() + 1).append(" mesaj</p>\n");
        html.append("</footer>\n");
        html.append("</div>\n");

        html.append("</body>\n</html>");
        return html.toString();
    }

    /**
     * Tek bir mesaj HTML'i oluştur
     */
    private String createMessageHtml(String author, String avatarUrl, String content, 
                                      Instant timestamp, boolean isAdmin, DateTimeFormatter formatter) {
        StringBuilder msg = new StringBuilder();
        // The extra "admin" class switches the block to the purple left-bordered style in the CSS.
        msg.append("<div class=\"message").append(isAdmin ? " admin" : "").append("\">\n");
        msg.append("<img src=\"").append(escapeHtml(avatarUrl)).append("\" class=\"avatar\" alt=\"avatar\">\n");
        msg.append("<div class=\"message-content\">\n");
        msg.append("<div class=\"message-header\">\n");
        msg.append("<span class=\"author").append(isAdmin ? " admin-name" : "").append("\">")
           .append(escapeHtml(author)).append("</span>\n");
        
        if (isAdmin) {
            msg.append("<span class=\"admin-badge\">ADMIN</span>\n");
        }
        
        msg.append("<span class=\"timestamp\">").append(formatter.format(timestamp)).append("</span>\n");
        msg.append("</div>\n");
        
        // Mesaj içeriğini işle (görsel, video, link)
        String processedContent = processContent(content);
        msg.append("<div class=\"text\">").append(processedContent).append("</div>\n");
        msg.append("</div>\n</div>\n");
        
        return msg.toString();
    }

    /**
     * Mesaj içeriğini işle - linkleri, görselleri, videoları embed et
     */
    private String processContent(String content) {
        // Null or empty content gives an empty text div.
        if (content == null || content.isEmpty()) return "";
        
        // HTML escape
        String escaped = escapeHtml(content);
        
        // HTTP/HTTPS linkleri işle
        String urlRegex = "(https?://[\\w\\-._~:/?#\\[\\]@!$&'()*+,;=%]+)";
        Pattern pattern = Pattern.compile(urlRegex);
        Matcher matcher = pattern.matcher(escaped);
        StringBuffer sb = new StringBuffer();
        
        while (matcher.find()) {
            String url = matcher.group(1);
            String replacement;
            
            // Resim kontrolü (.png, .jpg, .jpeg, .gif, .webp)
            if (url.matches(".*\\.(png|jpg|jpeg|gif|webp)(\\?.*)?$")) {
                replacement = "<a href=\"" + url + "\" target=\"_blank\">" +
                              "<img src=\"" + url + "\" class=\"media-image\" alt=\"image\">" +
                              "</a>";
            }
            // Video kontrolü (.mp4, .webm, .mov)
            else if (url.matches(".*\\.(mp4|webm|mov)(\\?.*)?$")) {
                replacement = "<video src=\"" + url + "\" class=\"media-video\" controls></video>";
            }
            // YouTube kontrolü
            else if (url.contains("youtube.com/watch") || url.contains("youtu.be/")) {
                String videoId = extractYoutubeId(url);
                if (videoId != null) {
                    replacement = "<iframe class=\"youtube-embed\" " +
                                  "src=\"https://www.youtube.com/embed/" + videoId + "\" " +
                                  "frameborder=\"0\" allowfullscreen></iframe>";
                } else {
                    replacement = "<a href=\"" + url + "\" target=\"_blank\" class=\"link\">" + url + "</a>";
                }
            }
            // Normal link
            else {
                replacement = "<a href=\"" + url + "\" target=\"_blank\" class=\"link\">" + url + "</a>";
            }
            
            // quoteReplacement is needed because a URL may contain '$' or '\', which
            // appendReplacement would otherwise treat as group references or escapes.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last URL, or the whole string when no URL matched.
        matcher.appendTail(sb);
        
        return sb.toString();
    }

    /**
     * YouTube video ID'sini URL'den çıkar
     */
    private String extractYoutubeId(String url) {
        // Takes the first match only; an ID longer than 11 allowed characters is cut to its first
        // 11.
        Pattern pattern = Pattern.compile("(?:youtube\\.com/watch\\?v=|youtu\\.be/)([a-zA-Z0-9_-]{11})");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * CSS stilleri
     */
    private String getTranscriptCss() {
        // A Java text block, which the compiler strips of the common leading indentation before
        // the CSS is placed inside the style tag.
        return """
            * { margin: 0; padding: 0; box-sizing: border-box; }
            body {
                font-family: 'Segoe UI', system-ui, sans-serif;
                background: linear-gradient(135deg, #1a1a2e 0%, #16213e 50%, #0f3460 100%);
                min-height: 100vh;
                color: #e4e4e7;
            }
            .container {
                max-width: 900px;
                margin: 0 auto;
                padding: 20px;
            }
            .header {
                background: rgba(255,255,255,0.05);
                backdrop-filter: blur(10px);
                border-radius: 16px;
                padding: 24px;
                margin-bottom: 24px;
                border: 1px solid rgba(255,255,255,0.1);
            }
            .header h1 {
                font-size: 1.8rem;
                margin-bottom: 12px;
                background: linear-gradient(90deg, #00d4ff, #7c3aed);
                -webkit-background-clip: text;
                -webkit-text-fill-color: transparent;
            }
            .ticket-info {
                display: flex;
                gap: 16px;
                flex-wrap: wrap;
            }
            .badge {
                background: rgba(34, 197, 94, 0.2);
                color: #22c55e;
                padding: 4px 12px;
                border-radius: 20px;
                font-size: 0.85rem;
                font-weight: 500;
            }
            .date, .player {
                color: #a1a1aa;
                font-size: 0.9rem;
            }
            .messages {
                display: flex;
                flex-direction: column;
                gap: 12px;
            }
            .message {
                display: flex;
                gap: 12px;
                background: rgba(255,255,255,0.03);
                padding: 16px;
                border-radius: 12px;
                border: 1px solid rgba(255,255,255,0.05);
                transition: background 0.2s;
            }
            .message:hover {
                background: rgba(255,255,255,0.06);
            }
            .message.admin {
                background: rgba(124, 58, 237, 0.1);
                border-left: 3px solid #7c3aed;
            }
            .avatar {
                width: 48px;
                height: 48px;
                border-radius: 50%;
                flex-shrink: 0;
            }
            .message-content {
                flex: 1;
                min-width: 0;
            }
            .message-header {
                display: flex;
                align-items: center;
                gap: 8px;
                margin-bottom: 4px;
            }
            .author {
                font-weight: 600;
                color: #fafafa;
            }
            .admin-name {
                color: #a78bfa;
            }
            .admin-badge {
                background: #7c3aed;
                color: white;
                padding: 2px 8px;
                border-radius: 4px;
                font-size: 0.7rem;
                font-weight: 700;
            }
            .timestamp {
                color: #71717a;
                font-size: 0.8rem;
                margin-left: auto;
            }
            .text {
                color: #d4d4d8;
                line-height: 1.5;
                word-wrap: break-word;
            }
            .text .link {
                color: #60a5fa;
                text-decoration: none;
            }
            .text .link:hover {
                text-decoration: underline;
            }
            .media-image {
                max-width: 100%;
                max-height: 300px;
                border-radius: 8px;
                margin-top: 8px;
                cursor: pointer;
            }
            .media-video {
                max-width: 100%;
                max-height: 300px;
                border-radius: 8px;
                margin-top: 8px;
            }
            .youtube-embed {
                width: 100%;
                max-width: 560px;
                height: 315px;
                border-radius: 8px;
                margin-top: 8px;
            }
            .mention {
                background: rgba(88, 101, 242, 0.3);
                color: #7289da;
                padding: 0 4px;
                border-radius: 3px;
                font-weight: 500;
            }
            .footer {
                margin-top: 24px;
                text-align: center;
                color: #71717a;
                font-size: 0.85rem;
            }
            .footer p {
                margin: 4px 0;
            }
            @media (max-width: 600px) {
                .container { padding: 12px; }
                .header h1 { font-size: 1.4rem; }
                .message { padding: 12px; }
                .avatar { width: 40px; height: 40px; }
                .youtube-embed { height: 200px; }
            }
            """;
    }

    /**
     * HTML escape
     */
    private String escapeHtml(String text) {
        // Null becomes an empty string so callers can pass optional values straight through.
        if (text == null) return "";
        // "&" is replaced first; doing it later would turn the "&" of the entities produced by the
        // other replacements into "&amp;".
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    /**
     * Güvenli token oluştur
     */
    private String generateToken(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is chosen independently and uniformly, since SecureRandom.nextInt(62)
            // returns a value from 0 to 61.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Transcript URL oluştur
     */
    public String getTranscriptUrl(String token) {
        // Falls back to a local address on port 8082 when transcript.base_url is not set.
        String baseUrl = plugin.getConfig().getString("transcript.base_url", 
                "http://localhost:8082");
        
        // Eğer localhost ise sunucu IP'si ile değiştir
        if (baseUrl.contains("localhost")) {
            String serverIp = plugin.getServerIp();
            baseUrl = baseUrl.replace("localhost", serverIp);
        }
        
        // The result has the form <base>/transcript/<token>.
        return baseUrl + "/transcript/" + token;
    }

    // --- Token Yönetimi ---

    private void loadTokens() {
        // A missing file or a missing "tokens" section leaves the map empty.
        if (!transcriptsFile.exists()) return;
        
        FileConfiguration config = YamlConfiguration.loadConfiguration(transcriptsFile);
        if (!config.contains("tokens")) return;
        
        // getKeys(false) returns only the direct children, which are the token strings themselves.
        for (String token : config.getConfigurationSection("tokens").getKeys(false)) {
            // A missing report_id reads as 0, and a missing expires_at reads as 0 millis, which is
            // long past, so such a token is rejected on its first check.
            int reportId = config.getInt("tokens." + token + ".report_id");
            long expiryMillis = config.getLong("tokens." + token + ".expires_at");
            // Expiry is stored as epoch milliseconds, the same unit saveTokens writes.
            tokens.put(token, new TranscriptToken(reportId, Instant.ofEpochMilli(expiryMillis)));
        }
    }

    public void saveTokens() {
        // A fresh configuration is built instead of loading the file, so tokens removed from the
        // map also disappear from the file.
        FileConfiguration config = new YamlConfiguration();
        
        for (Map.Entry<String, TranscriptToken> entry : tokens.entrySet()) {
            String path = "tokens." + entry.getKey();
            config.set(path + ".report_id", entry.getValue().reportId);
            config.set(path + ".expires_at", entry.getValue().expiresAt.toEpochMilli());
        }
        
        try {
            config.save(transcriptsFile);
        } catch (IOException e) {
            // A failed write is only logged; the in-memory map stays authoritative until the next
            // successful save.
            plugin.getLogger().warning("Transcript token'lar\u0131 kaydedilemedi: " + e.getMessage());
        }
    }

    /**
     * Süresi dolmuş token'ları temizle
     */
    public void cleanupExpiredTokens() {
        Instant now = Instant.now();
        // removeIf on the entry-set view removes the entries from the map itself; the same strict
        // isAfter test as validateToken is used.
        tokens.entrySet().removeIf(e -> now.isAfter(e.getValue().expiresAt));
        // Rewrites the file even when nothing was removed.
        saveTokens();
    }

    /**
     * Immutable pair of report ID and expiry instant, shared by the map and the YAML load and save
     * code.
     */
    private static class TranscriptToken {
        final int reportId;
        final Instant expiresAt;

        TranscriptToken(int reportId, Instant expiresAt) {
            this.reportId = reportId;
            this.expiresAt = expiresAt;
        }
    }
}
