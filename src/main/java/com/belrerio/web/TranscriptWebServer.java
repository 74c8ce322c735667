/*
 * Serves report transcripts as HTML over an embedded HTTP server that begins listening as soon as
 * it is constructed. A request to /transcript/<token> is checked through the TranscriptManager,
 * which maps the token to a report ID. The report is then fetched from the report manager and
 * rendered to HTML by the transcript manager. / and /health answer with a plain status line, other
 * paths get a styled 404 page, and every response carries an open CORS header.
 */
package com.belrerio.web;

import com.belrerio.core.DiscordLinkPlugin;
import com.belrerio.managers.Report;
import com.belrerio.managers.TranscriptManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

/**
 * HTTP sunucusu aracılığıyla ticket transcriptlerini web sitesinde göstermek için.
 */
public class TranscriptWebServer extends NanoHTTPD {

    private final DiscordLinkPlugin plugin;
    /**
     * Captured once at construction, so the plugin's transcript manager must exist before this
     * server is created.
     */
    private final TranscriptManager transcriptManager;

    public TranscriptWebServer(DiscordLinkPlugin plugin, int port) throws IOException {
        super(port);
        this.plugin = plugin;
        this.transcriptManager = plugin.getTranscriptManager();
        // Starting inside the constructor means a port that cannot be bound raises IOException to
        // the creator; false asks NanoHTTPD for non-daemon threads.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        plugin.getLogger().info("Transcript web sunucusu port " + port + "'de başlatıldı!");
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Response response;

        if (uri.startsWith("/transcript/")) {
            response = handleTranscript(uri);
        } else if (uri.equals("/") || uri.equals("/health")) {
            response = newFixedLengthResponse(Response.Status.OK, "text/plain", "Transcript Server Active");
        } else {
            response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", getNotFoundHtml());
        }

        // CORS
        response.addHeader("Access-Control-Allow-Origin", "*");
        // Every branch above assigns response, so the wildcard CORS header added just before this
        // return reaches transcript, health and 404 replies alike.
        return response;
    }

    private Response handleTranscript(String uri) {
        // URL formatı: /transcript/{security_token}
        String token = uri.substring("/transcript/".length());

        // Everything after the prefix is taken as the token, including further slashes;
        // /transcript/ with nothing after it is rejected here with 400.
        if (token.isEmpty()) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html", getErrorHtml("Geçersiz İstek", "Token belirtilmedi."));
        }

        // Token ile ticket ID'yi bul
        Integer reportId = transcriptManager.validateToken(token);
        // A token the manager rejects gives 403. This is kept apart from the 404 used when the
        // token is valid but its report is gone.
        if (reportId == null) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/html", getErrorHtml("Erişim Reddedildi", "Bu transcript bağlantısı geçersiz veya süresi dolmuş."));
        }

        // Raporu bul
        Report report = plugin.getReportManager().getReport(reportId);
        if (report == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", getErrorHtml("Bulunamadı", "Bu ticket bulunamadı."));
        }

        // Transcript HTML'ini oluştur
        String html = transcriptManager.generateTranscriptHtml(report);
        return newFixedLengthResponse(Response.Status.OK, "text/html", html);
    }

    private String getErrorHtml(String title, String message) {
        // CSS percentages are written as %% because formatted treats the whole block as a format
        // string. The title fills both the tab title and the heading, so it is passed twice.
        return """
            <!DOCTYPE html>
            <html lang="tr">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>%s - CDiscord</title>
                <style>
                    * { margin: 0; padding: 0; box-sizing: border-box; }
                    body {
                        font-family: 'Segoe UI', system-ui, sans-serif;
                        background: linear-gradient(135deg, #1a1a2e 0%%, #16213e 50%%, #0f3460 100%%);
                        min-height: 100vh;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        color: #e4e4e7;
                    }
                    .error-box {
                        background: rgba(255,255,255,0.05);
                        backdrop-filter: blur(10px);
                        border-radius: 16px;
                        padding: 40px;
                        text-align: center;
                        border: 1px solid rgba(239, 68, 68, 0.3);
                        max-width: 400px;
                    }
                    .error-icon {
                        font-size: 4rem;
                        margin-bottom: 16px;
                    }
                    h1 {
                        color: #ef4444;
                        margin-bottom: 12px;
                        font-size: 1.5rem;
                    }
                    p {
                        color: #a1a1aa;
                        line-height: 1.6;
                    }
                </style>
            </head>
            <body>
                <div class="error-box">
                    <div class="error-icon">⚠️</div>
                    <h1>%s</h1>
                    <p>%s</p>
                </div>
            </body>
            </html>
            """.formatted(title, title, message);
    }

    private String getNotFoundHtml() {
        // Reuses the error layout for any path the router does not know.
        return getErrorHtml("Sayfa Bulunamadı", "Aradığınız sayfa mevcut değil.");
    }

    public void stopServer() {
        // stop closes the listening socket, and the log line follows it.
        this.stop();
        plugin.getLogger().info("Transcript web sunucusu durduruldu.");
    }
}
