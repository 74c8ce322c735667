// Stand-in server (host part): the Bukkit scheduler; the main thread ticks 20 times a second, asynchronous tasks run on a thread pool.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs Bukkit-style tasks on its own main thread, which advances a tick counter about every 50 ms.
 * On each tick it takes due tasks from a queue ordered by tick and then id, runs sync tasks on
 * itself, hands async tasks to a daemon pool, and queues repeating tasks again; call and shutdown
 * let the host run code on that thread and stop it.
 */
final class StandInScheduler implements BukkitScheduler {
    private final class Task implements BukkitTask, Runnable {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, boolean sync, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task #" + id + (plugin == null ? "" : " for " + plugin.getName()) + " generated an exception", t);
            }
        }
    }

    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> pending = new PriorityQueue<>(Comparator.<Task>comparingLong(t -> t.nextTick).thenComparingInt(t -> t.id));
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger asyncThreads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Craft Scheduler Thread - " + asyncThreads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private long currentTick;

    StandInScheduler(Logger logger) {
        this.logger = logger;
        mainThread.start();
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            heartbeat();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            else next = System.nanoTime();
        }
    }

    /** One tick: sync tasks that are due run here, async ones go to the pool; repeating ones are queued again. */
    private void heartbeat() {
        List<Task> due = new ArrayList<>();
        synchronized (pending) {
            currentTick++;
            while (!pending.isEmpty() && pending.peek().nextTick <= currentTick) due.add(pending.poll());
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.sync) task.run();
            else pool.execute(task);
            if (task.period <= 0) {
                tasks.remove(task.id);
            } else if (!task.cancelled) {
                synchronized (pending) {
                    task.nextTick = currentTick + task.period;
                    pending.add(task);
                }
            }
        }
    }

    long currentTick() {
        synchronized (pending) {
            return currentTick;
        }
    }

    /**
     * Unlike CraftBukkit, which throws IllegalPluginAccessException for a plugin that is not
     * enabled, this stub schedules the task for any plugin, including null.
     */
    private Task schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        Task task = new Task(plugin, runnable, sync, period);
        tasks.put(task.id, task);
        synchronized (pending) {
            task.nextTick = currentTick + Math.max(1, delay);
            pending.add(task);
        }
        return task;
    }

    /** Runs the call on the main thread (at the next tick) and returns its result. */
    <T> T call(Callable<T> callable) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Runnable run = () -> {
            try {
                result.complete(callable.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        };
        if (Thread.currentThread() == mainThread) run.run();
        else if (running) schedule(null, run, true, 0, 0);
        else throw new IllegalStateException("The server has stopped");
        try {
            return result.join();
        } catch (CompletionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : e;
        }
    }

    /** Stops the main thread after its current tick, then the pool. */
    void shutdown() {
        running = false;
        try {
            if (Thread.currentThread() != mainThread) mainThread.join();
            pool.shutdown();
            if (!pool.awaitTermination(2, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task == null) return;
        task.cancelled = true;
        synchronized (pending) {
            pending.remove(task);
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.values().stream().filter(t -> t.plugin == plugin).toList().forEach(t -> cancelTask(t.id));
    }
}
