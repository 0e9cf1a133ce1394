// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryOpenEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public class InventoryOpenEvent extends InventoryEvent implements Cancellable {
    public InventoryOpenEvent(InventoryView view) { super(view); }

    public HumanEntity getPlayer() { return chi(); }
}
