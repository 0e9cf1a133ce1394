// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryMoveItemEvent: a hopper or container moving a stack.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final ItemStack oggetto;

    public InventoryMoveItemEvent(ItemStack oggetto) { this.oggetto = oggetto; }

    public ItemStack getItem() { return oggetto.clone(); }
}
