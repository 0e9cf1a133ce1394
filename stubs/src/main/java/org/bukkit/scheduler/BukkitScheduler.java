// Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler: tasks on the main-thread clock, or on other threads.
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final PriorityQueue<BukkitTask> coda = new PriorityQueue<>(
            Comparator.<BukkitTask>comparingLong(t -> t.quando).thenComparingLong(t -> t.ordine));
    private final ExecutorService altrove = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Thread asincrono");
        t.setDaemon(true);
        return t;
    });
    private int prossimoId = 1;
    private long ordine;
    /** Il tick corrente, mosso dal server. */
    private volatile long ora;

    private synchronized BukkitTask metti(Plugin p, Runnable r, long ritardo, long periodo) {
        // Bukkit's server throws IllegalPluginAccessException here rather than
        // IllegalStateException.
        if (!p.isEnabled()) throw new IllegalStateException("Plugin " + p.getName() + " is disabled");
        BukkitTask t = new BukkitTask(prossimoId++, p, r, ora + Math.max(1, ritardo), periodo, ordine++);
        coda.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin p, Runnable r) { return metti(p, r, 1, -1); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long ritardo) { return metti(p, r, ritardo, -1); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long ritardo, long periodo) {
        // Any period below 1 becomes 1 here; Bukkit's server makes 0 into 1 but a negative period
        // into a task that runs once.
        return metti(p, r, ritardo, Math.max(1, periodo));
    }

    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) {
        BukkitTask t;
        // No enabled check, unlike metti; Bukkit's server refuses a disabled plugin here too.
        synchronized (this) { t = new BukkitTask(prossimoId++, p, r, ora, -1, ordine++); }
        altrove.execute(() -> {
            if (t.isCancelled()) return;
            try { r.run(); } catch (Throwable x) { p.getLogger().log(Level.WARNING, "Task asincrono " + t.id, x); }
        });
        return t;
    }

    public synchronized void cancelTasks(Plugin p) {
        for (BukkitTask t : coda) if (t.plugin == p) t.cancel();
        coda.removeIf(t -> t.plugin == p);
    }

    /** Per il server: un tick in più; esegue i compiti giunti a scadenza, nell'ordine. */
    public void tick(long adesso) {
        ora = adesso;
        while (true) {
            BukkitTask t;
            synchronized (this) {
                t = coda.peek();
                if (t == null || t.quando > adesso) return;
                coda.poll();
            }
            if (t.isCancelled()) continue;
            try {
                t.lavoro.run();
            } catch (Throwable x) {
                t.plugin.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.plugin.getName() + " generated an exception", x);
            }
            if (t.periodo > 0 && !t.isCancelled()) {
                synchronized (this) { t.quando = adesso + t.periodo; coda.add(t); }
            }
        }
    }

    /** Per il server, alla fine: aspetta i lavori su altri thread. */
    public void chiudi() {
        altrove.shutdown();
        try { altrove.awaitTermination(10, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
