// Stand-in for Bukkit's org.bukkit.scheduler.BukkitTask: a scheduled piece of work that can be cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final int id;
    final Plugin plugin;
    final Runnable lavoro;
    final long periodo;
    long quando;
    final long ordine;
    private volatile boolean annullato;

    BukkitTask(int id, Plugin plugin, Runnable lavoro, long quando, long periodo, long ordine) {
        this.id = id; this.plugin = plugin; this.lavoro = lavoro; this.quando = quando;
        this.periodo = periodo; this.ordine = ordine;
    }

    public boolean isCancelled() { return annullato; }
    public void cancel() { annullato = true; }
}
