// Stand-in for Bukkit's org.bukkit.event.player.PlayerInteractEvent: a click in the air with the held item.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action azione;
    private final ItemStack oggetto;
    private final EquipmentSlot mano;

    public PlayerInteractEvent(Player p, Action azione, ItemStack oggetto, EquipmentSlot mano) {
        super(p); this.azione = azione; this.oggetto = oggetto; this.mano = mano;
    }

    public Action getAction() { return azione; }
    public ItemStack getItem() { return oggetto; }
    public boolean hasItem() { return oggetto != null; }
    public EquipmentSlot getHand() { return mano; }
}
