// Stand-in for Bukkit's org.bukkit.event.player.PlayerInteractAtEntityEvent: the same click, at a point of the entity.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    private static final HandlerList GESTORI = new HandlerList();

    public PlayerInteractAtEntityEvent(Player p, EquipmentSlot mano) { super(p, mano); }

    public static HandlerList getHandlerList() { return GESTORI; }
}
