// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryDragEvent: the cursor's stack spread over slots.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final ItemStack vecchio;
    private ItemStack cursore;
    private final Map<Integer, ItemStack> nuovi;

    public InventoryDragEvent(InventoryView view, ItemStack cursore, ItemStack vecchio, Map<Integer, ItemStack> nuovi) {
        super(view); this.cursore = cursore; this.vecchio = vecchio; this.nuovi = nuovi;
    }

    public HumanEntity getWhoClicked() { return chi(); }
    public ItemStack getOldCursor() { return vecchio.clone(); }
    public ItemStack getCursor() { return cursore; }
    public void setCursor(ItemStack i) { cursore = i; }
    public Map<Integer, ItemStack> getNewItems() { return nuovi; }
    public Set<Integer> getRawSlots() { return nuovi.keySet(); }
}
