/*
 * Holds Discord work until the bot is connected: add only enqueues a Runnable, and a repeating
 * asynchronous Bukkit timer started by the constructor drains the queue. On each tick the timer
 * requires DiscordManager's JDA to exist and report CONNECTED, claims the shared isProcessing
 * flag, then runs up to five tasks on the timer thread. If any of these checks fails, tasks stay
 * queued in their original order.
 */
package com.belrerio.discord;

import com.belrerio.core.DiscordLinkPlugin;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dv8tion.jda.api.JDA;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Discord'a istek göndermek için kuyruk sistemini yöneten sınıf
 */
public class DiscordQueue {
    
    private final DiscordLinkPlugin plugin;
    private final DiscordManager discordManager;
    private final Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean isProcessing = new AtomicBoolean(false);
    
    public DiscordQueue(DiscordLinkPlugin plugin, DiscordManager discordManager) {
        this.plugin = plugin;
        this.discordManager = discordManager;
        startQueueWorker();
    }
    
    /**
     * Kuyruğa görev ekler
     */
    public void add(Runnable task) {
        taskQueue.add(task);
    }
    
    /**
     * Kuyruk işleyicisini başlatır
     */
    private void startQueueWorker() {
        // Delay and period are both 20 ticks, so draining starts about one second after
        // construction and repeats roughly every second.
        new BukkitRunnable() {
            @Override
            public void run() {
                processQueue();
            }
        }.runTaskTimerAsynchronously(plugin, 20, 20); // Her saniye kontrol et
    }
    
    /**
     * Kuyruktaki görevleri işler
     */
    private void processQueue() {
        // A cycle is skipped while the previous one, possibly on another thread, is still draining
        // the queue.
        if (isProcessing.get()) {
            return;
        }
        
        JDA jda = discordManager.getJda();
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) {
            return;
        }
        
        // The earlier get() is only a cheap early exit; this compare-and-set is what ensures a
        // single drainer if two ticks race past it.
        if (!isProcessing.compareAndSet(false, true)) {
            return;
        }
        int processed = 0;
        int maxPerCycle = 5; // Her döngüde maksimum işlenecek görev sayısı
        
        try {
            while (!taskQueue.isEmpty() && processed < maxPerCycle) {
                Runnable task = taskQueue.poll();
                if (task != null) {
                    try {
                        task.run();
                        // Failed tasks don't count toward the limit of five, so one cycle may poll
                        // past many failures before stopping.
                        processed++;
                    } catch (Exception e) {
                        plugin.getLogger().warning("Kuyruktaki görev çalıştırılırken hata: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            // Reset in finally so an Error escaping a task cannot leave the flag stuck at true and
            // stall every later cycle.
            isProcessing.set(false);
        }
    }
    
    /**
     * Kuyruk boyutunu döndürür
     */
    public int getQueueSize() {
        return taskQueue.size();
    }
}
