// Stand-in for Bukkit's org.bukkit.event.player.PlayerMoveEvent.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList GESTORI = new HandlerList();
    private final Location da;
    private final Location a;

    /**
     * The places are fixed here, since Bukkit's setFrom and setTo are absent.
     */
    public PlayerMoveEvent(Player p, Location da, Location a) { super(p); this.da = da; this.a = a; }

    public Location getFrom() { return da; }
    public Location getTo() { return a; }
    public static HandlerList getHandlerList() { return GESTORI; }
}
