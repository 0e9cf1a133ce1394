// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryCloseEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    public enum Reason { PLAYER, PLUGIN, OPEN_NEW, DEATH, DISCONNECT, TELEPORT, UNKNOWN }

    private final Reason motivo;

    public InventoryCloseEvent(InventoryView view, Reason motivo) { super(view); this.motivo = motivo; }

    public HumanEntity getPlayer() { return chi(); }
    public Reason getReason() { return motivo; }
}
