package com.belrerio.managers;

import com.belrerio.core.DiscordLinkPlugin;

import fr.mrmicky.fastboard.FastBoard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Keeps each player's board, the report they watch and their hidden flag, plus a reverse index
 * from report to watchers; addWatcher and removeWatcher keep playerReportId and reportWatchers in
 * step.
 */
public class ReportScoreboard {

    private final DiscordLinkPlugin plugin;
    // Oyuncu UUID'sine göre scoreboard'lar
    private final Map<UUID, FastBoard> playerBoards = new HashMap<>();
    // Oyuncunun şu an bakmakta olduğu raporu takip et
    private final Map<UUID, Integer> playerReportId = new HashMap<>();
    // Gizlenen scoreboard'lar
    private final Set<UUID> hiddenBoards = new HashSet<>();
    // Raporu izleyen oyuncuları takip et (Admin vs hepsi)
    private final Map<Integer, Set<UUID>> reportWatchers = new HashMap<>();

    public ReportScoreboard(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Scoreboard'u gösterir.
     */
    public void showScoreboard(Player player, int reportId) {
        showScoreboard(player, reportId, false);
    }

    /**
     * Scoreboard'u gösterir (Gizlenmiş olsa bile zorla gösterme opsiyonu).
     */
    public void showScoreboard(Player player, int reportId, boolean force) {
        if (player == null || !player.isOnline())
            return;

        // Kullanıcı gizlemişse ve zorlama yoksa gösterme
        if (!force && hiddenBoards.contains(player.getUniqueId())) {
            return;
        }

        // Gösterilecekse gizli listesinden çıkar
        if (force)
            hiddenBoards.remove(player.getUniqueId());

        Report report = plugin.getReportManager().getReport(reportId);
        if (report == null)
            return;

        // Scoreboard oluştur
        FastBoard board = playerBoards.computeIfAbsent(player.getUniqueId(), k -> new FastBoard(player));

        // Takip değişikliklerini yönet
        UUID uuid = player.getUniqueId();
        Integer oldReportId = playerReportId.get(uuid);
        // Leaves the old report's watcher set first, so refreshes of the previous report no longer
        // redraw this player's board.
        if (oldReportId != null && oldReportId != reportId) {
            removeWatcher(oldReportId, uuid);
        }
        playerReportId.put(uuid, reportId);
        addWatcher(reportId, uuid);

        board.updateTitle("§6● §bRapor #" + reportId + " §6●");

        // Bilgi satırları
        // Altbilgi (Sabit)
        List<String> footers = Arrays.asList(
                "",
                "§c⏹ §f/raporkapat",
                "§e✏ §f/rapor <mesaj>");

        // Saha 1 ve 2: Başlık + Şikayet (max 4 satır)
        List<String> headers = new ArrayList<>();

        // Şikayeti sarmala (Header ve Complaint)
        headers.add("§6📋 " + report.getPlayerName() + " Şikayeti:");
        headers.addAll(getWrappedLines(report.getInitialMessage(), 30, "§f  "));

        // Eğer header 4 satırı geçerse kırp (Max 4 satır garantisi)
        if (headers.size() > 4) {
            // subList is a view, so the set call writes into it; the fourth line gets "..." to
            // show the complaint was cut.
            headers = headers.subList(0, 4);
            headers.set(3, headers.get(3) + "...");
        }

        // Saha 3: Başlık
        List<String> messageHeader = Arrays.asList("", "§a💬 Mesajlar:");

        // The board holds 15 lines in all; for example 3 footer lines, a 2-line header and 2
        // message-title lines leave 8 lines, and a full 4-line header leaves 6.
        int availableLinesForMessages = 15 - footers.size() - headers.size() - messageHeader.size();

        // Saha 4: Mesajlar (Tarihçe) - Alttan doldurarak
        LinkedList<String> messageLines = new LinkedList<>();
        List<String> messages = report.getMessages();

        // Walks from the newest message back, adding each one to the front, so the lines stay in
        // time order with the newest at the bottom; the first message that does not fit ends the
        // loop even if an older, shorter one would fit.
        for (int i = messages.size() - 1; i >= 0; i--) {
            List<String> wrapped = getWrappedLines(messages.get(i), 30, "");
            if (messageLines.size() + wrapped.size() <= availableLinesForMessages) {
                for (int j = wrapped.size() - 1; j >= 0; j--) {
                    messageLines.addFirst(wrapped.get(j));
                }
            } else {
                // Sığmıyor. Eğer listemiz hiç boşsa (yani en alttaki mesaj tek başına bile
                // büyükse) onu sığdıracak kadar bir kısmını al.
                if (messageLines.isEmpty() && availableLinesForMessages > 0) {
                    // Keeps only the last lines of a newest message that is too long by itself, so
                    // its end stays visible.
                    int startIndex = Math.max(0, wrapped.size() - availableLinesForMessages);
                    for (int j = wrapped.size() - 1; j >= startIndex; j--) {
                        messageLines.addFirst(wrapped.get(j));
                    }
                }
                break;
            }
        }

        // Tüm satırları birleştir
        List<String> finalLines = new ArrayList<>();
        finalLines.addAll(headers);
        // The "Mesajlar" title appears only when the report has at least one message.
        if (!messageLines.isEmpty() || !messages.isEmpty()) {
            finalLines.addAll(messageHeader);
            finalLines.addAll(messageLines);
        }
        finalLines.addAll(footers);

        board.updateLines(finalLines);
    }

    /**
     * Three cases: nothing watched (show the player's own active report if any), hidden (show it
     * again), or shown (hide it and fall back to the player's own open report).
     */
    public void toggleScoreboard(Player player) {
        UUID uuid = player.getUniqueId();
        Integer reportId = playerReportId.get(uuid);

        // Eğer ekranda bir rapor verisi yoksa (hiç açmamışsa veya kapalıysa)
        if (reportId == null) {
            // Aktif raporu var mı bak
            Report active = plugin.getReportManager().getPlayerActiveReport(uuid);
            if (active != null) {
                hiddenBoards.remove(uuid);
                showScoreboard(player, active.getReportId(), true);
                player.sendMessage(plugin.getMessageManager().getMessage("scoreboard.shown"));
            } else {
                player.sendMessage(plugin.getMessageManager().getMessage("report.no_active"));
            }
            return;
        }

        // Bir rapor takip ediliyor (veya edilebiliyordu)
        if (hiddenBoards.contains(uuid)) {
            // Kullanıcı gizlemişti, şimdi göster
            hiddenBoards.remove(uuid);
            // Zorla göster (çünkü veri zaten bellekte var, direkt update ederiz)
            showScoreboard(player, reportId, true);
            player.sendMessage(plugin.getMessageManager().getMessage("scoreboard.shown"));
        } else {
            // Ekranda görünüyor, şimdi gizle
            hiddenBoards.add(uuid);

            // The board is deleted and dropped from the map, so the next show builds a new
            // FastBoard.
            FastBoard board = playerBoards.remove(uuid);
            if (board != null && !board.isDeleted())
                board.delete();

            // Takipten çıkar (Refresh'lerde güncellenmemesi için)
            removeWatcher(reportId, uuid);
            playerReportId.remove(uuid);

            player.sendMessage(plugin.getMessageManager().getMessage("scoreboard.hidden"));

            // Eğer kullanıcı gizlediği rapor kendisine ait değilse (yani admin izlerken
            // gizlediyse)
            // Ve kendisine ait aktif bir raporu varsa, ona geç.
            // Eğer kendisine ait bir raporu yoksa NULL kalsın (başkasına kaydırma).

            Report ownReport = plugin.getReportManager().getPlayerActiveReport(uuid);
            // Only switches when the hidden report is not the player's own open report; otherwise
            // the player stays hidden with no report.
            if (ownReport != null && ownReport.isOpen() && ownReport.getReportId() != reportId) {
                hiddenBoards.remove(uuid);
                showScoreboard(player, ownReport.getReportId(), true);
            }
        }
    }

    /**
     * Leaves hiddenBoards untouched, so a player who hid the board stays hidden afterwards.
     */
    public void hideScoreboard(Player player) {
        UUID uuid = player.getUniqueId();

        // Takipten çıkar
        Integer reportId = playerReportId.remove(uuid);
        if (reportId != null) {
            removeWatcher(reportId, uuid);
        }

        FastBoard board = playerBoards.remove(uuid);
        if (board != null && !board.isDeleted()) {
            board.delete();
        }
    }

    public Integer getWatchingReportId(UUID uuid) {
        return playerReportId.get(uuid);
    }

    public void refreshWatchers(int reportId) {
        Set<UUID> watchers = reportWatchers.get(reportId);
        if (watchers == null || watchers.isEmpty())
            return;

        // Kopyasını al çünkü iterate ederken modification olabilir (örn: gizleme)
        for (UUID uuid : new ArrayList<>(watchers)) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                // Force update
                showScoreboard(p, reportId, true);
            }
        }
    }

    /**
     * Hides the board of every online watcher whose active report is not this one; the report's
     * owner keeps theirs, and offline watchers are skipped.
     */
    public void cleanAdminWatching(int reportId) {
        Set<UUID> watchers = reportWatchers.get(reportId);
        if (watchers == null || watchers.isEmpty())
            return;

        for (UUID uuid : new ArrayList<>(watchers)) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                // Eğer bu oyuncunun aktif raporu bu rapor değilse (yani izleyiciyse), silsin
                Report playerReport = plugin.getReportManager().getPlayerActiveReport(uuid);
                if (playerReport == null || playerReport.getReportId() != reportId) {
                    // Bu bir izleyici, tablosunu sil
                    hideScoreboard(p);
                }
            }
        }
    }

    public void handlePlayerQuit(Player player) {
        hideScoreboard(player);
    }

    /**
     * Not forced, so a player who hid the board before leaving does not get it back on join.
     */
    public void handlePlayerJoin(Player player) {
        Report report = plugin.getReportManager().getPlayerActiveReport(player.getUniqueId());
        if (report != null && report.isOpen()) {
            showScoreboard(player, report.getReportId());
        }
    }

    public void cleanup() {
        for (FastBoard board : playerBoards.values()) {
            if (!board.isDeleted()) {
                board.delete();
            }
        }
        playerBoards.clear();
        playerReportId.clear();
        hiddenBoards.clear();
        reportWatchers.clear();
    }

    /**
     * Updates tracking only; nothing is drawn until showScoreboard is called.
     */
    public void setPlayerReportId(UUID uuid, int reportId) {
        Integer oldReportId = playerReportId.get(uuid);
        if (oldReportId != null && oldReportId != reportId) {
            removeWatcher(oldReportId, uuid);
        }
        playerReportId.put(uuid, reportId);
        addWatcher(reportId, uuid);
    }

    private void addWatcher(int reportId, UUID uuid) {
        reportWatchers.computeIfAbsent(reportId, k -> new HashSet<>()).add(uuid);
    }

    /**
     * Empty sets are dropped, so a report with no watchers has no entry and refreshWatchers
     * returns early.
     */
    private void removeWatcher(int reportId, UUID uuid) {
        Set<UUID> watchers = reportWatchers.get(reportId);
        if (watchers != null) {
            watchers.remove(uuid);
            if (watchers.isEmpty()) {
                reportWatchers.remove(reportId);
            }
        }
    }

    /**
     * Splits at the last space at or before limit if it lies past limit/2, otherwise cuts hard at
     * limit; with limit 30 and the last space at index 12, the cut is at 30. The prefix is not
     * counted in the limit.
     */
    private List<String> getWrappedLines(String text, int limit, String prefix) {
        List<String> result = new ArrayList<>();
        if (text == null || text.isEmpty())
            return result;

        while (text.length() > limit) {
            int splitPoint = limit;
            int lastSpace = text.lastIndexOf(' ', limit);
            if (lastSpace > limit / 2) {
                splitPoint = lastSpace;
            }
            result.add(prefix + text.substring(0, splitPoint).trim());
            text = text.substring(splitPoint).trim();
            // After 10 lines the rest of the text is added as one last line, however long it is.
            if (result.size() >= 10)
                break; // Aşırı uzun mesajlarda döngüyü kır (güvenlik)
        }
        if (!text.isEmpty()) {
            result.add(prefix + text);
        }
        return result;
    }
}
