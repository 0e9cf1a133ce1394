// Stand-in for Bukkit's org.bukkit.event.player.PlayerInteractEntityEvent: a right click on an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList GESTORI = new HandlerList();
    private final EquipmentSlot mano;

    /**
     * No clicked entity is held, unlike Bukkit's, which has getRightClicked.
     */
    public PlayerInteractEntityEvent(Player p, EquipmentSlot mano) { super(p); this.mano = mano; }

    public EquipmentSlot getHand() { return mano; }
    public static HandlerList getHandlerList() { return GESTORI; }
}
