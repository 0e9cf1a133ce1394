// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryClickEvent: one click in an open window.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's, this event has no getSlot, setCurrentItem or setCursor.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final Inventory cliccato;
    private final int grezza, casella, tasto;
    private final ClickType clic;
    private final InventoryAction azione;

    /** grezza: la casella nella finestra; casella: quella nell'inventario cliccato (null se fuori). */
    public InventoryClickEvent(InventoryView view, Inventory cliccato, int grezza, int casella,
                               ClickType clic, InventoryAction azione, int tasto) {
        super(view);
        this.cliccato = cliccato; this.grezza = grezza; this.casella = casella;
        this.clic = clic; this.azione = azione; this.tasto = tasto;
    }

    public HumanEntity getWhoClicked() { return chi(); }
    public Inventory getClickedInventory() { return cliccato; }
    public int getRawSlot() { return grezza; }
    public ClickType getClick() { return clic; }
    public InventoryAction getAction() { return azione; }
    /** Il tasto numerico premuto (0-8), o -1. */
    public int getHotbarButton() { return tasto; }
    public ItemStack getCurrentItem() { return cliccato == null ? null : cliccato.getItem(casella); }
    public ItemStack getCursor() { return view.getPlayer() instanceof org.bukkit.entity.Player p ? p.getItemOnCursor() : null; }
}
