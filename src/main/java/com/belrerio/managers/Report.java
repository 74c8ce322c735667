/*
 * Holds one support report. The id, player, first message and creation time are fixed when it is
 * built, while the open flag, Discord channel ID, message list and last-sender flag change as
 * ReportManager handles it. A new report starts open, with no channel and no messages.
 */
package com.belrerio.managers;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Report {
    private final int reportId;
    private final UUID playerUuid;
    private final String playerName;
    private final String initialMessage;
    private final Instant createdAt;
    private final List<String> messages;
    private boolean open;
    private String discordChannelId;
    private boolean lastMessageFromAdmin;

    public Report(int reportId, UUID playerUuid, String playerName, String initialMessage) {
        this.reportId = reportId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.initialMessage = initialMessage;
        // Always the construction time, so a report rebuilt from a file gets the time it was
        // loaded.
        this.createdAt = Instant.now();
        this.messages = new ArrayList<>();
        this.open = true;
        this.lastMessageFromAdmin = false;
    }

    public int getReportId() { return reportId; }
    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getInitialMessage() { return initialMessage; }
    public Instant getCreatedAt() { return createdAt; }
    /**
     * Returns the live list, so changes made through it alter the report itself.
     */
    public List<String> getMessages() { return messages; }
    
    public boolean isOpen() { return open; }
    public void setOpen(boolean open) { this.open = open; }
    
    public String getDiscordChannelId() { return discordChannelId; }
    public void setDiscordChannelId(String discordChannelId) { this.discordChannelId = discordChannelId; }
    
    public boolean isLastMessageFromAdmin() { return lastMessageFromAdmin; }
    public void setLastMessageFromAdmin(boolean lastMessageFromAdmin) { this.lastMessageFromAdmin = lastMessageFromAdmin; }
    
    public void addMessage(String message) { this.messages.add(message); }
}
