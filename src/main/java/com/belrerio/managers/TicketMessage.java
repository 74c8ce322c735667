/*
 * Holds one ticket message: author name, author id, avatar URL, text, an admin flag and a time,
 * all in final fields set by either constructor and read through plain getters.
 */
package com.belrerio.managers;

import java.time.Instant;

/**
 * Ticket mesajı model sınıfı.
 */
public class TicketMessage {
    private final String authorName;
    private final String authorId;
    private final String avatarUrl;
    private final String content;
    private final Instant timestamp;
    private final boolean isAdmin;
    
    /**
     * Stamps the message with Instant.now(), so its time is the moment this object is built.
     */
    public TicketMessage(String authorName, String authorId, String avatarUrl, 
                        String content, boolean isAdmin) {
        this.authorName = authorName;
        this.authorId = authorId;
        this.avatarUrl = avatarUrl;
        this.content = content;
        this.timestamp = Instant.now();
        this.isAdmin = isAdmin;
    }
    
    /**
     * Uses the caller's timestamp exactly as given, with no null check.
     */
    public TicketMessage(String authorName, String authorId, String avatarUrl, 
                        String content, boolean isAdmin, Instant timestamp) {
        this.authorName = authorName;
        this.authorId = authorId;
        this.avatarUrl = avatarUrl;
        this.content = content;
        this.timestamp = timestamp;
        this.isAdmin = isAdmin;
    }
    
    public String getAuthorName() { return authorName; }
    public String getAuthorId() { return authorId; }
    public String getAvatarUrl() { return avatarUrl; }
    public String getContent() { return content; }
    public Instant getTimestamp() { return timestamp; }
    public boolean isAdmin() { return isAdmin; }
}
