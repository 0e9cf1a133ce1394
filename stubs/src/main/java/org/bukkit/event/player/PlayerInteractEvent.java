// Stand-in for Bukkit's org.bukkit.event.player.PlayerInteractEvent: a click in the air with the held item.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action azione;
    private final ItemStack oggetto;

    public PlayerInteractEvent(Player p, Action azione, ItemStack oggetto) { super(p); this.azione = azione; this.oggetto = oggetto; }

    public Action getAction() { return azione; }
    public ItemStack getItem() { return oggetto; }
}
