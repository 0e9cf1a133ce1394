// Stand-in for Bukkit's org.bukkit.event.entity.PlayerDeathEvent: what falls and what is kept.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Not cancellable here, unlike Paper's PlayerDeathEvent.
 */
public class PlayerDeathEvent extends EntityEvent {
    private final List<ItemStack> cadono;
    private final List<ItemStack> restano = new ArrayList<>();

    public PlayerDeathEvent(Player p, List<ItemStack> cadono) { super(p); this.cadono = cadono; }

    @Override public Player getEntity() { return (Player) entity; }
    public Player getPlayer() { return (Player) entity; }
    public List<ItemStack> getDrops() { return cadono; }
    public List<ItemStack> getItemsToKeep() { return restano; }
}
