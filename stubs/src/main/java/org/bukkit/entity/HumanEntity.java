// Stand-in for Bukkit's org.bukkit.entity.HumanEntity: the player kind of entity, seen from inventory events.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class HumanEntity extends Entity {
    protected HumanEntity(Location dove, UUID uuid) { super(dove, uuid); }
}
