// Stand-in for Bukkit's org.bukkit.Server: what a plugin reaches through getServer().
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
}
