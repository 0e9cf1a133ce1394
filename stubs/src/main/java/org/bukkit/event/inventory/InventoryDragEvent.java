// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryDragEvent: the cursor's stack spread over slots.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Only the old cursor is kept, without Bukkit's new items and dragged slots.
 */
public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final ItemStack vecchio;

    public InventoryDragEvent(InventoryView view, ItemStack vecchio) { super(view); this.vecchio = vecchio; }

    public ItemStack getOldCursor() { return vecchio.clone(); }
}
