// Stand-in for Bukkit's org.bukkit.event.entity.ItemSpawnEvent: an item entity about to appear in a world.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

public class ItemSpawnEvent extends EntityEvent implements Cancellable {
    public ItemSpawnEvent(Item oggetto) { super(oggetto); }

    @Override public Item getEntity() { return (Item) entity; }
}
