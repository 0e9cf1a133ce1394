// Stand-in for Bukkit's org.bukkit.inventory.InventoryView: the window a player looks at, top and bottom.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final Inventory sopra;
    private final HumanEntity chi;

    public InventoryView(Inventory sopra, Inventory sotto, HumanEntity chi) {
        this.sopra = sopra; this.chi = chi;
    }

    public Inventory getTopInventory() { return sopra; }
    public HumanEntity getPlayer() { return chi; }
    /** Il tipo della parte di sopra: CRAFTING quando il giocatore guarda solo il proprio inventario. */
    public InventoryType getType() { return sopra.getType(); }
}
