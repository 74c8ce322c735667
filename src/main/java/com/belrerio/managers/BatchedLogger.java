package com.belrerio.managers;

import com.belrerio.core.DiscordLinkPlugin;

import java.awt.Color;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Optimizes performance by sending multiple small logs as a single embed.
 */
public class BatchedLogger {
    /**
     * Each entry is counted as its length plus one, for the newline added in sendBatchToDiscord.
     * Two 1999-character logs total exactly 4000 and fit, and a third waits. An entry put back
     * goes to the tail, behind logs queued after it. An entry too long for any batch goes alone,
     * cut to the embed's description limit.
     */
    private final DiscordLinkPlugin plugin;
    private final Queue<String> logQueue = new ConcurrentLinkedQueue<>();
    private int taskId = -1;
    
    public BatchedLogger(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
        startBatchTask();
    }
    
    public void log(String message) {
        logQueue.offer(message);
    }
    
    private void startBatchTask() {
        // Run every 5 seconds (100 ticks)
        if (taskId != -1) plugin.getServer().getScheduler().cancelTask(taskId);
        
        // The task runs off the main thread, which is why the queue is a ConcurrentLinkedQueue.
        // log() may be called from any thread while a batch is being drained.
        taskId = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            if (logQueue.isEmpty()) return;
            
            List<String> batch = new ArrayList<>();
            int currentLength = 0;
            String nextLog;
            
            // Collect up to 4000 characters or all available logs
            while ((nextLog = logQueue.poll()) != null) {
                if (!batch.isEmpty() && currentLength + nextLog.length() + 1 > 4000) {
                    // Put it back if it doesn't fit, will try next cycle
                    logQueue.offer(nextLog);
                    break;
                }
                batch.add(nextLog);
                currentLength += nextLog.length() + 1;
            }
            
            if (!batch.isEmpty()) {
                sendBatchToDiscord(batch);
            }
        }, 100L, 100L).getTaskId();
    }
    
    private void sendBatchToDiscord(List<String> batch) {
        net.dv8tion.jda.api.EmbedBuilder eb = new net.dv8tion.jda.api.EmbedBuilder();
        eb.setTitle("📊 Server Logs (Batched)");
        eb.setColor(Color.GRAY);
        eb.setTimestamp(Instant.now());
        
        StringBuilder description = new StringBuilder();
        for (String log : batch) {
            description.append(log).append("\n");
        }
        
        eb.setDescription(description.length() > net.dv8tion.jda.api.entities.MessageEmbed.DESCRIPTION_MAX_LENGTH
                ? description.substring(0, net.dv8tion.jda.api.entities.MessageEmbed.DESCRIPTION_MAX_LENGTH) : description);
        
        plugin.getDiscordManager().sendEventLog(eb);
    }
    
    public void shutdown() {
        // The timer is cancelled before flushing so later timer runs take nothing from the queue.
        // The flush sends everything, in embeds of up to 4000 characters as the timer does.
        if (taskId != -1) plugin.getServer().getScheduler().cancelTask(taskId);
        // Flush remaining synchronously on shutdown
        if (!logQueue.isEmpty()) {
            List<String> remaining = new ArrayList<>();
            int length = 0;
            while(!logQueue.isEmpty()) {
                String nextLog = logQueue.poll();
                if (!remaining.isEmpty() && length + nextLog.length() + 1 > 4000) {
                    sendBatchToDiscord(remaining);
                    remaining = new ArrayList<>();
                    length = 0;
                }
                remaining.add(nextLog);
                length += nextLog.length() + 1;
            }
            sendBatchToDiscord(remaining);
        }
    }
}
