// Stand-in for Bukkit's org.bukkit.event.player.PlayerTeleportEvent (its own handlers, apart from moves).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    /**
     * Bukkit's TeleportCause has more values than these, END_GATEWAY among them.
     */
    public enum TeleportCause { COMMAND, PLUGIN, ENDER_PEARL, NETHER_PORTAL, END_PORTAL, SPECTATE, UNKNOWN }

    private static final HandlerList GESTORI = new HandlerList();

    public PlayerTeleportEvent(Player p, Location da, Location a) { super(p, da, a); }

    public static HandlerList getHandlerList() { return GESTORI; }
}
