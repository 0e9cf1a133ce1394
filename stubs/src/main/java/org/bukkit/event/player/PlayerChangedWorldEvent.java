// Stand-in for Bukkit's org.bukkit.event.player.PlayerChangedWorldEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    /**
     * Lacks Bukkit's getFrom, the world that was left.
     */
    public PlayerChangedWorldEvent(Player p) { super(p); }
}
