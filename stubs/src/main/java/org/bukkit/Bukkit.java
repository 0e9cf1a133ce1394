// Stand-in for Bukkit's org.bukkit.Bukkit: the static door to the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private Bukkit() {}

    private static controfigura.Server s() { return controfigura.Server.get(); }

    public static PluginManager getPluginManager() { return s().getPluginManager(); }
    public static BukkitScheduler getScheduler() { return s().getScheduler(); }
    public static CommandMap getCommandMap() { return s().getCommandMap(); }
    public static ConsoleCommandSender getConsoleSender() { return s().console; }
    public static Collection<? extends Player> getOnlinePlayers() { return s().online(); }
    public static Player getPlayer(UUID id) { return s().giocatore(id); }
    /** Per nome esatto o, come Bukkit, per il primo nome che comincia così. */
    public static Player getPlayer(String nome) { return s().giocatore(nome, false); }
    public static Player getPlayerExact(String nome) { return s().giocatore(nome, true); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return new OfflinePlayer(s().nomeNoto(id)); }
    public static World getWorld(String nome) { return s().mondo(nome, false); }
    public static int getCurrentTick() { return s().getCurrentTick(); }
    public static boolean isPrimaryThread() { return s().principale(); }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(org.bukkit.event.inventory.InventoryType.CHEST, size, holder, title);
    }
}
