// Stand-in for Bukkit's org.bukkit.event.player.PlayerItemHeldEvent: another hotbar slot selected.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private final int prima, dopo;

    public PlayerItemHeldEvent(Player p, int prima, int dopo) { super(p); this.prima = prima; this.dopo = dopo; }

    public int getPreviousSlot() { return prima; }
    public int getNewSlot() { return dopo; }
}
