// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryCloseEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    public enum Reason { PLAYER, PLUGIN, OPEN_NEW, DEATH, DISCONNECT, TELEPORT, UNKNOWN }

    /**
     * No reason is stored, unlike Paper's, which has getReason.
     */
    public InventoryCloseEvent(InventoryView view) { super(view); }

    public HumanEntity getPlayer() { return chi(); }
}
