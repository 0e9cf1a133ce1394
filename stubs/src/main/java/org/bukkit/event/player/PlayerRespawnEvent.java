// Stand-in for Bukkit's org.bukkit.event.player.PlayerRespawnEvent.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private final Location dove;

    public PlayerRespawnEvent(Player p, Location dove) { super(p); this.dove = dove; }

    /**
     * Nothing here changes the location; Bukkit's event also offers setRespawnLocation.
     */
    public Location getRespawnLocation() { return dove; }
}
