// Stand-in for Bukkit's org.bukkit.event.player.PlayerInteractEntityEvent: a right click on an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList GESTORI = new HandlerList();
    private final Entity cliccata;
    private final EquipmentSlot mano;

    public PlayerInteractEntityEvent(Player p, Entity cliccata, EquipmentSlot mano) {
        super(p); this.cliccata = cliccata; this.mano = mano;
    }

    public Entity getRightClicked() { return cliccata; }
    public EquipmentSlot getHand() { return mano; }
    public static HandlerList getHandlerList() { return GESTORI; }
}
