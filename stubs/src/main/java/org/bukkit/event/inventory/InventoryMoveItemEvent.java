// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryMoveItemEvent: a hopper or container moving a stack.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory da, verso;
    private ItemStack oggetto;

    public InventoryMoveItemEvent(Inventory da, ItemStack oggetto, Inventory verso) {
        this.da = da; this.oggetto = oggetto; this.verso = verso;
    }

    public Inventory getSource() { return da; }
    public Inventory getDestination() { return verso; }
    public ItemStack getItem() { return oggetto.clone(); }
    public void setItem(ItemStack i) { oggetto = i.clone(); }
}
